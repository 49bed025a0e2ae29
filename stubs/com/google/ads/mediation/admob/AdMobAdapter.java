// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: the adapter class whose network extras
// (such as "npa") an AdRequest carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
