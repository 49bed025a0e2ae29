/*
 * Collects the distinct positions of the route as map coordinates. Every method is synchronized on
 * the recorder.
 */
package it.brivira.rungpstracker.utils;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Classe incaricata di tenere traccia del percorso fatto
 */
public class TrackPathRecorder {

    private static final String TAG = "it.brivira.rungpstracker.utils.j";

    private ArrayList<LatLng> points;

    public TrackPathRecorder(){
        this.points = new ArrayList<>();
    }

    public synchronized void addPoint(Location location){

        // A latitude or longitude of exactly 0 is dropped, as is a null location.
        if(location != null && location.getLatitude() != 0 && location.getLongitude() != 0){

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            // Skips a point equal to any earlier one, not only the last.
            if(!this.points.contains(latLng)){
                this.points.add(latLng);
            }

        }

    }

    /**
     * Returns the same list instance the recorder keeps appending to.
     */
    public synchronized ArrayList<LatLng> getPoints(){
        return this.points;
    }

    public synchronized void clear(){
        Log.d(TAG, "pulisco percorso");
        this.points.clear();
    }

}
