/*
 * Shows the stored track points of one workout as chart data and can load a second workout to
 * compare against it. Loader 1 reads the main workout's positions into activityData. The compare
 * menu item then opens JournalActivity to choose another workout. Loader 2 reads that workout's
 * positions into activityData2 and restarts loader 3, which reads its summary row. From that row
 * it builds the description text and maxSpeed2, then hands both series' flags to chartView. Each
 * loader is destroyed once its result has been handled.
 */
package it.brivira.rungpstracker;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import it.brivira.rungpstracker.charts.WorkoutChart;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity used to show chart and statistics of a Workout
 */
public class AnalyzeWorkoutActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>  {
    private static final String TAG= AnalyzeWorkoutActivity.class.getSimpleName();
	private int graphType;
	private int xAxisType;
    /**
     * Ids are -1 until set; every check below treats any value <= 0 as "no workout", so 0 is also
     * not a usable id.
     */
    private long activityId=-1;
    private long activityIdToCompare=-1;
    /**
     * One JSON object per position row, in the shape built by loadPoints; activityData2 holds the
     * compared workout in the same shape.
     */
    private JSONArray activityData=null;
    private JSONArray activityData2=null;

    private int activityType;
    /**
     * Set to 1 once the main workout's points have loaded; onCreateOptionsMenu keeps the compare
     * item hidden while it is 0.
     */
    private int activityType2;
    private int unitSystem = 0;
    private double maxSpeed, maxSpeed2;
    private JSONArray altitudeChartData = null;
    /**
     * These flags are only ever switched on while points are read, so they must be reset before a
     * different workout is loaded into the same series.
     */
    private boolean showHrLine = false;
    private boolean showHrLine2=false;
    private boolean isCadence = false;
    private boolean isCadence2 = false;
    private WorkoutChart chartView;
    private int displayMode;
    /**
     * Datetime of the first position row of the main workout; it is not set from the compared
     * series.
     */
    private long activityStartTime=0;
    private String compareDescription = null;
    private boolean isChartReady=false;
    /**
     * Largest distance value seen among the main workout's rows, not a sum of rows.
     */
    private float totalDistance=0f;

    private void refreshData2() {
        updateChart();

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_analyze_workout, menu);
        // The compare item is shown only when restartServiceIfNeeded returns true, no comparison
        // is active, the main data has loaded and displayMode is at most 1, or is 3 or 5. For
        // example, displayMode 4 always hides it, while displayMode 3 with activityType2 == 1
        // shows it.
        MenuItem compareItem = menu.findItem(R.id.action_compare);
        if(compareItem != null) {
            if (restartServiceIfNeeded()) {
                if (activityIdToCompare <= 0) {
                    if (displayMode > 1 && displayMode != 3 && displayMode != 5) {
                        compareItem.setVisible(false);
                    } else {
                        if (activityType2 == 0) {
                            compareItem.setVisible(false);
                        } else {
                            compareItem.setVisible(true);
                        }
                    }
                } else {
                    compareItem.setVisible(false);
                }
            } else {
                compareItem.setVisible(false);
            }
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The same item either starts a comparison or, when one is already active, clears the
		// compare id.
		if (id == R.id.action_compare) {
            if (activityIdToCompare<=0) {
                Intent intent = new Intent(this, JournalActivity.class);
                intent.putExtra("ElementId", activityId);
                // Sends the real activity type only once the chart is ready, otherwise 0.
                if (isChartReady) {
                    intent.putExtra("type", activityType);
                } else {
                    intent.putExtra("type", 0);
                }
                // The HR and cadence flags of the second series are cleared here because
                // loadPoints can only turn them on.
                showHrLine2 = false;
                isCadence2 = false;
                // The chosen workout comes back through request code 1014.
                startActivityForResult(intent, 1014);
            } else {
                activityIdToCompare = -1;
                dismissDbMaintenanceDialog();
                showActivityRecoveredDialog();
            }
        }
        // The super result is returned for every item, the compare item included.
        return super.onOptionsItemSelected(item);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = null;
        String selection = null;
        String sortOrder = null;
        String orderBy;
        Uri contentUri = null;
        CursorLoader cursorLoader = null;
        Log.d(TAG, "creo loader id: " + id);
        // Loaders 1 and 2 differ only in the activity id they filter on. The projection order
        // fixes the column indexes that loadPoints reads, with 1 as distance and 8 as cadence.
        // Ascending datetime makes the first row the workout start.
        if(id==1){
            projection = new String[]{"_id", "distance", "datetime", "altitude", "heartbeat", "calories", "actual_speed", "steps", "cadence"};
            contentUri = RunGpsContentProvider.POSITIONS_URI;
            selection = "activity_id=" + activityId;
            orderBy = "datetime ASC";
            cursorLoader = new CursorLoader(getApplicationContext(), contentUri, projection,
                    selection, null, orderBy);
        } else if(id==2){
            projection = new String[]{"_id", "distance", "datetime", "altitude", "heartbeat", "calories", "actual_speed", "steps", "cadence"};
            contentUri = RunGpsContentProvider.POSITIONS_URI;
            selection = "activity_id=" + activityIdToCompare;
            orderBy = "datetime ASC";
            cursorLoader = new CursorLoader(getApplicationContext(), contentUri, projection,
                    selection, null, orderBy);
        } else if(id==3){
            //creo loader per descrizione attività
            if(activityIdToCompare>0) {
                // The row is read by index in handleQueryResult: 1 type, 2 start_datetime, 3
                // distance, 4 duration, 6 extra_datas.
                projection = new String[]{"_id", "type", "start_datetime",
                        "distance", "duration", "calories", "extra_datas", "training_session_details",
                        "steps"};
                contentUri = Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider" + "/activities/" + activityIdToCompare);
                cursorLoader = new CursorLoader(getApplicationContext(), contentUri, projection,
                        selection, null, sortOrder);
            } else {
                Log.w(TAG,"activityIdToCompare non valido: "+activityIdToCompare + " non creo loader");
            }
        } else {
            Log.w(TAG,"loader id non valido! "+id);
        }
        // Null is returned for an unknown id, and for id 3 when no compare id is set.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int loaderId = loader.getId();
        Log.d(TAG,"loader finished, id: "+loaderId);
        // Any exception raised while handling a result is only logged, so a failed load leaves the
        // previous data and chart state in place.
        try {
            handleQueryResult(loaderId, data);
        } catch (Exception e){
            Log.w(TAG, "eccezione async query completed: " + e.getMessage());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG,"loader reset! id: "+loader.getId());
    }

