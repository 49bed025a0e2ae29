package it.brivira.rungpstracker.model3;

import it.brivira.rungpstracker.model2.TrainingInterval;

/**
 * Immutable apart from maxSpeed, which has no setter here. When hasProfile() is true, the distance
 * and the distance and speed shown flags come from the attached interval instead of the
 * constructor arguments.
 */
public class MapMarker
{
	private final String label;
	private final long duration;
	private final float distance;
	private final double elevationGain;
	private final double elevationLoss;
	private final int calories;
	private final int averageHeartRate;
	private final boolean timeShown;
	private final boolean distanceShown;
	private final boolean speedShown;
	private final boolean dropped;
	private final TrainingInterval interval;
	private float maxSpeed;
	private final float maxAverageSpeed;
	private final int steps;
	private final int cadence;
	private final long timestamp;
	private final float totalDistance;

	public MapMarker(final String label, long duration, float distance, final double elevationGain, double elevationLoss, int calories, int averageHeartRate, boolean timeShown, boolean distanceShown, boolean speedShown, boolean dropped, TrainingInterval interval, float maxSpeed, float maxAverageSpeed, int steps, int cadence, long timestamp, float totalDistance)
	{
		this.label = label;
		this.duration = duration;
		this.distance = distance;
		this.elevationGain = elevationGain;
		this.elevationLoss = elevationLoss;
		this.calories = calories;
		this.averageHeartRate = averageHeartRate;
		this.timeShown = timeShown;
		this.distanceShown = distanceShown;
		this.speedShown = speedShown;
		this.dropped = dropped;
		this.interval = interval;
		this.maxSpeed = maxSpeed;
		this.maxAverageSpeed = maxAverageSpeed;
		this.steps = steps;
		this.cadence = cadence;
		this.timestamp = timestamp;
		this.totalDistance = totalDistance;
	}

	public String getLabel()
	{
		return label;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * For a type-3 interval this returns its distance in the requested unit. Otherwise it returns
	 * the value passed to the constructor, and the unit is ignored.
	 */
	public float getDistance(int unity) {
		if(hasProfile()) return interval.getDistanceInUnit(unity);
		return distance;
	}

	public double getElevationGain()
	{
		return elevationGain;
	}

	public double getElevationLoss()
	{
		return elevationLoss;
	}

	public int getCalories()
	{
		return calories;
	}

	public int getAverageHeartRate()
	{
		return averageHeartRate;
	}

	public boolean isTimeShown()
	{
		return timeShown;
	}

	public boolean isDistanceShown()
	{
		// A type-3 interval with zero distance never shows its distance, whatever flag was passed in.
		if(hasProfile() && interval.getDistance() == 0) return false;
		return distanceShown;
	}

	public boolean isSpeedShown() {
		// Same zero-distance rule as isDistanceShown: such a marker never shows its speed.
		if(hasProfile() && interval.getDistance() == 0) return false;
		return speedShown;
	}

	public boolean isDropped()
	{
		return dropped;
	}

	public TrainingInterval getInterval()
	{
		return interval;
	}

	// only an interval of type 3 supplies its own values
	public boolean hasProfile() {
		return (interval != null && interval.getType() == 3);
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public float getMaxAverageSpeed() {
		return maxAverageSpeed;
	}

	public int getSteps() {
		return steps;
	}

	public int getCadence() {
		return cadence;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
