// Stand-in for the Google Mobile Ads SDK's MobileAds: an ad service, plain; initialize records the
// app id and nothing is fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static volatile String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
