package it.brivira.rungpstracker.model3;

import java.util.ArrayList;

/**
 * Points and waypoints of one track. setPoints and getPoints synchronize on the instance.
 */
public class TrackDetails
{
	private static final String logTag = "it.brivira.rungpstracker.c.q";
	
	private ArrayList<Waypoint> waypoints;
	private ArrayList<TrackPoint> coordinates;
	
	public TrackDetails ()
	{
		reset();
	}

	private void reset()
	{
		waypoints = new ArrayList<Waypoint>();
		coordinates = new ArrayList<TrackPoint>();
	}
	
	/**
	 * Starts a new empty list, then keeps the caller's own list if it is non-empty. A null or
	 * empty argument leaves an empty list.
	 */
	private void setWaypoints(ArrayList<Waypoint> points)
	{
		waypoints = new ArrayList<Waypoint>();
		if (points != null && points.size() > 0)
		{
			waypoints = points;
		}
	}

	private void setCoordinates(ArrayList<TrackPoint> points)
	{
		coordinates = new ArrayList<TrackPoint>();
		if (points != null && points.size() > 0)
		{
			coordinates = points;
		}
	}
	
	public synchronized void setPoints(ArrayList<TrackPoint> points, ArrayList<Waypoint> waypoints)
	{
		setCoordinates(points);
		setWaypoints(waypoints);
	}
	
	/**
	 * Returns a new list, so callers can iterate while setPoints runs; the point objects themselves
	 * are shared.
	 */
	public synchronized ArrayList<TrackPoint> getPoints()
	{
		ArrayList<TrackPoint> retVal = new ArrayList<TrackPoint>();
		if (coordinates != null)
		{
			for (TrackPoint n : coordinates)
			{
				retVal.add(n);
			}
		}
		return retVal;
	}

	@Override
	public String toString()
	{
		return "Track Details, coordinates: " + this.coordinates.size() + " way points: " + this.waypoints.size();
	}
}