    /**
     * whichOne 0 fills the main series, and any other value fills the comparison series. The
     * target array is replaced first, so a null or empty cursor leaves it empty.
     */
    private void loadPoints(int whichOne, Cursor data){
        double actualSpeed;
        if(whichOne==0){
            activityData = new JSONArray(); //salvo dati per grafico
        } else {
            activityData2 = new JSONArray(); //salvo dati per grafico
        }
        if(data !=null && data.moveToFirst()) {
            long ts0 = 0;
            do {
                float distanceMeters = data.getFloat(1);
                long endTs = data.getLong(2);
                double altitude = data.getDouble(3);
                int heartRate = data.getInt(4);
                int calories = data.getInt(5);
                if (!data.isNull(6)) {
                    actualSpeed = data.getDouble(6);
                } else {
                    actualSpeed = 0;
                }
                // A NULL, NaN or infinite speed becomes 0. A finite speed above a positive maximum
                // is clamped to it, so with maxSpeed 5.0 a reading of 7.2 is stored as 5.0. A
                // maximum of 0 disables the clamp.
                if (Double.isNaN(actualSpeed) || Double.isInfinite(actualSpeed)) {
                    actualSpeed = 0;
                }
                if(whichOne==0) {
                    if (maxSpeed > 0 && actualSpeed > maxSpeed) {
                        actualSpeed = maxSpeed;
                    }
                } else {
                    if(maxSpeed2>0 && actualSpeed>maxSpeed2){
                        actualSpeed=maxSpeed2;
                    }
                }

                int steps;
                if (!data.isNull(7)) {
                    steps = data.getInt(7);
                } else {
                    steps = 0;
                }

                int cadence;
                if (!data.isNull(8)) {
                    cadence = data.getInt(8);
                } else {
                    cadence = 0;
                }

                // A heart rate above 30 anywhere in the series turns its HR line on; one such row
                // is enough.
                if (heartRate > 30) {
                    if(whichOne==0) {
                        if (showHrLine != true) {
                            showHrLine = true;
                        }
                    } else {
                        if (showHrLine2 != true) {
                            showHrLine2 = true;
                        }
                    }
                }

                // Only cadence values from 1 to 253 count as real cadence data.
                if(cadence>0 && cadence<254){
                    if(whichOne==0) {
                        if(isCadence!=true) {
                            isCadence = true;
                        }
                    } else {
                        if(isCadence2!=true) {
                            isCadence2 = true;
                        }
                    }
                }

                // ts0 is the first row's datetime, so "time" is elapsed time. A first row at
                // 1000000 and a later one at 1005000 give time 0 and 5000.
                if (data.isFirst()) {
                    if(whichOne==0) {
                        activityStartTime = endTs;
                    }
                    ts0 = endTs;
                }

                try {
                    //build a new JSON object to pass to the fragment
                    JSONObject jActivityData = new JSONObject();

                    jActivityData.put("time", endTs - ts0);
                    jActivityData.put("distance", distanceMeters);
                    jActivityData.put("altitude", altitude);
                    jActivityData.put("heart_rate", heartRate);
                    jActivityData.put("calories", calories);
                    jActivityData.put("actual_speed", actualSpeed);
                    jActivityData.put("steps", steps);
                    jActivityData.put("cadence", cadence);
                    if(whichOne==0) {
                        activityData.put(jActivityData);
                        if (distanceMeters > totalDistance)
                            totalDistance = distanceMeters;
                    } else {
                        activityData2.put(jActivityData);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione salvataggio dati: " + e.getMessage());
                }
            } while (data.moveToNext());
        }
    }

    /**
     * The token is the loader id: 1 is the main points, 2 the compared points, 3 the compared
     * workout's summary.
     */
    private void handleQueryResult(int queryToken, Cursor data){
        if (queryToken == 1) {
            Log.d(TAG, "risposta query asincrona per activity data");
            loadPoints(0,data);
            activityType2 = 1;
            updateDbMaintenanceDialog();
            //fine caricamento dati
            getSupportLoaderManager().destroyLoader(1);
            // A compare id can already be set when loader 1 finishes; in that case
            // dismissDbMaintenanceDialog is called.
            if(activityIdToCompare>0){
                Log.d(TAG,"activity id to compare dopo load query data: "+activityIdToCompare + " valore probabilmente salvato su saved instance state");
                dismissDbMaintenanceDialog();
            }
        } else if (queryToken == 2) {
            Log.d(TAG, "risposta query asincrona per activity data to compare");
            if(activityIdToCompare>0) {
                //faccio partire la query per ottenere la descrizione
                getSupportLoaderManager().restartLoader(3, null, this);
                loadPoints(1, data);
                showActivityRecoveredDialog();
            } else {
                Log.w(TAG,"nessuna attivit\u00e0 da confrontare non effettuo operazioni successive alla query");
            }
            getSupportLoaderManager().destroyLoader(2);
        } else if(queryToken == 3){
            Log.d(TAG, "risposta query asincrona per compare description");
            // Reset first so that a missing row or an unset compare id passes an empty description
            // to the chart.
            compareDescription = "";
            if(activityIdToCompare>0) {
                if(data!=null) {
                    if(data.moveToFirst()) {
                        //calcola descrizione
                        int activityType = data.getInt(1);
                        long datetime = data.getLong(2);
                        float distance = data.getFloat(3);
                        long duration = data.getLong(4);
                        String extraData = data.getString(6);
                        ActivityRecord tSessionDetails = new ActivityRecord(extraData);
                        String sport = "";
                        String[] activities = getResources().getStringArray(R.array.activities_options);
                        // The type is mapped to its label by finding its string form in
                        // activities_values and taking the same index in activities_options. For
                        // example, type 2 matches "2" at index k and gives activities_options[k].
                        // The sport stays empty when nothing matches.
                        if (activities.length > activityType) {
                            String[] optionData = getResources().getStringArray(R.array.activities_values);
                            int optionPosition = TrackerUtils.indexOf(optionData, String.valueOf(activityType));
                            if (optionPosition >= 0 && activities.length > optionPosition)
                                sport = activities[optionPosition];
                        }

                        // Indoor mode takes precedence; the no-GPS label is added only when indoor
                        // mode is not 1.
                        if (tSessionDetails.getIndoorMode() == 1) {
                            sport = sport + " - " + getString(R.string.pref_indoor_mode);
                        } else if (tSessionDetails.isNoGpsMode()) {
                            sport = sport + " - " + getString(R.string.no_gps_mode);
                        }

                        String totalDistanceString;
                        // A unitSystem of 0 shows kilometres, so 5230 m becomes 5.23 before the km
                        // label is added; any other value converts to miles. The local
                        // totalDistance hides the field, which is left unchanged.
                        if (unitSystem == 0) {
                            totalDistanceString = TrackerUtils.formatDistance(distance / 1000f, true) + " " + getString(R.string.km_abbreviation);
                        } else {
                            float totalDistance = TrackerUtils.metersToMiles(distance);
                            totalDistanceString = TrackerUtils.formatDistance(totalDistance, true) + " " + getString(R.string.mi_abbreviation);
                        }
                        compareDescription = getString(R.string.compare_description, sport, TrackerUtils.formatDateTime(this, datetime), TrackerUtils.formatDuration(duration, false), totalDistanceString);

                        // maxSpeed2 is what loadPoints uses to clamp speeds of the second series.
                        maxSpeed2 = tSessionDetails.getMaxSpeed();
                    }
                }
            }
            // Called even without a valid compare id, so the chart always receives the current
            // description and second-series flags.
            chartView.setCompareData(compareDescription, showHrLine2, activityIdToCompare, isCadence2);
            getSupportLoaderManager().destroyLoader(3);
        } else {
            Log.w(TAG, "token query non gestito: " + queryToken);
        }
    }
}
