/*
 * Builds a display name from a parsed JSON response body by joining firstname and lastname with a
 * space; a parse failure is logged and keeps whatever part of the name was already built.
 */
package it.brivira.rungpstracker.model3.strava;

import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.model3.ApiResponse;

import org.json.JSONObject;

public class StravaAthlete {

	private static final String TAG = "it.brivira.rungpstracker.c.b.a";
	
	private String name = "";
	
	public StravaAthlete(ApiResponse response) {
		JSONObject obj = response.parseJsonBody();
		if (obj != null) {
			try {
				if (obj.has("firstname")) {
					name += obj.getString("firstname");
				}
				if (obj.has("lastname")) {
					// The space is added only after a first name, so a body holding just lastname
					// yields no leading space.
					if (!TextUtils.isEmpty(name)) {
						name += " ";
					}
					name += obj.getString("lastname");
				}
			} catch (Exception e) {
				Log.w(TAG, "errore parsing atleta: " + e.getMessage());
			}
		}
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
	
}
