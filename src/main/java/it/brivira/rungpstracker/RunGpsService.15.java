package it.brivira.rungpstracker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.LocationRequest;
import com.twitter.sdk.android.core.Twitter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.GearUsageUpdater;

/**
 * Runs the workout tracking and the background tasks for the app. Tasks are Runnables over the
 * shared AppState, and local broadcasts are routed through LocalIntentReceiver.
 */
public class RunGpsService extends Service
{
    //region Fields
    private static final String logTag;
    private static final Handler mainHandler;
	private final IBinder binder = new LocalBinder();
	private final AppState appSettings = AppState.getInstance();
    private AppPreferences activity = null;
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.location.d_2 locationCallback;
    private LocationRequest locationRequest;
    private PowerManager.WakeLock wakeLock = null;
    private TrainingDetails trainingSession = null;
    private long startTime = 0;
    private long pauseTime = 0;
    private float lastDistance = 0;
    private double calories = 0;
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int heartRateLastState = -1;
    private int cadenceLastState = -1;
    private float accumulatedDistance = 0;
    private float accumulatedElevation = 0;
    private boolean countdownStarted = false;
    private final AtomicInteger scanCount = new AtomicInteger(0);
    private PccReleaseHandle<AntPlusHeartRatePcc> heartRateReleaseHandle = null;
    private AntPlusBikeCadencePcc cadencePcc = null;
    private PccReleaseHandle<AntPlusBikeCadencePcc> cadenceReleaseHandle = null;
    /**
     * -1 means no executed training is linked. Recovery uses the same value when the column is
     * null.
     */
    private long executedTrainingId = -1;
    private long cadenceSum = 0;
    private int cadenceCount = 0;
    private ExtraSettings extraSettings = null;
    private LastLocationCache intervalHelper;
    private SpeedTracker activityHelper;
    private final DecimalFormat decimalFormat;
    private long lastAnnounceTime;
    private final AtomicBoolean bleCheckScheduled;
    private long lastHeartRateTime;
    /**
     * Recomputed by TrackerUtils.shouldRecordSample from the GPS time and GPS distance whenever
     * either setting changes.
     */
    private boolean autoPauseEnabled; // flag che indica se la posizione va interpolata
    //endregion

    private class DatabaseMaintenanceTask implements Runnable {
        @Override
        public void run() {
            // The running flag is cleared in the finally block, so it never stays set after a
            // failed VACUUM.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
            try
            {
                ContentResolver contentResolver = getContentResolver();

                // vacuum
                Log.d(logTag, "inizio vacuum rungps content provider");
                contentResolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");

                // setting per la data di vacuuming
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
                SharedPreferences.Editor editor = prefs.edit();
                // Only reached when the VACUUM call returns without throwing, so a failed run
                // leaves the previous maintenance time in place.
                editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                editor.apply();
                Log.d(logTag, "setting aggiornato");
            }
            catch (Exception e)
            {
                Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
            }
            finally
            {
                appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
            }
        }
    }

    private class RunningDataUpdateTask implements Runnable
    {
        @Override
        public void run()
        {
            // Exceptions are logged and not rethrown, so a failed save ends only this run.
            try
            {
                RunGpsService.this.saveRunToDatabase();
            }
            catch (Exception e)
            {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }

    // salva una posizione con il tempo trascorso rispetto al tempo base
    private class LocationUpdateTask implements Runnable
    {
        private final Location location;
        private final long elapsedTime;
        private final Double heartRate;

        public LocationUpdateTask(Location l, ArrayList<Double> hrList, long elapsedTime)
        {
            location = l;
            // The heart rate is what TrackerUtils.averageAltitude returns for hrList with false.
            heartRate = TrackerUtils.averageAltitude(hrList, false);

            // A positive elapsedTime is used as given. Zero or negative falls back to the current
            // elapsedRealtime. Either is stored relative to the interval store's base time, e.g.
            // 125000 with base 5000 gives 120000.
            if(elapsedTime > 0)
            {
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getBaseTime();
            }
            else
            {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getBaseTime();
            }
        }

        /**
         * Same timing rule as the list constructor, but takes an already computed heart rate.
         */
        public LocationUpdateTask(Location l, Double heartRate, long elapsedTime)
        {
            location = l;
            this.heartRate = heartRate;

            if(elapsedTime > 0)
            {
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getBaseTime();
            }
            else
            {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getBaseTime();
            }
        }

        @Override
        public void run()
        {
            savePosition(location, elapsedTime, heartRate);
        }
    }

	private class TtsDataReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            Log.d(logTag, "dati tts installati");

            // reinizializzo il tts se richiesto
            if(appSettings.getSpeechSettings().isReinitRequired())
            {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            }
            else
            {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
		}
	}

