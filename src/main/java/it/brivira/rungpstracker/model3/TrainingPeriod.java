/*
 * Describes one training period: a name, a number of weeks, how many sessions per week and which
 * TrainingDays sessions belong to it, with JSON conversion both ways. Sessions per week are stored
 * as an offset 2 below the real count, so NumberOfTrainingForWeek 3 is kept as 1 and
 * getTrainingsPerWeek returns 1 + 2 = 3. toJson writes the real count back.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPeriod
{
	private static final String logTag = "it.brivira.rungpstracker.c.s";
	
	private String periodName;
	private int weeklyTrainingsOffset; //numero di allenamenti a settimana meno 2
	private int weekNumber;
	private int objId;
	private TrainingDays dayAssociation;
	private boolean isDeleted;
	
	public TrainingPeriod()
	{
		resetDefaults();
	}

	public TrainingPeriod(String jsonString)
	{
		if (TextUtils.isEmpty(jsonString))
		{
			Log.w(logTag, "richiesta costruzione di training interval da stringa vuota o null");
			resetDefaults();
		}
		else
		{
			try
			{
				JSONObject obj = new JSONObject(jsonString);
				// ObjId and IsDeleted are optional and default to -1 and false; the other keys are
				// required, and any failure resets all fields.
				if (obj.has("ObjId"))
					this.objId = obj.getInt("ObjId");
				else
					objId = -1;
				if (obj.has("IsDeleted"))
					this.isDeleted = obj.getBoolean("IsDeleted");
				else
					isDeleted = false;
				this.weekNumber = obj.getInt("NumberOfWeek");
				this.weeklyTrainingsOffset = obj.getInt("NumberOfTrainingForWeek") - 2;
				this.periodName = obj.getString("PeriodName");
				this.dayAssociation = new TrainingDays(obj.getJSONObject("DayTrainingAssociation").toString());
			}
			catch (Exception ex)
			{
				Log.w(logTag, "eccezione get training period da stringa: " + ex.getMessage() + " " + jsonString);
				resetDefaults();
			}
		}
	}
	
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("NumberOfWeek", this.weekNumber);
		obj.put("NumberOfTrainingForWeek", getTrainingsPerWeek());
		obj.put("PeriodName", this.periodName);
		obj.put("DayTrainingAssociation", this.dayAssociation.toJson());
		// ObjId is written only when positive and IsDeleted only when true, so an ObjId of 0 reads
		// back as -1.
		if (objId > 0)
			obj.put("ObjId", this.objId);
		if (isDeleted)
			obj.put("IsDeleted", this.isDeleted);
		return obj;
	}

	public String toJsonString()
	{
		try
		{
			return this.toJson().toString();
		}
		catch (Exception ex)
		{
			Log.w(logTag, "eccezione serializzazione oggetto come stringa: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * The default offset 1 means three sessions per week; both constructors end with
	 * dayAssociation set, because this resets it on every failure path.
	 */
	private void resetDefaults()
	{
		periodName = "";
		weeklyTrainingsOffset = 1;
		weekNumber = 1;
		objId = -1;
		dayAssociation = new TrainingDays();
		isDeleted = false;
	}

	public boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	public String getPeriodName()
	{
		return periodName;
	}

	public void setPeriodName(String periodName)
	{
		this.periodName = periodName;
	}

	public int getTrainingsPerWeek()
	{
		return this.weeklyTrainingsOffset + 2;
	}

	public int getWeeklyTrainingsOffset()
	{
		return weeklyTrainingsOffset;
	}

	public void setWeeklyTrainingsOffset(int weeklyTrainingsOffset)
	{
		this.weeklyTrainingsOffset = weeklyTrainingsOffset;
	}
	
	/**
	 * Counts below 2 are ignored and leave the offset unchanged, so the offset cannot go negative
	 * through this setter; setWeeklyTrainingsOffset writes the offset with no check.
	 */
	public void setTrainingsPerWeek(int trainingPerWeek)
	{
		if (trainingPerWeek >= 2)
			this.weeklyTrainingsOffset = trainingPerWeek - 2;
	}

	public int getWeekNumber()
	{
		return weekNumber;
	}

	public void setWeekNumber(int weekNumber)
	{
		this.weekNumber = weekNumber;
	}

	public int getObjId()
	{
		return objId;
	}

	public void setObjId(int objId)
	{
		this.objId = objId;
	}

	public TrainingDays getDayAssociation()
	{
		return dayAssociation;
	}
	
	/**
	 * Returns false when there is no day association, when no session slot is set, or when fewer
	 * slots are set than weeklyTrainingsOffset; with an offset of 1, one set slot is enough.
	 */
	public boolean hasEnoughTrainingDays()
	{
		boolean ok = true;
		if (this.dayAssociation == null)
			ok = false;
		else
		{
			int assciationcount = this.dayAssociation.getDayCount();
			if (assciationcount == 0 || assciationcount < this.weeklyTrainingsOffset)
			{
				ok = false;
			}
		}
		return ok;
	}
	
	@Override
	public String toString()
	{
		return toJsonString();
	}
}
