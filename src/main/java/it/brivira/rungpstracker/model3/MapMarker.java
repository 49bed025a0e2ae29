package it.brivira.rungpstracker.model3;

import it.brivira.rungpstracker.model2.TrainingInterval;

/**
 * Immutable apart from speed, which has no setter here. When hasProfile() is true, the value,
 * animation and click behaviour come from the attached interval instead of the constructor
 * arguments.
 */
public class MapMarker
{
	private final String label;
	private final long id;
	private final float fallbackValue;
	private final double latitude;
	private final double longitude;
	private final int minZoom;
	private final int maxZoom;
	private final boolean visible;
	private final boolean animated;
	private final boolean clickable;
	private final boolean draggable;
	private final TrainingInterval profile;
	private float speed;
	private final float accuracy;
	private final int pointCount;
	private final int sequence;
	private final long timestamp;
	private final float heading;

	public MapMarker(final String label, long id, float value, final double latitude, double longitude, int minZoom, int maxZoom, boolean visible, boolean animated, boolean clickable, boolean draggable, TrainingInterval profile, float speed, float accuracy, int pointCount, int sequence, long timestamp, float heading)
	{
		this.label = label;
		this.id = id;
		this.fallbackValue = value;
		this.latitude = latitude;
		this.longitude = longitude;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.visible = visible;
		this.animated = animated;
		this.clickable = clickable;
		this.draggable = draggable;
		this.profile = profile;
		this.speed = speed;
		this.accuracy = accuracy;
		this.pointCount = pointCount;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.heading = heading;
	}

	public String getLabel()
	{
		return label;
	}

	public long getId() {
		return id;
	}

	/**
	 * For a type-3 interval this returns its distance in the requested unit. Otherwise it returns
	 * the value passed to the constructor, and the unit is ignored.
	 */
	public float valueAt(int unity) {
		if(hasProfile()) return profile.getDistanceInUnit(unity);
		return fallbackValue;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public int getMinZoom()
	{
		return minZoom;
	}

	public int getMaxZoom()
	{
		return maxZoom;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isAnimated()
	{
		// A type-3 interval with zero distance is never animated, whatever flag was passed in.
		if(hasProfile() && profile.getDistance() == 0) return false;
		return animated;
	}

	public boolean isClickable() {
		// Same zero-distance rule as isAnimated: such a marker never reports itself as clickable.
		if(hasProfile() && profile.getDistance() == 0) return false;
		return clickable;
	}

	public boolean isDraggable()
	{
		return draggable;
	}

	public TrainingInterval getProfile()
	{
		return profile;
	}

	// only an interval of type 3 supplies its own values
	public boolean hasProfile() {
		return (profile != null && profile.getType() == 3);
	}

	public float getSpeed() {
		return speed;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public int getPointCount() {
		return pointCount;
	}

	public int getSequence() {
		return sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