    // cerca le attività non terminate e ne recupera i dati
    private class UnfinishedActivityRecoveryTask implements Runnable {

        @Override
        public void run()
        {
            final ContentResolver contentResolver = getContentResolver();
            Log.d(logTag, "cerco attività non terminate");
            // The column order here fixes the indexes 0 to 6 read from the cursor below.
            String[] activityColumns = {"_id", "type", "start_datetime", "training_session_details", "executed_training_id", "is_indoor", "start_monotonic_time"};
            // Ascending _id order leaves lastActivityId holding the highest unfinished id once the
            // loop completes.
            Cursor cursor = contentResolver.query(RunGpsContentProvider.ACTIVITIES_URI, activityColumns, "is_ended= 0", null, "_id ASC"); // cursore sulle attività non terminate
            ArrayList<WorkoutActivity> activities = new ArrayList<>();
            // Stays -1 when the cursor is null or empty. The list is then empty and nothing is
            // recovered or broadcast.
            long lastActivityId = -1; // id dell'ultima attività letta

            try
            {
                if (cursor != null && cursor.moveToFirst()) {
                    do
                    {
                        lastActivityId = cursor.getLong(0);
                        int type = cursor.getInt(1);
                        long startDateTime = cursor.getLong(2);
                        ActivityRecord extraData = new ActivityRecord();
                        TrainingDetails trainingDetails = null;
                        if(!cursor.isNull(3))
                        {
                            trainingDetails = new TrainingDetails(cursor.getString(3));
                        }

                        long executedTrainingId = -1;
                        if(!cursor.isNull(4))
                        {
                            executedTrainingId = cursor.getLong(4);
                        }

                        int isIndoor = 0;
                        if(!cursor.isNull(5))
                        {
                            isIndoor = cursor.getInt(5);
                        }

                        long startMonotonicTime = cursor.getLong(6);

                        // The ActivityRecord type carries the indoor flag, which defaults to 0
                        // when the column is null.
                        extraData.setType(isIndoor);

                        WorkoutActivity workoutActivity = new WorkoutActivity();
                        workoutActivity.setActivityId(lastActivityId);
                        workoutActivity.setActivityType(type);
                        workoutActivity.setStartDateTime(startDateTime);
                        workoutActivity.setStartMonotonicTime(startMonotonicTime);
                        workoutActivity.setExecutedTrainingId(executedTrainingId);
                        workoutActivity.setExtraData(extraData);
                        // A TrainingSession is attached only when details were stored, using the
                        // executed training id as its local id.
                        if(trainingDetails != null)
                        {
                            TrainingSession trainingSession = new TrainingSession();
                            trainingSession.setDetails(trainingDetails);
                            trainingSession.setLocalId(executedTrainingId);
                            workoutActivity.setTrainingSession(trainingSession);
                        }
                        activities.add(workoutActivity);
                    }
                    while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                Log.w(logTag, "eccezione query attività non terminate: " + e.getMessage());
            }
            finally
            {
                // Rows read before an exception stay in the list and are still recovered.
                if(cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }

            Log.d(logTag, "numero di attività da recuperare: " + activities.size());
            // recupero eventuali dati di attività non terminate
            boolean recovered = false;
            boolean savedPauseEvent = false;
            for(WorkoutActivity workoutActivity : activities)
            {
                try
                {
                    // Only the activity with the highest id gets true here.
                    boolean hasLastId = workoutActivity.getActivityId() == lastActivityId;
                    int recoveryStatus = recoverActivity(workoutActivity, hasLastId);
                    // Both flags latch: once any activity reports the status, later ones cannot
                    // clear it. Statuses 0 and 1 count as recovered, and 2 as a saved pause event.
                    if(!recovered)
                    {
                        recovered = recoveryStatus == 0 || recoveryStatus == 1;
                    }
                    if(!savedPauseEvent)
                    {
                        savedPauseEvent = recoveryStatus == 2;
                    }
                }
                catch(Exception e)
                {
                    Log.w(logTag, "eccezione recupero dati attività non terminata: " + workoutActivity.getActivityId() + " eccezione : " + e.getMessage());
                }
            }

            // segnalo il recupero delle attività
            if(recovered)
            {
                Log.d(logTag, "imposto recupero attività");
                // Enabled before the broadcast, so receivers already see it set.
                appSettings.setSmoothingEnabled(true);

                // notifico l'attività
                Context context = getApplicationContext();
                Intent intent = new Intent("it.brivira.rungpstracker.ActivityRecoveredIntent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // notifico il ripristino dell'attività
            if(savedPauseEvent)
            {
                Log.d(logTag, "notifico ripristino attività");
                notifyActivityResumed();
            }
        }
    }

    private class AppContextInitTask implements Runnable
    {
        @Override
        public void run()
        {
            // carica l'attività attiva
            appSettings.loadActiveTrack(getApplicationContext());
        }
    }

    // pulizia dei piani di allenamento eseguiti
    private class CleanExecutedTrainingsTask implements Runnable
    {
        @Override
        public void run()
        {
            ContentResolver contentResolver = getContentResolver();
            try
            {
                contentResolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            }
            catch (Exception e)
            {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }

    private class ApplicationInitTask implements Runnable
    {
        @Override
        public void run()
        {
            // carica i profili
            appSettings.loadProfiles(getApplicationContext());
        }
    }

    // cerca il piano di allenamento attivo
    private class ActiveTrainingPlanTask implements Runnable
    {
        @Override
        public void run() {
            // cerco un piano di allenamento attivo
            Log.d(logTag, "cerco piano di allenamento attivo, threadId: " + Thread.currentThread().getId());
            refreshActivityCache();
        }
    }

    // carica id equipments
    private class ControllerStartTask implements Runnable
    {

        @Override
        public void run()
        {
            appSettings.loadSelectedEquipmentIds(RunGpsService.this);
        }
    }

    // ricarica le attrezzature
    private class ReloadEquipmentTask implements Runnable
    {
        @Override
        public void run()
        {
            Log.d(logTag, "inizio reload attrezzature");
            appSettings.loadEquipment(RunGpsService.this);
            Log.d(logTag, "attrezzature ricaricate");
        }
    }

    //se possibile, evito di reinizializzare gli sdk
    private class SdkInitTask implements Runnable
    {
        @Override
        public void run()
        {
            // pubblicità
            if (appSettings.getNoAdsPurchase() != 0) {
                if (appSettings.hasSatelliteFix()) {
                    Log.d(logTag, "ads sdk precedentemente inizializzato");
                } else {
                    Log.d(logTag, "inializzo ads sdk");
                    // Set to 1 before the SDK call and 2 after it returns. If initialize throws,
                    // the value stays 1.
                    appSettings.setSatelliteCount(1);
                    MobileAds.initialize(RunGpsService.this.getApplicationContext(), getString(R.string.admob_app_id));
                    Log.d(logTag, "ads sdk inizializzato");
                    appSettings.setSatelliteCount(2);
                }
            }

            // roba esterna
            if(!appSettings.isPendingSync())
            {
                Log.d(logTag, "inizializzo twitter sdk");
                Context context = RunGpsService.this.getApplicationContext();

                Twitter.initialize(context);
                Log.d(logTag, "twitter sdk inizializzato");

                AppUtils.disableFacebookAppLog();

                appSettings.setPendingSync();
            }
            else
            {
                Log.d(logTag, "external sdk precedentemente initializzati");
            }
        }
    }

    // aggiorna l'utilizzo delle attrezzature e lo notifica
    private class EquipmentUsageNotifyTask implements Runnable
    {
        private final float distance;
        private final ArrayList<Long> equipmentIds;
        private final boolean silent;

        public EquipmentUsageNotifyTask(float distance, ArrayList<Long> equipmentIds, boolean silent)
        {
            this.distance = distance;
            this.equipmentIds = equipmentIds;
            this.silent = silent;
        }

        @Override
        public void run()
        {
            // aggiorno i kilometraggi delle attrezzature coinvolte
            GearUsageUpdater gearUsageUpdater = new GearUsageUpdater(getApplicationContext(), distance, equipmentIds);
            gearUsageUpdater.updateGearUsage();

            // Final locals so the anonymous Runnables posted below can capture them.
            final String nearlyFull = gearUsageUpdater.getNearlyFullNames();
            final String fullyUsed = gearUsageUpdater.getFullyUsedNames();

            // notifica nel caso di modalità non silente
            if(!silent)
            {
                // warning eq usage
                if(!TextUtils.isEmpty(nearlyFull) && mainHandler != null)
                {
                    // informa l'utenza
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            notifyEquipmentUsage(7, getString(R.string.equipment_usage_notify_message1, nearlyFull));
                        }
                    });
                }

                // notify eq usage
                if(!TextUtils.isEmpty(fullyUsed) && mainHandler != null)
                {
                    // informa l'utenza
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            notifyEquipmentUsage(8, getString(R.string.equipment_usage_notify_message2, fullyUsed));
                        }
                    });
                }
            }
        }
    }

