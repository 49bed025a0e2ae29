/*
 * Holds a response body with its status code and turns the body into a JSONObject on request.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class ApiResponse {

	private String body;
	private int statusCode;

	private static final String LOG_TAG = "it.brivira.rungpstracker.c.c";

	public ApiResponse(String body, int statusCode) {
		this.body = body;
		this.statusCode = statusCode;
	}

	public String getBody() {
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public JSONObject parseJsonBody()
	{
		// A null, empty or malformed body gives null instead of throwing, so callers must check
		// the result.
		if (TextUtils.isEmpty(body))
			return null;

		try {
			return new JSONObject(body);
		}
		catch (Exception e) {
			Log.w(LOG_TAG, "eccezione parsing response as json: " + body);
			return null;
		}
	}

}
