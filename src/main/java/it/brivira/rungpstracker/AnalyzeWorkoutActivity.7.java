/*
 * Builds the altitude profile chart for a recorded workout from a JSON array of track points.
 * buildAltitudeChart thins the points to roughly one every computeMaxDiffDistance() metres and
 * converts units. It tracks an altitude range padded by 6 units, rounds that range to tens, and
 * maps each kept point to a chart Entry plotted against distance or elapsed minutes. The resulting
 * LineDataSet, styled by styleAltitudeSet, is wrapped in a ChartData with a title and axis label
 * and handed to the WorkoutAnalysisAdapter along with the display settings held in fields.
 * decimatePoints applies the same thinning rule without unit conversion or range tracking, and
 * trackPoints and chartView must be set before either method runs.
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
import it.brivira.rungpstracker.utils.chart.ChartData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    // Debugging
    private static final String TAG = AnalyzeWorkoutActivity.class.getSimpleName();

    //Analysis graph
    private WorkoutAnalysisAdapter chartView;
    /**
     * Track points as JSON objects with "altitude" and "distance" in metres and "time" in
     * milliseconds; both builders walk it from index 0 to the end and throw if it is null.
     */
    private JSONArray trackPoints = null;
    private int activityType2;
    /**
     * 0 keeps metric units (kilometres and metres); 1 converts altitude to feet and distance to
     * miles.
     */
    private int unitSystem = 0;
    private int displayMode;
    private int graphType;
    /**
     * 0 plots altitude against distance; any other value plots it against time in minutes.
     */
    private int xAxisType;
    private boolean showGrid = false;
    private boolean hasCadence = false;
    private boolean graphReady = false;
    private boolean chartFullScreen = false;
    private float totalDistance = 0;

    /**
     * Returns a new array holding only "altitude" and "distance". A point is kept when its
     * distance is at least maxDiff past the last kept point, and the final point is always kept.
     * Example with maxDiff 50 and distances 0, 20, 55, 90, 110: the method keeps 55 and 110, and
     * the point at 0 is dropped because 0 - 0 < 50.
     */
    private JSONArray decimatePoints() {
        float lastDistance;
        JSONArray decimatedTrackPoints = new JSONArray();

        lastDistance = 0;
        int i;
        int maxDiff = computeMaxDiffDistance();
        for (i = 0; i < trackPoints.length(); i++) {
            try {
                doAddPoint:
                {
                    JSONObject point = trackPoints.getJSONObject(i);
                    double altitude = point.getDouble("altitude");
                    // A zero altitude is treated as missing. Breaking the labelled block skips the
                    // point without updating lastDistance, so the final-point rule also fails when
                    // the last point has zero altitude.
                    if (altitude == 0) {
                        Log.d(TAG, "non considero altitude non valida");
                        break doAddPoint;
                    }
                    float distance = (float) point.getDouble("distance");

                    // tengo un punto ogni maxDiff metri, più sempre l'ultimo
                    if (distance - lastDistance >= maxDiff || (i == trackPoints.length() - 1)) {
                        JSONObject jo = new JSONObject();
                        jo.put("altitude", altitude);
                        jo.put("distance", distance);
                        decimatedTrackPoints.put(jo);
                        lastDistance = distance;
                    }
                }
            } catch(Exception ex) {
                Log.w(TAG, "eccezione get json object: " + ex.getMessage());
            }
        }
        return decimatedTrackPoints;
    }

    private void buildAltitudeChart() {
        float lastDistance;

        JSONArray decimatedTrackPoints = new JSONArray();

        lastDistance = 0;
        int i;

        double maxAltitude = 0;
        double minAltitude = 0;
        int maxDiff = computeMaxDiffDistance();
        for (i = 0; i < trackPoints.length(); i++) {
            try {
                doAddPoint:
                {
                    JSONObject point = trackPoints.getJSONObject(i);
                    double altitude = point.getDouble("altitude");
                    if (altitude == 0) {
                        Log.d(TAG, "non considero altitude non valida");
                        break doAddPoint;
                    }
                    // The conversion happens before range tracking, so the padded bounds are in
                    // the display unit.
                    if (unitSystem == 1) {
                        altitude = TrackerUtils.metersToFeet(altitude);
                    }
                    float distance = (float) point.getDouble("distance");
                    long time = point.getLong("time");

                    if (distance - lastDistance >= maxDiff || (i == trackPoints.length() - 1)) {
                        // Both bounds at zero means no point has been kept yet, so the first kept
                        // altitude seeds the range at ±6; for example, 100 gives 94..106.
                        if (maxAltitude == 0 && minAltitude == 0) {
                            // aggiungo 6 unità sopra e sotto
                            maxAltitude = altitude + 6;
                            minAltitude = altitude - 6;
                        }
                        if (altitude >= maxAltitude) {
                            //max viene messo a massimo trovato+6
                            maxAltitude = altitude + 6;
                        }
                        //min viene messo a minimo trovato-6
                        if (altitude <= minAltitude)
                            minAltitude = altitude - 6;
                        JSONObject jo = new JSONObject();
                        jo.put("altitude", altitude);
                        if (unitSystem == 0) {
                            // Distance is stored already converted to km or miles, so the x values
                            // need no further scaling later.
                            jo.put("distance", distance / 1000);
                        } else {
                            jo.put("distance", TrackerUtils.metersToMiles(distance));
                        }
                        jo.put("time", time);
                        decimatedTrackPoints.put(jo);
                        lastDistance = distance;
                    }
                }
            } catch(Exception ex) {
                Log.w(TAG, "eccezione get json object: " + ex.getMessage());
            }
        }

        // Adds 10, truncates, then rounds up to the next multiple of ten; for example, 123.4
        // becomes 133 and then 140. For negatives Java's % keeps the sign, so -15 gives div -5 and
        // becomes -10.
        double altitudeMax = (int)(maxAltitude+10);
        double div = altitudeMax % 10;
        if (div != 0) {
            //devo prendere il primo numero tondo maggiore
            if (altitudeMax >= 0) altitudeMax += (10-div);
            else altitudeMax -= div;
        }
        Log.d(TAG, "altitudeMax impostato a: " + altitudeMax);
        double altitudeMin = 0;
        // A minimum in [0, 10) becomes 0. Otherwise 10 is subtracted, the value is truncated and
        // trimmed to a multiple of ten; for example, 47.2 gives 37 and then 30.
        if (minAltitude >= 0 && minAltitude < 10) {
            altitudeMin = 0;
        } else {
            altitudeMin = (int)(minAltitude-10);
            div = altitudeMin % 10;
            if (div != 0) {
                if (altitudeMin >= 0) altitudeMin -= div;
                else altitudeMin -= div;
            }
        }
        Log.d(TAG, "altitude min impostato a: " + altitudeMin);
        LineDataSet d = null;


        List<Entry> entries = new ArrayList<>();

        for (i = 0; i < decimatedTrackPoints.length(); i++) {
            try {
                JSONObject point = decimatedTrackPoints.getJSONObject(i);
                float distance;

                // Time is converted from the raw "time" milliseconds at this point, while distance
                // was already converted when it was stored.
                if (xAxisType == 0) {
                    distance = (float) point.getDouble("distance");
                }
                else {
                    long time = point.getLong("time");
                    distance = TimeUtils.millisToMinutes(time);
                }
                entries.add(new Entry(distance, (float) point.getDouble("altitude")));
            } catch(Exception ex) {
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + ex.getMessage());
            }
        }


        // With no entries, d stays null and a ChartData with a null dataset is still passed to the
        // adapter.
        if (entries.size() > 0) {
            d = new LineDataSet(entries, "");

            d = styleAltitudeSet(d);
            d.setColor(ContextCompat.getColor(this, R.color.graph_color_red));
            d.setFillColor(ContextCompat.getColor(this, R.color.graph_color_red));
            d.setAxisDependency(YAxis.AxisDependency.LEFT);
            d.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_red));
        }

        ChartData cData = new ChartData(d, null, null);
        if (unitSystem == 0) {
            cData.setTitle(getString(R.string.graph_altitude_meters));
        }
        else {
            cData.setTitle(getString(R.string.graph_altitude_feet));
        }
        cData.setMaximum((float) altitudeMin);
        cData.setLabelCount(1);
        String label = "";
        if (xAxisType == 0) {
            cData.setMinimum(0.1f);
            label = getString(R.string.activity_distance);
            label += " (";
            if (unitSystem == 0) {
                label += getString(R.string.km_abbreviation) + ")";
            }
            else {
                label += getString(R.string.mi_abbreviation) + ")";
            }
        }
        else {
            cData.setMinimum(1f);
            label = getString(R.string.activity_time) + " (" + getString(R.string.minutes_abbreviation) + ")";
        }
        cData.setUnit(label);
        // Hands the chart data to the adapter together with the activity type, grid, display mode,
        // graph type, x-axis choice and cadence flag.
        chartView.setGraphData(cData, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);
        // Rebuilds the options menu once the chart has its data.
        supportInvalidateOptionsMenu();
    }

    /**
     * Configures the set in place and returns the same instance: a thin, filled, horizontal-bezier
     * line with fill alpha 60 and no point circles, value labels or highlighting.
     */
    private LineDataSet styleAltitudeSet(LineDataSet d) {
        d.setLineWidth(1);
        d.setFillAlpha(60);
        d.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        d.setDrawCircles(false);
        d.setDrawFilled(true);
        d.setDrawValues(false);
        d.setHighlightEnabled(false);
        return d;
    }

}
