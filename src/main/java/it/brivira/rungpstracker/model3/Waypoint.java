/*
 * Holds one GPS track point with position, elevation, time, name, description, distance and the
 * ids of its track and point, and serializes these fields to a JSON object. A new instance starts
 * from resetDefaults, and the fields are filled through setters or directly through the public
 * distance and trackId fields.
 */
package it.brivira.rungpstracker.model3;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che identifica un track point
 */

public class Waypoint {
    private double latitude;
    private double longitude;
    private String name;
    private double elevation;
    private long time;
    private String description;

    /**
     * distance and trackId are public and can also be set through their setters, so both paths
     * change the same value.
     */
    public float distance;
    public long trackId;
    private long pointId;

    private static final String TAG = "it.brivira.rungpstracker.c.u";

    public Waypoint() {
        resetDefaults();
    }

    /**
     * Coordinates, elevation, time and distance start at 0 and text fields at empty strings.
     * trackId and pointId start at -1 until they are assigned.
     */
    private void resetDefaults() {
        latitude = 0;
        longitude = 0;
        name = "";
        elevation = 0;
        time = 0;
        description = "";
        distance = 0;
        trackId = -1;
        pointId = -1;
    }

    /**
     * The keys are capitalized and include pointId, which has only a setter here. Consumers of
     * this JSON must use these exact names.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("Name", name);
        jObj.put("Latitude", latitude);
        jObj.put("Longitude", longitude);
        jObj.put("Elevation", elevation);
        jObj.put("Time", time);
        jObj.put("Description", description);
        jObj.put("Distance", distance);
        jObj.put("TrackId", trackId);
        jObj.put("PointId", pointId);

        return jObj;
    }

    /**
     * Returns null instead of throwing if building the JSON fails, and toString passes that null
     * on.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            return null;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public double getElevation() {
        return elevation;
    }

    public void setName(String val) {
        name = val;
    }

    public void setLatitude(double val) {
        latitude = val;
    }

    public void setLongitude(double val) {
        longitude = val;
    }

    public void setElevation(double val) {
        elevation = val;
    }

    public void setTime(long val) {
        time = val;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
    public String toString() {
        return toJsonString();
    }
}
