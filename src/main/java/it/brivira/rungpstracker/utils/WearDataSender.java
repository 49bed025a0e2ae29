/*
 * Pushes app state from the phone to a watch through the Wearable Data Layer. Each static method
 * gathers one kind of data: preferences, the current training session, records, extra settings,
 * per-activity profile settings, or a sync acknowledgement. It puts that data in a DataMap at a
 * fixed path of its own and calls putDataItem on the application context's DataClient. Every
 * request also carries an elapsedRealtime Timestamp, so sending identical data again still
 * produces a changed item, and setUrgent asks for delivery without batching. Sends are
 * asynchronous, the methods are independent of one another, and the only use of the result is a
 * log line.
 */
package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import it.brivira.rungpstracker.AppState;
import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.WorkoutRecords;

import org.json.JSONObject;

/**
 * utility per gestire l'invio dei dati al smartwatch
 *
 */


public final class WearDataSender {

    /**
     * Log tag shared by every send method and its completion callback.
     */
    private static final String TAG = WearDataSender.class.getCanonicalName();

    /**
     * Serialises all AppPreferences to JSON under "settings_data"; the preferences are released
     * right after, because only the string is needed.
     */
    public static void sendSettings(Context context) {
        // settings data
        AppPreferences prefs = new AppPreferences(context);
        String settings = prefs.toJsonString();
        prefs.release();

        PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/settings");
        req.getDataMap().putString("settings_data", settings);
        // The Timestamp changes on every call, so the Data Layer counts each send as new data even
        // when the settings are unchanged.
        req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
        PutDataRequest request = req.asPutDataRequest();
        // An urgent request asks for immediate delivery instead of the default batched sync.
        request.setUrgent();

        // The application context is used, so the DataClient is not bound to a caller such as an
        // Activity.
        Context applicationContext = context.getApplicationContext();
        Wearable.getDataClient(applicationContext)
                .putDataItem(request)
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        // The callback only logs success or failure; a failed send is not retried.
                        Log.d(TAG, "esito invio settings: " + task.isSuccessful());
                    }
                });

    }

    /**
     * Sends the current training session as JSON together with the training plan's name. Both
     * values go out as empty strings unless both are present, so empty values stand for no
     * session.
     */
    public static void sendTrainingSession(Context context) {
        TrainingDetails trainingDetails = AppUtils.getCurrentTrainingSession(context);
        String td = "";
        String name = "";

        if (trainingDetails != null) {
            // An exception from the plan lookup or from JSON parsing can leave only one of the two
            // values set; the check below then clears both.
            try {
                JSONObject jsonObject = AppState.getInstance().getTrainingPlanManager().getTrainingPlan();
                td = trainingDetails.toJsonString();
                if (jsonObject != null && jsonObject.has("Name")) {
                    name = jsonObject.getString("Name");
                }
            } catch (Exception e) {
                Log.w(TAG, "eccezione get training details: " + e.getMessage());
            }
        }

        // For example, if the session exists but the plan has no "Name" key, td is filled and name
        // stays empty, so both are sent empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(td)) {
            name = "";
            td = "";
        }

        PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/training_session");
        req.getDataMap().putString("training_session_data", td);
        req.getDataMap().putString("training_session_name", name);
        req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();

        Context applicationContext = context.getApplicationContext();
        Wearable.getDataClient(applicationContext)
                .putDataItem(request)
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        Log.d(TAG, "esito invio sessione di allenamento: " + task.isSuccessful());
                    }
                });
    }


    /**
     * When no records are loaded, nothing is sent at all, unlike the other methods, which send
     * empty strings.
     */
    public static void sendRecords(Context context) {
        WorkoutRecords records = AppState.getInstance().getRecords();

        if (records != null) {
            String recData = records.toJsonString();

            PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/records");
            req.getDataMap().putString("records_data", recData);
            req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
            PutDataRequest request = req.asPutDataRequest();
            request.setUrgent();

            Context applicationContext = context.getApplicationContext();
            Wearable.getDataClient(applicationContext)
                    .putDataItem(request)
                    .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                        @Override
                        public void onComplete(Task<DataItem> task) {
                            Log.d(TAG, "esito invio record: " + task.isSuccessful());
                        }
                    });
        }
    }

    /**
     * Only the settings column of the first row is sent, or an empty string when there is no row
     * or the cursor is null.
     */
    public static void sendExtraSettings(Context context) {
        String extraSettings = "";

        ContentResolver cr = context.getContentResolver();
        String columns[] = new String[] { "settings" };

        Cursor cur = cr.query(RunGpsContentProvider.EXTRA_SETTINGS_URI, columns, null, null, null);
        // There is no catch here, so an exception from reading the cursor reaches the caller after
        // the cursor is closed.
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    extraSettings = cur.getString(0);
                }
            }
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }

        PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/extra_settings");
        req.getDataMap().putString("extra_settings_data", extraSettings);
        req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();

        Context applicationContext = context.getApplicationContext();
        Wearable.getDataClient(applicationContext)
                .putDataItem(request)
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        Log.d(TAG, "esito invio extra settings: " + task.isSuccessful());
                    }
                });
    }

    /**
     * Builds one JSON string for each of the five activity keys, using only rows with mode 0.
     * Types with no such row are sent as empty strings.
     */
    public static void sendProfileSettings(Context context) {
        String walkSettings = "";
        String runSettings = "";
        String bikeSettings = "";
        String otherSettings = "";
        String handBikeSettings = "";

        ContentResolver cr = context.getContentResolver();
        String[] columns = {"_id", "activity", "mode", "settings"};

        Cursor cur = cr.query(RunGpsContentProvider.SETTINGS_PROFILES_URI, columns, null, null, null);
        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        long id = cur.getLong(0);
                        int activityType = cur.getInt(1);
                        int mode = cur.getInt(2);
                        // Rows in any other mode are skipped entirely.
                        if (mode == 0) {
                            String settings = cur.getString(3);
                            ProfileSettings ps = new ProfileSettings(activityType, mode, id, settings);
                            // A row with activity -1 copies its settings to all five types.
                            // Because rows are applied in cursor order, a type-specific row read
                            // later overrides that default, while a -1 row read later overwrites
                            // every earlier specific one.
                            if (activityType == -1) {
                               walkSettings = ps.toJsonString(true);
                               runSettings = walkSettings;
                               bikeSettings = walkSettings;
                               otherSettings = walkSettings;
                               handBikeSettings = walkSettings;
                            } else if (activityType == 0) {
                                walkSettings = ps.toJsonString(true);
                            } else if (activityType == 1) {
                                runSettings = ps.toJsonString(true);
                            } else if (activityType == 2) {
                                bikeSettings = ps.toJsonString(true);
                            } else if (activityType == 3) {
                                otherSettings = ps.toJsonString(true);
                            } else if (activityType == 4) {
                                handBikeSettings = ps.toJsonString(true);
                            }
                        }
                    } while (cur.moveToNext());
                }
            }
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }
        // Each activity type gets its own key in the DataMap: 0 walk, 1 run, 2 bike, 3 other, 4
        // hand bike.
        PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/profile_settings");
        req.getDataMap().putString("profile_settings_data_walk", walkSettings);
        req.getDataMap().putString("profile_settings_data_run", runSettings);
        req.getDataMap().putString("profile_settings_data_bike", bikeSettings);
        req.getDataMap().putString("profile_settings_data_other", otherSettings);
        req.getDataMap().putString("profile_settings_data_hand_bike", handBikeSettings);
        req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();

        Context applicationContext = context.getApplicationContext();
        Wearable.getDataClient(applicationContext)
                .putDataItem(request)
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        Log.d(TAG, "esito invio profile settings: " + task.isSuccessful());
                    }
                });
    }

    /**
     * Reports the outcome of a full sync on the response_sync_settings path.
     */
    public static void sendFullSyncNotification(Context context, boolean syncDone) {
        PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/response_sync_settings");
        // sync_done carries the wall-clock time of completion, or 0 when the sync did not finish.
        // This differs from Timestamp, which uses elapsedRealtime.
        if (syncDone) {
            req.getDataMap().putLong("sync_done", System.currentTimeMillis());
        } else {
            req.getDataMap().putLong("sync_done", 0L);
        }
        req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();

        Context applicationContext = context.getApplicationContext();
        Wearable.getDataClient(applicationContext)
                .putDataItem(request)
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        Log.d(TAG, "esito invio notify full sync: " + task.isSuccessful());
                    }
                });
    }

    /**
     * Acknowledges one synced workout by sending its id and start time on the
     * response_sync_activity path.
     */
    public static void sendActivitySyncedNotification(Context context, long id, long startDateTime) {
        Log.d(TAG, "invio notifica sincronizzazione attività, id: " + id + " start date time: " + startDateTime);
        PutDataMapRequest req = PutDataMapRequest.create("/myrunningapp/response_sync_activity");
        req.getDataMap().putLong("sync_activity_id", id);
        req.getDataMap().putLong("sync_activity_start_datetime", startDateTime);
        req.getDataMap().putLong("Timestamp", SystemClock.elapsedRealtime());
        PutDataRequest request = req.asPutDataRequest();
        request.setUrgent();

        Context applicationContext = context.getApplicationContext();
        Wearable.getDataClient(applicationContext)
                .putDataItem(request)
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        Log.d(TAG, "esito invio notify activity synced: " + task.isSuccessful());
                    }
                });
    }
}
