/*
 * Turns the recorded samples of one workout, and optionally of a second workout to compare, into
 * line series for a chart that plots pace or speed against distance or elapsed time. refreshCharts
 * walks the raw points and merges them into steps of at least computeMaxDiffDistance. For each
 * step it works out pace and speed in the chosen unit system and averages heart rate and cadence,
 * while tracking the extremes that later size the axes. It then builds a main series, an optional
 * comparison series and an optional right-axis series (altitude, heart rate or cadence) rescaled
 * into the main value range. These are wrapped in ChartData with formatters and titles and handed
 * to chartView. All the mode, unit and point fields must be set before refreshCharts runs, because
 * it reads every one of them.
 */
package it.brivira.rungpstracker;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.chart.ChartData;
import it.brivira.rungpstracker.utils.chart.InvertedAxisFormatter;
import it.brivira.rungpstracker.utils.chart.ScaledAxisFormatter;
import it.brivira.rungpstracker.view.WorkoutChartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity per visualizzazione dati allenamento, con grafico andamento passo/velocit&agrave;
 * in funzione di distanza o tempo.
 */
public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AnalyzeWorkoutActivity.class.getSimpleName();

    /**
     * Receives the finished ChartData and the mode flags at the end of refreshCharts, so it must
     * be non-null by then.
     */
    private WorkoutChartView chartView;
    /**
     * 0 plots pace, inverted so that faster is higher, and drops implausible steps; 1 plots speed;
     * any other value skips the comparison data and the main-axis settings.
     */
    private int displayMode;
    /**
     * Chooses the right-axis series: 1 is altitude, 2 is heart rate, 3 is cadence; any other value
     * draws no secondary series.
     */
    private int graphType;
    /**
     * 0 puts distance on the x axis; any other value puts minutes derived from each point's time.
     */
    private int xAxisType;
    /**
     * Passed unchanged to chartView.setGraphData and not read anywhere else here.
     */
    private int activityType2;
    /**
     * Comparison data is built only when this is positive, so the default -1 turns it off; when it
     * is positive, comparePoints must be non-null too.
     */
    private long compareActivityId = -1;
    /**
     * Each element must carry time, distance, altitude, heart_rate and cadence, or the whole point
     * is skipped. refreshCharts writes average_speed, in m/s, into points that lack it. Must be
     * non-null when refreshCharts runs.
     */
    private JSONArray trackPoints = null; // archivio punti attività
    /**
     * Only time and distance are read from these points.
     */
    private JSONArray comparePoints = null; // archivio punti attività da confrontare
    /**
     * 0 gives km and km/h; any other value gives miles and mph, but altitude is turned into feet
     * only when the value is exactly 1.
     */
    private int unitSystem = 0; // uso unità di misura metriche di default
    /**
     * Forwarded to chartView.setGraphData.
     */
    private boolean showGrid = false; // per default la griglia è nascosta
    /**
     * Forwarded to chartView.setGraphData; refreshCharts does not derive it from the points.
     */
    private boolean hasCadence = false;
    private String compareDescription = null;
    private float totalDistance = 0;


    /**
     * Aggiunge i dati (posizioni) del gps tracker al grafico.
     *
     */
    private void refreshCharts() {


        // refreshCharts rebuilds the whole chart in two passes: first it aggregates the raw points
        // into steps and records the extremes, then it turns the steps into chart entries scaled
        // with those extremes. These lists hold the readings collected since the last accepted
        // step. They are cleared only when a step is accepted, so readings that fell inside a
        // rejected step roll into the next one.
        ArrayList<Integer> heartRateData = new ArrayList<>();
        ArrayList<Integer> cadenceData = new ArrayList<>();


        // In m/s. It keeps the last step speed so that later points without average_speed inherit
        // it.
        float realSpeed = 0; // velocità, calcolata da posizioni
        long time; // tempo, estratto dalla posizione
        long diffTime; // intervallo di tempo, calcolato da posizioni
        float diffSpace; // spazio percorso, calcolato da posizioni
        // Distance and time of the last accepted step. Differences are always measured from here,
        // not from the previous raw point.
        float lastPosition = 0; // ultima posizione (elemento n-1)
        long lastTime = 0; // ultimo tempo (elemento n-1)
        double altitude; // altitudine, estratta dalla posizione
        int heartRate; // frequenza cardiaca, estratta dalla posizione
        int cadence; // cadenza, estratta dalla posizione
        // Zero on both means no nonzero altitude has been seen yet; the first one seeds a band of
        // ±6 around itself.
        double minAltitude=0;
        double maxAltitude =0;
        // Starting bounds for the right-axis ranges. They only widen, when an averaged value
        // reaches or passes them.
        int minHeartRate = 50;
        int maxHeartRate = 150;
        int maxCadence =100;
        int minCadence = 60;



        // Largest accepted pace in whole minutes, never below 15, and largest speed in display
        // units. Both later get 5 of headroom and size the main axis for both the main and the
        // comparison series.
        float maxTempoValue = 15;
        float maxSpeedValue = 0f;

        // trackPointsData receives one aggregated object per accepted step of the main workout,
        // and pacesData does the same for the comparison workout.
        JSONArray trackPointsData = new JSONArray();
        JSONArray pacesData = new JSONArray();

        // Minimum distance gain, in the units of the distance field, before a step is closed.
        int maxDiffDistance = computeMaxDiffDistance();
        float distanceToDisplay;

        // Turns true at the first step whose speed is computed, so the back-fill of earlier points
        // runs only once.
        boolean firstAverageSpeedFound = false;

        for (int i = 0; i < trackPoints.length(); i++) {
            try {
                JSONObject point = trackPoints.getJSONObject(i);

                // realSpeed stays 0 until the first step is computed, so earlier points are left
                // to the back-fill below; after that, each point lacking average_speed gets the
                // latest step speed.
                if (!point.has("average_speed") && realSpeed > 0) {
                    point.put("average_speed", realSpeed);
                }

                // A missing key throws here, and the catch at the end of the loop skips the whole
                // point without touching lastTime, lastPosition or the buffers.
                time = point.getLong("time");
                distanceToDisplay = (float) point.getDouble("distance");

                altitude = point.getDouble("altitude");
                heartRate = point.getInt("heart_rate");
                cadence = point.getInt("cadence");

                // An altitude of 0 stays 0, because zero means "no altitude" everywhere below: it
                // is kept out of the range and out of the altitude series.
                if (unitSystem == 1) {
                    if(altitude != 0){
                        altitude = TrackerUtils.metersToFeet(altitude);
                    }
                }

                // Heart rates of 30 or below and a cadence of 0 count as absent and never enter
                // the averages.
                if (heartRate > 30) {
                    heartRateData.add(heartRate);
                }

                if (cadence > 0) {
                    cadenceData.add(cadence);
                }

                // tiro fuori un tempo "reale" calcolato
                diffTime = time - lastTime;

                //diffSpace → distanza dal punto considerato in precedenza
                diffSpace = distanceToDisplay - lastPosition;

                // The last point always closes a step, so the tail of the track is kept even when
                // it is shorter than maxDiffDistance.
                if (diffSpace >= maxDiffDistance || i == trackPoints.length() -1) {

                    // A zero or negative time gap leaves the step open, and the point's readings
                    // stay buffered for the next step.
                    if (diffTime > 0) {
                        // Distance in meters and time in milliseconds give m/s: for example, 100 m
                        // over 25000 ms gives 4 m/s.
                        realSpeed = diffSpace * 1000 / diffTime;

                        // i punti precedenti al primo calcolato ricevono la sua velocità
                        if (!firstAverageSpeedFound) {
                            // Walks forward from the first point and stops at the first one that
                            // already has average_speed, so existing values are never overwritten.
                            for (int j = 0; j < i; j++) {
                                JSONObject previousPoint;
                                try {
                                    previousPoint = trackPoints.getJSONObject(j);

                                    if (previousPoint.has("average_speed")) {
                                        break;
                                    }
                                    previousPoint.put("average_speed", realSpeed);
                                } catch (Exception e) {
                                    Log.w(TAG, "eccezione popolamento obj su primo punto trovato: " + e.getMessage());
                                }
                            }
                            // Set even when the step is then rejected by the filter below, so the
                            // back-fill uses the speed of that step.
                            firstAverageSpeedFound = true;
                        }


                        float realTempo;
                        float realSpeedUnits;

                        if (unitSystem == 0) {
                            // realTempo is in minutes per km or per mile; realSpeedUnits is in
                            // km/h or mph.
                            realTempo = TrackerUtils.paceSecPerKm(realSpeed) / 60f;
                            realSpeedUnits = TrackerUtils.metersPerSecondToKmh(realSpeed);
                        } else {
                            realTempo = TrackerUtils.paceSecPerMile(realSpeed) / 60f;
                            realSpeedUnits = TrackerUtils.metersPerSecondToMph(realSpeed);
                        }

                        //todo aggiungere costante al posto di 50
                        if ((realTempo >= 50 || diffSpace <= 10) && displayMode == 0) {
                            Log.w(TAG, "ignoro posizione con realTempo troppo elevato o diffDistance troppo bassa: " + realTempo + " distance: " + distanceToDisplay + " diffDistance: " + diffSpace);
                        } else {

                            // The cast truncates: with the maximum at 15, a pace of 17.8 stores
                            // 17, and a later 17.5 still passes the check and stores 17 again.
                            if (realTempo >= maxTempoValue) maxTempoValue = (int) realTempo;

                            if (realSpeedUnits >= maxSpeedValue) maxSpeedValue = realSpeedUnits;



                            // Unlike the raw points, distance here is in km or miles and
                            // average_speed is in km/h or mph, which is what the entry loops below
                            // read.
                            JSONObject pace = new JSONObject();

                            if (unitSystem != 0) {
                                pace.put("distance", TrackerUtils.metersToMiles(distanceToDisplay));
                            } else {
                                pace.put("distance", distanceToDisplay / 1000f);
                            }

                            pace.put("pace", realTempo);
                            pace.put("time", time);
                            pace.put("average_speed", realSpeedUnits);
                            pace.put("altitude", altitude);

                            // For example, a first altitude of 120 gives a band of 114–126; a
                            // later 130 moves the maximum to 136, and a later 110 moves the
                            // minimum to 104.
                            if(altitude !=0 ) {
                                if(minAltitude == 0 && maxAltitude ==0) {
                                    minAltitude = altitude - 6;
                                    maxAltitude = altitude + 6;
                                }
                                if (altitude >= maxAltitude) maxAltitude = altitude + 6;

                                if (altitude  <= minAltitude) minAltitude = altitude - 6;


                            }

                            if (heartRateData.size() != 0) {
                                long sumHeartRate = 0;
                                for (int j = 0; j < heartRateData.size(); j++) {
                                    sumHeartRate += heartRateData.get(j);
                                }
                                // Despite the name, this is the arithmetic mean: readings of 148,
                                // 152 and 156 give 152, which lifts maxHeartRate from 150 to 162.
                                int medianHeartRate = Math.round(sumHeartRate * 1f / heartRateData.size());

                                if (medianHeartRate >= maxHeartRate) maxHeartRate = medianHeartRate + 10;
                                // The lower bound drops 10 below the mean but never under 30, so a
                                // mean of 35 gives 30.
                                if (medianHeartRate <= minHeartRate) {
                                    minHeartRate = medianHeartRate - 10;
                                    if (minHeartRate <= 30) {
                                        minHeartRate = 30;
                                    }
                                    Log.d(TAG, "heart rate min impostato a: " + minHeartRate);
                                }

                                pace.put("heart_rate", medianHeartRate);

                            } else {
                                // 0 marks a step with no valid readings; the heart-rate series
                                // below skips it.
                                pace.put("heart_rate", 0);
                            }

                            if (cadenceData.size() != 0) {
                                long sumCadence = 0;
                                for (int j = 0; j < cadenceData.size(); j++) {
                                    sumCadence += cadenceData.get(j);
                                }
                                int medianCadence = Math.round(sumCadence * 1f / cadenceData.size());

                                // Same widening as for heart rate, by 10 either way, with the
                                // lower bound floored at 0 instead of 30.
                                if (medianCadence >= maxCadence) maxCadence = medianCadence + 10;
                                if (medianCadence <= minCadence) {
                                    minCadence = medianCadence - 10;
                                    if (minCadence < 0) {
                                        minCadence = 0;
                                    }
                                    Log.d(TAG, "cadence min impostato a: " + minCadence);
                                }

                                pace.put("cadence", medianCadence);

                            } else {
                                // 0 marks a step with no cadence readings; the cadence series
                                // skips it.
                                pace.put("cadence", 0);
                            }

                            trackPointsData.put(pace);

                            // Clearing the buffers and moving lastTime and lastPosition here makes
                            // this accepted step the start of the next one.
                            heartRateData.clear();
                            cadenceData.clear();
                            lastTime = time;
                            lastPosition = distanceToDisplay;

                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione get json object: " + e.getMessage());
            }
        }

        // unione pace permessa solo se primaria di tipo tempo/velocità
        if (displayMode <= 1 && compareActivityId > 0 && comparePoints.length() > 0) {
            Log.d(TAG, "popolo array di dati per attività da confrontare, punti da confrontare: " + comparePoints.length());
            heartRateData.clear();
            float previousDistance = 0;
            // The comparison walk keeps its own reference point, starting from zero distance and
            // zero time.
            long previousTime = 0;

            for (int i = 0; i < comparePoints.length(); i++) {
                try {

                    JSONObject compareObject = comparePoints.getJSONObject(i);
                    time = compareObject.getLong("time");
                    distanceToDisplay = (float) compareObject.getDouble("distance");

                    diffTime = time - previousTime;
                    diffSpace = distanceToDisplay - previousDistance;

                    if (diffSpace >= maxDiffDistance || i == comparePoints.length() - 1) {
                        if (diffTime > 0) {
                            realSpeed = diffSpace * 1000 / diffTime;

                            float realTempo;
                            float realSpeedUnits;

                            if (unitSystem == 0) {
                                realTempo = TrackerUtils.paceSecPerKm(realSpeed) / 60f;
                                realSpeedUnits = TrackerUtils.metersPerSecondToKmh(realSpeed);
                            } else {
                                realTempo = TrackerUtils.paceSecPerMile(realSpeed) / 60f;
                                realSpeedUnits = TrackerUtils.metersPerSecondToMph(realSpeed);
                            }

                            //todo aggiungere costante al posto di 50
                            if ((realTempo >= 50 || diffSpace <= 10) && displayMode == 0) {
                                Log.w(TAG, "ignoro posizione con realTempo troppo elevato o diffDistance troppo bassa: " + realTempo + " distance: " + distanceToDisplay + " diffDistance: " + diffSpace);
                            } else {

                                if (realTempo >= maxTempoValue) maxTempoValue = (int) realTempo;

                                if (realSpeedUnits >= maxSpeedValue) maxSpeedValue = realSpeedUnits;

                                JSONObject pace = new JSONObject();

                                if (unitSystem != 0) {
                                    pace.put("distance", TrackerUtils.metersToMiles(distanceToDisplay));
                                } else {
                                    pace.put("distance", distanceToDisplay / 1000f);
                                }

                                pace.put("pace", realTempo);
                                pace.put("time", time);
                                pace.put("average_speed", realSpeedUnits);

                                pacesData.put(pace);
                                heartRateData.clear();
                                previousDistance = distanceToDisplay;
                                previousTime = time;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione get json object: " + e.getMessage());
                }
            }

            Log.d(TAG, "numero di punti da confrontare ricavati: " + pacesData.length());
        }


        // 5 of headroom above the largest value; realTempoMax is also the value that pace is
        // subtracted from to invert it.
        float realSpeedMax = maxSpeedValue + 5;
        float realTempoMax = maxTempoValue + 5;

        // arrotondo per eccesso
        double altitudeMax = (int) (maxAltitude + 10);
        // Adds 10 of headroom, truncates, then rounds up to a multiple of 10. Java's remainder
        // keeps the sign, so both branches move upward: 137.4 gives 147 then 150, and -33 gives
        // -23 then -20. With no altitude data the result is 10.
        double helperToRoundAltitude = altitudeMax % 10;

        if (helperToRoundAltitude != 0) {
            if (altitudeMax >= 0) {
                altitudeMax = altitudeMax + (10 - helperToRoundAltitude);

            } else {
                altitudeMax = altitudeMax - helperToRoundAltitude;
            }
        }

        Log.d(TAG, "altitudeMax impostato a: " + altitudeMax);

        // arrotondo per difetto
        if(minAltitude >= 0 && minAltitude < 10){
            minAltitude=0;
        }else{
            minAltitude = (int) (minAltitude -10);
            helperToRoundAltitude = minAltitude % 10;

            if (helperToRoundAltitude != 0) {
                if (minAltitude >= 0) {
                    minAltitude = minAltitude - helperToRoundAltitude;

                } else {
                    minAltitude = minAltitude - helperToRoundAltitude;
                }
            }


        }

        Log.d(TAG, "altitude min impostato a: " + minAltitude);

        // Only the maxima are rounded up to a multiple of 10, so 162 gives 170; the minima stay as
        // computed.
        int rest = maxHeartRate % 10;
        if(rest !=0){
            maxHeartRate = maxHeartRate + (10 -rest);
        }
        Log.d(TAG, "heartRateMax impostato a: " + maxHeartRate);

        int cadenceRest = maxCadence % 10;
        if(cadenceRest !=0){
            maxCadence = maxCadence + (10 -cadenceRest);
        }
        Log.d(TAG, "cadenceMax impostato a: " + maxCadence + " cadenceMin: " + minCadence);


        List<Entry> entries1 = new ArrayList<>();
        List<Entry> entries2 = new ArrayList<>();

        int iterations = trackPointsData.length();

        float realTempo;
        float distanceOrTime = 0;
        int secondValue = 0;


        // x is distance in km or miles, or minutes from the time field. y is either realTempoMax
        // minus the pace, so faster plots higher (realTempoMax 20 and pace 5 give 15), or the
        // speed in display units.
        for (int i = 0; i < iterations; i++) {
            try {
                JSONObject location = trackPointsData.getJSONObject(i);

                if(xAxisType != 0){
                    long seconds = location.getLong("time");
                    distanceOrTime = AppUtils.millisToMinutes(seconds);
                    secondValue = (int) distanceOrTime + 2;
                } else {
                    distanceOrTime = (float) location.getDouble("distance");
                }

                if (displayMode == 0) {
                    realTempo = realTempoMax - (float) location.getDouble("pace");
                    entries1.add(new Entry(distanceOrTime, realTempo));
                } else {
                    realSpeed = (float) location.getDouble("average_speed");
                    entries1.add(new Entry(distanceOrTime, realSpeed));
                }

            } catch (Exception e) {
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
            }
        }

        // The first comparison point takes the x of the first main-workout point, so both lines
        // start together; later points use their own x, and so does the first one when the main
        // series is empty.
        for (int i = 0; i < pacesData.length(); i++) {
            try {
                JSONObject location = pacesData.getJSONObject(i);

                if (i != 0) {
                    if(xAxisType == 0){
                        distanceOrTime = (float) location.getDouble("distance");
                    } else {

                        long seconds = location.getLong("time");
                        distanceOrTime = AppUtils.millisToMinutes(seconds);
                        if(distanceOrTime>=secondValue){
                            secondValue = (int) distanceOrTime + 2;
                        }
                    }

                    if (displayMode == 0) {
                        realTempo = realTempoMax - (float) location.getDouble("pace");
                        entries2.add(new Entry(distanceOrTime, realTempo));
                    } else {
                        realSpeed = (float) location.getDouble("average_speed");
                        entries2.add(new Entry(distanceOrTime, realSpeed));
                    }

                } else {
                    if (trackPointsData.length() <= 0) {

                        if (xAxisType == 0) {
                            distanceOrTime = (float) location.getDouble("distance");
                        } else {
                            long seconds = location.getLong("time");
                            distanceOrTime = AppUtils.millisToMinutes(seconds);
                            if (distanceOrTime >= secondValue) {
                                secondValue = (int) distanceOrTime + 2;
                            }
                        }

                        if (displayMode == 0) {
                            realTempo = realTempoMax - (float) location.getDouble("pace");
                            entries2.add(new Entry(distanceOrTime, realTempo));
                        } else {
                            realSpeed = (float) location.getDouble("average_speed");
                            entries2.add(new Entry(distanceOrTime, realSpeed));
                        }
                    } else {
                        // il primo punto da confrontare parte dall'ascissa del primo punto dell'attività
                        JSONObject firstLocation = trackPointsData.getJSONObject(0);


                        if (xAxisType == 0) {
                            distanceOrTime = (float) firstLocation.getDouble("distance");
                        } else {
                            long seconds = firstLocation.getLong("time");
                            distanceOrTime = AppUtils.millisToMinutes(seconds);
                            if (distanceOrTime >= secondValue) {
                                secondValue = (int) distanceOrTime + 2;
                            }
                        }


                        if (displayMode == 0) {
                            realTempo = realTempoMax - (float) location.getDouble("pace");
                            entries2.add(new Entry(distanceOrTime, realTempo));
                        } else {
                            realSpeed = (float) location.getDouble("average_speed");
                            entries2.add(new Entry(distanceOrTime, realSpeed));
                        }
                    }
                }


            } catch (Exception e) {
                Log.w(TAG, "eccezione aggiunta punto da confrontare a grafico: " + e.getMessage());
            }
        }


        // set3 stays null, and no right axis is set up, when graphType is not 1, 2 or 3 or when
        // the chosen series has no points.
        LineDataSet set3 = null;

        ScaledAxisFormatter formatter = null;

        String title = null;
        String unit;


            switch (graphType) {

                case 2:

                        List<Entry> entries3 = new ArrayList<>();

                        // The scale maps maxHeartRate to the top of the main axis, and the offset
                        // moves the values down by half the scaled minimum. With realTempoMax 20,
                        // maxHeartRate 170 and minHeartRate 50, the scale is about 0.1176, the
                        // offset about 2.94, and 150 bpm plots at about 14.71. ScaledAxisFormatter
                        // receives the same scale and offset.
                        float heartRateMax = displayMode == 0 ? realTempoMax / maxHeartRate : realSpeedMax / maxHeartRate;

                        float heartRateMin = (minHeartRate * heartRateMax) / 2;

                        for (int i = 0; i < trackPointsData.length(); i++) {
                            try {
                                // aggiungo punto a grafico

                                JSONObject location = trackPointsData.getJSONObject(i);
                                int heartRateValue = location.getInt("heart_rate");

                                // Steps stored with heart_rate 0 are skipped.
                                if(heartRateValue > 30){
                                    float heartRatePoint = heartRateValue * heartRateMax - heartRateMin;

                                    if (xAxisType == 0) {
                                        distanceOrTime = (float) location.getDouble("distance");
                                    } else {
                                        long seconds = location.getLong("time");
                                        distanceOrTime = AppUtils.millisToMinutes(seconds);
                                    }


                                    entries3.add(new Entry(distanceOrTime, heartRatePoint));
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                            }
                        }

                        Log.d(TAG, "values right size: " + entries3.size());

                        if (entries3.size() > 0) {
                            set3 = new LineDataSet(entries3, "");
                            set3 = styleAltitudeSet(set3);
                            formatter = new ScaledAxisFormatter(heartRateMax, heartRateMin, 0);
                            title = "" + getString(R.string.heart_rate);
                        }

                        break;

                    case 3:

                        List<Entry> entries4 = new ArrayList<>();

                        // Same mapping as heart rate, using maxCadence and minCadence; steps with
                        // cadence 0 are skipped.
                        float cadenceMax = displayMode == 0 ? realTempoMax / maxCadence : realSpeedMax / maxCadence;

                        float cadenceMin = (minCadence * cadenceMax) / 2;
                        for (int i = 0; i < trackPointsData.length(); i++) {
                            try {
                                // aggiungo punto a grafico

                                JSONObject location = trackPointsData.getJSONObject(i);
                                int cadenceValue = location.getInt("cadence");

                                if (cadenceValue > 0) {
                                    float cadencePoint = cadenceValue * cadenceMax - cadenceMin;

                                    if (xAxisType == 0) {
                                        distanceOrTime = (float) location.getDouble("distance");
                                    } else {
                                        long seconds = location.getLong("time");
                                        distanceOrTime = AppUtils.millisToMinutes(seconds);

                                    }


                                    entries4.add(new Entry(distanceOrTime, cadencePoint));
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                            }
                        }

                        Log.d(TAG, "values right size: " + entries4.size());

                        if (entries4.size() > 0) {
                           set3 = new LineDataSet(entries4, "");
                           set3 = styleAltitudeSet(set3);
                            formatter = new ScaledAxisFormatter(cadenceMax, cadenceMin, 0);
                            title = "" + getString(R.string.cadence_graph_label);
                        }

                        break;
                    case 1:

                        // Uses the rounded altitudeMax and minAltitude with the same scale and
                        // half-offset scheme; steps with altitude 0 are skipped.
                        float altitudeScale = displayMode == 0 ? (float) (realTempoMax / altitudeMax) : (float) (realSpeedMax / altitudeMax);

                        float altitudeReduce = (float) (minAltitude * altitudeScale / 2);

                        List<Entry> entries5 = new ArrayList<>();
                        for (int i = 0; i < trackPointsData.length(); i++) {
                            try {
                                // aggiungo punto a grafico
                                JSONObject location = trackPointsData.getJSONObject(i);
                                float altitudeValue = (float) location.getDouble("altitude");

                                if(altitudeValue != 0){
                                    altitudeValue = altitudeValue * altitudeScale - altitudeReduce;

                                    if (xAxisType == 0) {
                                        distanceOrTime = (float) location.getDouble("distance");
                                    } else {

                                        long seconds = location.getLong("time");
                                        distanceOrTime = AppUtils.millisToMinutes(seconds);

                                    }

                                    entries5.add(new Entry(distanceOrTime, altitudeValue));
                                }

                            } catch (Exception e) {
                                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                            }
                        }

                    if (entries5.size() > 0) {
                        set3 = new LineDataSet(entries5, "");
                        set3 = styleAltitudeSet(set3);
                        formatter = new ScaledAxisFormatter(altitudeScale, altitudeReduce, 0);

                        // The title follows unitSystem 0 or not 0, while the altitude values were
                        // turned into feet only when unitSystem was exactly 1.
                        if (unitSystem == 0) {
                            title = "" + getString(R.string.graph_altitude_meters);
                        } else {
                            title = "" + getString(R.string.graph_altitude_feet);
                        }
                    }


                    break;

                default:
                    break;
            }

            LineDataSet set1 = null;
            LineDataSet set2 = null;
            // The main workout line is red and uses the left axis; either set stays null when its
            // entry list is empty.
            if (entries1.size() > 0) {
                set1 = new LineDataSet(entries1, "");
                set1 = styleAltitudeSet(set1);


                //todo define colors
                set1.setColor(ContextCompat.getColor(this, R.color.graph_color_red));
                set1.setFillColor(ContextCompat.getColor(this, R.color.graph_color_red));
                set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                set1.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_red));
            }

            if (entries2.size() > 0) {
                set2 = new LineDataSet(entries2, "");
                set2 = styleAltitudeSet(set2);

                //todo define colors
                set2.setColor(ContextCompat.getColor(this, R.color.graph_color_violet));
                set2.setFillColor(ContextCompat.getColor(this, R.color.graph_color_violet));
                set2.setAxisDependency(YAxis.AxisDependency.LEFT);
                set2.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_violet));
            }

            // The arguments go in the order main, secondary, comparison; any of them may be null.
            ChartData data = new ChartData(set1, set3, set2);


        if (displayMode == 0) {
            // Gets the same realTempoMax that was used to invert the pace values. Display modes
            // other than 0 and 1 leave all of these axis settings untouched.
            data.setPrimaryFormatter(new InvertedAxisFormatter(realTempoMax));
            String axisTitle = unitSystem == 0 ? getString(R.string.graph_time_km) : getString(R.string.graph_time_mi);
            data.setMaximum(0.25f);
            data.setGranularity(realTempoMax - 0.25f);
            data.setLabelCount(0.25f);
            data.setTitle(axisTitle);
        } else if(displayMode== 1) {
            String axisTitle = unitSystem == 0 ? getString(R.string.graph_speed_kmh) : getString(R.string.graph_speed_mph);
            data.setPrimaryFormatter(null);
            data.setMaximum(0);
            data.setLabelCount(1);
            data.setTitle(axisTitle);
        }

        // The x-axis minimum and label depend only on xAxisType and, for distance, on the unit
        // system.
        if(xAxisType == 0){
            data.setMinimum(0.1f);
            unit = getString(R.string.activity_distance) + " (";
            unit = unitSystem == 0 ? unit + getString(R.string.km_abbreviation) + ")" :
                    unit + getString(R.string.mi_abbreviation) + ")";
        } else {
            data.setMinimum(1);
            unit = getString(R.string.activity_time) +" ("+ getString(R.string.minutes_abbreviation) + ")";
        }

        data.setUnit(unit);

        // Colours, the right axis, the secondary formatter, the title and the offset are applied
        // only when a secondary series exists.
        if (set3 != null) {
            set3.setColor(ContextCompat.getColor(this, R.color.graph_color_green));
            set3.setFillColor(ContextCompat.getColor(this,R.color.graph_color_green));
            set3.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set3.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_green));
            data.setSecondaryFormatter(formatter);
            data.setDescription(title);
            data.setOffset(1);
        }

        // Passes the data and all the mode flags to the view, then asks for the options menu to be
        // rebuilt.
        chartView.setGraphData(data, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);
        supportInvalidateOptionsMenu();

    }



}
