/*
 * Holds an access and refresh token pair that is read from, and written back to, JSON text with
 * the keys access_token and refresh_token. Null, empty or unparseable input leaves both tokens
 * empty, and isIncomplete reports whether either one is missing.
 */
package it.brivira.rungpstracker.model3;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokens {

	private String accessToken;
	private String refreshToken;

	private static final String LOG_TAG = "it.brivira.rungpstracker.c.f";

	public AuthTokens(String serializedData)
	{
		if (TextUtils.isEmpty(serializedData)) {
			accessToken = "";
			refreshToken = "";
		}
		else {
			try {
				// A valid object that lacks a key leaves that token null rather than empty;
				// isIncomplete still counts it as missing because TextUtils.isEmpty treats null as
				// empty.
				readTokens(new JSONObject(serializedData));
			} catch (Exception e) {
				Log.w(LOG_TAG, "errore parsing auth string: " + e.getMessage());
				accessToken = "";
				refreshToken = "";
			}
		}
	}

	private void readTokens(JSONObject root) throws Exception {
		if (root != null) {
			if (root.has("access_token"))
				accessToken = root.getString("access_token");
			if (root.has("refresh_token"))
				refreshToken = root.getString("refresh_token");
		}
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject root = new JSONObject();
		root.put("access_token", accessToken);
		root.put("refresh_token", refreshToken);

		return root;
	}

	/**
	 * Returns null instead of throwing when serialization fails, and toString passes that null on.
	 */
	public String toJsonString() {
		try {
			return toJson().toString();
		} catch (Exception e) {
			Log.w(LOG_TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
			return null;
		}
	}

	@Override
	public String toString() { return toJsonString(); }

	public boolean isIncomplete() {
		return (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken));
	}
}
