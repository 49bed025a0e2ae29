/*
 * Mutable record of one recorded position: latitude, longitude, elevation, time, distance, and the
 * ids of its track and of the point itself, with JSON output only. There is no parsing
 * constructor, so values are set through setters after the default constructor and then read back
 * singly or as a JSON object or string.
 */
package it.brivira.rungpstracker.model3;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPoint
{
	private double latitude;
	private double longitude;
	private double elevation;
	private long time;
	private float distance;
	private long trackId;
	private long pointId;

	private static final String LOG_TAG = "it.brivira.rungpstracker.c.b";

	public TrackPoint()
	{
		resetFields();

	}

	/**
	 * Coordinates, elevation, time and distance start at 0, while both ids start at -1.
	 */
	private void resetFields() {
		latitude = 0;
		longitude = 0;
		elevation = 0;
		time = 0;
		distance = 0;
		trackId = -1;
		pointId = -1;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("Latitude", latitude);
		root.put("Longitude", longitude);
		root.put("Elevation", elevation);
		root.put("Time", time);
		root.put("Distance", distance);
		root.put("TrackId", trackId);
		root.put("PointId", pointId);

		return root;
	}

	/**
	 * org.json rejects NaN and infinite numbers, so a NaN distance or elevation makes toJson throw
	 * and this method return null, which toString passes on.
	 */
	public String toJsonString()
	{
		try {
			return toJson().toString();
		} catch (Exception e) {
			Log.w(LOG_TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
			return null;
		}
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public long getTime()
	{
		return time;
	}

	public double getElevation()
	{
		return elevation;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setElevation(double elevation)
	{
		this.elevation = elevation;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public long getTrackId() {
		return trackId;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public void setPointId(long pointId) {
		this.pointId = pointId;
	}

	@Override
	public String toString() {return toJsonString();}
}
