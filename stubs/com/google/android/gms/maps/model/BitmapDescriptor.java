// Stand-in for Google Maps' BitmapDescriptor: a marker's icon (here, the default pin's hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
