/*
 * Holds one fitness goal (a number of workouts, a distance, a time, steps or calories) for one
 * activity type or for any, due once or each week or month, and moves it to and from JSON. The
 * string constructor reads the keys that toJson writes and falls back to setDefaults when the text
 * is empty or any required key fails. buildTitle turns the goal into a localized label through the
 * private format helpers. getProgressPercent sums the workouts held in extraData that fall in the
 * period from getPeriodStart and compares that total with the target.
 */
package it.brivira.rungpstracker.model3;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.WorkoutActivity;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTarget
{
	private static final String logTag = "it.brivira.rungpstracker.c.o";
	
	private long targetId;
	private int activityType; //-1: qualsiasi attività
	private int typology; //0:workouts, 1:distance, 2:time, 3:steps, 4:calories
	private int schedule; //0:once, 1:weekly, 2:monthly
	/**
	 * Milliseconds since the epoch, compared with workout start times; a once goal covers
	 * startDate to endDate, while weekly and monthly goals use startDate only as a lower bound on
	 * the current period.
	 */
	private long startDate;
	private long endDate;
	private int isActive; //0:False, 1:True
	/**
	 * Workouts whose totals getProgressPercent adds up; that method returns 0 when this is null.
	 */
	private ActivityList extraData;
	private float targetDistance; //in metri
	private long targetTime; //in millisecondi
	private int targetWorkouts;
	private int targetSteps;
	private int targetCalories;
	
	/**
	 * Maps activity type to display name; it is filled on the first buildTitle call from the
	 * resources of that call's Context and reused afterwards, even if a later call passes a
	 * different Context.
	 */
	private LinkedHashMap<Integer, String> activityNames;
	
	public ActivityTarget ()
	{
		setDefaults();
	}
	
	/**
	 * Every key except TargetSteps and TargetCalories is required; a failure on any of them lands
	 * in the catch, where setDefaults overwrites the fields already read, so no half-parsed values
	 * remain.
	 */
	public ActivityTarget(String jsonString)
	{
		if (TextUtils.isEmpty(jsonString))
		{
			Log.w(logTag, "richiesta costruzione activity extra data da stringa vuota o null");
			setDefaults();
		}
		else
		{
			try
			{
				JSONObject obj = new JSONObject(jsonString);
				this.targetId = obj.getLong("Id");
				this.activityType = obj.getInt("Activity");
				this.typology = obj.getInt("Typology");
				this.schedule = obj.getInt("Schedule");
				this.startDate = obj.getLong("StartDate");
				this.endDate = obj.getLong("EndDate");
				this.isActive = obj.getInt("IsActive");
				this.targetDistance =  (float)obj.getDouble("TargetDistance");
				this.targetTime = obj.getLong("TargetTime");
				this.targetWorkouts = obj.getInt("TargetWorkouts");
				this.extraData = new ActivityList(obj.getString("ExtraData"));
				// Steps and calories are optional and default to 0, so JSON written without these
				// keys still loads.
				if (obj.has("TargetSteps"))
					targetSteps = obj.getInt("TargetSteps");
				else
					targetSteps = 0;
				if (obj.has("TargetCalories"))
					targetCalories = obj.getInt("TargetCalories");
				else
					targetCalories = 0;
			}
			catch (Exception ex)
			{
				Log.w(logTag, "eccezione get target model da stringa: " + ex.getMessage() + " " + jsonString);
				setDefaults();
			}
		}
	}
	
	/**
	 * A new goal is weekly and active and asks for one workout of any activity, with id -1 and
	 * both dates 0.
	 */
	private void setDefaults()
	{
		targetId = -1;
		activityType = -1;
		typology = 0;
		schedule = 1;
		startDate = 0;
		endDate = 0;
		isActive = 1;
		targetDistance = 0;
		targetTime = 0;
		targetWorkouts = 1;
		targetSteps = 0;
		targetCalories = 0;
		extraData = new ActivityList();
	}
	
	/**
	 * Writes every field under the keys the string constructor reads, so the scalar fields survive
	 * a round trip.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("Id", this.targetId);
		obj.put("Activity", this.activityType);
		obj.put("Typology", this.typology);
		obj.put("Schedule", this.schedule);
		obj.put("StartDate", this.startDate);
		obj.put("EndDate", this.endDate);
		obj.put("IsActive", this.isActive);
		obj.put("TargetTime", this.targetTime);
		obj.put("TargetDistance", this.targetDistance);
		obj.put("TargetWorkouts", this.targetWorkouts);
		obj.put("TargetSteps", this.targetSteps);
		obj.put("TargetCalories", this.targetCalories);
		obj.put("ExtraData", this.extraData.toJson());
		
		return obj;
	}

	/**
	 * Returns null instead of throwing when serialization fails, so toString can return null too.
	 */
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
	
	public ActivityList getExtraData()
	{
		return extraData;
	}

	public void setExtraData(ActivityList extraData)
	{
		this.extraData = extraData;
	}

	public int getIsActive()
	{
		return isActive;
	}

	public long getEndDate()
	{
		return endDate;
	}

	public void setEndDate(long endDate)
	{
		this.endDate = endDate;
	}

	public long getStartDate()
	{
		return startDate;
	}

	public void setStartDate(long startDate)
	{
		this.startDate = startDate;
	}

	public int getSchedule()
	{
		return schedule;
	}

	public void setSchedule(int schedule)
	{
		this.schedule = schedule;
	}

	public int getTypology()
	{
		return typology;
	}

	public void setTypology(int typology)
	{
		this.typology = typology;
	}

	public int getActivityType()
	{
		return activityType;
	}

	public void setActivityType(int activityType)
	{
		this.activityType = activityType;
	}

	public long getTargetId()
	{
		return targetId;
	}

	public void setTargetId(long targetId)
	{
		this.targetId = targetId;
	}

	public float getTargetDistance()
	{
		return targetDistance;
	}

	public void setTargetDistance(float targetDistance)
	{
		this.targetDistance = targetDistance;
	}

	public long getTargetTime()
	{
		return targetTime;
	}

	public int getTargetWorkouts()
	{
		return targetWorkouts;
	}

	public void setTargetWorkouts(int targetWorkouts)
	{
		this.targetWorkouts = targetWorkouts;
	}

	public void setTargetTime(long targetTime)
	{
		this.targetTime = targetTime;
	}
	
	public void setTargetSteps(int steps)
	{
		targetSteps = steps;
	}
	
	public int getTargetSteps()
	{
		return targetSteps;
	}
	
	public void setTargetCalories(int cal)
	{
		targetCalories = cal;
	}
	
	public int getTargetCalories()
	{
		return targetCalories;
	}
	
	/**
	 * Appends the long or the abbreviated kilocalorie unit to the bare number; buildTitle passes
	 * true for every weekly and monthly goal.
	 */
	public String formatCalories(Context ctx, boolean longformat)
	{
		String retVal = String.valueOf(targetCalories);
		if (longformat)
			retVal += " " + ctx.getString(R.string.KiloCal);
		else
			retVal += " "+ctx.getString(R.string.KCal);
		return retVal;
	}
	
	/**
	 * targetSteps both picks the plural form and fills the number, so the step word agrees with
	 * the count.
	 */
	private String formatSteps(Context ctx)
	{
		String retVal = "";
		retVal = ctx.getResources().getQuantityString(R.plurals.numberOfSteps, targetSteps, targetSteps);
		return retVal;
	}
	
		/**
		 * distanceUnit 0 divides the stored metres by 1000 for kilometres, and any other value
		 * converts to miles; for example 5000 m with unit 0 gives kmDist 5.0 before TrackerUtils
		 * formats it.
		 */
		private String formatDistance(int distanceUnit, Context ctx, boolean longFormat)
	{
		String retVal = "";
		if (distanceUnit == 0) //km
		{
			float kmDist = targetDistance / 1000.0f;
			
			retVal = TrackerUtils.formatDecimal(kmDist, true) + " ";
			if (longFormat)
				retVal += ctx.getString(R.string.kms);
			else
				retVal += ctx.getString(R.string.km_abbreviation);
		}
		else
		{
			float miDist = TrackerUtils.metersToMiles(targetDistance);

			retVal = TrackerUtils.formatDecimal(miDist, true) + " ";
			if (longFormat)
				retVal += ctx.getString(R.string.mis);
			else
				retVal += ctx.getString(R.string.mi_abbreviation);
		}
		return retVal;
	}
	
	/**
	 * The long form splits targetTime into days, hours, minutes and seconds and lists only the
	 * non-zero parts: 3,723,000 ms gives 3723 s, then 1 hour, 2 minutes and 3 seconds, with days
	 * skipped. A target of 0 ms yields an empty string, and a result with no seconds keeps a
	 * trailing space.
	 */
	private String formatDuration(Context ctx, boolean longFormat)
	{
		String retVal = "";
		if (longFormat)
		{
			retVal = "";
			
			long remainingSeconds = this.targetTime / 1000;
			int days = (int)(remainingSeconds / (24*3600));
			remainingSeconds %= 24*3600;
			int hours = (int)(remainingSeconds / 3600);
			remainingSeconds %= 3600;
			int minutes = (int)(remainingSeconds /  60);
			remainingSeconds %= 60;
			int seconds = (int)remainingSeconds;
			
			if (days > 0)
			{
				retVal += ctx.getResources().getQuantityString(R.plurals.numberOfDays, days, days);
				retVal += " "; 
				
			}
			
			if (hours > 0)
			{
				retVal += ctx.getResources().getQuantityString(R.plurals.numberOfHours, hours, hours);
				retVal += " "; 
			}
			
			if (minutes > 0)
			{
				retVal += ctx.getResources().getQuantityString(R.plurals.numberOfMinutes, minutes, minutes);
				retVal += " "; 
			}
			
			if (seconds > 0)
			{
				retVal += ctx.getResources().getQuantityString(R.plurals.numberOfSeconds, seconds, seconds);
			}
		}
		else
		{
			retVal = TrackerUtils.formatElapsed(targetTime, false);
		}
		return retVal;
	}
	
	/**
	 * longdistFormat drives both the distance unit word and the duration style. Schedule 0 uses
	 * the one-off title resources with plain numbers, schedule 1 the weekly title and any other
	 * value the monthly title, where workout counts go through the plural times resource. A
	 * typology outside 0 to 3 falls to the calories branch.
	 */
	public String buildTitle(int distanceUnit, Context context, boolean longdistFormat)
	{
		//check su lista attività
		if (activityNames == null)
		{
			activityNames = new LinkedHashMap<Integer, String>();
			//any
			activityNames.put(-1, context.getString(R.string.any));
			//altre
			String[] actiValues = context.getResources().getStringArray(R.array.activities_options);
			String[] actiKeys = context.getResources().getStringArray(R.array.activities_values);
			for (int i = 0; i < actiValues.length; i++)
			{
				int key = TrackerUtils.activityOptionValue(actiKeys, i);
				activityNames.put(key, actiValues[i]);
			}
		}
		
		String targetTitle = "";
		String activityName = "";
		// An activityType with no entry in the map leaves the name empty rather than failing.
		if (activityNames.containsKey(this.activityType))
			activityName = activityNames.get(this.activityType);
		
		if (schedule == 0)
		{
			if (typology == 0)
				targetTitle = context.getString(R.string.target_title_workouts, activityName, String.valueOf(targetWorkouts));
			else if (typology == 1)
				targetTitle = context.getString(R.string.target_title_distance, activityName, formatDistance(distanceUnit, context, longdistFormat));
			else if (typology == 2)
				targetTitle = context.getString(R.string.target_title_time, activityName, formatDuration(context, longdistFormat));
			else if (typology == 3)
				targetTitle = context.getString(R.string.target_title_steps, activityName, String.valueOf(getTargetSteps()));
			else //4
				targetTitle = context.getString(R.string.target_title_calories, activityName, String.valueOf(getTargetCalories()));
		}
		else if (schedule == 1)
		{
			if (typology == 0)
			{
				String times = context.getResources().getQuantityString(R.plurals.numberOfTimes, targetWorkouts, Integer.valueOf(targetWorkouts));
				targetTitle = context.getString(R.string.target_title_week, activityName, times);
			}
			else if (typology == 1)
				targetTitle = context.getString(R.string.target_title_week, activityName, formatDistance(distanceUnit, context, longdistFormat));
			else if (typology == 2)
				targetTitle = context.getString(R.string.target_title_week, activityName, formatDuration(context, longdistFormat));
			else if (typology == 3)
				targetTitle = context.getString(R.string.target_title_week, activityName, formatSteps(context));
			else //4
				targetTitle = context.getString(R.string.target_title_week, activityName, formatCalories(context, true));
		}
		else
		{
			if (typology == 0)
			{
				String times = context.getResources().getQuantityString(R.plurals.numberOfTimes, targetWorkouts, Integer.valueOf(targetWorkouts));
				targetTitle = context.getString(R.string.target_title_month, activityName, times);
			}
			else if (typology == 1)
				targetTitle = context.getString(R.string.target_title_month, activityName, formatDistance(distanceUnit, context, longdistFormat));
			else if (typology == 2)
				targetTitle = context.getString(R.string.target_title_month, activityName, formatDuration(context, longdistFormat));
			else if (typology == 3)
				targetTitle = context.getString(R.string.target_title_month, activityName, formatSteps(context));
			else //4
				targetTitle = context.getString(R.string.target_title_month, activityName, formatCalories(context, true));
		}
		return targetTitle;
	}
	
	/**
	 * Returns the earliest instant that counts toward progress. A once goal returns startDate
	 * itself. Otherwise it takes today at local midnight, moves it back to the first day of the
	 * current week (by the default locale) or to the first of the month, and returns the later of
	 * that and startDate, so when startDate falls mid-period the first period counts only from
	 * startDate.
	 */
	public long getPeriodStart()
	{
		long period = 0;
		if (schedule == 0)
			period = startDate;
		else
		{
			Calendar cal = Calendar.getInstance();
			// Zeroing the time of day first makes the period start at midnight instead of at the
			// current clock time.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.clear(Calendar.MINUTE);
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			
			if (schedule == 1) //settimana
			{
				cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			}
			else //mese
			{
				cal.set(Calendar.DAY_OF_MONTH, 1);
			}
			
			if (cal.getTimeInMillis() < startDate)
				period = startDate;
			else
				period = cal.getTimeInMillis();
				
		}
		return period;
	}
	
	/**
	 * Keeps each workout that starts at or after getPeriodStart, also checks endDate for a once
	 * schedule, and filters by activity type unless the goal is for any activity (-1); it then
	 * divides the chosen total by the target. Example: 7500 m against targetDistance 10000 gives
	 * round(750000 / 10000) = 75. The result is not capped, so 5 workouts against a target of 4
	 * give 125. A target of 0 or less, a null extraData or list, or a typology outside 0 to 4
	 * gives 0.
	 */
	public int getProgressPercent()
	{
		int result = 0;
		if (extraData != null && extraData.getActivities() != null)
		{
			long start = getPeriodStart();
			
			if (typology == 0) //workouts
			{
				int count = 0;
				for (WorkoutActivity wa : extraData.getActivities())
				{
					long at = wa.getStartDateTime().getTime();
					// schedule > 0 means weekly or monthly, whose period has no upper bound here;
					// a once goal also requires the start to be no later than endDate.
					if (at >= start && (schedule > 0 ? true : at <= this.endDate) && (activityType == -1 || wa.getActivityType() == activityType))
					{
						count++;
					}
				}
				
				if (targetWorkouts > 0)
					result = Math.round((count*100f) / (float)targetWorkouts);
			}
			else if (typology == 1) //distance
			{
				float distance = 0;
				for (WorkoutActivity wa : extraData.getActivities())
				{
					long at = wa.getStartDateTime().getTime();
					if (at >= start && (schedule > 0 ? true : at <= this.endDate) && (activityType == -1 || wa.getActivityType() == activityType))
					{
						distance += wa.getDistance();
					}
				}
				
				if (targetDistance > 0)
					result = Math.round((distance*100f) / targetDistance);
			}
			else if (typology == 2) //duration
			{
				long duration = 0;
				for (WorkoutActivity wa : extraData.getActivities())
				{
					long at = wa.getStartDateTime().getTime();
					if (at >= start && (schedule > 0 ? true : at <= this.endDate)  && (activityType == -1 || wa.getActivityType() == activityType))
					{
						duration += wa.getDuration();
					}
				}
				
				if (targetTime > 0)
					result = Math.round((duration*100f) / (float)targetTime);
			}
			else if (typology == 3) //steps
			{
				int steps = 0;
				for (WorkoutActivity wa : extraData.getActivities())
				{
					long at = wa.getStartDateTime().getTime();
					if (at >= start && (schedule > 0 ? true : at <= this.endDate)  && (activityType == -1 || wa.getActivityType() == activityType))
					{
						steps += wa.getSteps();
					}
				}
				
				if (targetSteps > 0)
					result = Math.round((steps*100f) / targetSteps);
			}
			else if (typology == 4) // calories
			{
				int calories = 0;
				for (WorkoutActivity wa : extraData.getActivities())
				{
					long at = wa.getStartDateTime().getTime();
					if (at >= start && (schedule > 0 ? true : at <= this.endDate)  && (activityType == -1 || wa.getActivityType() == activityType))
					{
						calories += wa.getCalories();
					}
				}
				
				if (targetCalories > 0)
					result = Math.round((calories*100f) / targetCalories);
			}
		}
		
		return result;
	}
	
	@Override
	public String toString()
	{
		return toJsonString();
	}
}
