// Stand-in for Google Maps' Marker: a marker the map keeps until it is removed or the map cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Object> owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;

    /** Made by GoogleMap.addMarker; owner is the map's list of shapes. */
    public Marker(MarkerOptions options, List<Object> owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.owner = owner;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
