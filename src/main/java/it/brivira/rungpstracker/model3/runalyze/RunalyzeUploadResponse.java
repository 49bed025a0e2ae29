/*
 * Reads a Runalyze upload reply from an ApiResponse's JSON body into a queue id, status, error and
 * message, and exposes boolean checks on the status text. Each check is an exact, case-sensitive
 * match, so at most one of them is true, and all are false when no status was parsed.
 */
package it.brivira.rungpstracker.model3.runalyze;

import android.text.TextUtils;
import android.util.Log;

import it.brivira.rungpstracker.model3.ApiResponse;

import org.json.JSONObject;

public class RunalyzeUploadResponse {
    private String message;
    private String status;
    private String error;
    private long queueId;

    private static final String TAG = "it.brivira.rungpstracker.c.a.b";

    /**
     * queueId stays -1 when the body is missing or has no queue_id. Fields are read in order, so a
     * failure partway keeps the values read before it and leaves the rest null.
     */
    public RunalyzeUploadResponse(ApiResponse obj) {
        JSONObject jObj = obj.parseJsonBody();
        queueId = -1;

        if(jObj != null) {
            try {
                if(jObj.has("queue_id"))
                    queueId = jObj.getLong("queue_id");
                if(jObj.has("status"))
                    status = jObj.getString("status");
                if(jObj.has("error"))
                    error = jObj.getString("error");
                if(jObj.has("message"))
                    message = jObj.getString("message");
            }
            catch (Exception e) {
                Log.w(TAG, "errore parsing upload response: " + e.getMessage());
            }
        }
    }

    public long getQueueId() {
        return queueId;
    }

    public boolean isImported() {
        if(!TextUtils.isEmpty(status))
            return status.equals("successfully imported");
        return false;
    }

    public boolean isError() {
        if(!TextUtils.isEmpty(status))
            return status.equals("error");
        return false;
    }

    public boolean isDuplicate() {
        if(!TextUtils.isEmpty(status))
            return status.equals("duplicate activity");
        return false;
    }

    public boolean isSuccess() {
        if(!TextUtils.isEmpty(status))
            return status.equals("success");
        return false;
    }
}
