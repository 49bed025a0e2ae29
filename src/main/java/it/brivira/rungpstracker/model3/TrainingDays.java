/*
 * Holds up to seven optional TrainingSession slots, one per key Day1 to Day7, and converts them to
 * and from JSON. Empty slots are null: the string constructor fills only the keys present, toJson
 * writes only non-null slots, and getDayCount and getDays skip nulls. The list from getDays is
 * therefore in slot order, but its index need not match the day number. getDay reads one slot by
 * its number from 1 to 7.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.model2.TrainingSession;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingDays
{
	private static final String logTag = "it.brivira.rungpstracker.c.r";
	
	private TrainingSession day1;
	private TrainingSession day2;
	private TrainingSession day3;
	private TrainingSession day4;
	private TrainingSession day5;
	private TrainingSession day6;
	private TrainingSession day7;
	
	public TrainingDays()
	{
		clearDays();
	}

	public TrainingDays(String jsonString)
	{
		// Clearing first means any day key missing from the JSON stays null.
		clearDays();
		if (TextUtils.isEmpty(jsonString))
		{
			Log.w(logTag, "richiesta costruzione di training days da stringa vuota o null");
		}
		else
		{
			try
			{
				JSONObject obj = new JSONObject(jsonString);
				if (obj.has("Day1"))
					day1 = new TrainingSession(obj.get("Day1").toString());
				if (obj.has("Day2"))
					day2 = new TrainingSession(obj.get("Day2").toString());
				if (obj.has("Day3"))
					day3 = new TrainingSession(obj.get("Day3").toString());
				if (obj.has("Day4"))
					day4 = new TrainingSession(obj.get("Day4").toString());
				if (obj.has("Day5"))
					day5 = new TrainingSession(obj.get("Day5").toString());
				if (obj.has("Day6"))
					day6 = new TrainingSession(obj.get("Day6").toString());
				if (obj.has("Day7"))
					day7 = new TrainingSession(obj.get("Day7").toString());
			}
			catch (Exception ex)
			{
				Log.w(logTag, "eccezione get training days da stringa: " + ex.getMessage() + " " + jsonString);
				// A failure on any day discards the sessions already parsed, so the result is all
				// or nothing.
				clearDays();
			}
		}
	}
	
	/**
	 * With no sessions set this yields an empty object, which the string constructor reads back as
	 * all slots empty.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		if (day1 != null)
			obj.put("Day1", day1.toJson());
		if (day2 != null)
			obj.put("Day2", day2.toJson());
		if (day3 != null)
			obj.put("Day3", day3.toJson());
		if (day4 != null)
			obj.put("Day4", day4.toJson());
		if (day5 != null)
			obj.put("Day5", day5.toJson());
		if (day6 != null)
			obj.put("Day6", day6.toJson());
		if (day7 != null)
			obj.put("Day7", day7.toJson());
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
	
	private void clearDays()
	{
		day1 = null;
		day2 = null;
		day3 = null;
		day4 = null;
		day5 = null;
		day6 = null;
		day7 = null;
	}

	/**
	 * Counts the set slots; it equals getDays().size().
	 */
	public int getDayCount()
	{
		int count = 0;
		if (day1 != null)
			count++;
		if (day2 != null)
			count++;
		if (day3 != null)
			count++;
		if (day4 != null)
			count++;
		if (day5 != null)
			count++;
		if (day6 != null)
			count++;
		if (day7 != null)
			count++;
		return count;
	}
	
	/**
	 * Returns a new list on each call; with only Day2 and Day5 set, it has two entries and Day5
	 * sits at index 1.
	 */
	public ArrayList<TrainingSession> getDays()
	{
		ArrayList<TrainingSession> retVal = new ArrayList<TrainingSession>();
		if (day1 != null)
			retVal.add(day1);
		if (day2 != null)
			retVal.add(day2);
		if (day3 != null)
			retVal.add(day3);
		if (day4 != null)
			retVal.add(day4);
		if (day5 != null)
			retVal.add(day5);
		if (day6 != null)
			retVal.add(day6);
		if (day7 != null)
			retVal.add(day7);
		
		return retVal;
	}
	
	/**
	 * Numbers outside 1 to 7 log a warning and return null, the same value as an empty slot, so
	 * callers cannot tell the two cases apart by the result.
	 */
	public TrainingSession getDay(int which)
	{
		if (which == 1)
			return day1;
		else if (which == 2)
			return day2;
		else if (which == 3)
			return day3;
		else if (which == 4)
			return day4;
		else if (which == 5)
			return day5;
		else if (which == 6)
			return day6;
		else if (which == 7)
			return day7;
		else
		{
			Log.w(logTag, "indice training day non gestito: " + which + " torno null");
			return null;
		}
	}

	public TrainingSession getDay1Session()
	{
		return day1;
	}

	public void setDay1Session(TrainingSession day1)
	{
		this.day1 = day1;
	}

	public TrainingSession getDay2Session()
	{
		return day2;
	}

	public void setDay2Session(TrainingSession day2)
	{
		this.day2 = day2;
	}

	public TrainingSession getDay3Session()
	{
		return day3;
	}

	public void setDay3Session(TrainingSession day3)
	{
		this.day3 = day3;
	}
	
	public TrainingSession getDay4Session()
	{
		return day4;
	}

	public void setDay4Session(TrainingSession day4)
	{
		this.day4 = day4;
	}
	
	public TrainingSession getDay5Session()
	{
		return day5;
	}

	public void setDay5Session(TrainingSession day5)
	{
		this.day5 = day5;
	}
	
	public TrainingSession getDay6Session()
	{
		return day6;
	}

	public void setDay6Session(TrainingSession day6)
	{
		this.day6 = day6;
	}
	
	public TrainingSession getDay7Session()
	{
		return day7;
	}

	public void setDay7Session(TrainingSession day7)
	{
		this.day7 = day7;
	}
	
	@Override
	public String toString()
	{
		return toJsonString();
	}
}
