/*
 * Receives data items and messages from a paired wearable through the Wearable data layer and
 * turns them into local database writes and app actions. A changed data item on the activity-sync
 * path carries an asset whose text holds an "Activity" and its "Positions". That text is parsed
 * and passed to importActivity, which inserts or reconciles the activity row and its position rows
 * through the content provider, and on success WearDataSender is called with the remote id and
 * start time. Messages trigger a settings resync, a logged ping, or text-to-speech. The AppState
 * singleton in trackerManager is the shared state: it supplies profiles, equipment and the
 * selected plan, and its isServiceRunning flag decides whether follow-up work is broadcast locally
 * or done here.
 */
package it.brivira.rungpstracker;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrackPoint;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.GearUsageUpdater;
import it.brivira.rungpstracker.utils.GoalUpdater;
import it.brivira.rungpstracker.utils.WearDataSender;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a WearableListenerService, so the platform calls onDataChanged and onMessageReceived on
 * a background thread rather than the main thread, which is what lets the blocking Tasks.await and
 * Thread.sleep calls below run here.
 */
public class DataLayerListenerService extends WearableListenerService {

    /**
     * Shared tag for every log line of this service.
     */
    private static final String TAG =
            DataLayerListenerService.class.getCanonicalName();

    /**
     * Obtained once per service instance and reused by every callback, so profile, equipment and
     * plan data loaded here stay cached in the singleton for the rest of the app.
     */
    private final AppState trackerManager = AppState.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);

        // A null buffer returns before any preferences object is created, so there is nothing to
        // release.
        if (dataEvents == null) {
            return;
        }

        Log.d(TAG, "on data changed, threadId: " + Thread.currentThread().getId());

        // The wear setting is reloaded on every callback, so a change in settings applies to the
        // next batch of events without restarting the service.
        AppPreferences preferences = new AppPreferences(this);
        preferences.loadAndroidWearEnabled();
        if (preferences.isAndroidWearEnabled()) {
            for (DataEvent event : dataEvents) {
                // Only TYPE_CHANGED events are handled; deletions of data items are ignored.
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    DataItem item = event.getDataItem();
                    String path = item.getUri().getPath();
                    // The host part of a data item URI is the id of the node that wrote it; here
                    // it is only logged.
                    String nodeId = item.getUri().getHost();

                    Log.d(TAG, "item changed, path: " + path + " nodeId: " + nodeId);

                    DataMap dataMapItem =
                            DataMapItem.fromDataItem(item).getDataMap();

                    // This is the only path acted on; items on any other path are converted to a
                    // DataMap and then dropped.
                    if (path.equals("/myrunningapp/request_sync_activity")) {
                        Asset jsonAsset = dataMapItem.getAsset("activity_asset");
                        if (jsonAsset != null) {
                            InputStream inputStream = null;
                            try {
                                // Tasks.await blocks until the asset descriptor is available and
                                // throws if the task fails, which lands in the catch below.
                                inputStream = Tasks.await(Wearable.getDataClient(this)
                                        .getFdForAsset(jsonAsset)).getInputStream();
                                if (inputStream != null) {
                                    // The stream is turned into a string by TrackerUtils; an empty
                                    // or null result is only logged and nothing is imported.
                                    String json = TrackerUtils.inflateToString(inputStream);
                                    if (!TextUtils.isEmpty(json)) {
                                        Log.d(TAG, "ottenuta activity come json, dimensione: " + json.length());
                                        JSONObject requestJsonObject = new JSONObject(json);

                                        // Both keys are required; a payload missing either is
                                        // ignored without any reply to the wearable.
                                        if (requestJsonObject.has("Activity") && requestJsonObject.has("Positions")) {
                                            WorkoutActivity activity = new WorkoutActivity(requestJsonObject.getString("Activity"));
                                            JSONArray positionsArray = requestJsonObject.getJSONArray("Positions");

                                            // Captured before the import because importActivity
                                            // overwrites the activity's id with the local database
                                            // id.
                                            long remoteActivityId = activity.getActivityId();

                                            // The synced notification goes out only when
                                            // importActivity reports true, which includes the case
                                            // where the activity was already stored with the same
                                            // number of positions.
                                            if (importActivity(activity, positionsArray)) {
                                                WearDataSender.sendActivitySyncedNotification(this, remoteActivityId, activity.getStartDateTime().getTime());
                                            }
                                        }
                                    } else {
                                        Log.w(TAG, "errore decompressione activity, ottenuta stringa vuota o null");
                                    }
                                } else {
                                    Log.w(TAG, "asset input stream null, impossibile ottenere activity!");
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "eccezione get asset: " + e.getMessage());
                            }
                            finally {
                                try {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                }
                                catch (Exception ex) {
                                    Log.w(TAG, "eccezione chiusura asset: " + ex.getMessage());
                                }
                            }

                        } else {
                            Log.w(TAG, "asset null, impossibile sincronizzare activity!");
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "non accetto dati da wearable, setting non abilitato");
        }

        // Reached on both the enabled and the disabled branch, pairing with the object created at
        // the start of the method.
        preferences.release();
    }

    // restituisce l'id dell'activity trovata, -1 se non presente, -2 in caso di errore
    private long findActivityIdByStartTime(long startDateTime) {
        ContentResolver cr = getContentResolver();
        long activityId = -1;

        // Exact match on the millisecond start time; the start time, not the remote id, identifies
        // the same activity across devices.
        String selection = "start_datetime = " + startDateTime;
        String[] projection = {"_id"};
        Cursor activitiesCursor = cr.query(RunGpsContentProvider.ACTIVITIES_URI, projection, selection, null, null);

        try {
            if (activitiesCursor != null) {
                // If several rows share the start time, only the first row's id is returned.
                if (activitiesCursor.moveToFirst()) {
                    activityId = activitiesCursor.getLong(0);
                    Log.d(TAG, "activity con startDateTime: " + startDateTime + " trovata, id: " + activityId);
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, "eccezione ricerca attività nel db: " + e.getMessage());
            // Kept apart from -1 so that a failed lookup makes importActivity stop instead of
            // inserting a second copy of an activity that may already exist.
            activityId = -2;
        }
        finally {
            if (activitiesCursor != null && !activitiesCursor.isClosed()) {
                activitiesCursor.close();
            }
        }

        return activityId;
    }

    /**
     * Returns the number of stored positions for an activity, or 0 when the cursor is null or the
     * query throws; importActivity compares this count with the incoming array length.
     */
    private int countActivityPositions(long activityId) {
        ContentResolver cr = getContentResolver();
        int numPositions = 0;

        String selection = "activity_id = " + activityId;
        String[] projection = {"_id"};
        Cursor positionsCursor = cr.query(RunGpsContentProvider.POSITIONS_URI, projection, selection, null, null);

        try {
            if (positionsCursor != null) {
                // getCount gives the row count directly; only the _id column is projected since no
                // values are read.
                numPositions = positionsCursor.getCount();
                Log.d(TAG, "trovate " + numPositions + " associate ad attività con id: " + activityId);
            }
        }
        catch (Exception e) {
            Log.w(TAG, "eccezione query per contare posizioni associate ad activity: " + e.getMessage());
        }
        finally {
            if (positionsCursor != null && !positionsCursor.isClosed()) {
                positionsCursor.close();
            }
        }

        return numPositions;
    }

    /**
     * Handles three cases: a new activity is inserted with plan and equipment links, then its
     * positions; an existing one with a matching position count returns true untouched; an
     * existing one with a different count has all its positions deleted and reinserted. The result
     * is true only when every position insert reported a result or there was nothing to insert.
     * JSON and provider exceptions propagate to onDataChanged.
     */
    private boolean importActivity(WorkoutActivity activity, JSONArray positionsArray) throws Exception {
        boolean activityInserted = false;
        boolean activityPositionsInserted = false;

        long remoteActivityId = activity.getActivityId();
        Log.d(TAG, "inizio importazione activity, id: " + remoteActivityId + " numero posizioni: " + positionsArray.length());

        long localActivityId = findActivityIdByStartTime(activity.getStartDateTime().getTime());
        // A failed lookup returns false before anything is written.
        if (localActivityId == -2) {
            return false;
        }

        ContentResolver cr = getContentResolver();

        // Stays null unless the activity carries extra data; it is read again after the insert to
        // update gear usage.
        ArrayList<Equipment> selectedEquipment = null;

        if (localActivityId == -1) {
            long activityDuration = activity.getDuration();

            Log.d(TAG, "activity non presente la inserisco");
            ContentValues values = new ContentValues();
            values.put("type", activity.getActivityType());
            values.put("start_datetime", activity.getStartDateTime().getTime());
            values.put("start_monotonic_time", activity.getStartMonotonicTime());
            values.put("duration", activityDuration);
            values.put("calories", activity.getCalories());
            values.put("distance", activity.getDistance());
            // Imported activities are always stored as ended.
            values.put("is_ended", 1);

            // The session is stored only when it has details, because the details JSON is saved
            // alongside the name.
            if (activity.getTrainingSession() != null && activity.getTrainingSession().getDetails() != null) {
                values.put("training_session_name", activity.getTrainingSession().getPeriodName());
                values.put("training_session_details", activity.getTrainingSession().getDetails().toJsonString());
            }

            if (activity.getExtraData() != null) {
                ActivityRecord activityRecord = activity.getExtraData();
                // Any type above zero counts as indoor for the profile lookup, e.g. type 2 gives
                // isIndoor 1, while the is_indoor column below stores the raw type 2.
                int isIndoor = activityRecord.getType() > 0 ? 1 : 0;

                // When a pending update is flagged, these loads are skipped and whatever AppState
                // already holds is used.
                if (!trackerManager.isPendingAdsUpdate()) {
                    trackerManager.loadProfiles(this);
                    trackerManager.loadEquipment(this);
                    trackerManager.loadSelectedEquipmentIds(this);
                }

                ProfileSettings selectedProfile = trackerManager.getProfile(activity.getActivityType(), isIndoor);

                // With no profile for this activity type and indoor flag, the globally selected
                // equipment is used instead.
                if (selectedProfile == null) {
                    selectedEquipment = trackerManager.getSelectedEquipment();
                }
                else {
                    selectedEquipment = trackerManager.getEquipmentByIds(selectedProfile.getEquipmentIds());
                }

                // The equipment must be set before the record is serialized on the next line,
                // otherwise the stored JSON would not include it.
                activityRecord.setEquipments(selectedEquipment);

                values.put("extra_datas", activityRecord.toJsonString());
                values.put("is_indoor", activity.getExtraData().getType());
            }
            else {
                // nothing so it's outdoor
                values.put("is_indoor", 0);
            }

            values.put("steps", activity.getSteps());

            if (!trackerManager.isPendingAdsUpdate()) {
                trackerManager.getTrainingPlanManager().loadSelectedPlan(getApplicationContext());
            }
            // associa piano se presente
            long executedTrainingsPlanId = -1;
            JSONObject selectedPlan = trackerManager.getTrainingPlanManager().getSelectedPlan();
            if (selectedPlan != null) {
                try {
                    // A missing key throws JSONException, caught below, and the activity is then
                    // stored without a plan link.
                    boolean isTrainingSession = selectedPlan.getBoolean("IsTrainingSession");
                    // Only plans that are not a single training session are resolved; ElementId is
                    // looked up as a row of the trainings table.
                    if (!isTrainingSession) {
                        long planId = selectedPlan.getLong("ElementId");
                        String[] projection = {"_id",
                                "name",
                                "details",
                                "user_defined"};
                        Cursor c = cr.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/" + planId),
                                projection, null, null, null);
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    long localPlanId = c.getLong(0);
                                    String planName = c.getString(1);
                                    String planDetails = c.getString(2);
                                    int userDefined = c.getInt(3);

                                    TrainingPlan plan = new TrainingPlan(planName, localPlanId, planDetails, userDefined);

                                    // A session whose local id is -1 is not yet in the database,
                                    // so it is inserted through AppUtils and the returned id is
                                    // used.
                                    TrainingSession executedSession = plan.getCurrentSession(this);
                                    if (executedSession != null) {
                                        executedTrainingsPlanId = executedSession.getLocalId();
                                        if (executedTrainingsPlanId == -1) {
                                            executedTrainingsPlanId = AppUtils.insertTrainingSession(plan, 1, this);
                                        }
                                    }
                                }
                            } finally {
                                // The cursor is closed even when building the plan or inserting
                                // the session throws.
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "eccezione associazione piano di allenamento: " + e.getMessage());
                }
            }

            if (executedTrainingsPlanId > 0) {
                Log.d(TAG, "associo executed training con id: " + executedTrainingsPlanId);
                values.put("executed_training_id", executedTrainingsPlanId);
            }

            // The new row id is parsed from the returned URI; an id of zero or less falls through
            // to the error branch below and the method returns false.
            Uri uri = cr.insert(RunGpsContentProvider.ACTIVITIES_URI, values);
            localActivityId = TrackerUtils.parseIdFromUri(uri);
            activityInserted = localActivityId > 0;

            if (activityInserted) {
                // From here the activity carries its local id, which GoalUpdater and the post-run
                // broadcast receive.
                activity.setActivityId(localActivityId);

                // incrementa contatore utilizzo attrezzatura
                if (selectedEquipment != null && selectedEquipment.size() > 0) {
                    ArrayList<Long> equipmentIds = new ArrayList<>();
                    for (Equipment g : selectedEquipment) {
                        equipmentIds.add(g.getId());
                    }

                    // While the tracking service runs, the usage update is handed to it by local
                    // broadcast with the distance and the ids as a JSON array such as [3,7];
                    // otherwise GearUsageUpdater performs it in this thread.
                    if (trackerManager.isServiceRunning()) {
                        JSONArray jsonArray = new JSONArray();
                        for (Long i: equipmentIds) {
                            jsonArray.put(i.longValue());
                        }

                        Intent intent = new Intent("it.brivira.rungpstracker.UpdateEquipmentUsageIntent");
                        intent.putExtra("Distance", activity.getDistance());
                        intent.putExtra("it.brivira.rungpstracker.extra.EquipmentIds", jsonArray.toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else {
                        GearUsageUpdater gearUsageUpdater = new GearUsageUpdater(DataLayerListenerService.this, activity.getDistance(), equipmentIds);
                        gearUsageUpdater.updateGearUsage();
                    }
                }

                // incrementa numero allenamenti eseguiti
                if (executedTrainingsPlanId > 0) {
                    // The same split as for equipment: broadcast to the running service, or
                    // increment the executed sessions here.
                    if (trackerManager.isServiceRunning()) {
                        Intent intent = new Intent("it.brivira.rungpstracker.UpdatePlanExecutedTrainingsIntent");
                        intent.putExtra("ExecutedTrainingId", executedTrainingsPlanId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    else {
                        boolean resetDone = AppUtils.incrementExecutedSessions(this, executedTrainingsPlanId);
                        // When the increment reports a reset, the selected plan is cleared with id
                        // -1; the plan selection is saved either way and settings are pushed to
                        // the wearable.
                        if (resetDone) {
                            trackerManager.getTrainingPlanManager().setSelectedPlan(-1L, null, false, this);
                        }
                        trackerManager.getTrainingPlanManager().saveSelectedPlan(getApplicationContext());

                        TaskIntentService.startSendWearSettings(this, 2);
                    }
                }
            }
        } else {

            // The activity already exists, so its stored positions are compared with the incoming
            // ones.
            int count = countActivityPositions(localActivityId);
            // For example 120 stored and 120 incoming returns true with no writes, which still
            // sends the synced notification; 118 stored and 120 incoming deletes all 118 and
            // inserts the 120.
            if (count == positionsArray.length()) {
                Log.d(TAG, "activity già presente e numero di posizioni uguale a quelle da inserire: " + count);
                return true;
            } else {
                Log.d(TAG, "activity presente ma numero di posizioni non corrispondono: " + count + "/" + positionsArray.length());

                String selection = "activity_id = " + localActivityId;
                // Deleting first keeps positions from an earlier partial import from mixing with
                // the new set.
                cr.delete(RunGpsContentProvider.POSITIONS_URI, selection, null);

                activity.setActivityId(localActivityId);
            }
        }

        // Both a newly inserted activity and a reconciled one reach this point with a positive
        // local id.
        if (localActivityId > 0) {
            Log.d(TAG, "inserita activity con id: " + localActivityId);

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            for(int i = 0; i < positionsArray.length(); i++) {
                // A malformed point throws here and the exception leaves the method; for a new
                // activity the activity row is already inserted by then.
                TrackPoint point = new TrackPoint(positionsArray.getJSONObject(i));
                ContentValues values = new ContentValues();
                values.put("activity_id", localActivityId);
                values.put("datetime", point.getTimestamp());
                values.put("latitude", point.getLatitude());
                values.put("longitude", point.getLongitude());
                values.put("altitude", point.getAltitude());
                values.put("bearing", point.getBearing());
                values.put("accuracy", point.getAccuracy());
                values.put("gps_speed", point.getGpsSpeed());
                values.put("heartbeat", point.getHeartRate());
                values.put("calories", point.getCalories());
                values.put("distance", point.getDistance());
                values.put("average_speed", point.getAverageSpeed());
                values.put("actual_speed", point.getActualSpeed());
                values.put("steps", point.getSteps());
                values.put("cadence", point.getCadence());
                // withYieldAllowed lets the provider yield its transaction between inserts, so a
                // long batch can let other database work run in between.
                ContentProviderOperation operation = ContentProviderOperation.newInsert(RunGpsContentProvider.POSITIONS_URI).withValues(values)
                        .withYieldAllowed(true)
                        .build();
                operations.add(operation);
            }

            if (operations.size() > 0) {
                Log.d(TAG, "applico operazioni per nuova attività inserita: " + localActivityId + " numero: " + operations.size());
                // The batch is addressed by the provider authority string, which must match the
                // authority the positions URI belongs to.
                ContentProviderResult[] results = cr.applyBatch("it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider", operations);

                Log.d(TAG, "operazioni applicate: " + results.length + "/" + operations.size());

                // Success is judged by receiving one result per operation.
                activityPositionsInserted = results.length == operations.size();
            }
            else {
                // An empty positions array counts as a successful import.
                activityPositionsInserted = true;
                Log.w(TAG, "nessuna operazione da applicare!");
            }
        }
        else {
            Log.w(TAG, "errore inserimento activity nel db");
            activityPositionsInserted = false;
        }

        // Goals and post-run work run only for a newly inserted activity, not for one whose
        // positions were reconciled.
        if (activityInserted) {
            // aggiornamento goals
            Log.d(TAG, "nuova activity aggiunta, aggiorno obiettivi");
            new GoalUpdater(activity, this).updateGoals();

            // With the service running, post-run tasks get the activity JSON and indoor flag by
            // broadcast; otherwise the statistics are reloaded here.
            if (trackerManager.isServiceRunning()) {
                boolean isIndoor = false;
                if (activity.getExtraData() != null) {
                    isIndoor = activity.getExtraData().getType() > 0;
                }

                Intent intent = new Intent("it.brivira.rungpstracker.ExecutePostRunTasksIntent");
                intent.putExtra("it.brivira.rungpstracker.extra.WorkoutActivity", activity.toJsonString());
                intent.putExtra("pref_indoor_mode", isIndoor);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                trackerManager.loadAllStats(this, false);
            }
        }

        Log.d(TAG, "fine importazione activity, id: " + remoteActivityId);

        // Reflects the positions only: the activity row can exist even when this returns false.
        return activityPositionsInserted;
    }

    /**
     * Handles three message paths and ignores any other; unlike onDataChanged, it does not check
     * the wear preference.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        if (messageEvent == null) {
            return;
        }

        String path = messageEvent.getPath();
        Log.d(TAG, "onMessageReceived, path: " + path + " threadId: " + Thread.currentThread().getId());

        if (path.equals("/myrunningapp/request_sync_settings")) {
            Log.d(TAG, "ricevuta richiesta sincronizzazione iniziale");

            TaskIntentService.startSendWearSettings(this, 1000);

        } else if (path.equals("/myrunningapp/ping")) {
            Log.d(TAG, "ricevuto ping");
        } else if (path.equals("/myrunningapp/request_tts")) {
            try {
                byte[] data = messageEvent.getData();
                // The message payload is read as UTF-8 text, the phrase to speak.
                String phrase = new String(data, Charset.forName("UTF-8"));
                trackerManager.initSpeech(this);

                if (!trackerManager.isSpeechReady()) {
                    // attendo inizializzazione (max 2,5 sec)
                    int sleepCount = 0;
                    // Polls every 500 ms and stops after the fifth sleep; for example, if speech
                    // becomes ready 1.2 s after the first check, the loop exits after three
                    // sleeps, at 1500 ms. An interrupted sleep is logged and still counts as one
                    // step.
                    while (!trackerManager.isSpeechReady()) {
                        try {
                            Log.d(TAG, "aspetto, inizializzazione tts, sleepCount: " + sleepCount);
                            Thread.sleep(500L);
                        } catch (Exception e) {
                            Log.w(TAG, "wait tts interruped: " + e.getMessage());
                        }

                        if (++sleepCount >= 5) {
                            Log.d(TAG, "interrompo attesa inizializzazione tts, sleepCount: " + sleepCount);
                            break;
                        }
                    }
                    Log.d(TAG, "sleep count: " + sleepCount);
                }

                // Called even when the wait ended on the count limit without speech becoming
                // ready.
                trackerManager.speak(phrase);
            } catch (Exception e) {
                Log.w(TAG, "eccezione riproduzione testo: " + e.getMessage());
            }
        }
    }
}
