// Stand-in for the Google Mobile Ads SDK's MobileAds: an ad service, plain; there is no ad server
// here, so initializing has nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
