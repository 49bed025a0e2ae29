/*
 * Turns the recorded samples of a workout, and optionally of a second workout to compare against,
 * into line datasets for one chart. buildCharts walks the raw JSON track points and averages heart
 * rate and cadence over stretches of distance. It keeps running axis bounds that both workouts
 * share, then rounds those bounds to multiples of ten. It maps altitude or cadence onto the
 * heart-rate scale for a secondary right-hand series. The result is packed into a WorkoutChartData
 * and handed to the analysis view. The fields it reads (points, unit system, graph type, x-axis
 * type, display mode) must already be filled before buildCharts runs.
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
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.chart.ScaledAxisFormatter;
import it.brivira.rungpstracker.utils.chart.WorkoutChartData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AnalyzeWorkoutActivity.class.getSimpleName();
    /**
     * Passed unchanged to the chart view's showChart call.
     */
    private int activityType2;
    /**
     * Raw samples of the main workout. buildCharts reads the keys time, distance, altitude,
     * heart_rate and cadence from each object.
     */
    private JSONArray trackPoints;
    private long startTime = 0;
    /**
     * The comparison series is built only when this is greater than zero and displayMode is 3.
     */
    private long compareActivityId = -1;
    private int displayMode;
    /**
     * Raw samples of the workout being compared. buildCharts reads the same keys as trackPoints
     * except cadence.
     */
    private JSONArray comparePoints;
    /**
     * At 0, distances are shown in kilometres and altitudes in metres. At 1, altitudes are
     * converted to feet. Any non-zero value converts distances to miles.
     */
    private int unitSystem;
    private boolean showGrid;
    /**
     * At 1, altitude is drawn as the secondary series. At 3, cadence is drawn. Any other value
     * draws heart rate only.
     */
    private int graphType;
    private boolean hasCadence;
    /**
     * Receives the finished chart data at the end of buildCharts.
     */
    private WorkoutAnalysisAdapter chartView;
    /**
     * At 0, the x axis is distance. Any other value plots minutes derived from each point's time.
     */
    private int xAxisType;
    private float totalDistance = 0;

    /**
     * Builds the chart in four passes: bucket the main points into distance steps, bucket the
     * comparison points into the same kind of step, round the shared axis bounds, and then turn
     * the buckets into chart entries. Heart rate always sits on the left axis. Altitude or cadence
     * is rescaled onto the heart-rate range and drawn against the right axis.
     */
    private void buildCharts() {
        int heart_rate;
        long time, prev_time = 0;
        int cadence;
        double altitude;
        float dist, prev_dist = 0;
        int max_diff_distance = 0;
        int heart_rate_step = 10;
        // Minimum distance gap between two emitted buckets. It is compared with the raw distance
        // before any unit conversion.
        max_diff_distance = computeMaxDiffDistance();
        JSONObject point, compare_point;
        JSONArray values = new JSONArray();
        JSONArray compare_values = new JSONArray();
        List<Integer> current_pane_heart_rates = new ArrayList<Integer>();
        List<Integer> current_pane_cadences = new ArrayList<Integer>();
        // Starting axis bounds. They only widen as averages reach them, so a calm workout still
        // gets at least a 50 to 150 heart-rate range and a 60 to 100 cadence range.
        int heart_rate_max = 150;
        int heart_rate_min = 50;
        int cadence_max = 100;
        int cadence_min = 60;
        // Zero in both bounds marks "no non-zero altitude seen yet". The first real altitude
        // replaces both.
        double altitude_max = 0;
        double altitude_min = 0;

        // Samples pile up in the pane lists until the distance gap is reached. Then one averaged
        // bucket is emitted.
        for (int i = 0; i < trackPoints.length(); i++) {
            try {
                point = trackPoints.getJSONObject(i);
                time = point.getLong("time");
                dist = (float) point.getDouble("distance");
                altitude = point.getDouble("altitude");
                heart_rate = point.getInt("heart_rate");
                // All five keys are read before anything is added to the pane lists. A point
                // missing any key throws here and is dropped entirely, leaving the lists
                // untouched.
                cadence = point.getInt("cadence");

                // Zero cadences are left out so they do not drag the bucket mean down.
                if (cadence > 0)
                    current_pane_cadences.add(cadence);
                if (unitSystem == 1) {
                    if (altitude != 0)
                        altitude = TrackerUtils.metersToFeet(altitude);
                }
                // Heart rates of 30 or less are ignored. Readings at that level are treated as
                // empty.
                if (heart_rate > 30) {
                    current_pane_heart_rates.add(heart_rate);
                }

                // The first point seeds the reference time and distance. Its difftime is therefore
                // 0, so it never becomes a bucket of its own, but its samples feed the first one.
                if (prev_time == 0) {
                    prev_time = time;
                    prev_dist = dist;
                }

                long difftime = time - prev_time;
                //si procede a un nuovo calcolo solo se si è percorsa una certa distanza rispetto all'ultima considerazione analizzata
                if (dist - prev_dist >= max_diff_distance || i == (trackPoints.length() - 1)) {
                    // A bucket is emitted only if time moved forward. Otherwise the samples stay
                    // in the lists and carry into the next bucket.
                    if (difftime > 0) {
                        // se raggiungo ultimo punto con distanza inferiore al max_diff, effettuo comunque l'aggiunta per l'ultimo record
                        point = new JSONObject();
                        // The emitted distance is already in display units. The metric branch
                        // divides by 1000 for the kilometre axis.
                        if (unitSystem != 0)
                            point.put("distance", TrackerUtils.metersToMiles(dist));
                        else
                            point.put("distance", dist / 1000);
                        point.put("altitude", altitude);
                        point.put("time", time);

                        // Each non-zero altitude keeps a 6-unit margin. For example, a first
                        // altitude of 120 sets the range to 114–126, and a later 130 raises the
                        // top to 136.
                        if (altitude != 0) {
                            if (altitude_max == 0 && altitude_min == 0) {
                                altitude_max = altitude + 6;
                                altitude_min = altitude - 6;
                            }
                            if (altitude >= altitude_max)
                                altitude_max = altitude + 6;
                            if (altitude <= altitude_min)
                                altitude_min = altitude - 6;
                        }

                        // setto l'heart rate come media dei rilevamenti
                        if (current_pane_heart_rates.size() != 0) {
                            long total_heart_rate = 0;
                            for (int c = 0; c < current_pane_heart_rates.size(); c++)
                                total_heart_rate += current_pane_heart_rates.get(c);
                            // Integer mean rounded to nearest. For example, samples 140 and 141
                            // give 140.5, which rounds to 141.
                            int heart_rate_mean_per_dist = Math.round(1f * total_heart_rate / current_pane_heart_rates.size());
                            point.put("heart_rate", heart_rate_mean_per_dist);

                            // Touching a bound pushes it out by one step. For example, a mean of
                            // 150 against max 150 raises max to 160, and a mean of 45 lowers min
                            // to 35, but never below 30.
                            if (heart_rate_mean_per_dist >= heart_rate_max) {
                                heart_rate_max = heart_rate_mean_per_dist + heart_rate_step;
                            }
                            if (heart_rate_mean_per_dist <= heart_rate_min) {
                                heart_rate_min = heart_rate_mean_per_dist - heart_rate_step;
                                if (heart_rate_min <= 30)
                                    heart_rate_min = 30;
                                Log.d(TAG, "heart rate min impostato a: " + heart_rate_min);
                            }
                        } else {
                            // A stretch with no valid heart rate stores 0. Such buckets are
                            // skipped when entries are built, which leaves a gap in the line.
                            point.put("heart_rate", 0);
                        }

                        // setto la cadenza di pedalata come' media dei rilevamenti
                        if (current_pane_cadences.size() != 0) {
                            long total_cadence = 0;
                            for (int c = 0; c < current_pane_cadences.size(); c++)
                                total_cadence += current_pane_cadences.get(c);
                            int cadence_mean_per_dist = Math.round(1f * total_cadence / current_pane_cadences.size());
                            point.put("cadence", cadence_mean_per_dist);

                            if (cadence_mean_per_dist >= cadence_max) {
                                cadence_max = cadence_mean_per_dist + 10;
                            }
                            // Same widening as heart rate with a fixed step of 10. The floor is 0
                            // because cadence cannot be negative.
                            if (cadence_mean_per_dist <= cadence_min) {
                                cadence_min = cadence_mean_per_dist - 10;
                                if (cadence_min < 0)
                                    cadence_min = 0;
                                Log.d(TAG, "cadence min impostato a: " + cadence_min);
                            }
                        } else {
                            point.put("cadence", 0);
                        }

                        // Emitting a bucket clears the accumulated samples and moves the reference
                        // point. The next bucket therefore measures its gap from here.
                        values.put(point);
                        current_pane_heart_rates.clear(); // resetto l'array per i prossimi rilevamenti
                        current_pane_cadences.clear();
                        prev_time = time;
                        prev_dist = dist;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione get json object: " + e.getMessage());
            }
        }

        // se presente l'activity da confrontare, analizzo anche i suoi dati
        if (displayMode == 3 && compareActivityId > 0 && comparePoints.length() > 0) {
            Log.d(TAG, "popolo array di dati per attività da confrontare, punti da confrontare: " + comparePoints.length());
            // Heart-rate samples and the reference point are reset. The altitude and heart-rate
            // bounds are kept, so both workouts share one scale.
            current_pane_heart_rates.clear();
            prev_time = 0;
            prev_dist = 0;

            for (int i = 0; i < comparePoints.length(); i++) {
                try {
                    compare_point = comparePoints.getJSONObject(i);
                    time = compare_point.getLong("time");
                    dist = (float) compare_point.getDouble("distance");
                    altitude = compare_point.getDouble("altitude");
                    heart_rate = compare_point.getInt("heart_rate");

                    if (unitSystem == 1) {
                        if (altitude != 0)
                            altitude = TrackerUtils.metersToFeet(altitude);
                    }
                    if (heart_rate > 30)
                        current_pane_heart_rates.add(heart_rate);

                    if (prev_time == 0) {
                        prev_time = time;
                        prev_dist = dist;
                    }

                    long difftime = time - prev_time;
                    // Same distance bucketing as the main loop, using the same threshold. Buckets
                    // from the two workouts therefore cover comparable stretches.
                    if (dist - prev_dist >= max_diff_distance || i == (comparePoints.length() - 1)) {
                        if (difftime > 0) {
                            // se raggiungo ultimo punto con distanza inferiore al max_diff, effettuo comunque l'aggiunta per l'ultimo record
                            compare_point = new JSONObject();
                            if (unitSystem != 0)
                                compare_point.put("distance", TrackerUtils.metersToMiles(dist));
                            else
                                compare_point.put("distance", dist / 1000);
                            compare_point.put("altitude", altitude);
                            compare_point.put("time", time);

                            if (altitude != 0) {
                                if (altitude_max == 0 && altitude_min == 0) {
                                    altitude_max = altitude + 6;
                                    altitude_min = altitude - 6;
                                }
                                if (altitude >= altitude_max)
                                    altitude_max = altitude + 6;
                                if (altitude <= altitude_min)
                                    altitude_min = altitude - 6;
                            }

                            if (current_pane_heart_rates.size() != 0) {
                                long total_heart_rate = 0;
                                for (int c = 0; c < current_pane_heart_rates.size(); c++)
                                    total_heart_rate += current_pane_heart_rates.get(c);
                                int heart_rate_mean_per_dist = Math.round(1f * total_heart_rate / current_pane_heart_rates.size());
                                compare_point.put("heart_rate", heart_rate_mean_per_dist);

                                if (heart_rate_mean_per_dist >= heart_rate_max) {
                                    heart_rate_max = heart_rate_mean_per_dist + heart_rate_step;
                                }
                                if (heart_rate_mean_per_dist <= heart_rate_min) {
                                    heart_rate_min = heart_rate_mean_per_dist - heart_rate_step;
                                    if (heart_rate_min <= 30)
                                        heart_rate_min = 30;
                                    Log.d(TAG, "heart rate min impostato a: " + heart_rate_min);
                                }
                            } else {
                                compare_point.put("heart_rate", 0);
                            }

                            compare_values.put(compare_point);
                            current_pane_heart_rates.clear(); // resetto l'array per i prossimi punti
                            prev_time = time;
                            prev_dist = dist;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione get json object: " + e.getMessage());
                }
            }
        }

        // aggiungo un margine di 10 ad altitude_max e lo porto a un multiplo di 10
        int ii = (int) (altitude_max + 10);
        if (ii % 10 != 0) {
            if (ii >= 0)
                ii += (10 - (ii % 10));
            else
                ii -= (ii % 10);
        }
        altitude_max = ii;
        Log.d(TAG, "altitudeMax impostato a: " + altitude_max);

        // tolgo un margine di 10 ad altitude_min e lo porto a un multiplo di 10, ad esempio 30 diventa 20
        if (altitude_min >= 0 && altitude_min < 10)
            altitude_min = 0;
        else {
            ii = ((int) altitude_min - 10);
            if (ii % 10 != 0) {
                if (ii >= 0)
                    ii -= (ii % 10);
                else
                    ii -= (ii % 10);
            }
            altitude_min = ii;
        }
        Log.d(TAG, "altitude min impostato a: " + altitude_min);

        // approssimo per eccesso il valore di heart_rate_max a 10, ad esempio, 183 diventa 190
        ii = heart_rate_max % 10;
        if (ii != 0)
            heart_rate_max += (10 - ii);
        Log.d(TAG, "heartRateMax impostato a: " + heart_rate_max);

        // approssimo per eccesso il valore di cadence_max a 10, ad esempio, 183 diventa 190
        ii = cadence_max % 10;
        if (ii != 0)
            cadence_max += (10 - ii);
        Log.d(TAG, "cadenceMax impostato a: " + cadence_max + " cadenceMin: " + cadence_min);

        List<Entry> heart_rates_values = new ArrayList<Entry>();
        List<Entry> compare_heart_rates_values = new ArrayList<Entry>();

        // Updated only when the x axis is time.
        int maxXval = 0;
        for (int i = 0; i < values.length(); i++) {
            try {
                point = values.getJSONObject(i);
                heart_rate = point.getInt("heart_rate");
                // Buckets stored with 0 heart rate fail this test and produce no entry.
                if (heart_rate > 30) {
                    float xVal;
                    // Each entry's x comes from the bucket's display distance or from its time in
                    // minutes. The y value is the averaged heart rate.
                    if (xAxisType == 0) {
                        xVal = (float) point.getDouble("distance");
                    } else {
                        xVal = AppUtils.millisToMinutes(point.getLong("time"));
                        maxXval = ((int) xVal + 2);
                    }
                    heart_rates_values.add(new Entry(xVal, heart_rate));
                }
            } catch (Exception eee) {
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + eee.getMessage());
                eee.printStackTrace();
            }
        }
        // linea dati per attività da confrontare
        for (int i = 0; i < compare_values.length(); i++) {
            try {
                compare_point = compare_values.getJSONObject(i);
                heart_rate = compare_point.getInt("heart_rate");
                if (heart_rate > 30) {
                    float xVal;
                    // The first comparison entry takes its x from the main workout's first bucket.
                    // Both lines then start at the same x even when the raw starting distance or
                    // time differs. If the main series is empty, the comparison uses its own first
                    // x.
                    if (i == 0) {
                        if (values.length() > 0) {
                            point = values.getJSONObject(0);
                            if (xAxisType == 0) {
                                xVal = (float) point.getDouble("distance");
                            } else {
                                xVal = AppUtils.millisToMinutes(point.getLong("time"));
                                if (xVal >= maxXval)
                                    maxXval = ((int) xVal + 2);
                            }
                            compare_heart_rates_values.add(new Entry(xVal, heart_rate));
                        } else { // solo compare_activity è visualizzata
                            if (xAxisType == 0) {
                                xVal = (float) compare_point.getDouble("distance");
                            } else {
                                xVal = AppUtils.millisToMinutes(compare_point.getLong("time"));
                                if (xVal >= maxXval)
                                    maxXval = ((int) xVal + 2);
                            }
                            compare_heart_rates_values.add(new Entry(xVal, heart_rate));
                        }
                    } else { // continuo a vedere dati activity nel confronto
                        if (xAxisType == 0) {
                            xVal = (float) compare_point.getDouble("distance");
                        } else {
                            xVal = AppUtils.millisToMinutes(compare_point.getLong("time"));
                            if (xVal >= maxXval)
                                maxXval = ((int) xVal + 2);
                        }
                        compare_heart_rates_values.add(new Entry(xVal, heart_rate));
                    }
                }
            } catch (Exception eee) {
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + eee.getMessage());
            }
        }

        LineDataSet dataset_altimetria = null;
        String main_y_axis_title = null;
        ScaledAxisFormatter yAxisFormatter = null;
        // Altitude is mapped onto the heart-rate axis as altitude * scale - offset. For example,
        // with heart_rate_max 190, altitude_max 140 and altitude_min 100, scale is about 1.357 and
        // offset about 67.86. An altitude of 120 is then plotted at about 95.
        if (graphType == 1) {
            // riporto l'altitudine sulla scala dell'asse dell'heart rate
            float scale = (float) ((float) heart_rate_max / altitude_max);
            float offset = (float) altitude_min * scale / 2;

            List<Entry> altitude_values = new ArrayList<Entry>();
            for (int i = 0; i < values.length(); i++) {
                try {
                    point = values.getJSONObject(i);
                    altitude = point.getDouble("altitude");
                    // Zero altitude is treated as "not recorded" and left off the line.
                    if (altitude != 0) { //nota: salto i punti di altitude nulla
                        float yValue = (float) point.getDouble("altitude") * scale - offset;
                        float xVal;
                        if (xAxisType == 0) {
                            xVal = (float) point.getDouble("distance");
                        } else {
                            xVal = AppUtils.millisToMinutes(point.getLong("time"));
                        }
                        altitude_values.add(new Entry(xVal, yValue));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                }
            }
            if (altitude_values.size() > 0) {
                // Every dataset goes through the same styling helper. Colour and axis are set
                // afterwards, once it is known which series this is.
                dataset_altimetria = styleAltitudeSet(new LineDataSet(altitude_values, ""));
                // The right-axis formatter is given the same scale and offset used to place the
                // points.
                yAxisFormatter = new ScaledAxisFormatter(scale, offset, 0);
                main_y_axis_title = (unitSystem == 0) ? getString(R.string.graph_altitude_meters) : getString(R.string.graph_altitude_feet);
            }
        } else if (graphType == 3) {
            List<Entry> cadences_values = new ArrayList<Entry>();

            // riporto la cadenza sulla scala dell'asse dell'heart rate
            float scale = (float) heart_rate_max / (float) cadence_max;
            float offset = (float) cadence_min * scale / 2;

            for (int i = 0; i < values.length(); i++) {
                try {
                    point = values.getJSONObject(i);
                    cadence = point.getInt("cadence");
                    // Zero cadence buckets are not plotted.
                    if (cadence > 0) {
                        float yValue = (float) point.getInt("cadence") * scale - offset;
                        float xVal;
                        if (xAxisType == 0) {
                            xVal = (float) point.getDouble("distance");
                        } else {
                            xVal = AppUtils.millisToMinutes(point.getLong("time"));
                        }
                        cadences_values.add(new Entry(xVal, yValue));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                }
            }
            Log.d(TAG, "values right size: " + cadences_values.size());
            if (cadences_values.size() > 0) {
                dataset_altimetria = styleAltitudeSet(new LineDataSet(cadences_values, ""));
                yAxisFormatter = new ScaledAxisFormatter(scale, offset, 0);
                main_y_axis_title = getString(R.string.cadence_graph_label);
            }
        }

        // A series with no entries stays null. WorkoutChartData receives null for any series that
        // is not drawn.
        LineDataSet dataset_heart_rates = null;
        LineDataSet dataset_compare_heart_rates = null;
        if (heart_rates_values.size() > 0) {
            dataset_heart_rates = styleAltitudeSet(new LineDataSet(heart_rates_values, ""));
            dataset_heart_rates.setColor(ContextCompat.getColor(this, R.color.graph_color_red));
            dataset_heart_rates.setFillColor(ContextCompat.getColor(this, R.color.graph_color_red));
            dataset_heart_rates.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataset_heart_rates.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_red));
        }
        if (compare_heart_rates_values.size() > 0) {
            dataset_compare_heart_rates = styleAltitudeSet(new LineDataSet(compare_heart_rates_values, ""));
            dataset_compare_heart_rates.setColor(ContextCompat.getColor(this, R.color.graph_color_violet));
            dataset_compare_heart_rates.setFillColor(ContextCompat.getColor(this, R.color.graph_color_violet));
            dataset_compare_heart_rates.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataset_compare_heart_rates.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_violet));
        }

        WorkoutChartData chartData = new WorkoutChartData(dataset_heart_rates, dataset_altimetria, dataset_compare_heart_rates);
        chartData.setLeftAxisGranularity(1f);
        // The left axis starts at the rounded-down heart-rate floor, which is never below 30.
        chartData.setLeftAxisMinimum(heart_rate_min);

        String main_x_axis_title;
        if (xAxisType == 0) {
            // A distance axis steps in tenths of a kilometre or mile. A time axis steps in whole
            // minutes.
            chartData.setXAxisGranularity(0.1f);
            main_x_axis_title = getString(R.string.activity_distance) + " (";
            if (unitSystem == 0)
                main_x_axis_title += getString(R.string.km_abbreviation) + ")";
            else
                main_x_axis_title += getString(R.string.mi_abbreviation) + ")";
        } else {
            chartData.setXAxisGranularity(1f);
            main_x_axis_title = getString(R.string.activity_time) + " (" + getString(R.string.minutes_abbreviation) + ")";
        }

        chartData.setXAxisTitle(main_x_axis_title);
        chartData.setLeftAxisTitle(getString(R.string.heart_rate));

        // The right-axis formatter, title and granularity are set only when an altitude or cadence
        // series exists. Otherwise the right axis is left unconfigured.
        if (dataset_altimetria != null) {
            dataset_altimetria.setColor(ContextCompat.getColor(this, R.color.graph_color_green));
            dataset_altimetria.setFillColor(ContextCompat.getColor(this, R.color.graph_color_green));
            dataset_altimetria.setAxisDependency(YAxis.AxisDependency.RIGHT);
            dataset_altimetria.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_green));
            chartData.setRightAxisFormatter(yAxisFormatter);
            chartData.setRightAxisTitle(main_y_axis_title);
            chartData.setRightAxisGranularity(1f);
        }

        // After the chart is handed over, the options menu is rebuilt so it can reflect the new
        // chart state.
        chartView.showChart(chartData, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);
        supportInvalidateOptionsMenu();
    }
}
