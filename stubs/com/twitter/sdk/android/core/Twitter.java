// Stand-in for the Twitter Kit core (com.twitter.sdk.android.core), which no registry here serves:
// the kit's start-up, which keeps the application context. Nothing here talks to Twitter.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static volatile Twitter instance;

    private final Context context;

    private Twitter(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new Twitter(context.getApplicationContext());
    }
}
