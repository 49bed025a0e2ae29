package it.brivira.rungpstracker.model2;

import android.location.Location;

import java.util.HashMap;

//classe per la gestione della cache di ultima location e altitudine..
public class LastLocationCache {

    private static final String TAG = "it.brivira.rungpstracker.b.a.h";

    /**
     * Every method that touches the fields is synchronized, so update and toMap see a consistent
     * pair.
     */
    public LastLocationCache() {
        reset();
    }


    //oggetti in cache
    private Location lastLocation;
    private Double lastAltitude;

    //resetta la cache
    private synchronized void reset() {
        lastLocation = null;
        // After reset the altitude is -200000.0, not null. update may store null, so readers can
        // get either.
        lastAltitude = -200000.0;
    }

    //pulisce la cache..
    public void clear() {
        reset();
    }


    //aggiorna la cache di last altitude e location..
    public synchronized void update(Location location, Double altitude) {
        this.lastLocation = location;
        this.lastAltitude = altitude;
    }


    //fornisce un hashmap degli oggetti in cache
    public synchronized HashMap<String, Object> toMap() {

        HashMap<String, Object> cacheMap = new HashMap<String, Object>();
        cacheMap.put("last_location", lastLocation);
        cacheMap.put("last_altitude", lastAltitude);

        return cacheMap;
    }

}
