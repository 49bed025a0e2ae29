/*
 * Parses the JSON body of an upload status response into id, external id, activity id, status and
 * error, then classifies the upload by exact comparison of the status text with fixed messages.
 * toJson and serialize write the same five fields back out under the same keys.
 */
package it.brivira.rungpstracker.model3.strava;

import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.model3.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class StravaUploadResponse {

	private static final String TAG = "it.brivira.rungpstracker.c.b.b";
	
	private long id;
	private String externalId;
	private long activityId;
	private String status;
	private String error;

	public StravaUploadResponse(ApiResponse response) {
		JSONObject obj = response.parseJsonBody();
		if (obj != null) {
			try {
				// Defaults are set only once a body has parsed: -1 for ids and empty strings for
				// text; with no body the fields keep Java's zero and null.
				id = -1;
				externalId = "";
				activityId = -1;
				status = "";
				error = "";
				if (obj.has("id")) {
					id = obj.getLong("id");
				}
				if (obj.has("external_id")) {
					externalId = obj.getString("external_id");
				}
				// A JSON null activity_id or error is skipped, since getLong or getString on it
				// would throw and abandon the fields read after it.
				if (obj.has("activity_id") && !obj.isNull("activity_id")) {
					activityId = obj.getLong("activity_id");
				}
				if (obj.has("status")) {
					status = obj.getString("status");
				}
				if (obj.has("error") && !obj.isNull("error")) {
					error = obj.getString("error");
				}
			} catch (Exception e) {
				Log.w(TAG, "errore parsing upload response: " + e.getMessage());
			}
		}
	}
	
	public long getId() {
		return id;
	}
	
	public long getActivityId() {
		return activityId;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		obj.put("external_id", externalId);
		obj.put("activity_id", activityId);
		obj.put("status", status);
		obj.put("error", error);
		return obj;
	}
	
	public boolean isProcessing() {
		return (!TextUtils.isEmpty(status) ? status.equals("Your activity is still being processed.") : false);
	}
	
	public boolean isReady() {
		// Ready needs both a positive activity id and the exact ready message, so a ready status
		// whose activity_id stayed -1 gives false.
		return (activityId > 0 && !TextUtils.isEmpty(status)) ? status.equals("Your activity is ready.") : false;
	}
	
	public boolean isError() {
		return (!TextUtils.isEmpty(status) ? 
				(status.equals("There was an error processing your activity.") 
						|| status.equals("The created activity has been deleted.")) 
			: false);
	}
	
	// a processing error whose message reports the upload as a duplicate
	public boolean isDuplicate() {
		return (!TextUtils.isEmpty(status) && status.equals("There was an error processing your activity.")
				&& !TextUtils.isEmpty(error)
				&& error.contains("duplicate of activity")); 
	}
	
	/**
	 * Returns null when toJson throws, after logging the message.
	 */
	public String serialize() {
		try {
			return toJson().toString();
		} catch (Exception e) {
			Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
		}
		return null;
	}
	
	@Override
	public String toString() {
		return serialize();
	}
	
}