    private class LocalIntentReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("it.brivira.rungpstracker.LocationUpdatesStatusIntent"))
            {
                checkLocationUpdates();
            }
            else if (action.equals("it.brivira.rungpstracker.GoalProgressIntent"))
            {
                if (intent.hasExtra("GoalMessage"))
                {
                    notifyGoal(intent.getStringExtra("GoalMessage"));
                }
            }
            else if (action.equals("it.brivira.rungpstracker.DatabaseBackupIntent"))
            {
                // A missing Result extra counts as a successful backup.
                boolean dbBackupResult = intent.getBooleanExtra("Result", true);
                if(dbBackupResult)
                {
                    String backupPath = "/" + RunGpsService.this.getString(R.string.app_name) + "/backup/db/";
                    notifyBackup(RunGpsService.this.getString(R.string.backup_db_completed, backupPath), true);
                }
                else
                {
                    notifyBackup(RunGpsService.this.getString(R.string.backup_db_error), true);
                }
            }
            else if (action.equals("it.brivira.rungpstracker.QueryErrorIntent"))
            {
                notifyQueryError();
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateEquipmentUsageIntent"))
            {
                float distance = intent.getFloatExtra("Distance", 0);
                String jsonEquipmentIds = intent.getStringExtra("it.brivira.rungpstracker.extra.EquipmentIds");

                // Duplicate ids are dropped and the first-seen order is kept, e.g. [3,5,3] gives
                // [3,5].
                ArrayList<Long> equipmentIds = new ArrayList<>();
                try
                {
                    JSONArray eqIdsArray = new JSONArray(jsonEquipmentIds);
                    int currentIndex = 0;

                    while(currentIndex < eqIdsArray.length())
                    {
                        long equipmentId = eqIdsArray.getLong(currentIndex);

                        if(!equipmentIds.contains(equipmentId))
                        {
                            equipmentIds.add(equipmentId);
                        }

                        currentIndex++;
                    }
                }
                catch (Exception e)
                {
                    Log.w(logTag, "impossibile ricavare equipment ids da extra: " + e.getMessage());
                }

                // The last argument is false, unlike the silent flag passed to
                // EquipmentUsageNotifyTask.
                saveRunningData(distance, equipmentIds, false);
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateGoalsIntent"))
            {
                String jsonActivity = intent.getStringExtra("it.brivira.rungpstracker.extra.WorkoutActivity");
                // The activity is built from the JSON extra, while the target id comes separately
                // from the Id extra, default -1.
                WorkoutActivity activity = new WorkoutActivity(jsonActivity);

                boolean isRemoved = intent.getBooleanExtra("IsDeleted", false);
                long activityId = intent.getLongExtra("Id", -1);

                Log.d(logTag, "ricevuto intent per aggiornamento goals, activityId: " + activity.getActivityId() + " isRemoved? " + isRemoved + " targetId: " + activityId + " silent: " + false);
                updateGoals(activity, isRemoved, activityId, false);
            }
            else if(action.equals("it.brivira.rungpstracker.ExecutePostRunTasksIntent"))
            {
                Log.d(logTag, "ricevuto intent per esecuzione task post run");
                // A missing extra counts as indoor.
                boolean isIndoor = intent.getBooleanExtra("pref_indoor_mode", true);

                String jsonActivity = intent.getStringExtra("it.brivira.rungpstracker.extra.WorkoutActivity");
                WorkoutActivity activity = new WorkoutActivity(jsonActivity);
                // The duration, calories, distance and steps all come from the deserialized
                // activity. Only the indoor flag is taken from the intent.
                executePostRunTasks(activity.getActivityId(), activity.getDuration(), activity.getCalories(), activity.getDistance(), isIndoor, activity.getSteps());
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateEquipmentsIntent"))
            {
                Log.d(RunGpsService.logTag, "ricevuto intent per aggiornamento attrezzature");
                reloadEquipment(false);
            }
            else if(action.equals("it.brivira.rungpstracker.SampleTTSIntent"))
            {
                // leggi un esempio dei valori della sintesi vocale
                String fakeText = RunGpsService.this.getString(R.string.vocal_announce_distance) + " ";

                // Falls back to unit 0 (km) when no preferences object is loaded. Any non-zero
                // unit is read as miles.
                int distanceUnit = 0;
                if (activity != null)
                {
                    activity.loadDistanceUnit();
                    distanceUnit = activity.getDistanceUnit();
                }
                if (distanceUnit == 0)
                {
                    // km
                    fakeText += TrackerUtils.formatNumber(1.15, true) + " " + RunGpsService.this.getString(R.string.kms);
                }
                else
                {
                    // miles
                    fakeText += TrackerUtils.formatNumber(1.15, true) + " " + RunGpsService.this.getString(R.string.mis);
                }
                fakeText = fakeText + ". ";
                fakeText = fakeText + RunGpsService.this.getString(R.string.vocal_announce_time) + " ";
                fakeText = fakeText + RunGpsService.this.getResources().getQuantityString(R.plurals.numberOfMinutes, 15, 15);

                speakMessage(fakeText);
            }
            else if(action.equals("it.brivira.rungpstracker.SaveRunningDataIntent"))
            {
                Log.d(RunGpsService.logTag, "ricevuto intent per salvataggio running data");
                scheduleRunningDataUpdate();
            }
            else if(action.equals("it.brivira.rungpstracker.UpdatePlanExecutedTrainingsIntent"))
            {
                long trainingSessionId = intent.getLongExtra("ExecutedTrainingId", -1);
                Log.d(RunGpsService.logTag, "ricevuto intent per aumentare il numero di sessioni da associare a piano di allenamento, executedTrainingId: " + trainingSessionId);

                notifyTrainingPlanCompleted(trainingSessionId);
            }
            else if(action.equals("it.brivira.rungpstracker.GpsDistanceChangedIntent"))
            {
                Log.d(logTag, "gps distance changed");
                // Both values are reloaded, because autoPauseEnabled depends on both the GPS time
                // and the GPS distance.
                if(activity != null)
                {
                    activity.loadGpsDistance();
                    activity.loadGpsTime();
                }
                // Without a location request or loaded preferences, the reloaded values are not
                // applied and autoPauseEnabled keeps its old value.
                if(locationRequest != null && activity != null)
                {
                    locationRequest.a(activity.getGpsDistance());
                    autoPauseEnabled = TrackerUtils.shouldRecordSample(activity.getGpsTime(), activity.getGpsDistance());
                    Log.d(logTag, "nuova distanza minima per aggiornamento posizioni gps: " + locationRequest.d() + " need position interpolation? " + autoPauseEnabled);
                }
            }
            else if(action.equals("it.brivira.rungpstracker.GpsTimeChangedIntent"))
            {
                Log.d(logTag, "gps time changed");
                if(activity != null)
                {
                    activity.loadGpsTime();
                    activity.loadGpsDistance();
                }
                if(locationRequest != null && activity != null)
                {
                    locationRequest.a(activity.getGpsTime());
                    // Recomputed after a time change too, since the same pair of settings decides
                    // it.
                    autoPauseEnabled = TrackerUtils.shouldRecordSample(activity.getGpsTime(), activity.getGpsDistance());
                    if(activityHelper != null)
                    {
                        // The idle time follows the new location timeout, and only when
                        // activityHelper exists.
                        activityHelper.setIdleTime(getLocationTimeout());
                    }
                    Log.d(logTag, "nuovo intervallo per aggiornamento posizioni gps: " + locationRequest.b() + " need position interpolation? " + autoPauseEnabled);
                }
            }
            else
            {
                Log.w(logTag, "action non gestita su rungps local receiver: " + action);
            }
        }

    }
}
