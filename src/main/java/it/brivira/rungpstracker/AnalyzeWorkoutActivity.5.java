/*
 * Builds the cadence chart for a workout screen, optionally overlaying altitude or heart rate and
 * a second activity's cadence. updateChart walks the raw trackPoints, groups consecutive samples
 * into distance buckets, and emits one averaged chart point per bucket while widening the
 * altitude, heart rate and cadence axis bounds. In compare mode it repeats the bucketing for
 * comparePoints with the same bucket width and shared altitude and cadence bounds. The chart
 * points then become MPAndroidChart entries: cadence on the left axis, and altitude or heart rate
 * rescaled onto the cadence range for the right axis. The assembled WorkoutChartData goes to the
 * WorkoutAnalysisAdapter, and the options menu is rebuilt.
 */
package it.brivira.rungpstracker;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import it.brivira.rungpstracker.adapter.WorkoutAnalysisAdapter;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.TimeUtils;
import it.brivira.rungpstracker.utils.chart.ScaledAxisFormatter;
import it.brivira.rungpstracker.utils.chart.WorkoutChartData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag taken from the class name, so it follows renames.
     */
    private static final String TAG = AnalyzeWorkoutActivity.class.getSimpleName();
    /**
     * displayMode value that turns on the comparison overlay; updateChart also requires
     * compareActivityId > 0 and a non-empty comparePoints before it processes the second track.
     */
    private static final int COMPARE_DISPLAY_MODE = 5;

    private int displayMode;
    /**
     * -1 marks that no activity is selected for comparison; only positive ids enable the compare
     * pass.
     */
    private long compareActivityId = -1L;
    private WorkoutAnalysisAdapter chartView;
    private int activityType2;
    /**
     * Raw points read by updateChart, each with time, distance in meters, altitude in meters,
     * heart_rate and cadence; trackPoints must be set before updateChart runs.
     */
    private JSONArray trackPoints = null, comparePoints = null;
    /**
     * 0 gives kilometers and meters in the chart; any other value gives miles, while altitude is
     * converted to feet only when the value is exactly 1.
     */
    private int unitSystem = 0;
    /**
     * 0 plots against distance; any other value plots against minutes derived from each point's
     * time.
     */
    private int xAxisType;
    private boolean showGrid = false;
    /**
     * 1 overlays altitude and 2 overlays heart rate on the right axis; any other value draws only
     * the cadence lines.
     */
    private int graphType;
    private boolean hasCadence = false;
    private boolean compareFlag = false;
    private float totalDistance = 0;

    /**
     * Buckets the raw samples, computes axis bounds, turns both tracks into chart entries, hands
     * the result to chartView and refreshes the menu; trackPoints must be non-null because its
     * length is read directly.
     */
    private void updateChart() {
        ArrayList<Integer> heartRates = new ArrayList<>();
        ArrayList<Integer> cadences = new ArrayList<>();

        // Bucket width, compared against raw point distances in meters: a chart point is emitted
        // each time the distance since the last emitted point reaches this value.
        int maxDiffDistance = computeMaxDiffDistance();
        JSONArray chartPoints = new JSONArray();
        JSONArray compareChartPoints = new JSONArray();
        long startTime = 0;
        // Zero in both values means no altitude has been seen yet, so the first non-zero altitude
        // initializes the range.
        double maxAlt = 0, minAlt = 0;
        float startDistance = 0;
        // imposto le variabili con i valori di default prima di scorrere le varie liste
        int heartRateMax = 150;
        int heartRateMin = 50;
        int cadenceMax = 100;
        int cadenceMin = 60;
        // Heart rate and cadence samples pile up in the two lists until a bucket closes, so each
        // emitted point carries the average of every valid sample since the previous emitted
        // point.
        for (int i = 0; i < trackPoints.length(); i++) {
            try {
                JSONObject trackPoint = trackPoints.getJSONObject(i);
                long pointTime = trackPoint.getLong("time");
                float pointDistance = (float) trackPoint.getDouble("distance");
                double altitude = trackPoint.getDouble("altitude");
                int heartRate = trackPoint.getInt("heart_rate");

                if (unitSystem == 1) {
                    // trasforma l'altitudine in piedi
                    if (altitude != 0) {
                        altitude = TrackerUtils.metersToFeet(altitude);
                    }
                }
                int cadence = trackPoint.getInt("cadence");
                // Zero or negative cadence is treated as missing and kept out of the average.
                if (cadence > 0) {
                    cadences.add(cadence);
                }
                // Readings of 30 bpm or less are treated as missing; the same threshold filters
                // the heart rate overlay later.
                if (heartRate > 30) {
                    heartRates.add(heartRate);
                }
                // Zero doubles as the "bucket not started" marker, so the first point only sets
                // the bucket origin; with startTime equal to pointTime, diffTime is 0 and that
                // point is never emitted itself.
                if (startTime == 0) {
                    startTime = pointTime;
                    startDistance = pointDistance;
                }
                long diffTime = pointTime - startTime;
                // A bucket closes when the distance covered reaches maxDiffDistance, or on the
                // last point so the tail of the track is not lost.
                if (pointDistance - startDistance >= maxDiffDistance || i == trackPoints.length() - 1) {
                    // A bucket with no elapsed time is not emitted, and its collected samples and
                    // origin carry over into the next bucket.
                    if (diffTime > 0) {
                        JSONObject newTrackPoint = new JSONObject();
                        if (unitSystem == 0) {
                            // trasforma i metri in km
                            newTrackPoint.put("distance", pointDistance / 1000f);
                        } else {
                            // Output distance is in kilometers for unitSystem 0 and in whatever
                            // metersToMiles returns otherwise, so x values are always in display
                            // units.
                            newTrackPoint.put("distance", TrackerUtils.metersToMiles(pointDistance));
                        }
                        newTrackPoint.put("altitude", altitude);
                        newTrackPoint.put("time", pointTime);
                        // se l'altitudine č maggiore o minore dell'altitudine massima memorizzata aggiuste quest'ultima in modo da evitare che il punto resti a metā grafico
                        if (altitude != 0) {
                            if (maxAlt == 0 && minAlt == 0) {
                                maxAlt = altitude + 6; // per avere un po' di spazio
                                minAlt = altitude - 6;
                            }
                            if (altitude >= maxAlt) {
                                maxAlt = altitude + 6; // per avere un po' di spazio
                            }
                            if (altitude <= minAlt) {
                                minAlt = altitude - 6;
                            }
                        }
                        // inserisco la media di tutte le heartrate nel punto
                        if (heartRates.size() != 0) {
                            // Summing in a long and dividing as float before rounding gives a
                            // nearest-integer average, e.g. samples 140, 141, 141 give 140.67,
                            // rounded to 141.
                            long heartC = 0;
                            for (int j = 0; j < heartRates.size(); j++) {
                                heartC += heartRates.get(j);
                            }
                            int avgHeart = Math.round((1f * heartC) / heartRates.size());
                            // The top only grows once an average reaches the default 150; an
                            // average of 162 moves it to 172, later rounded up to 180.
                            if (avgHeart >= heartRateMax) {
                                heartRateMax = avgHeart + 10;
                            }
                            // The bottom drops 10 below any average at or under 50 but is clamped
                            // at 30, e.g. average 38 gives 28, raised to 30.
                            if (avgHeart <= heartRateMin) {
                                heartRateMin = avgHeart - 10;
                                if (heartRateMin <= 30) {
                                    heartRateMin = 30;
                                }
                                Log.d(TAG, "heart rate min impostato a: " + heartRateMin);
                            }
                            // Points without valid samples get 0, which the cadence and heart rate
                            // entry loops later skip.
                            newTrackPoint.put("heart_rate", avgHeart);
                        } else {
                            newTrackPoint.put("heart_rate", 0);
                        }
                        // faccio la stessa cosa per le cadenze
                        if (cadences.size() != 0) {
                            long cadenceC = 0;
                            for (int j = 0; j < cadences.size(); j++) {
                                cadenceC += cadences.get(j);
                            }
                            int avgCadence = Math.round((1f * cadenceC) / cadences.size());
                            // Same widening as heart rate, starting from 60..100: an average of
                            // 170 raises the top to 180, and an average of 55 lowers the bottom to
                            // 45, never below 0.
                            if (avgCadence >= cadenceMax) {
                                cadenceMax = avgCadence + 10;
                            }
                            if (avgCadence <= cadenceMin) {
                                cadenceMin = avgCadence - 10;
                                if (cadenceMin < 0) {
                                    cadenceMin = 0; // non può scendere sotto lo zero
                                }
                                Log.d(TAG, "cadence min impostato a: " + cadenceMin);
                            }
                            newTrackPoint.put("cadence", avgCadence);
                        } else {
                            newTrackPoint.put("cadence", 0);
                        }

                        // mette il punto nell'array
                        chartPoints.put(newTrackPoint);
                        // svuoto gli array cadences e heart rates perchč li ho memorizzati tutti nel nuovo punto
                        cadences.clear();
                        heartRates.clear();
                        startDistance = pointDistance;
                        startTime = pointTime;
                    }
                }

            } catch (Exception e) {
                // A point with a missing or malformed field is logged and skipped; samples already
                // collected stay in the current bucket.
                Log.w(TAG, "eccezione get json object: " + e.getMessage());
            }
        }
        // aggiunge i punti dell'attività da comparare se display mode lo indica
        if (displayMode == COMPARE_DISPLAY_MODE && compareActivityId > 0 && comparePoints.length() > 0) {
            Log.d(TAG, "popolo array di dati per attività da confrontare, punti da confrontare: " + comparePoints.length());
            // Resets the bucket origin and cadence samples so the compare track is bucketed from
            // its own start with the same width; heart rate is not read for this track.
            startTime = 0;
            startDistance = 0;
            cadences.clear();
            for (int i = 0; i < comparePoints.length(); i++) {
                try {
                    JSONObject trackPoint = comparePoints.getJSONObject(i);
                    long pointTime = trackPoint.getLong("time");
                    float pointDistance = (float) trackPoint.getDouble("distance");
                    double altitude = trackPoint.getDouble("altitude");
                    int pointCadence = trackPoint.getInt("cadence");

                    if (unitSystem == 1) {
                        // trasforma l'altitudine in piedi
                        if (altitude != 0) {
                            altitude = TrackerUtils.metersToFeet(altitude);
                        }
                    }
                    if (pointCadence > 0) {
                        cadences.add(pointCadence);
                    }
                    if (startTime == 0) {
                        startTime = pointTime;
                        startDistance = pointDistance;
                    }
                    long diffTime = pointTime - startTime;
                    if (pointDistance - startDistance >= maxDiffDistance || i == comparePoints.length() - 1) {
                        if (diffTime > 0) {
                            JSONObject newTrackPoint = new JSONObject();
                            if (unitSystem == 0) {
                                // trasforma i metri in km
                                newTrackPoint.put("distance", pointDistance / 1000f);
                            } else {
                                newTrackPoint.put("distance", TrackerUtils.metersToMiles(pointDistance));
                            }
                            newTrackPoint.put("altitude", altitude);
                            newTrackPoint.put("time", pointTime);
                            // se l'altitudine č maggiore o minore dell'altitudine massima memorizzata aggiuste quest'ultima in modo da evitare che il punto resti a metā grafico
                            if (altitude != 0) {
                                // Altitude bounds are shared with the main track, so both tracks
                                // fit inside the same right-axis range.
                                if (maxAlt == 0 && minAlt == 0) {
                                    maxAlt = altitude + 6; // per avere un po' di spazio
                                    minAlt = altitude - 6;
                                }
                                if (altitude >= maxAlt) {
                                    maxAlt = altitude + 6; // per avere un po' di spazio
                                }
                                if (altitude <= minAlt) {
                                    minAlt = altitude - 6;
                                }
                            }
                            // calcolo la media di cadence per il punto
                            if (cadences.size() != 0) {
                                long cadenceC = 0;
                                for (int j = 0; j < cadences.size(); j++) {
                                    cadenceC += cadences.get(j);
                                }
                                int avgCadence = Math.round((1f * cadenceC) / cadences.size());
                                // The compare track's cadence can widen the shared left-axis
                                // range, so both cadence lines fit.
                                if (avgCadence >= cadenceMax) {
                                    cadenceMax = avgCadence + 10;
                                }
                                if (avgCadence <= cadenceMin) {
                                    cadenceMin = avgCadence - 10;
                                    if (cadenceMin < 0) {
                                        cadenceMin = 0; // non può scendere sotto lo zero
                                    }
                                    Log.d(TAG, "cadence min impostato a: " + cadenceMin);
                                }
                                newTrackPoint.put("cadence", avgCadence);
                            } else {
                                newTrackPoint.put("cadence", 0);
                            }

                            // mette il punto nell'array
                            compareChartPoints.put(newTrackPoint);
                            // svuoto l'array cadences perchč l'ho memorizzato tutto nel nuovo punto
                            cadences.clear();
                            startDistance = pointDistance;
                            startTime = pointTime;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione get json object: " + e.getMessage());
                }
            }

        }
        // Adds 10 of headroom, truncates, then rounds to a multiple of 10: 103.4 becomes 113, then
        // 120; a negative value such as -13 becomes -10 because -13 % 10 is -3.
        maxAlt = (int) (maxAlt + 10); // per lasciare un po' di spazio tra l'altezza media e la vetta del grafico
        if (maxAlt % 10 != 0) {
            if (maxAlt >= 0) {
                maxAlt += 10 - (maxAlt % 10);
            } else {
                maxAlt -= (maxAlt % 10);
            }
        }
        Log.d(TAG, "altitudeMax impostato a: " + maxAlt);
        // Values in [0, 10) collapse to a zero floor; otherwise 10 is subtracted and the remainder
        // removed, e.g. 47 becomes 37 then 30, and -15 becomes -25 then -20.
        if (minAlt < 0 || minAlt >= 10) {
            minAlt = (int) (minAlt - 10);
            if (minAlt % 10 != 0) {
                if (minAlt >= 0) {
                    minAlt -= (minAlt % 10);
                } else {
                    minAlt -= (minAlt % 10);
                }
            }
        } else {
            minAlt = 0;
        }

        Log.d(TAG, "altitude min impostato a: " + minAlt);
        // almeno sulle decine
        if (heartRateMax % 10 != 0) {
            heartRateMax += 10 - (heartRateMax % 10);
        }
        Log.d(TAG, "heartRateMax impostato a: " + heartRateMax);
        if (cadenceMax % 10 != 0) {
            cadenceMax += 10 - (cadenceMax % 10);
        }

        Log.d(TAG, "cadenceMax impostato a: " + cadenceMax + " cadenceMin: " + cadenceMin);
        List<Entry> trackStack = new ArrayList<>();
        List<Entry> compareStack = new ArrayList<>();
        int maxTimeValue = 0;
        // punti di cadenza dell'attività
        for (int i = 0; i < chartPoints.length(); i++) {
            try {
                JSONObject chartPoint = chartPoints.getJSONObject(i);
                int cadence = chartPoint.getInt("cadence");
                if (cadence <= 0) {
                    continue;
                }
                float xValue;
                // Both branches read the point's stored values, so the x unit is kilometers or
                // miles for distance, or minutes for time.
                if (xAxisType == 0) {
                    xValue = (float) chartPoint.getDouble("distance");
                } else {
                    xValue = TimeUtils.millisToMinutes(chartPoint.getLong("time"));
                    maxTimeValue = (int) xValue + 2;
                }
                trackStack.add(new Entry(xValue, cadence));
            } catch (Exception e) {
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                e.printStackTrace();
            }
        }
        // punti di cadenza dell'attività da confrontare
        for (int i = 0; i < compareChartPoints.length(); i++) {
            try {
                JSONObject chartPoint = compareChartPoints.getJSONObject(i);
                int cadence = chartPoint.getInt("cadence");
                if (cadence > 0) {
                    // il primo punto parte dalla stessa x del primo punto dell'attività
                    JSONObject xPoint = chartPoint;
                    // The first compare entry borrows the x of the main track's first chart point,
                    // so both lines start at the same x.
                    if (i == 0 && chartPoints.length() > 0) {
                        xPoint = chartPoints.getJSONObject(0);
                    }
                    float xValue;
                    if (xAxisType == 0) {
                        xValue = (float) xPoint.getDouble("distance");
                    } else {
                        xValue = TimeUtils.millisToMinutes(xPoint.getLong("time"));
                        if (xValue >= maxTimeValue) {
                            maxTimeValue = (int) xValue + 2;
                        }
                    }
                    compareStack.add(new Entry(xValue, cadence));
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
            }
        }
        ScaledAxisFormatter scaledAxisFormatter = null;
        String leftAxisTitle = "", rightAxisTitle = "";
        LineDataSet dataSet1 = null;
        LineDataSet dataSet2 = null;
        float scale;
        // The secondary series is rescaled into the cadence range because both share one plotting
        // area with cadence on the left axis.
        if (graphType == 1) {
            // riporta l'altitudine sulla scala della cadenza
            scale = (float) (cadenceMax / maxAlt);
            float yOff = (float) minAlt * scale / 2;
            List<Entry> altitudeStack = new ArrayList<>();
            for (int i = 0; i < chartPoints.length(); i++) {
                try {
                    JSONObject trackPoint = chartPoints.getJSONObject(i);
                    float altitude = (float) trackPoint.getDouble("altitude");
                    // Zero altitudes, already treated as missing, are left out instead of dropping
                    // the line to the bottom.
                    if (altitude != 0) {
                        float y = altitude * scale - yOff;
                        float xValue = xAxisType == 0 ? (float) trackPoint.getDouble("distance") : TimeUtils.millisToMinutes(trackPoint.getLong("time"));
                        altitudeStack.add(new Entry(xValue, y));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                }
            }
            if (altitudeStack.size() > 0) {
                dataSet1 = new LineDataSet(altitudeStack, "");
                dataSet1 = styleAltitudeSet(dataSet1);
                // The formatter receives the same scale and offset used to plot, so right-axis
                // labels can be derived from them.
                scaledAxisFormatter = new ScaledAxisFormatter(scale, yOff, 0);
                rightAxisTitle = unitSystem == 0 ? getString(R.string.graph_altitude_meters) : getString(R.string.graph_altitude_feet);
            }
        } else if (graphType == 2) {
            // riporta il battito cardiaco sulla scala della cadenza
            scale = (float) cadenceMax / heartRateMax;
            float yOff = heartRateMin * scale / 2;
            List<Entry> heartStack = new ArrayList<>();

            for (int i = 0; i < chartPoints.length(); i++) {
                try {
                    JSONObject trackPoint = chartPoints.getJSONObject(i);
                    int heartRate = trackPoint.getInt("heart_rate");
                    // Uses the same threshold as the bucketing, so buckets stored with heart_rate
                    // 0 are skipped.
                    if (heartRate > 30) {
                        float y = heartRate * scale - yOff;
                        float xValue = xAxisType == 0 ? (float) trackPoint.getDouble("distance") : TimeUtils.millisToMinutes(trackPoint.getLong("time"));
                        heartStack.add(new Entry(xValue, y));

                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                }
            }
            // With no usable samples, dataSet1 stays null and the right axis is not configured
            // below.
            if (heartStack.size() > 0) {
                dataSet1 = new LineDataSet(heartStack, "");
                dataSet1 = styleAltitudeSet(dataSet1);
                scaledAxisFormatter = new ScaledAxisFormatter(scale, yOff, 0);
                rightAxisTitle = getString(R.string.heart_rate);
            }
        }

        // The main cadence line gets the shared styling first, then red colors and the left axis.
        if (trackStack.size() > 0) {
            dataSet2 = new LineDataSet(trackStack, "");
            dataSet2 = styleAltitudeSet(dataSet2);
            dataSet2.setColor(ContextCompat.getColor(this, R.color.graph_color_red));
            dataSet2.setFillColor(ContextCompat.getColor(this, R.color.graph_color_red));
            dataSet2.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet2.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_red));
        }

        LineDataSet dataSet3 = null;
        // The compare cadence line is violet on the left axis, so it reads on the same cadence
        // scale as the main track.
        if (compareStack.size() > 0) {
            dataSet3 = new LineDataSet(compareStack, "");
            dataSet3 = styleAltitudeSet(dataSet3);
            dataSet3.setColor(ContextCompat.getColor(this, R.color.graph_color_violet));
            dataSet3.setFillColor(ContextCompat.getColor(this, R.color.graph_color_violet));
            dataSet3.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet3.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_violet));
        }

        // Any of the three sets can be null when its entry list is empty.
        WorkoutChartData chartData = new WorkoutChartData(dataSet2, dataSet1, dataSet3);
        chartData.setLeftAxisGranularity(1f);
        // The left axis starts at the widened cadence minimum, 60 by default.
        chartData.setLeftAxisMinimum(cadenceMin);
        if (xAxisType == 0) {
            chartData.setXAxisGranularity(0.1f);
            // Despite its name, leftAxisTitle is passed to setXAxisTitle as the x axis title.
            leftAxisTitle = getString(R.string.activity_distance) + " (";
            leftAxisTitle += unitSystem == 0 ? getString(R.string.km_abbreviation) + ")" : getString(R.string.mi_abbreviation) + ")";
        } else {
            chartData.setXAxisGranularity(1f);
            leftAxisTitle = getString(R.string.activity_time) + " (" + getString(R.string.minutes_abbreviation) + ")";
        }

        chartData.setXAxisTitle(leftAxisTitle);
        chartData.setLeftAxisTitle(getString(R.string.cadence_graph_label));
        // Colors and axis binding for the overlay are applied here, after styleAltitudeSet, so
        // they win over the shared styling; the right axis is configured only when an overlay
        // exists.
        if (dataSet1 != null) {
            dataSet1.setColor(ContextCompat.getColor(this, R.color.graph_color_green));
            dataSet1.setFillColor(ContextCompat.getColor(this, R.color.graph_color_green));
            dataSet1.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataSet1.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_green));

            chartData.setRightAxisFormatter(scaledAxisFormatter);
            chartData.setRightAxisTitle(rightAxisTitle);
            chartData.setRightAxisGranularity(1f);
        }
        // Along with the chart data, the display options are passed so the adapter can choose how
        // to draw.
        chartView.showChart(chartData, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);

        // aggiorna il menu delle options
        supportInvalidateOptionsMenu();
    }
}
