// Stand-in for Google Play services' DataItem: a piece of data shared across the wearable network.
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
