/*
 * Map marker that reports taps on its own bitmap to a listener. When mapsforge delivers a tap,
 * onTap uses contains to test whether the tap falls on the marker. On a hit it passes the marker's
 * position, title and description to the listener.
 */
package it.brivira.rungpstracker.utils.map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

public class TappableMarker extends Marker {
    private static final String TAG = "it.brivira.rungpstracker.utils.b.a";
    private String title;
    private String description;
    private OnMarkerTapListener listener;

    public TappableMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset, String title, String description, OnMarkerTapListener listener) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);

        this.title = title;
        this.description = description;
        this.listener = listener;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (this.contains(layerXY, tapXY)) {
            if (listener != null) listener.onMarkerTap(getLatLong(), title, description);
            // A hit counts as handled even when no listener is set, while returning false lets the
            // tap go on to other layers.
            return true;
        }
        return false;
    }

    public interface OnMarkerTapListener {
        /**
         * The info argument receives the marker's description.
         */
        void onMarkerTap(LatLong markerLatLng, String title, String info);
    }
}
