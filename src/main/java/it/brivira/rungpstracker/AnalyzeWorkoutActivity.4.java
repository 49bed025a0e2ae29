/*
 * Turns the recorded workout's track points, and optionally those of a second workout being
 * compared, into line charts of cadence or heart rate against elapsed minutes. Each builder walks
 * trackPoints and then comparePoints, groups samples into time buckets whose width comes from
 * computeMaxDiffTime, and averages the valid readings of each bucket into one point. Along the way
 * it widens one pair of axis bounds shared by both series, then rounds the upper bound up to a
 * multiple of ten. The points become styled LineDataSets wrapped in ChartData, which is handed to
 * chartView with the display fields before the options menu is refreshed.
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
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.chart.ChartData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG;

    /**
     * Id of the workout to compare against; the builders only read comparePoints when this is
     * above zero, so the default -1 means no comparison.
     */
    private long compareActivityId = -1L;

    /**
     * Samples of the recorded workout as JSON objects; the builders read "time" in milliseconds
     * plus "cadence" or "heart_rate" from each, and need this to be set before they run.
     */
    private JSONArray trackPoints = null;
    /**
     * Samples of the compared workout, in the same shape as trackPoints.
     */
    private JSONArray comparePoints= null;
    private float totalDistance = 0;

    private boolean showGrid = false;
    private boolean compareHasHeartRate = false;
    private boolean hasCadence = false;
    /**
     * Chart widget that receives the finished ChartData from both builders.
     */
    private WorkoutAnalysisAdapter chartView;

    /**
     * These three values, like activityType2, are passed unchanged to chartView.setGraphData by
     * both builders.
     */
    private int displayMode;
    private int graphType;
    private int xAxisType;

    private int activityType2;


    /**
     * Builds the cadence chart, starting from a 60 to 100 band that grows whenever a plotted value
     * reaches either edge, so both series fit one left axis.
     */
    private void buildCadenceChart(){
        int mCadenceMin = 60;
        int mCadenceMax = 100;

        ArrayList<Integer> cadenceList = new ArrayList<>();
        // Bucket width in milliseconds: a new averaged point is emitted once a sample lies at
        // least this far past the previous emitted point.
        long timeLapse = computeMaxDiffTime();
        long lastTime = 0;

        // Downsampled {time, cadence} objects, one per bucket; the compare array stays empty when
        // there is no comparison.
        JSONArray resRecordedPoints = new JSONArray();
        JSONArray resComparePoints = new JSONArray();
        for(int i=0; i < trackPoints.length(); i++){

            try {

                JSONObject curObject = trackPoints.getJSONObject(i);
                long curTime = curObject.getLong("time");
                int cadence = curObject.getInt("cadence");
                // A cadence of zero counts as no reading and is kept out of the average; samples
                // 80, 0 and 84 in one bucket average to 82, not 55.
                if(cadence > 0) {
                    cadenceList.add(cadence);
                }

                // Emits the very first sample on its own so the line starts at the beginning; the
                // length check keeps this to one run even if a later time is 0. That sample also
                // stays in cadenceList, so it is counted again in the first averaged bucket.
                if(lastTime == 0 && resRecordedPoints.length() == 0){
                    lastTime = curTime;

                    JSONObject tmpObject = new JSONObject();
                    tmpObject.put("time", curTime);
                    tmpObject.put("cadence", cadence);
                    resRecordedPoints.put(tmpObject);

                    // Widening by 10 leaves headroom: a first cadence of 105 lifts the maximum to
                    // 115, which the rounding below turns into 120.
                    if(cadence >= mCadenceMax){
                        mCadenceMax = cadence + 10;
                    }

                    if(cadence <= mCadenceMin){
                        mCadenceMin = cadence - 10;
                        if(mCadenceMin < 0){
                            mCadenceMin = 0;
                        }
                    }
                    Log.d(TAG, "cadence min impostato a: " + mCadenceMin);

                }

                // A bucket closes when enough time has passed or at the last sample, so trailing
                // samples still produce a point even when the last bucket is short.
                if(curTime - lastTime >= timeLapse || (i == trackPoints.length() -1)) {

                    JSONObject tmpObject = new JSONObject();
                    tmpObject.put("time", curTime);

                    if (cadenceList.size() != 0){
                        //calcolo cadenza media

                        long sumCadence = 0;
                        for(int intCad : cadenceList){
                            sumCadence += intCad;
                        }
                        // Mean of the valid readings, rounded half up: 81 and 82 average to 81.5
                        // and give 82.
                        int mCad = Math.round(sumCadence * 1f / cadenceList.size());

                        if(mCad >= mCadenceMax){
                            mCadenceMax = mCad + 10;
                        }

                        // The floor drops to 10 below the value and is clamped at 0: a mean of 55
                        // sets it to 45, a mean of 5 sets it to 0.
                        if(mCad <= mCadenceMin){
                            mCadenceMin = mCad - 10;
                            if(mCadenceMin < 0){
                                mCadenceMin = 0;
                            }
                            Log.d(TAG, "cadence min impostato a: " + mCadenceMin);
                        }


                        tmpObject.put("cadence", mCad);
                    } else {
                        // An empty bucket still gets a point with cadence 0, which the plotting
                        // pass below leaves out.
                        tmpObject.put("cadence", 0);
                    }

                    resRecordedPoints.put(tmpObject);

                    // The next bucket is measured from this emitted point's time, not from the
                    // first sample inside it.
                    lastTime = curTime;
                    cadenceList.clear();

                }
            } catch (Exception e){
                // A sample with a missing or non-numeric key is skipped whole, time included; if
                // it is the last sample, the trailing bucket is not closed.
                Log.w(TAG, "eccezione get json object: " + e.getMessage());
            }
        }

        // creo punti grafico per attività da confrontare se presenti
        if(compareActivityId > 0 && comparePoints.length() > 0){
            // Repeats the bucketing for the compared workout, reusing the list and resetting
            // lastTime so the first compare sample starts its own series; the bounds keep growing
            // from the recorded pass, so one axis range covers both.
            Log.d(TAG, "popolo array di dati per attività da confrontare, punti da confrontare: " + comparePoints.length());
            // svuoto la lista
            cadenceList.clear();
            lastTime = 0;

            for(int i=0; i < comparePoints.length(); i++){

                try {

                    JSONObject curObject = comparePoints.getJSONObject(i);
                    long curTime = curObject.getLong("time");
                    int cadence = curObject.getInt("cadence");

                    if(cadence > 0){
                        cadenceList.add(cadence);
                    }

                    if(lastTime == 0 && resComparePoints.length() == 0){
                        lastTime = curTime;

                        JSONObject tmpObject = new JSONObject();
                        tmpObject.put("time", curTime);
                        // Here a non-positive first cadence is stored as 0; either way, values of
                        // zero or below are never plotted.
                        if(cadence > 0){
                            tmpObject.put("cadence", cadence);
                        } else {
                            tmpObject.put("cadence", 0);
                        }
                        resComparePoints.put(tmpObject);

                        if(cadence >= mCadenceMax){
                            mCadenceMax = cadence + 10;
                        }

                        if(cadence <= mCadenceMin){
                            mCadenceMin = cadence - 10;
                            if(mCadenceMin < 0){
                                mCadenceMin = 0;
                            }
                            Log.d(TAG, "cadence min impostato a: " + mCadenceMin);
                        }

                    }

                    if(curTime - lastTime >= timeLapse || (i == comparePoints.length() -1)) {

                        JSONObject tmpObject = new JSONObject();
                        tmpObject.put("time", curTime);

                        if (cadenceList.size() != 0) {

                            long sumCadence = 0;
                            for (int j=0; j < cadenceList.size(); j++){
                                sumCadence += cadenceList.get(j);
                            }
                            // Same half-up mean as in the recorded pass, so both series are
                            // downsampled alike for a given bucket width.
                            int mCad = Math.round(sumCadence * 1f / cadenceList.size());

                            if (mCad >= mCadenceMax) {
                                mCadenceMax = mCad + 10;
                            }

                            if (mCad <= mCadenceMin) {
                                mCadenceMin = mCad - 10;
                                if(mCadenceMin < 0){
                                    mCadenceMin = 0;
                                }
                                Log.d(TAG, "cadence min impostato a: " + mCadenceMin);
                            }

                            tmpObject.put("cadence", mCad);
                        } else {
                            tmpObject.put("cadence", 0);
                        }

                        resComparePoints.put(tmpObject);

                        lastTime = curTime;
                        cadenceList.clear();
                    }
                } catch (Exception e){
                    Log.w(TAG, "eccezione get json object compare: " + e.getMessage());
                }

            }

        }


        // Rounds the maximum up to the next multiple of ten, so 113 becomes 120 while 110 is kept
        // as is.
        int div = mCadenceMax % 10;

        if(div != 0){
            mCadenceMax += (10 - div);
        }



        Log.d(TAG, "cadenceMax impostato a: " + mCadenceMax + " cadenceMin: " + mCadenceMin);

        int maxX=0;
        // Turns the buckets into chart entries whose x is the time in minutes and whose y is the
        // averaged cadence.
        List<Entry> entries = new ArrayList<>();
        List<Entry> compareEntries = new ArrayList<>();

        for(int i=0; i < resRecordedPoints.length(); i++){

            try {

                JSONObject curObject = resRecordedPoints.getJSONObject(i);
                int cadence = curObject.getInt("cadence");
                // Only cadences above zero become entries, so empty buckets are omitted rather
                // than plotted at zero.
                if(cadence > 0) {

                    long curTime = curObject.getLong("time");
                    float minuteTime = AppUtils.millisToMinutes(curTime);
                    Entry newPoint = new Entry(minuteTime, cadence);
                    entries.add(newPoint);
                    maxX = (int) minuteTime + 2;
                }

            } catch (Exception e){
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
            }
        }



        // The compared buckets go into their own entry list, so the two workouts stay separate
        // lines.
        for(int i=0; i < resComparePoints.length(); i++){

            try {

                JSONObject curObject = resComparePoints.getJSONObject(i);

                int cadence = curObject.getInt("cadence");
                if (cadence > 0) {
                    long curTime = curObject.getLong("time");
                    float minuteTime = AppUtils.millisToMinutes(curTime);
                    Entry newPoint = new Entry(minuteTime, cadence);
                    compareEntries.add(newPoint);
                    if(minuteTime >= maxX){
                        maxX = (int) minuteTime + 2;
                    }
                }
            } catch (Exception e){
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
            }
        }


        LineDataSet set1 = null;

        // A set is built only when it has entries, so set1 or compareSet may reach ChartData as
        // null.
        if(entries.size() > 0) {

            set1 = new LineDataSet(entries, "");

            // Shared styling is applied first and its colors then overridden: red for the recorded
            // workout, violet for the compared one.
            set1 = styleAltitudeSet(set1);
            set1.setColor(ContextCompat.getColor(this, R.color.graph_color_red));


            set1.setFillColor(ContextCompat.getColor(this, R.color.graph_color_red));

            // Both sets use the left axis, so they share one vertical scale.
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_red));
        }

        LineDataSet compareSet = null;
        if(compareEntries.size() > 0) {

            compareSet = new LineDataSet(compareEntries, "");

            compareSet = styleAltitudeSet(compareSet);
            compareSet.setColor(ContextCompat.getColor(this, R.color.graph_color_violet));

            compareSet.setFillColor(ContextCompat.getColor(this, R.color.graph_color_violet));

            compareSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            compareSet.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_violet));
        }

        // The recorded set goes in the first slot and the compared set in the third, with the
        // middle slot left null for this chart.
        ChartData chartData = new ChartData(set1, null, compareSet);

        // costruisco l'unità di misura
        String unit = getString(R.string.activity_time) + " (" + getString(R.string.minutes_abbreviation) + ")";

        chartData.setMinimum(1.0f);
        chartData.setUnit(unit);
        chartData.setLabelCount(1.0f);
        chartData.setMaximum(mCadenceMin);
        chartData.setTitle(getString(R.string.cadence_graph_label));

        // Hands the data over with the current display fields; hasCadence is passed as stored and
        // is not recomputed from the samples.
        chartView.setGraphData(chartData, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);
        // Asks the activity to rebuild its options menu once the chart has new data.
        supportInvalidateOptionsMenu();
    }

    /**
     * Builds the heart-rate chart with the same bucketing as the cadence chart, but readings of 30
     * or below count as missing and the band starts at 50 to 180 with a floor that never falls
     * below 30.
     */
    private void buildHeartRateChart2(){
        int mHeartRateMin = 50;
        int mHeartRateMax = 180;

        ArrayList<Integer> hrList = new ArrayList<>();
        long timeLapse = computeMaxDiffTime();
        long lastTime = 0;

        JSONArray resRecordedPoints = new JSONArray();
        JSONArray resComparePoints = new JSONArray();
        for(int i=0; i < trackPoints.length(); i++){

            try {

                    JSONObject curObject = trackPoints.getJSONObject(i);
                    long curTime = curObject.getLong("time");
                    int hr = curObject.getInt("heart_rate");
                    // Only readings above 30 join the average: in a bucket of 0, 140 and 150 the
                    // mean is 145.
                    if(hr > 30) {
                        hrList.add(hr);
                    }

                    if(lastTime == 0 && resRecordedPoints.length() == 0){
                        lastTime = curTime;

                        JSONObject tmpObject = new JSONObject();
                        tmpObject.put("time", curTime);
                        // The first point keeps its reading only when it is valid, otherwise a 0
                        // placeholder that is never plotted.
                        if(hr > 30){
                            tmpObject.put("heart_rate", hr);
                        } else {
                            tmpObject.put("heart_rate", 0);
                        }
                        resRecordedPoints.put(tmpObject);

                        // A first reading of 185 raises the maximum to 195, which the rounding
                        // below turns into 200; a reading of exactly 180 leaves it at 180.
                        if(hr > mHeartRateMax){
                            mHeartRateMax = hr + 10;
                        }

                        // The floor is clamped at 30: a reading of 38 would give 28 and becomes
                        // 30, while 45 gives 35.
                        if(hr <= mHeartRateMin){
                            mHeartRateMin = hr - 10;
                            if(mHeartRateMin <= 30){
                                mHeartRateMin = 30;
                            }
                            Log.d(TAG, "heart rate min impostato a: " + mHeartRateMin);
                        }

                    }

                    // Same closing rule as for cadence: enough elapsed time, or the last sample.
                    if(curTime - lastTime >= timeLapse || (i == trackPoints.length() -1)) {

                        JSONObject tmpObject = new JSONObject();
                        tmpObject.put("time", curTime);

                        if (hrList.size() != 0) {

                            long sumHr = 0;
                            for(int intHr : hrList){
                                sumHr += intHr;
                            }
                            // Half-up mean of the valid readings: 141 and 142 give 141.5 and round
                            // to 142.
                            int mHr = Math.round(sumHr * 1f / hrList.size());

                            if (mHr >= mHeartRateMax) {
                                mHeartRateMax = mHr + 10;
                            }

                            if (mHr <= mHeartRateMin) {
                                mHeartRateMin = mHr - 10;
                                if(mHeartRateMin <= 30){
                                    mHeartRateMin = 30;
                                }
                                Log.d(TAG, "heart rate min impostato a: " + mHeartRateMin);
                            }

                            tmpObject.put("heart_rate", mHr);
                        } else {
                            tmpObject.put("heart_rate", 0);
                        }

                        resRecordedPoints.put(tmpObject);

                        // Restarts the bucket from this emitted point and empties the list for the
                        // next one.
                        lastTime = curTime;
                        hrList.clear();
                    }
                } catch (Exception e){
                    Log.w(TAG, "eccezione get json object: " + e.getMessage());
                }

        }



            // creo punti grafico per attività da confrontare se presenti
            if(compareActivityId > 0 && comparePoints.length() > 0){
                // Repeats the heart-rate bucketing for the compared workout, widening the same
                // bounds so both lines fit one axis.
                Log.d(TAG, "popolo array di dati per attività da confrontare, punti da confrontare: " + comparePoints.length());
                // svuoto la lista
                hrList.clear();
                lastTime = 0;

                for(int i=0; i < comparePoints.length(); i++){

                    try {

                        JSONObject curObject = comparePoints.getJSONObject(i);
                        long curTime = curObject.getLong("time");
                        int hr = curObject.getInt("heart_rate");

                        if(hr > 30){
                            hrList.add(hr);
                        }

                        if(lastTime == 0 && resComparePoints.length() == 0){
                            lastTime = curTime;

                            JSONObject tmpObject = new JSONObject();
                            tmpObject.put("time", curTime);
                            if(hr > 30){
                                tmpObject.put("heart_rate", hr);
                            } else {
                                tmpObject.put("heart_rate", 0);
                            }
                            resComparePoints.put(tmpObject);

                            // For the compared series an equal value also widens the top, so a
                            // first compare reading of 180 raises the maximum to 190.
                            if(hr >= mHeartRateMax){
                                mHeartRateMax = hr + 10;
                            }

                            if(hr <= mHeartRateMin){
                                mHeartRateMin = hr - 10;
                                if(mHeartRateMin <= 30){
                                    mHeartRateMin = 30;
                                }
                                Log.d(TAG, "heart rate min impostato a: " + mHeartRateMin);
                            }

                        }

                        if(curTime - lastTime >= timeLapse || (i == comparePoints.length() -1)) {

                            JSONObject tmpObject = new JSONObject();
                            tmpObject.put("time", curTime);

                            // An empty bucket becomes a 0 placeholder; lastTime moves forward in
                            // both branches, so the next bucket starts here either way.
                            if (hrList.size() == 0) {
                                tmpObject.put("heart_rate", 0);
                                lastTime = curTime;
                            } else {

                                long sumHr = 0;
                                for (int intHr : hrList) {
                                    sumHr += intHr;
                                }
                                int mHr = Math.round(sumHr * 1f / hrList.size());

                                if (mHr >= mHeartRateMax) {
                                    mHeartRateMax = mHr + 10;
                                }

                                if (mHr <= mHeartRateMin) {
                                    mHeartRateMin = mHr - 10;
                                    if(mHeartRateMin <= 30){
                                        mHeartRateMin = 30;
                                    }
                                    Log.d(TAG, "heart rate min impostato a: " + mHeartRateMin);
                                }

                                tmpObject.put("heart_rate", mHr);
                                lastTime = curTime;
                            }

                            resComparePoints.put(tmpObject);

                            hrList.clear();
                        }
                    } catch (Exception e){
                        // A failing compare sample is skipped whole, like in the recorded pass.
                        Log.w(TAG, "eccezione get json object compare: " + e.getMessage());
                    }

                }

            }


        // Rounds the maximum up to a multiple of ten, so 195 becomes 200 and 190 is kept.
        int div = mHeartRateMax % 10;

        if(div != 0){
            mHeartRateMax += (10 - div);
        }


        Log.d(TAG, "heartRateMax impostato a: " + mHeartRateMax);

        int maxX=0;
        List<Entry> entries = new ArrayList<>();
        List<Entry> compareEntries = new ArrayList<>();

        for(int i=0; i < resRecordedPoints.length(); i++){

            try {

                    JSONObject curObject = resRecordedPoints.getJSONObject(i);
                    int hr = curObject.getInt("heart_rate");
                    // Placeholders of 0 and any stored reading of 30 or below are left out of the
                    // plotted line.
                    if(hr > 30) {

                        long curTime = curObject.getLong("time");
                        float minuteTime = AppUtils.millisToMinutes(curTime);
                        Entry newPoint = new Entry(minuteTime, hr);
                        entries.add(newPoint);
                        maxX = (int) minuteTime + 2;
                    }

                } catch (Exception e){
                    Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
                }



        }




        for(int i=0; i < resComparePoints.length(); i++){

            try {

                JSONObject curObject = resComparePoints.getJSONObject(i);

                int hr = curObject.getInt("heart_rate");
                // The compared entries use the same filter, so both lines show only valid
                // readings.
                if (hr > 30) {
                    long curTime = curObject.getLong("time");
                    float minuteTime = AppUtils.millisToMinutes(curTime);
                    Entry newPoint = new Entry(minuteTime, hr);
                    compareEntries.add(newPoint);
                    if(minuteTime >= maxX){
                        maxX = (int) minuteTime + 2;
                    }
                }
            } catch (Exception e){
                Log.w(TAG, "eccezione aggiunta punto a grafico: " + e.getMessage());
            }
        }


        LineDataSet set1 = null;

        // Same null rule as the cadence chart: a set with no entries is passed as null.
        if(entries.size() > 0) {

            set1 = new LineDataSet(entries, "");

            set1 = styleAltitudeSet(set1);
            set1.setColor(ContextCompat.getColor(this, R.color.graph_color_red));


            set1.setFillColor(ContextCompat.getColor(this, R.color.graph_color_red));

            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_red));
        }

        LineDataSet compareSet = null;
        if(compareEntries.size() > 0) {

            compareSet = new LineDataSet(compareEntries, "");

            compareSet = styleAltitudeSet(compareSet);
            compareSet.setColor(ContextCompat.getColor(this, R.color.graph_color_violet));

            compareSet.setFillColor(ContextCompat.getColor(this, R.color.graph_color_violet));

            compareSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            compareSet.setValueTextColor(ContextCompat.getColor(this, R.color.graph_color_violet));
        }

        // Recorded set first, compared set third, middle slot null, as in the cadence chart.
        ChartData chartData = new ChartData(set1, null, compareSet);

        // costruisco l'unità di misura
        String unit = getString(R.string.activity_time) + " (" + getString(R.string.minutes_abbreviation) + ")";

        chartData.setMinimum(1.0f);
        chartData.setUnit(unit);
        chartData.setLabelCount(1.0f);
        chartData.setMaximum(mHeartRateMin);
        chartData.setTitle(getString(R.string.heart_rate));

        // Passes the same display fields and hasCadence as the cadence chart, then refreshes the
        // options menu.
        chartView.setGraphData(chartData, activityType2, showGrid, displayMode, graphType, xAxisType, hasCadence);
        supportInvalidateOptionsMenu();


    }


}
