/*
 * Splits a workout's track points into time-based or distance-based periods and builds charts from
 * the same points. Each object in trackPoints carries an elapsed time plus running totals of
 * distance, calories and steps, and per-sample speed, heart rate and cadence. The splitters turn
 * differences between period boundaries into per-period values. updateSplits picks the time or
 * distance splitter, and both hand a list of MapMarker periods to chartView. updateChart
 * dispatches on displayMode to a chart builder, and the heart-rate pie chart lazily loads
 * ExtraSettings from the content provider to get its zone limits.
 */
package it.brivira.rungpstracker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import it.brivira.rungpstracker.adapter.WorkoutAnalysisAdapter;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model3.MapMarker;
import it.brivira.rungpstracker.utils.chart.ChartData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every split and chart method reads trackPoints with no null check outside its try blocks, so the
 * array must be filled before updateSplits or updateChart runs.
 */
public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG;

    /**
     * Passed to chartView unchanged with every chart update.
     */
    private int graphType;
    /**
     * A value of 1 makes updateSplits use time-based periods even when distance data exists; the
     * value is also passed to chartView.
     */
    private int xAxisType;
    /**
     * Chooses the chart in updateChart: 0 and 1 both call refreshCharts, 2 builds altitude, 4
     * builds heart-rate zones, and 3 and 5 depend on noDistanceData. updateChart may rewrite 3 to
     * 5.
     */
    private int displayMode;
    private boolean showGrid = false;

    private int activityType2;
    private boolean hasCadence = false;

    private float totalDistance = 0.0F;

    private long activityId = -1L;

    /**
     * Chooses the distance split length: 1 to 5 give 2, 5, 10, 20 or 50 units, and any other value
     * gives 1.
     */
    private int distanceIndex;
    /**
     * Chooses the time split length: 0, 1, 3, 4, 5, 6 and 7 give 1, 3, 10, 15, 20, 30 and 60
     * minutes, and any other value, including 2, gives 5 minutes.
     */
    private int intervalIndex;

    /**
     * Objects read here use the keys time, distance, actual_speed, optional average_speed,
     * heart_rate, calories, steps and cadence.
     */
    private JSONArray trackPoints = null;

    private WorkoutAnalysisAdapter chartView;

    private long compareActivityId = -1L;
    private String compareDescription = null;

    private JSONArray comparePoints = null;
    private JSONArray altitudeSamples = null;

    /**
     * The distance splitter shows kilometres when this is 0 and miles otherwise, but it converts
     * the split length to miles only when the value is 1.
     */
    private int unitSystem = 0;

    private boolean compareFlag = false;

    // when set, track points carry no distance or speed values
    private boolean noDistanceData = false;

    /**
     * Holds the ExtraSettings whose heart-rate limits drive buildHeartRateChart; it stays null
     * until loadExtraSettings gets a row or falls back to defaults.
     */
    private ExtraSettings compareDetails = null;
    private boolean compareHasHeartRate = false;
    private long startTime = 0L;
    private boolean graphReady = false;

    /**
     * Builds time periods that end at multiples of the chosen interval counted from time zero,
     * then hands them to chartView. The last point always closes a final period, which may be
     * shorter.
     */
    private void showNoStorageDialog() {

        // Five minutes is the fallback for any intervalIndex not listed below.
        long millisInterval = 300000L;

        if (intervalIndex == 0) {
            millisInterval = 60000L;
        } else if (intervalIndex == 1) {
            millisInterval = 180000L;
        } else if (intervalIndex == 3) {
            millisInterval = 600000L;
        } else if (intervalIndex == 4) {
            millisInterval = 900000L;
        } else if (intervalIndex == 5) {
            millisInterval = 1200000L;
        } else if (intervalIndex == 6) {
            millisInterval = 1800000L;
        } else if (intervalIndex == 7) {
            millisInterval = 3600000L;
        }

        ArrayList<MapMarker> periods = new ArrayList<>();

        // These hold the values at the last period boundary; the running totals are subtracted
        // from them to get per-period amounts.
        long prevStepTick = 0;
        float prevStepDist = 0;
        // Fed to computeAltitudeStats and replaced by its LastAltitude result after each period,
        // so altitude state carries from one period to the next.
        double lastAltitude = -200000.0;
        double maxActualSpeed = 0;
        double maxAverageSpeed = 0;

        ArrayList<Integer> stepHeartRates = new ArrayList<Integer>();
        ArrayList<Integer> stepCadences = new ArrayList<Integer>();

        int prevStepCalories = 0;
        int prevStepSteps = 0;

        // The first boundary is one interval in, for example 300000 ms with the default.
        long nextIntervalTick = millisInterval;

        for (int k = 0; k < trackPoints.length(); k++) {
            try{

                JSONObject jsonObject = trackPoints.getJSONObject(k);

                long timestamp = jsonObject.getLong("time");
                float distance = 0;
                double speed2 = 0;

                // Without distance data, distance and both speed maxima stay 0, so every period
                // reports zero distance and zero speed.
                if (!noDistanceData) {
                    distance = (float) jsonObject.getDouble("distance");
                    speed2 = jsonObject.getDouble("actual_speed");
                    if (jsonObject.has("average_speed")) {
                        double tempSpeed = jsonObject.getDouble("average_speed");
                        if (tempSpeed > maxAverageSpeed) {
                            maxAverageSpeed = tempSpeed;
                        }
                    }

                    if (speed2 > maxActualSpeed) {
                        maxActualSpeed = speed2;
                    }
                }

                // getInt throws when a key is missing, and the catch below then ends the whole
                // loop.
                int hr = jsonObject.getInt("heart_rate");
                int calories = jsonObject.getInt("calories");
                int steps = jsonObject.getInt("steps");

                // Readings of 30 or below are left out of the period average, so zero values do
                // not pull it down.
                if (hr > 30) {
                    stepHeartRates.add(hr);
                }

                int cadence = jsonObject.getInt("cadence");
                if (cadence > 0) {
                    stepCadences.add(cadence);
                }

                // Example with 300000 ms: points at 299000 and 301000 ms; the second closes the 0
                // to 5:00 period and moves the boundary to 600000. A gap spanning several
                // intervals moves the boundary only one step per closed period, so each following
                // point can close another period.
                if (timestamp >= nextIntervalTick || k == (trackPoints.length() - 1)) {

                    // Subtracting the values at the previous boundary point turns the running
                    // time, calories and steps into amounts for this period.
                    long tickTaken = timestamp - prevStepTick;
                    int kcalSpent = calories - prevStepCalories;
                    int stepsTaken = steps - prevStepSteps;

                    float distanceTaken = 0;
                    if (!noDistanceData) {
                        distanceTaken = distance - prevStepDist;
                    }

                    // The start label is the interval times the number of periods already built,
                    // for example 2 × 300000 = 600000 ms for the third period. The end label is
                    // the next boundary, or the point's own time for the last point.
                    String timeHeader = TrackerUtils.formatTime(millisInterval * (periods.size()), false) + " - ";

                    if (k == (trackPoints.length() - 1)) {
                        timeHeader += TrackerUtils.formatTime(timestamp, false);
                    } else {
                        timeHeader += TrackerUtils.formatTime(nextIntervalTick, false);
                    }

                    int intervalHeartRate = 0;
                    // Rounded mean of the collected readings, for example 140 and 141 give 140.5,
                    // which rounds to 141. With no readings the value is 0.
                    if (stepHeartRates.size() > 0) {
                        long totalHeart = 0;
                        for (int j = 0; j < stepHeartRates.size(); j++) {
                            totalHeart += stepHeartRates.get(j);
                        }
                        intervalHeartRate = Math.round((float) totalHeart / stepHeartRates.size());
                    }

                    int intervalCadence = 0;
                    if (stepCadences.size() > 0) {
                        long totalCadences = 0;
                        for (int m = 0; m < stepCadences.size(); m++) {
                            totalCadences += stepCadences.get(m);
                        }
                        intervalCadence = Math.round((float) totalCadences / stepCadences.size());
                    }

                    // Gets the distance range of this period plus the carried altitude, and reads
                    // back the DropUp, DropDown and LastAltitude entries.
                    HashMap<String, Double> altitudeData = computeAltitudeStats(
                            prevStepDist, distance, lastAltitude);

                    periods.add(new MapMarker(timeHeader, tickTaken, distanceTaken,
                            altitudeData.get("DropUp"), altitudeData.get("DropDown"),
                            kcalSpent, intervalHeartRate, false, false, true, false, null, (float) maxActualSpeed,
                            (float) maxAverageSpeed, stepsTaken, intervalCadence, timestamp, distance));

                    lastAltitude = altitudeData.get("LastAltitude");

                    if (!noDistanceData) {
                        prevStepDist = distance;
                    }

                    stepHeartRates.clear();
                    nextIntervalTick += millisInterval;

                    prevStepCalories = calories;
                    prevStepSteps = steps;
                    // The tick moves to the point that closed the period, not to the boundary, so
                    // the next period's duration counts from that point.
                    prevStepTick = timestamp;
                    maxActualSpeed = 0;
                    maxAverageSpeed = 0;
                }

            } catch (Exception e) {
                // A failing point ends the loop instead of being skipped; periods built so far are
                // still passed to chartView.
                Log.w(TAG, "eccezione popolamento dettagli per periodo: " + e.getMessage());
                break;
            }
        }

        chartView.setPeriods(periods);
    }

    /**
     * Builds distance-based splits from the running distance of each point and hands them to
     * chartView. Unlike the time splitter, it reads distance and speed from every point and
     * records a split only when time has advanced.
     */
    private void createImageFile() {

        ArrayList<MapMarker> periods = new ArrayList<>();

        int multiplier;
        float distanceInterval;

        if (distanceIndex == 1) {
            multiplier = 2;
        } else if (distanceIndex == 2) {
            multiplier = 5;
        } else if (distanceIndex == 3) {
            multiplier = 10;
        } else if (distanceIndex == 4) {
            multiplier = 20;
        } else if (distanceIndex == 5) {
            multiplier = 50;
        } else {
            multiplier = 1;
        }

        // Metres per split, for example distanceIndex 3 gives 10000.
        distanceInterval = 1000 * multiplier;

        // With unitSystem 1 the same multiplier is read as miles, for example 2 becomes
        // milesToMeters(2) metres.
        if (unitSystem == 1) {
            distanceInterval = TrackerUtils.milesToMeters((float) distanceInterval / 1000);
            Log.d(TAG, "max diff distance impostato a: " + distanceInterval);
        }

        float prevStepDist = 0;
        ArrayList<Integer> stepHeartRates = new ArrayList<Integer>();
        ArrayList<Integer> stepCadences = new ArrayList<Integer>();
        // Numbers the split in progress, starting at 1, so the split ends at distanceInterval ×
        // multiply.
        int multiply = 1;

        double lastAltitude = -200000.0;

        int prevStepCalories = 0;
        int prevStepSteps = 0;
        long prevStepTick = 0;
        double maxActualSpeed = 0;
        double maxAverageSpeed = 0;

        for (int k = 0; k < trackPoints.length(); k++) {
            try {
                JSONObject jsonObject = trackPoints.getJSONObject(k);

                long timestamp = jsonObject.getLong("time");
                float distance = (float) jsonObject.getDouble("distance");
                int hr = jsonObject.getInt("heart_rate");
                int calories = jsonObject.getInt("calories");
                int steps = jsonObject.getInt("steps");
                if (hr > 30) {
                    stepHeartRates.add(hr);
                }

                int cadence = jsonObject.getInt("cadence");
                if (cadence > 0) {
                    stepCadences.add(cadence);
                }

                double speed2 = jsonObject.getDouble("actual_speed");

                if (jsonObject.has("average_speed")) {
                    double tempSpeed = jsonObject.getDouble("average_speed");
                    if (tempSpeed > maxAverageSpeed) {
                        maxAverageSpeed = tempSpeed;
                    }
                }
                if (speed2 > maxActualSpeed) {
                    maxActualSpeed = speed2;
                }

                // Example with 1000 m: a point at 1012 m closes split 1 with distanceTaken 1012
                // and moves the boundary to 2000 m. The last point always closes a split, even if
                // it falls short of the boundary.
                if (distance >= (distanceInterval * multiply)
                        || k == (trackPoints.length() - 1)) {

                    long tickTaken = timestamp - prevStepTick;
                    int kcalSpent = calories - prevStepCalories;
                    int stepsTaken = steps - prevStepSteps;
                    float distanceTaken = distance - prevStepDist;

                    // A zero difference occurs when a point adds no distance since the previous
                    // split, so the value is measured from a boundary instead. Example: the
                    // previous split closed at 2005 m and multiply is now 3; 3000 > 2005, so
                    // distanceTaken = 2005 − 2000 = 5.
                    if (distanceTaken == 0) {
                        if ((distanceInterval * multiply) > distance) {
                            distanceTaken = distance - (distanceInterval * (multiply - 1));
                        } else {
                            distanceTaken = distance - (distanceInterval * multiply);
                        }
                    }

                    // When no time has passed, multiply and the previous values stay as they are,
                    // so the next point that qualifies closes the same split.
                    if (tickTaken > 0) {

                        // The label runs from this split's start boundary to its end boundary, or
                        // to the actual distance on the last point. It uses km when unitSystem is
                        // 0 and miles otherwise.
                        String distanceHeader = "";
                        if (unitSystem == 0) {
                            distanceHeader = TrackerUtils.formatDistance(distanceInterval
                                    * (multiply - 1) / 1000.0, false) + " - ";
                        } else {
                            distanceHeader = TrackerUtils.formatDistance(TrackerUtils.metersToMiles(distanceInterval
                                    * (multiply - 1)), false) + " - ";
                        }

                        if (k == (trackPoints.length() - 1)) {
                            if (unitSystem == 0) {
                                distanceHeader += TrackerUtils.formatDistance(distance / 1000.0, false);
                            } else {
                                distanceHeader += TrackerUtils.formatDistance(TrackerUtils.metersToMiles(distance), false);
                            }
                        } else {
                            if (unitSystem == 0) {
                                distanceHeader += TrackerUtils.formatDistance(distanceInterval * multiply / 1000.0, false);
                            } else {
                                distanceHeader += TrackerUtils.formatDistance(TrackerUtils.metersToMiles(distanceInterval * multiply), false);
                            }
                        }

                        if (unitSystem == 0) {
                            distanceHeader += " " + getString(R.string.km_abbreviation);
                        } else {
                            distanceHeader += " " + getString(R.string.mi_abbreviation);
                        }

                        int intervalHeartRate = 0;
                        if (stepHeartRates.size() > 0) {
                            long totalHeart = 0;
                            for (int j = 0; j < stepHeartRates.size(); j++) {
                                totalHeart += stepHeartRates.get(j);
                            }
                            intervalHeartRate = Math.round((float) totalHeart / stepHeartRates.size());
                        }

                        int intervalCadence = 0;
                        if (stepCadences.size() > 0) {
                            long totalCadences = 0;
                            for (int m = 0; m < stepCadences.size(); m++) {
                                totalCadences += stepCadences.get(m);
                            }
                            intervalCadence = Math.round((float) totalCadences / stepCadences.size());
                        }

                        HashMap<String, Double> altitudeData = computeAltitudeStats(
                                prevStepDist, distance, lastAltitude);

                        periods.add(new MapMarker(distanceHeader, tickTaken, distanceTaken,
                                altitudeData.get("DropUp"), altitudeData.get("DropDown"),
                                kcalSpent, intervalHeartRate, false, false, true, false, null, (float) maxActualSpeed,
                                (float) maxAverageSpeed, stepsTaken, intervalCadence, timestamp, distance));

                        lastAltitude = altitudeData.get("LastAltitude");

                        stepHeartRates.clear();

                        multiply += 1;
                        prevStepCalories = calories;
                        // The previous distance is the distance actually reached, not the
                        // boundary, so an overshoot such as 1012 m is taken out of the next
                        // split's distance.
                        prevStepDist = distance;
                        prevStepSteps = steps;
                        prevStepTick = timestamp;
                        maxActualSpeed = 0;
                        maxAverageSpeed = 0;
                    }
                }

            } catch (Exception e) {
                Log.w(TAG, "eccezione popolamento dettagli per periodo: " + e.getMessage());
                break;
            }
        }

        chartView.setPeriods(periods);
    }

    /**
     * When chartView reports no rest interval, showDbMaintenanceDialog runs and no splits are
     * built. Otherwise time splits are used if distance data is missing or xAxisType is 1, and
     * distance splits in all other cases.
     */
    private void updateSplits() {

        if (!chartView.hasRestInterval()) {
            showDbMaintenanceDialog();
        } else {
            if (noDistanceData || xAxisType == 1) {
                showNoStorageDialog();
            } else {
                createImageFile();
            }
        }
    }

    /**
     * Returns a distance step based on the span from the first to the last point: 100 by default,
     * span/125 when there are more than 125 hundred-metre steps, and span/4 when there are fewer
     * than 3. Examples: 20000 m gives num 200 and a step of 160; 250 m gives num 2 and 62.5, which
     * rounds to 63. With fewer than two points or a JSON error the step stays 100.
     */
    private int computeMaxDiffDistance() {

        int maxDistance = 100;
        if (trackPoints.length() > 1) {

            try {
                JSONObject jsonPoint = trackPoints.getJSONObject(0);
                double distanceStart = jsonPoint.getDouble("distance");

                jsonPoint = trackPoints.getJSONObject(trackPoints.length() - 1);
                double distanceEnd = jsonPoint.getDouble("distance");

                double totalDistance = (distanceEnd - distanceStart);

                int num = (int) (totalDistance / 100.0F);

                if (num > 125) {
                    maxDistance = Math.round((float) totalDistance / 125.0F);
                } else if (num < 3) {
                    maxDistance = Math.round((float) totalDistance / 4.0F);
                }

                Log.d(TAG, "total distance: " + totalDistance + " max diff distance: " + maxDistance + " num: " + num);

            } catch (Exception e) {
                Log.w(TAG, "eccezione impostazione maxDistance: " + e.getMessage());
            }
        }

        return maxDistance;
    }

    /**
     * Returns a time step based on the span from the first to the last point: 20000 ms unless the
     * span holds more than 150 such steps, in which case it is span/150. Example: 3600000 ms gives
     * num 180 and a step of 24000 ms. With fewer than two points or a JSON error the step stays
     * 20000.
     */
    private long computeMaxDiffTime() {

        long maxTimeDiff = 20000L;

        if (trackPoints.length() > 1) {

            try {
                JSONObject jsonPoint = trackPoints.getJSONObject(0);
                long timeStart = jsonPoint.getLong("time");

                jsonPoint = trackPoints.getJSONObject(trackPoints.length() - 1);
                long timeEnd = jsonPoint.getLong("time");

                long totalTime = (timeEnd - timeStart);

                long num = totalTime / 20000L;

                if (num > 150L) {
                    maxTimeDiff = totalTime / 150L;
                }

                Log.d(TAG, "total time: " + totalTime + " max diff time: " + maxTimeDiff);

            } catch (Exception e) {
                Log.w(TAG, "eccezione impostazione maxDistance: " + e.getMessage());
            }
        }

        return maxTimeDiff;
    }

    private void updateChart() {

        // When restartServiceIfNeeded returns false, chartView gets null graph data with the
        // current settings and no chart is built.
        if (!restartServiceIfNeeded()) {
            chartView.setGraphData(null, activityType2,
                    showGrid, displayMode, graphType, xAxisType, hasCadence);
            return;
        }

        // Mode 3 without a grid on a workout with cadence becomes mode 5, and the field keeps the
        // new value for later calls and for chartView.
        if (displayMode == 3 && !showGrid && hasCadence) {
            displayMode = 5;
        }

        // Values of displayMode outside 0 to 5 build nothing.
        if (displayMode == 0) {
            refreshCharts();
        } else if (displayMode == 1) {
            refreshCharts();
        } else if (displayMode == 2) {
            buildAltitudeChart();
        } else if (displayMode == 3) {
            if (noDistanceData) {
                buildHeartRateChart2();
            } else {
                buildCharts();
            }
        } else if (displayMode == 4) {
            buildHeartRateChart();
        } else if (displayMode == 5) {
            if (noDistanceData) {
                buildCadenceChart();
            } else {
                buildDistanceCadenceChart();
            }
        }
    }

    /**
     * Reads the settings JSON from the first row of the extra-settings URI into compareDetails, or
     * uses a default ExtraSettings when there are no rows. A null cursor or an exception leaves
     * compareDetails as it was, which buildHeartRateChart checks for. The cursor is always closed
     * in the finally block.
     */
    private void loadExtraSettings() {

        ContentResolver resolver = this.getContentResolver();
        String[] projection = new String[]{"settings"};

        Cursor cursor = resolver.query(RunGpsContentProvider.EXTRA_SETTINGS_URI,
                projection, null, null, null);

        if (cursor != null) {

            try {
                if (cursor.moveToFirst()) {

                    String json = cursor.getString(0);
                    compareDetails = new ExtraSettings(json);

                    Log.d(TAG, "extra settings caricati dal db");
                } else {

                    Log.d(TAG, "extra settings non trovati nel db, uso valori di default");
                    compareDetails = new ExtraSettings();
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione caricamento extra settings: " + e.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Adds up the time spent in five heart-rate zones and hands chartView a pie chart of the
     * result.
     */
    private void buildHeartRateChart() {

        // Settings are loaded once and reused by later calls; if loading still yields null, no
        // chart is set.
        if (compareDetails == null) {
            loadExtraSettings();
        }

        if (compareDetails == null) {
            Log.w(TAG, "extra settings model null, impossibile elaborare grafico");
            return;
        }

        long timeEasy = 0;
        long timeFatBurning = 0;
        long timeAerobic = 0;
        long timeAnaerobic = 0;
        long timeRedLine = 0;

        // lastTm moves only on valid readings, so each reading above 30 is credited with all the
        // time since the previous valid reading. The first valid reading is counted from time 0.
        long lastTm = 0;

        for (int k = 0; k < trackPoints.length(); k++) {
            try {
                JSONObject jsonObject = trackPoints.getJSONObject(k);

                long timestamp = jsonObject.getLong("time");
                int hr = jsonObject.getInt("heart_rate");

                if (hr > 30) {
                    // Zones use inclusive upper limits, checked in order. Example with limits 120,
                    // 140, 160 and 180: a reading of 150 counts as aerobic and 185 counts as red
                    // line.
                    if (hr <= compareDetails.getHeartRateEasyMax()) {
                        timeEasy += (timestamp - lastTm);
                    } else if (hr > compareDetails.getHeartRateEasyMax() && hr <= compareDetails.getFatBurningMax()) {
                        timeFatBurning += (timestamp - lastTm);
                    } else if (hr > compareDetails.getFatBurningMax() && hr <= compareDetails.getAerobicMax()) {
                        timeAerobic += (timestamp - lastTm);
                    } else if (hr > compareDetails.getAerobicMax() && hr <= compareDetails.getAnaerobicMax()) {
                        timeAnaerobic += (timestamp - lastTm);
                    } else {
                        timeRedLine += (timestamp - lastTm);
                    }

                    lastTm = timestamp;
                }

            } catch (Exception e) {
                // Unlike the split loops, a bad point is logged and skipped. lastTm stays where it
                // was, so the skipped time goes to the next valid reading.
                Log.w(TAG, "eccezione get json object: " + e.getMessage());
            }
        }

        Log.d(TAG, "tempo nelle zone cardiache, easy: " + timeEasy + " fat burning: " + timeFatBurning
                + " aerobic: " + timeAerobic + " anaerobic: " + timeAnaerobic + " red line: " + timeRedLine);

        // Only zones with time get a slice, and each colour is added in step with its slice so the
        // two lists line up.
        ArrayList<PieEntry> yVals = new ArrayList<PieEntry>();
        ArrayList<Integer> colorsArray = new ArrayList<Integer>();

        if (timeEasy > 0) {
            // The slice value is in seconds, and the label shows the same time formatted as a
            // duration.
            yVals.add(new PieEntry(timeEasy / 1000f, getString(R.string.heart_rate_zone_easy_spent, TrackerUtils.formatDuration(timeEasy))));
            colorsArray.add(ContextCompat.getColor(this, R.color.hr_zone_easy));
        }

        if (timeFatBurning > 0) {
            yVals.add(new PieEntry(timeFatBurning / 1000f, getString(R.string.heart_rate_zone_fat_spent, TrackerUtils.formatDuration(timeFatBurning))));
            colorsArray.add(ContextCompat.getColor(this, R.color.hr_zone_fat));
        }

        if (timeAerobic > 0) {
            yVals.add(new PieEntry(timeAerobic / 1000f, getString(R.string.heart_rate_zone_aerobic_spent, TrackerUtils.formatDuration(timeAerobic))));
            colorsArray.add(ContextCompat.getColor(this, R.color.hr_zone_aerobic));
        }

        if (timeAnaerobic > 0) {
            yVals.add(new PieEntry(timeAnaerobic / 1000f, getString(R.string.heart_rate_zone_anaerobic_spent, TrackerUtils.formatDuration(timeAnaerobic))));
            colorsArray.add(ContextCompat.getColor(this, R.color.hr_zone_anaerobic));
        }

        if (timeRedLine > 0) {
            yVals.add(new PieEntry(timeRedLine / 1000f, getString(R.string.heart_rate_zone_red_line_spent, TrackerUtils.formatDuration(timeRedLine))));
            colorsArray.add(ContextCompat.getColor(this, R.color.hr_zone_red));
        }

        PieData pieData = null;

        // With no zone time, pieData stays null and ChartData wraps null.
        if (yVals.size() > 0) {
            PieDataSet dataSet = new PieDataSet(yVals, "");
            dataSet.setSliceSpace(3f);
            dataSet.setSelectionShift(8f);
            dataSet.setColors(colorsArray);

            dataSet.setValueLinePart1OffsetPercentage(90f);
            dataSet.setValueLinePart1Length(1.05f);
            dataSet.setValueLinePart2Length(0.15f);
            dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

            pieData = new PieData(dataSet);
            // Displays each slice's value as percentage text.
            pieData.setValueFormatter(new PercentFormatter());
            pieData.setValueTextSize(10f);
            pieData.setValueTextColor(ContextCompat.getColor(this, R.color.black));
        }

        ChartData chartData = new ChartData(pieData);
        chartView.setGraphData(chartData, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);
        // Asks for the options menu to be rebuilt now that new chart data is set.
        supportInvalidateOptionsMenu();
    }

}
