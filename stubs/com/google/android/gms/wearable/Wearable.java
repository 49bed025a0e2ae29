// Stand-in for Google Play services' Wearable: the data layer's clients.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {

    private static final DataClient DATA_CLIENT = new DataClient();

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return DATA_CLIENT;
    }
}
