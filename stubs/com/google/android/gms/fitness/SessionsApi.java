// Stand-in for Google Fit's SessionsApi: keeps the sessions inserted through a connected client.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

public class SessionsApi {

    private final List<SessionInsertRequest> inserted = new ArrayList<>();

    SessionsApi() {
    }

    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        PendingResult<Status> result = new PendingResult<>();
        if (!client.hasConnectedApi(Fitness.SESSIONS_API)) {
            result.setResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "GoogleApiClient is not connected to SESSIONS_API"));
        } else {
            synchronized (inserted) {
                // Nothing goes to Google Fit: the request is only kept in this in-process list,
                // which disableFit clears.
                inserted.add(request);
            }
            result.setResult(Status.RESULT_SUCCESS);
        }
        return result;
    }

    /** The sessions inserted so far, oldest first. */
    public List<SessionInsertRequest> getInsertedSessions() {
        synchronized (inserted) {
            return new ArrayList<>(inserted);
        }
    }

    void forget() {
        synchronized (inserted) {
            inserted.clear();
        }
    }
}
