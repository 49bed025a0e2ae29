// Stand-in for Google Maps' GoogleMap: a plain map drawn by no tiles, that keeps its markers,
// polylines, camera and map type, checks styles, and reports the user's taps, long presses and drags on its
// MapView, camera moves, its load and its my-location button to the listeners set.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> shapes = new ArrayList<>();
    private MapView view;
    private int mapType;
    private boolean myLocationEnabled;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), CameraUpdate.MIN_ZOOM);
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;

    GoogleMap(Context context, GoogleMapOptions options) {
        this.context = context.getApplicationContext();
        mapType = options != null ? options.getMapType() : MAP_TYPE_NORMAL;
    }

    void attach(MapView mapView) {
        view = mapView;
        view.showMyLocationButton(myLocationEnabled);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** Accepts a null style (the default look) or a JSON array of styles, as the library does. */
    public boolean setMapStyle(MapStyleOptions options) {
        if (options != null) {
            try {
                new JSONArray(options.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        return true;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, shapes);
        synchronized (shapes) {
            shapes.add(polyline);
        }
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shapes);
        synchronized (shapes) {
            shapes.add(marker);
        }
        return marker;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        synchronized (shapes) {
            shapes.clear();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        CameraPosition next = update.apply(camera, width, height, density());
        moveTo(next, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        cameraIdle();
    }

    private void moveTo(CameraPosition next, int reason) {
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        camera = next;
    }

    private void cameraIdle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (idleListener != null) {
                    idleListener.onCameraIdle();
                }
            }
        });
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        if (view != null) {
            view.showMyLocationButton(enabled);
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) {
            mapLoaded();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    // Called by MapView.

    /** The view has its size: the map counts as loaded. */
    void viewLaidOut() {
        // Loaded here means only that the view was laid out at a nonzero size, while the library
        // calls onMapLoaded once the map has finished rendering.
        if (!loaded) {
            loaded = true;
            mapLoaded();
        }
    }

    private void mapLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    void tapped(float x, float y) {
        if (clickListener != null) {
            clickListener.onMapClick(pointAt(x, y));
        }
    }

    void longPressed(float x, float y) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(pointAt(x, y));
        }
    }

    void dragged(float dx, float dy, boolean first) {
        double world = 256.0 * density() * Math.pow(2.0, camera.zoom);
        double x = CameraUpdate.x(camera.target.longitude) + dx / world;
        double y = Math.max(0.0, Math.min(1.0, CameraUpdate.y(camera.target.latitude) + dy / world));
        CameraPosition next = new CameraPosition(new LatLng(CameraUpdate.latitude(y), CameraUpdate.longitude(x)),
                camera.zoom, camera.tilt, camera.bearing);
        if (first) {
            moveTo(next, OnCameraMoveStartedListener.REASON_GESTURE);
        } else {
            camera = next;
        }
    }

    void dragEnded() {
        cameraIdle();
    }

    /** The default action of the my-location button, unless the listener consumes the click. */
    void myLocationButtonClicked() {
        if (myLocationButtonListener != null && myLocationButtonListener.onMyLocationButtonClick()) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last fix is used, and with none the click does nothing, while
        // the library's button centres the camera on the map's own location source.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            moveTo(new CameraPosition(new LatLng(last.getLatitude(), last.getLongitude()), camera.zoom, camera.tilt,
                    camera.bearing), OnCameraMoveStartedListener.REASON_API_ANIMATION);
            cameraIdle();
        }
    }

    /** The point under view pixel (x, y), the camera target being at the view's centre. */
    private LatLng pointAt(float px, float py) {
        double world = 256.0 * density() * Math.pow(2.0, camera.zoom);
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        double x = CameraUpdate.x(camera.target.longitude) + (px - width / 2.0) / world;
        double y = Math.max(0.0, Math.min(1.0, CameraUpdate.y(camera.target.latitude) + (py - height / 2.0) / world));
        return new LatLng(CameraUpdate.latitude(y), CameraUpdate.longitude(x));
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
