/*
 * Holds map display settings and converts them to and from a flat JSON object whose keys are the
 * capitalized field names. The settings are the map and style file paths, two zoom flags, a track
 * id, a distance unit code, and flags for external coordinates and following the location. Both
 * constructors leave every field set: the no-argument one and every failed parse fall back to the
 * resetFields defaults. Setters change single fields with no checks, and toJsonString produces the
 * text that the string constructor reads back.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MapOptions
{
	private String mapPath;
	private String stylePath;
	private boolean zoomToMapBounds;
	private boolean zoomToBoundingBox;
	private long trackId;
	private int unityOfDistance;
	private boolean useExternalCoordinates;
	private boolean followLocation;

	private static final String LOG_TAG = "it.brivira.rungpstracker.c.d";

	public MapOptions()
	{
		resetFields();

	}

	public MapOptions(String serializedData) {
		// Null or empty input is logged and gives the same defaults as the no-argument
		// constructor.
		if (TextUtils.isEmpty(serializedData)) {
			Log.w(LOG_TAG, "richiesta costruzione map options da stringa vuota o null");
			resetFields();
			return;
		}

		try {
			// All eight keys are required and must have the matching type. The first missing or
			// mistyped key throws, so text that lacks FollowLocation ends with every field reset,
			// not just that one.
			JSONObject root = new JSONObject(serializedData);
			mapPath = root.getString("MapPath");
			stylePath = root.getString("StylePath");
			zoomToMapBounds = root.getBoolean("ZoomToMapBounds");
			zoomToBoundingBox = root.getBoolean("ZoomToBoundingBox");
			trackId = root.getLong("TrackId");
			unityOfDistance = root.getInt("UnityOfDistance");
			useExternalCoordinates = root.getBoolean("UseExternalCoordinates");
			followLocation = root.getBoolean("FollowLocation");
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "eccezione get map options da stringa: " + e.getMessage() + " " + serializedData);
			resetFields();
		}
	}

	/**
	 * Defaults are empty paths, all flags false, unit code 0, and trackId -1 rather than 0.
	 */
	private void resetFields() {
		zoomToMapBounds = false;
		mapPath = "";
		stylePath = "";
		zoomToBoundingBox = false;
		trackId = -1;
		unityOfDistance = 0;
		useExternalCoordinates = false;
		followLocation = false;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("MapPath", mapPath);
		root.put("StylePath", stylePath);
		root.put("ZoomToMapBounds", zoomToMapBounds);
		root.put("ZoomToBoundingBox", zoomToBoundingBox);
		root.put("TrackId", trackId);
		root.put("UnityOfDistance", unityOfDistance);
		root.put("UseExternalCoordinates", useExternalCoordinates);
		root.put("FollowLocation", followLocation);

		return root;
	}

	/**
	 * Returns null instead of throwing when serialization fails, so toString can return null as
	 * well.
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

	public void setZoomToMapBounds(boolean value) {
		zoomToMapBounds = value;
	}

	public boolean isZoomToMapBounds() {
		return zoomToMapBounds;
	}

	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String mapPath) {
		this.mapPath = mapPath;
	}

	public String getStylePath() {
		return stylePath;
	}

	public void setStylePath(String stylePath) {
		this.stylePath = stylePath;
	}

	public void setZoomToBoundingBox(boolean zoomToBoundingBox) {
		this.zoomToBoundingBox = zoomToBoundingBox;
	}

	public boolean isZoomToBoundingBox() {
		return zoomToBoundingBox;
	}

	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}

	public long getTrackId() {
		return trackId;
	}

	public int getUnityOfDistance() {
		return unityOfDistance;
	}

	public void setUnityOfDistance(int unityOfDistance) {
		this.unityOfDistance = unityOfDistance;
	}

	public boolean isUseExternalCoordinates() {
		return useExternalCoordinates;
	}

	public void setUseExternalCoordinates(boolean useExternalCoordinates) {
		this.useExternalCoordinates = useExternalCoordinates;
	}

	public boolean isFollowLocation() {
		return followLocation;
	}

	public void setFollowLocation(boolean followLocation) {
		this.followLocation = followLocation;
	}

	@Override
	public String toString() {return toJsonString();}
}
