/*
 * Builds a Runalyze user from an ApiResponse, keeping only the username from the JSON body. The
 * username is empty when the body is missing, has no "username" key or fails to parse, and
 * toString returns that same value.
 */
package it.brivira.rungpstracker.model3.runalyze;

import android.util.Log;

import it.brivira.rungpstracker.model3.ApiResponse;

import org.json.JSONObject;

public class RunalyzeUser {
    private String username;

    private static final String TAG = "it.brivira.rungpstracker.c.a.a";

    public RunalyzeUser(ApiResponse obj) {
        JSONObject jObj = obj.parseJsonBody();

        username = "";

        if(jObj != null) {
            try {
                if(jObj.has("username"))
                    username = username + jObj.getString("username");
            }
            catch (Exception e) {
                Log.w(TAG, "errore parsing atleta: " + e.getMessage());
            }
        }
    }

    public String getUsername() {
        return this.username;
    }

    @Override
    public String toString() {
        return this.username;
    }
}
