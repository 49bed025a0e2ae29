// Stand-in for Google Fit's Fitness entry point: the APIs a GoogleApiClient is built with and their
// clients. There is no Fit account here: sessions inserted are kept in this process.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {

    public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final Api CONFIG_API = new Api("Fitness.CONFIG_API");
    public static final ConfigApi ConfigApi = new ConfigApi();

    private Fitness() {
    }
}
