// Stand-in for Google Fit's ConfigApi: disabling Fit for the app forgets the sessions it inserted.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ConfigApi {

    ConfigApi() {
    }

    /**
     * Reaches no Fit service: a connected client only clears SessionsApi's stored sessions.
     */
    public PendingResult<Status> disableFit(GoogleApiClient client) {
        PendingResult<Status> result = new PendingResult<>();
        if (!client.isConnected()) {
            result.setResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "GoogleApiClient is not connected"));
        } else {
            Fitness.SessionsApi.forget();
            result.setResult(Status.RESULT_SUCCESS);
        }
        return result;
    }
}
