// Stand-in for Google Play services' fused location client: hands on to
// android.location.LocationManager, so each fix the system location manager reports reaches the
// app's LocationCallback as a LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** High accuracy is served by GPS, anything else by the network provider. */
    static String providerFor(LocationRequest request) {
        // Every priority but high accuracy uses the network provider, so PRIORITY_NO_POWER still
        // starts fixes of its own, unlike Play services.
        return request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            LocationListener listener;
            synchronized (listeners) {
                listener = listeners.remove(callback);
                if (listener != null) {
                    locationManager.removeUpdates(listener);
                }
                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                // The fastest interval is never passed on; only interval and smallest displacement
                // reach LocationManager.
                locationManager.requestLocationUpdates(providerFor(request), request.getInterval(),
                        request.getSmallestDisplacement(), listener,
                        looper != null ? looper : Looper.getMainLooper());
                listeners.put(callback, listener);
            }
            source.setResult(null);
        } catch (RuntimeException e) {
            // SecurityException without the location permission, IllegalArgumentException for a
            // provider the device lacks.
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        source.setResult(null);
        return source.getTask();
    }

    /** The newest fix the system knows of, GPS first; null when there is none. */
    public Task<Location> getLastLocation() {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location last = gps;
            // Only the GPS and network providers are asked, not a fused estimate; the newer fix
            // wins, GPS on a tie.
            if (last == null || (network != null && network.getTime() > last.getTime())) {
                last = network;
            }
            source.setResult(last);
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
