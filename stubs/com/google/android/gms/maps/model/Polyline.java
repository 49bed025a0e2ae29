// Stand-in for Google Maps' Polyline: a line the map keeps until it is removed or the map cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Object> owner;
    private List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap.addPolyline; owner is the map's list of shapes. */
    public Polyline(PolylineOptions options, List<Object> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    public void setPoints(List<LatLng> newPoints) {
        points = new ArrayList<>(newPoints);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
