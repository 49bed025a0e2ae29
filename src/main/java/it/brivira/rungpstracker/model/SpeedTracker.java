package it.brivira.rungpstracker.model;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Keeps the latest GPS fixes and derives a smoothed speed, a window speed and a running maximum,
 * all in m/s. Every public method is synchronized on the instance.
 */
public class SpeedTracker {

    private static final String tag = "it.brivira.rungpstracker.b.a";

    private final ArrayList<Location> locations;

    private float velocity=0;
    private float maxSpeed =0;
    private float gpsSpeed =0;

    //in millisecondi oltre il quale non aggiorno la velocita
    private long idleTime= 8500L;
    //coefficiente di calibrazione delle distanze, dato da: 1 + errore/velocita max
    private float calibration=1f;


    public SpeedTracker() {

        locations=new ArrayList<>();
    }

    /**set idle time in millisecondi oltre il quale azzero la velocita di conseguenza*/
    public synchronized void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
        Log.d(tag,"idle time impostato a: " + this.idleTime);
    }

    /**setta il parametro di calibrazione delle distanze: 1 + errore/velocita max*/
    public synchronized void setCalibration(float calibration) {
        this.calibration = calibration;
    }

    /**aggiungo un altra posizione allo storico se valida e con velocita,
     * aggiorno la velocita di conseguenza e tengo solo le ultime 6 posizioni
     * @param l nuova location */
    public synchronized void addLocation(Location l){

        // A fix with a latitude or longitude of exactly 0, or without a speed, is dropped and
        // leaves all state unchanged.
        if (l!=null && l.getLatitude()!=0 && l.getLongitude()!=0 
                && l.hasSpeed()) {
            locations.add(l);
            // Both updates run before the trim below, so they see up to 7 fixes. Only 6 are kept
            // afterwards.
            updateVelocity();
            computeGpsSpeed();

            while (locations.size() > 6) {
                locations.remove(0);
            }

        }
    }

    /** azzero la velocita corrente e le ultime posizioni (non la velocita massima)*/
    public synchronized void clearPositions(){

        Log.d(tag,"pulisco ultime posizioni");
        velocity =0;
        gpsSpeed =0;
        locations.clear();

    }

    /** reset di tutti i dati di velocita calcolati */
    public synchronized void resetSpeedData(){
        Log.d(tag,"reset speed data");
        velocity =0;
        maxSpeed =0;
        gpsSpeed =0;
        //devo pulire le posizioni
        locations.clear();
    }


    public synchronized float getMaxSpeed() {
        return maxSpeed;
    }

    /**fixa la velocita massima*/
    public synchronized void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**ritorna la velocita corrente di movimento
     * @return velocita in m/s*/
    public synchronized float getSpeed(){

        int size = locations.size();

        if (size > 0)  {
            Location lastLoc = locations.get(locations.size() - 1);
            // Milliseconds, the same unit as idleTime.
            long elapsedMillis = (SystemClock.elapsedRealtimeNanos()-lastLoc.getElapsedRealtimeNanos())/1000000L;

            //se supero l'idle time, la velocita e zero
            if (elapsedMillis > idleTime){
                return 0f;
            }

            // The window speed is used unless it is exactly 0. Either way the result is capped at
            // 8% above the smoothed velocity, so a smoothed velocity of 0 always yields 0.
            float sp= gpsSpeed;
            if (gpsSpeed==0f)
                sp =velocity;

            //clip la velocita al massimo al 8% oltre quella calcolata prima
            if (sp > velocity*1.08f)
                sp =velocity*1.08f;

            return sp;
        }
        else {
            return velocity;
        }
    }

    /**calcolo la distanza complessiva delle ultime location storicizzate all'interno dell'array
     * e inizializzo la variabile gpsSpeed*/
    private void computeGpsSpeed() {

        int locations_size = locations.size();

        if (locations_size > 1) {

            Location endLocation = locations.get(locations_size - 1);
            float totalDistance = locations.get(0).distanceTo(endLocation);
            // Calibration scales the direct distance, so 1.05 turns 40 m into 42 m. The 50 m test
            // below uses the scaled value.
            totalDistance = totalDistance*calibration;
            // Elapsed time in milliseconds. The *1000 below turns metres per millisecond into m/s:
            // 30 m over 10000 ms gives 3 m/s. When this is 0 or negative, gpsSpeed keeps its
            // previous value.
            double totalTime = (1.0 * (endLocation.getElapsedRealtimeNanos() - locations.get(0).getElapsedRealtimeNanos()) / 1000000);

            Location startLocation = null;
            if (totalTime > 0) {

                //distanza diretta tra prima e ultima posizione se l'idle time e quello di default
                //oppure se la distanza e al massimo di 50m
                if (idleTime == 8500L || totalDistance <= 50f ) {

                    gpsSpeed = (float) (totalDistance * 1000 / totalTime);
                }
                else {

                    //se sono in movimento calcolo  solo la distanza percorsa effettivamente sommando
                    //le varie distanze parziali se sono sopra tot valore (accuratezza comprensiva)

                    float totalDistanceReal = 0;

                    for (int i=0; i<= locations_size -1; i++) {

                        if (startLocation == null) {
                            startLocation = locations.get(i);
                            continue;
                        }

                        float distanceFromStart= startLocation.distanceTo(locations.get(i));

                        //la nuova posizione se e oltre 3,5x la maggiore accuratezza delle due posizioni
                        // (o se e l'ultima) viene conteggiata e diviene la nuova posizione di partenza
                        if (distanceFromStart >=
                                Math.max(startLocation.getAccuracy(),locations.get(i).getAccuracy())*3.5f
                                || i==locations_size -1){
                            totalDistanceReal += (distanceFromStart*calibration);
                            startLocation=locations.get(i);
                        }
                    }

                    gpsSpeed = (float) (totalDistanceReal * 1000 / totalTime);

                }
            }

            else
                Log.w(tag,"total time zero, impossibile calcolare gps distance speed!");
        }

    }

    /** ricalcolo la velocita di movimento istantanea
     * aggiorno inoltre la variabile maxSpeed*/
    private void updateVelocity() {

        int size = locations.size();
        if (size > 0) {
            Location lastLoc =locations.get(locations.size()-1);

            float speed = getLocationSpeed(lastLoc);

            // Both branches move velocity halfway toward the new reading: 4 and 6 give 5.
            if (speed > velocity)
                velocity += (speed - velocity) * 0.5f;
            else
                velocity -= (velocity - speed) * 0.5f;

            if (velocity<0) {
                Log.w(tag,"velocity negativa! "+ velocity +" speed: "+speed);
                velocity = 0;
            }
        }
        else
            velocity =0;

        // maxSpeed follows the smoothed value, not the raw or window speed. Only resetSpeedData or
        // setMaxSpeed lower it.
        if (velocity > maxSpeed)
            maxSpeed = velocity;

    }

    private float getLocationSpeed(Location l){

        if (l.hasSpeed() && (!Float.isInfinite(l.getSpeed()) || !Float.isNaN(l.getSpeed())))
            return l.getSpeed();
        else
            return 0f;
    }

}
