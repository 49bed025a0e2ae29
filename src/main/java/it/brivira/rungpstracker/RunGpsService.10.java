package it.brivira.rungpstracker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.utils.AppUtils;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public class RunGpsService extends Service
{
    private static final String logTag;
    private static final Handler mainHandler;

    private AppPreferences activity;
    private int activityType2;

    private com.google.android.gms.location.b_2 locationClient;

    private final AppState appSettings = AppState.getInstance();

    private PowerManager.WakeLock wakeLock = null;
    private TrainingDetails trainingSession = null;

    private long lastLocationTime = 0;
    /**
     * startTime holds wall-clock milliseconds. lastLocationTime, lastPositionTime, currentTime and
     * lastStartTime hold elapsedRealtime values.
     */
    private long startTime = 0;
    private float lastDistance = 0;
    private float distance = 0;
    private double calories = 0;
    private float averageSpeed = 0;
    private float accumulatedDistance = 0;
    private float accumulatedElevation = 0;
    private AtomicLong altitude = new AtomicLong(0);
    private float actualSpeed = 0;
    private boolean countdownStarted = false;
    private int activityType = 1;
    // true se attività automaticamente messa in pausa
    private boolean autoPaused = false;
    private final ArrayList<Location> locations = new ArrayList<>();
    private ExecutorService dbExecutor = null;
    private float lastDistanceNotify = 0;
    private long lastDistanceNotifyTime = 0;
    private long lastPositionTime = 0;
    private long currentTime = 0;
    private long lastStartTime = 0;
    private long intervalElapsed = 0;

    private String heartRateAddress = null;
    private String cadenceAddress = null;

    // id allenamento eseguito
    private long executedTrainingId = -1;

    private long globalHeartRateSum = 0;
    private int globalHeartRateNum = 0;
    private int maxHeartRate = 0;

    private long cadenceSum = 0;
    private int cadenceCount = 0;
    private ExtraSettings extraSettings = null;
    private boolean activityRunning = false;
    private boolean announceStepsEnabled = false;

    private LastLocationCache intervalHelper;
    private long lastDummyPositionTime;

    /**
     * bleCheckScheduled is true while bleCheckRunnable is posted and not yet run. A ready value of
     * 1 is what allows the check to be scheduled.
     */
    private final AtomicBoolean bleCheckScheduled;
    private final AtomicBoolean antPlusCheckScheduled;
    private final AtomicInteger heartRateReady;
    private final AtomicInteger cadenceReady;

    private ProfileSettings activeTraining;
    private SpeedTracker activityHelper;
    private long lastHeartRateAnnounce;

    private final Runnable bleCheckRunnable;
    private final Runnable fitnessActivityRunnable;

    private final class DatabaseMaintenanceTask implements Runnable
    {
        @Override
        public void run()
        {
            // The flag is set before VACUUM and cleared in finally, so a failed call cannot leave
            // it stuck on.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);

            try
            {
                ContentResolver mContentResolver = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                mContentResolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
                SharedPreferences.Editor edit = sharedPref.edit();
                // The maintenance timestamp is written only if the VACUUM call did not throw.
                edit.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                edit.apply();
                Log.d(logTag, "setting aggiornato");
            }
            catch (Exception ex)
            {
                Log.w(logTag, "eccezione manuetenzione db: " + ex.getMessage());
            } finally {
                appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
            }
        }
    }

    // Runnable che consente di scrivere periodicamente sul db alcune informazioni riassuntive dell'attività in corso
    private final class RunningDataUpdateTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Exceptions are logged and not rethrown, so a failed periodic save does not
                // escape the task.
                saveRunToDatabase();
            }
            catch (Exception ex)
            {
                Log.w(logTag, "eccezione aggiornamento running data: " + ex.getMessage());
            }
        }
    }

    // salvataggio posizione corrente
    private final class LocationUpdateTask implements Runnable
    {
        private final Location location;
        private final Double heartRate;
        private final long elapsedTime;

        /**
         * The pause duration is read when the task is built, not when it runs. For example,
         * elapsedTime 120,000 ms with 20,000 ms paused gives 100,000 ms. A value of 0 or less uses
         * the current elapsedRealtime instead.
         */
        public LocationUpdateTask(Location location, ArrayList<Double> values, long elapsedTime)
        {
            this.location = location;

            heartRate = TrackerUtils.average(values, false);
            if (elapsedTime > 0)
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getPauseDuration();
            else
                this.elapsedTime = (SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPauseDuration());
        }

        public LocationUpdateTask(Location location, Double heartRate, long elapsedTime)
        {
            this.location = location;
            this.heartRate = heartRate;
            if (elapsedTime > 0)
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getPauseDuration();
            else
                this.elapsedTime = (SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPauseDuration());
        }

        @Override
        public void run()
        {
            savePosition(location, elapsedTime, heartRate);
        }
    }

    private final class RefreshStateTask implements Runnable
    {
        @Override
        public void run()
        {
            appSettings.refreshState(getApplicationContext());
        }
    }

    private final class CleanExecutedTrainingsTask implements Runnable
    {
        @Override
        public void run()
        {
            ContentResolver mContentResolver = getContentResolver();

            try
            {
                mContentResolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            }
            catch (Exception ex)
            {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + ex.getMessage());
            }
        }
    }

    private final class TtsDataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(logTag,"dati tts installati");
            // The TTS engine is reinitialised only when the speech settings flag that it is
            // required.
            if (appSettings.getSpeechSettings().isReinitRequired())
            {
                Log.d(logTag,"reinizializzo tts dopo installazione dati");
                reinitTts();
            }
            else
            {
                Log.d(logTag,"dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    /**
     * Starts an activity, or with realStart false only validates the selected training. Returns
     * false if updates are already active or a training interval cannot run in the current setup.
     * Returns true otherwise, including a dry run and a selected training whose details could not
     * be loaded.
     */
    public boolean startTraining(int type, boolean realStart)
    {
        // se già attiva esco senza fare nulla
        if (appSettings.isLocationUpdatesActive())
        {
            Log.w(logTag, "attività già in esecuzione, avvio non possibile, probabili click ravvicinati");
            return false;
        }
        else
            activityType2 = type;

        // The activity state and activityType2 are set before validation and stay set if a later
        // check returns false.
        appSettings.setActivityState(type);
        ContentResolver mContentResolver = getContentResolver();

        ContentValues values = new ContentValues();

        // Shadows the field of the same name. The field is assigned only in initTrainingState,
        // after a real start.
        long executedTrainingId = -1;
        TrainingDetails trainingDetails = null;

        // controllo se è stata selezionata una sessione di allenamento
        JSONObject trainingDetailsObj = appSettings.getRunMetrics().getSelectedTraining();

        // Any failure here, such as a missing JSON key or a failed query, is logged and leaves
        // trainingDetails null. That then leads to the error path below when a training was
        // selected.
        try
        {
            if (trainingDetailsObj != null)
            {
                // IsTrainingSession false means ElementId refers to a training plan, whose next
                // session is resolved. True means it refers to a single training session.
                if (!trainingDetailsObj.getBoolean("IsTrainingSession"))
                {
                    String[] trainingDetailProjection = new String[]{"_id", "name", "details", "user_defined"};
                    Cursor cur = mContentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/" + trainingDetailsObj.getLong("ElementId")),
                            trainingDetailProjection, null, null, null);
                    try
                    {
                        if (cur != null && cur.moveToFirst())
                        {
                            String name = null;
                            long idTraining = cur.getLong(0);
                            name = cur.getString(1);
                            String descr = cur.getString(2);
                            int userDefined = cur.getInt(3);

                            TrainingPlan myTraining = new TrainingPlan(name, idTraining, descr, userDefined);

                            TrainingSession nextSession = myTraining.getNextSession(this);

                            if (nextSession != null)
                            {
                                executedTrainingId = nextSession.getLocalId();

                                // A local id of -1 means no executed training record exists yet.
                                // One is inserted only on a real start, so a dry run writes
                                // nothing and the id stays -1.
                                if (executedTrainingId == -1)
                                {
                                    if (realStart)
                                        executedTrainingId = AppUtils.insertTrainingSession(myTraining, 0, this);
                                    else
                                        Log.d(logTag, "realStart false, non inserisco executedTrainingId");
                                }
                                trainingDetails = nextSession.getDetails();
                                // executed_training_id is stored with the activity only when the
                                // session details are available.
                                if (trainingDetails != null)
                                {
                                    values.put("executed_training_id", executedTrainingId);
                                    values.put("training_session_name", nextSession.getPeriodName());
                                }
                                else
                                {
                                    Log.w(logTag, "impossibile ricavare training session details su avvio attivita' con piano di allenamento selezionato");
                                }
                            }
                            else
                            {
                                Log.w(logTag, "impossibile ricavare training session su avvio attivita' con piano di allenamento selezionato");
                            }
                        }
                        else
                        {
                            Log.w(logTag, "impossibile ottenere training plan su avvio allenamento");
                        }
                    }
                    finally
                    {
                        // Closed in finally, so the cursor is released even when reading a column
                        // throws.
                        if (cur != null && !cur.isClosed())
                            cur.close();
                    }
                }
                else
                {
                    String[] trainingDetailProjection = new String[]{"_id", "name", "details"};
                    Cursor cur = mContentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions/" + trainingDetailsObj.getLong("ElementId")),
                            trainingDetailProjection, null, null, null);
                    try
                    {
                        if (cur != null && cur.moveToFirst())
                        {
                            String name = cur.getString(1);
                            String descr = cur.getString(2);
                            trainingDetails = new TrainingDetails(descr);
                            values.put("training_session_name", name);
                        }
                        else
                        {
                            Log.w(logTag, "impossibile ottenere training session su avvio allenamento");
                        }
                    }
                    finally
                    {
                        if (cur != null && !cur.isClosed())
                            cur.close();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(logTag, "eccezione get training details: " + ex.getMessage());
        }

        boolean containsManualLap = false;

        // prima di proseguire nel salvataggio dell'attività se presente un training controllo che tutti i contenuti siano eseguibili
        if (trainingDetails != null)
        {
            boolean indoorMode = false;
            if (activity != null)
            {
                activity.loadIndoorSettings();
                indoorMode = activity.isIndoorMode();
            }

            for (TrainingInterval trainingInterval : trainingDetails.getIntervals())
            {
                int trainingIntervalType = trainingInterval.getType();
                if (trainingIntervalType == 3)
                    containsManualLap = true;
                // Interval types 0 and 2 must end on condition 6 here. Indoor mode checks every
                // interval, but containsManualLap turns true only at the first type 3 interval, so
                // without indoor mode the intervals before it are not checked.
                if (indoorMode || containsManualLap)
                {
                    boolean mustAbort = false;
                    // in indoor mode gli intervalli di tipo 0 e 2 sono ammessi solo con condizione di fine 6
                    if ((trainingIntervalType == 0 || trainingIntervalType == 2) &&
                        trainingInterval.getEndCondition() != 6)
                    {
                        Log.d(logTag,"indoor mode richiede intervalli basati su tempo");
                        mustAbort = true;
                    }
                    if (mustAbort)
                    {
                        AppUtils.showToast(this, getString(R.string.not_allowed_for_indoor_mode), Toast.LENGTH_LONG);
                        return false;
                    }
                }

                // intervallo basato su cardiofrequenzimetro
                if (trainingInterval.getEndCondition() == 5)
                {
                    // se realStart è falso non sto realmente avviando l'attività
                    if (realStart && !TextUtils.isEmpty(heartRateAddress))
                    {
                        // On a real start with a configured heart rate address, the interval gets
                        // the loaded extra settings and no connection check is made. On a dry run,
                        // or with no address, the start is refused unless a heart rate sensor is
                        // connected.
                        loadExtraSettings();
                        Log.d(logTag,"imposto extra settings per intervallo con cardiofrequenzimetro");
                        trainingInterval.setExtraSettings(extraSettings);
                    }
                    else if (!isHeartRateSensorConnected())
                    {
                        Log.d(logTag, "allenamento richiede un cardiofrequenzimetro connesso, impossibile avviarlo");
                        AppUtils.showToast(this, getString(R.string.workout_require_heart_rate_monitor), Toast.LENGTH_LONG);
                        return false;
                    }
                }
            }

            // prima di procedere con insert imposto data source
            trainingDetails.setDataSource(appSettings.getDataSource());
            if (activity != null)
            {
                activity.loadUnitSettings();
                trainingDetails.setUnitOfMeasure(activity.getUnitOfMeasure());
            }
            // Serialised after the data source and unit of measure are set, so both are included
            // in the stored JSON.
            String json = trainingDetails.toJson();
            values.put("training_session_details", json);
        }

        // A dry run ends here, after validation, without inserting an activity.
        if (!realStart)
            // non effettivamente avviato attività, esco
            return true;

        // A training was selected but its details could not be loaded. No activity is started, yet
        // true is returned. An executed training row inserted above is deleted, but only when its
        // id is positive.
        if (trainingDetailsObj != null && trainingDetails == null)
        {
            AppUtils.showToast(this, getString(R.string.activity_start_error), Toast.LENGTH_LONG);

            // tento di cancellare executed training record
            if (executedTrainingId > 0)
            {
                Log.d(logTag, "impossibile avviare activity provo a cancellare executed training con id: " + executedTrainingId);
                mContentResolver.delete(RunGpsContentProvider.EXECUTED_TRAININGS_URI, "_id=" + executedTrainingId, null);
            }

            return true;
        }

        // uso il tempo monotonico per future operazioni di controllo
        long currentTimeMonotonic = SystemClock.elapsedRealtime();
        // startTime is wall-clock time for the stored record. The monotonic value drives
        // elapsed-time checks, so changes to the device clock do not affect them.
        startTime = System.currentTimeMillis();

        boolean indoorMode = false;
        if (activity != null)
        {
            activity.loadIndoorSettings();
            indoorMode = activity.isIndoorMode();
        }

        // registro inizio attività
        values.put("type", type);
        values.put("start_datetime", startTime);
        values.put("start_monotonic_time", currentTimeMonotonic);
        values.put("duration", 0);

        values.put("calories", 0);
        values.put("distance", 0);
        values.put("is_ended", 0);
        values.put("steps", 0);

        // Trainings with a manual lap interval are stored as indoor even outside indoor mode.
        if (indoorMode || containsManualLap)
            values.put("is_indoor", 1);
        else
            values.put("is_indoor", 0);

        Uri uri = mContentResolver.insert(RunGpsContentProvider.ACTIVITIES_URI, values);
        long activityId = TrackerUtils.parseIdFromUri(uri);
        Log.d(logTag, "nuova attivita' salvata, id: " + activityId + " giri manuali? " + containsManualLap);

        if (indoorMode)
        {
            // indoorMode can be true only when activity is non-null, so this call is reached with
            // a loaded preferences object.
            appSettings.setDataAvailable(activity.isIndoorMode());
        }

        if (containsManualLap)
        {
            appSettings.setDataAvailable(true);
        }

        // Updates must be marked active before initTrainingState, because scheduleBleCheck
        // schedules nothing while isLocationUpdatesActive is false. The same flag makes a second
        // startTraining call return false early.
        appSettings.setLocationUpdatesActive(true, this);

        initTrainingState(trainingDetails, activityId, type, currentTimeMonotonic, executedTrainingId);

        return true;
    }

    /**
     * Resets every per-activity counter and timer. All time markers take the same monotonic start
     * value, so the first interval and location deltas are measured from the start.
     */
    private void initTrainingState(TrainingDetails trainingDetails, long activityId, int type, long currentTimeMonotonic, long executedTrainingId)
    {
        if (activity != null)
        {
            activity.loadActivitySettings();
            activityRunning = activity.isActivityRunning();
            if (activity.isMediaSessionEnabled())
            {
                updateMediaSessionState(1);
            }
        }
        else
        {
            Log.w(logTag, "impossibile caricare preferenze xml");
            activityRunning = false;
        }

        if (activity != null && activity.isVoiceFeedbackEnabled())
        {
            if (appSettings.isIndoorActivity())
            {
                if (trainingDetails != null && trainingDetails.isNoGpsTraining())
                    speakMessage(getString(R.string.vocal_no_gps_activity_start));
                else
                    speakMessage(getString(R.string.vocal_indoor_activity_start));
            }
            else
                speakMessage(getString(R.string.vocal_activity_start));
        }

        appSettings.resetActivityData();
        appSettings.getTrainingIntervalStore().resetStats();

        extraSettings = null;

        trainingSession = trainingDetails;

        appSettings.getTrainingIntervalStore().setDistance(0.0F);
        countdownStarted = false;
        appSettings.getTrainingIntervalStore().setSteps(0);
        appSettings.getTrainingIntervalStore().setCalories(0.0);
        appSettings.getTrainingIntervalStore().setStartTime(currentTimeMonotonic);
        appSettings.getTrainingIntervalStore().setElapsedTime(0L);
        appSettings.getTrainingIntervalStore().setPauseDuration(0L);
        appSettings.getTrainingIntervalStore().setStateChangeTime(currentTimeMonotonic);
        intervalElapsed = 0;

        appSettings.getTrainingIntervalStore().setElevation(0.0F);
        accumulatedDistance = 0;
        accumulatedElevation = 0;
        lastDummyPositionTime = 0;
        // Heart rate announcements are timed from the activity start.
        lastHeartRateAnnounce = currentTimeMonotonic;

        appSettings.getTrainingIntervalStore().resetCurrentInterval();

        if (intervalHelper == null)
            intervalHelper = new LastLocationCache();
        intervalHelper.clear();

        // svuoto in ogni caso current interval
        appSettings.setCurrentInterval(null, null);

        appSettings.setHeartRateMonitorConnected(!TextUtils.isEmpty(heartRateAddress));

        appSettings.setLastHeartRate(0);

        if (!TextUtils.isEmpty(heartRateAddress))
        {
            Log.d(logTag, "allenamento con cardiofrequenzimetro connesso, carico zone cardiache");
            loadExtraSettings();
        }

        if (trainingSession != null)
        {
            // The session intensity is copied to every interval before the first one is chosen, so
            // the current and next intervals already carry it.
            for (TrainingInterval interval : trainingSession.getIntervals())
                interval.setIntensity(trainingSession.getIntensity());

            // se previsto inserisco l'intervallo di riscaldamento
            if (trainingSession.getWarmUpMinutes() > 0)
            {
                appSettings.getTrainingIntervalStore().setWarmUp(true);
                Log.d(logTag, "activity prevede warm up, minuti: " + trainingSession.getWarmUpMinutes());

                // Warm-up is a synthetic type 1 interval lasting the session's warm-up minutes.
                // The session's first interval, from getNextInterval(null, false), becomes the
                // next one.
                TrainingInterval toStart = new TrainingInterval();
                toStart.setWarmUp(true);
                toStart.setDurationMinutes(trainingSession.getWarmUpMinutes());
                toStart.setType(1);

                appSettings.setCurrentInterval(toStart, null);
                appSettings.setNextInterval(trainingSession.getNextInterval(null, false), this);

                if (activity != null && activity.isVoiceFeedbackEnabled())
                {
                    String msg = getString(R.string.speech_warm_up, getResources().getQuantityString(R.plurals.numberOfMinutes, trainingSession.getWarmUpMinutes(), trainingSession.getWarmUpMinutes()));
                    speakMessage(msg);
                }
            }
            else
            {
                Log.d(logTag, "activity non prevede warm up, ricavo intervallo di allenamento successivo");
                // Passing null asks for the first interval. If there is none, both the current and
                // next intervals are cleared.
                TrainingInterval toStart = trainingSession.getNextInterval(null, false);
                appSettings.setCurrentInterval(toStart, null);
                if (toStart != null)
                {
                    appSettings.setNextInterval(trainingSession.getNextInterval(toStart, false), this);
                    if (activity != null && activity.isVoiceFeedbackEnabled())
                    {
                        speakMessage(toStart.getSpeechText(this, false, activity != null ? activity.getUnitOfMeasure() : 0));
                    }
                }
                else
                {
                    Log.w(logTag, "impossibile ricavare intervallo su inizio activity");
                    appSettings.setNextInterval(null, this);
                }
            }
        }

        appSettings.getTrainingIntervalStore().setActivityId(activityId);

        lastLocationTime = currentTimeMonotonic;
        lastPositionTime = currentTimeMonotonic;
        currentTime = currentTimeMonotonic;
        lastStartTime = currentTimeMonotonic;
        activityType = type;
        this.executedTrainingId = executedTrainingId;

        lastDistance = 0;
        distance = 0;
        calories = 0;
        averageSpeed = 0;
        actualSpeed = 0;

        if (activityHelper == null)
            activityHelper = new SpeedTracker();

        activityHelper.reset();

        activityHelper.setLocationTimeout(getLocationTimeout());
        // Without loaded preferences the training multiplier defaults to 1.0.
        float activeTrainingMultiplier = activity != null ? activity.getTrainingMultiplier() : 1.0f;
        activityHelper.setTrainingMultiplier(activeTrainingMultiplier);

        globalHeartRateSum = 0;
        globalHeartRateNum = 0;
        maxHeartRate = 0;

        // azzero media cadenza
        appSettings.getTrainingIntervalStore().resetCadenceAverage();

        cadenceSum = 0;
        cadenceCount = 0;

        altitude.set(0);

        locations.clear();

        autoPaused = false;

        activeTraining = appSettings.getProfileSettings(activityType);

        announceStepsEnabled = false;
        lastDistanceNotify = 0;
        lastDistanceNotifyTime = currentTimeMonotonic;

        appSettings.getTrainingIntervalStore().markStarted();

        registerStepListener(true);

        Intent notifyStartIntent = new Intent("it.brivira.rungpstracker.StartFitnessActivity");
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyStartIntent);

        // Posted to the main handler 10 ms later instead of running inline.
        mainHandler.postDelayed(fitnessActivityRunnable, 10);

        // controllo se schedulare il check di riconnessione
        scheduleBleCheck();

        scheduleRunningDataUpdate();

        moveToForeground();
    }

    /**
     * Schedules the BLE check only when a sensor with a configured address reports ready state 1,
     * no check is pending, and location updates are active. bleCheckScheduled prevents posting
     * bleCheckRunnable twice. The delay is 1000 * 30 = 30,000 ms.
     */
    private void scheduleBleCheck() {
        if ((heartRateReady.get() == 1 && !TextUtils.isEmpty(heartRateAddress)
                || cadenceReady.get() == 1 && !TextUtils.isEmpty(cadenceAddress)) &&
             !bleCheckScheduled.get() &&
             appSettings.isLocationUpdatesActive())
        {
            // eseguo check periodico riavvio dispositivi bluetooth
            mainHandler.postDelayed(bleCheckRunnable, 1000 * 30);
            bleCheckScheduled.set(true);
            Log.d(logTag,"schedulato check periodico ble, threadId: " + Thread.currentThread().getId());
        }
        else
        {
            Log.d(logTag,"non necessario schedulare check periodico ble");
        }
    }

    /**
     * Throttled to one dummy position per 200 ms of elapsedRealtime. On the first call
     * lastDummyPositionTime is 0, so the elapsed value would be the whole device uptime (e.g.
     * 3,600,000 ms after an hour). Calories are therefore skipped on that call.
     */
    private void insertDummyPosition()
    {
        long elapsedTime = SystemClock.elapsedRealtime() - lastDummyPositionTime;

        if (elapsedTime > 200)
        {
            if (this.lastDummyPositionTime == 0)
                Log.w(logTag,"non aggiorno calorie su insert dummy indoor position, lastSavedHeartRate: " + this.lastDummyPositionTime);
            else
                calories += computeCalories((double) elapsedTime);

            // salvo posizione fittizia su db
            if (dbExecutor != null)
            {
                long currentTime = SystemClock.elapsedRealtime();
                Location tmpLocation = new Location("FAKE_PROVIDER");
                tmpLocation.setLatitude(0);
                tmpLocation.setLongitude(0);
                // The time passed is positive, so LocationUpdateTask subtracts the pause duration
                // from it. The dummy location is at latitude and longitude 0 with heart rate 0.0.
                dbExecutor.execute(new LocationUpdateTask(tmpLocation, 0.0, currentTime));
                lastDummyPositionTime = currentTime;
            }
        }
    }

    /**
     * Pauses only if not already paused. Queued positions are processed before the paused flag is
     * set, and indoor activities get a dummy position so calories cover time up to the pause. The
     * stats broadcast and media session update are sent even when already paused.
     */
    public void resetActivity()
    {
        if (!appSettings.isPaused())
        {
            processPositionQueue();

            if (appSettings.isIndoorActivity())
                insertDummyPosition();

            appSettings.setPaused(true, getApplicationContext());

            // A manual pause replaces any automatic one.
            autoPaused = false;

            // Marks when the pause began, on the same monotonic clock as the start time.
            appSettings.getTrainingIntervalStore().setStateChangeTime(SystemClock.elapsedRealtime());
            if (activityHelper != null)
                activityHelper.onPause();
        }

        Intent resetStatsIntent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
        resetStatsIntent.putExtra("resetRunningLayout", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resetStatsIntent);

        if (activity != null && activity.isMediaSessionEnabled())
            updateMediaSessionState(2);
    }
}
