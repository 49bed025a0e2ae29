package it.brivira.rungpstracker;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.RunningData;
import it.brivira.rungpstracker.model2.TrackPoint;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service that processes location updates and saves new locations on database.
 * Bound clients get a reference to the service through its binder.
 */
public class RunGpsService extends Service {

    private static final String logTag;
    private static final Handler mainHandler;
    private AppPreferences activity;
    private int steps;
    private int lastAnnouncedSteps;
    private int activityType2;
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.location.d_2 locationCallback;
    private final IBinder binder = new LocalBinder();
    private final AppState appSettings = AppState.getInstance();
    private PowerManager.WakeLock wakeLock = null;
    private TrainingDetails trainingSession = null;
    private long startTime = 0;
    private long pauseTime = 0;
    private float distance = 0;
    private float lastDistance = 0;
    private double calories = 0;
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int heartRateLastState = -1;
    private float averageSpeed = 0;
    private float accumulatedDistance = 0;
    private float accumulatedElevation = 0;
    private AtomicLong altitude = new AtomicLong(0);
    private float actualSpeed = 0;
    private boolean countdownStarted = false;
    private int activityType = 1;
    private boolean autoPaused = false;
    private final ArrayList<Location> locations = new ArrayList<>();
    private ExecutorService dbExecutor = null;
    private float lastDistanceNotify = 0;
    private long lastStartTime = 0;
    private long lastPositionTime = 0;
    private long lastLocationTime = 0;
    private long currentTime = 0;
    private long intervalElapsed = 0;
    private String heartRateAddress = null;
    private String cadenceAddress = null;
    private long executedTrainingId = -1;
    private long globalHeartRateSum = 0;
    private int globalHeartRateNum = 0;
    private int maxHeartRate = 0;
    private long globalCadenceSum = 0;
    private int globalCadenceNum = 0;
    private ExtraSettings extraSettings = null;
    private boolean activityRunning = false;
    private boolean announceStepsEnabled = false;
    private final boolean networkEnabled;
    private CountDownTimer countDownTimer;
    private LastLocationCache intervalHelper;
    private long lastHeartRateTime;
    private final AtomicBoolean antPlusCheckScheduled;
    private final AtomicInteger heartRateReady;
    private final AtomicInteger cadenceReady;
    private long lastAnnounceTime;
    private ProfileSettings activeTraining;
    private SpeedTracker activityHelper;
    private long lastHeartRateAnnounce;
    private final Runnable antPlusCheckTask;
    private final Runnable fitnessActivityRunnable;

    /**
     * Deletes all positions of an indoor activity.
     */
    private class CancelActivityPositionsRunnable implements Runnable {

        private final long activityId;

        public CancelActivityPositionsRunnable(long activityId) {
            this.activityId = activityId;
        }

        @Override
        public void run() {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + activityId + " threadId: " + Thread.currentThread().getId());
            ContentResolver cr = getContentResolver();
            // Removes every stored position of the given activity. It runs on whatever thread
            // executes it.
            cr.delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + activityId, null);
        }

    }

    /**
     * Provides a reference to the service to bound clients.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns this service instance, so only clients in the same process can use it.
         */
        RunGpsService getService() {
            return RunGpsService.this;
        }
    }

    /**
     * Compacts the database and stores the time of the maintenance.
     */
    private class DatabaseMaintenanceTask implements Runnable {

        @Override
        public void run() {
            // The maintenance flag is set before the vacuum and cleared in finally, so it is reset
            // even when the call throws.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
            try {
                ContentResolver cr = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                cr.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
                SharedPreferences.Editor editor = prefs.edit();
                // The maintenance time is written only after the vacuum returns without an
                // exception.
                editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                editor.apply();
                Log.d(logTag, "setting aggiornato");

            } catch (Exception e) {
                Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
            } finally {
                appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
            }
        }

    }

    /**
     * Task executed to update activity details on database.
     */
    private class RunningDataUpdateTask implements Runnable {

        @Override
        public void run() {

            // Exceptions are logged here instead of escaping to the executor thread.
            try {
                saveRunToDatabase();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }

    }

    private class AppContextInitTask implements Runnable {

        @Override
        public void run() {
            appSettings.loadActiveTrack(getApplicationContext());
        }

    }

    private class ControllerStartTask implements Runnable {

        @Override
        public void run() {
            appSettings.loadSelectedEquipmentIds(RunGpsService.this);
        }

    }

    private class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(logTag, "locale changed, nuovo locale: " + getResources().getConfiguration().locale.toString());
            reinitTts();
            // Interval types are reloaded, reset and loaded in this order before the activities
            // cache is rebuilt. Without an executor the cache keeps the old language.
            if (appSettings != null) {
                appSettings.reloadIntervalTypes(context);
                appSettings.resetIntervalTypes(context);
                appSettings.loadIntervalTypes(context);
                if (dbExecutor != null) {
                    dbExecutor.execute(activitiesCacheUpdater);
                } else {
                    Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache su modifica lingua");
                }
            }
        }

    }

    private class LocationUpdateTask implements Runnable {

        private final Location location;
        private final Double heartRate;
        private final long elapsedTime;

        public LocationUpdateTask(Location location, ArrayList<Double> heart, long receiveTime) {
            this.location = location;
            this.heartRate = TrackerUtils.averageAltitude(heart, false);
            // Elapsed time excludes paused time. Example: receive time 100000 and paused 20000
            // give 80000. A receiveTime of 0 or less uses the current elapsed realtime.
            if (receiveTime > 0) {
                this.elapsedTime = receiveTime - appSettings.getTrainingIntervalStore().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPausedTime();
            }
        }

        public LocationUpdateTask(Location location, Double heartRate, long receiveTime) {
            this.location = location;
            this.heartRate = heartRate;
            if (receiveTime > 0) {
                this.elapsedTime = receiveTime - appSettings.getTrainingIntervalStore().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPausedTime();
            }
        }

        @Override
        public void run() {
            savePosition(location, elapsedTime, heartRate);
        }

    }

    /**
     * Task executed to restore an activity running in background.
     */
    private class ResumeActivityTask implements Runnable {

        private final ArrayList<TrackPoint> positions;
        private final WorkoutActivity workout;
        private final TrainingDetails training;
        private final RunningData runningData;

        public ResumeActivityTask(ArrayList<TrackPoint> positions, WorkoutActivity workout, TrainingDetails training, RunningData runningData) {
            this.positions = positions;
            this.workout = workout;
            this.training = training;
            this.runningData = runningData;
        }

        @Override
        public void run() {
            Log.d(logTag, "inizio resume attività precedentemenete in corso, is running: " + appSettings.isLocationUpdatesActive() + " threadId: " + Thread.currentThread().getId());
            if (activity != null) {
                activity.reloadPreferences();
                activityRunning = activity.isAutoPauseActive();
                if (activity.isMediaKeys()) {
                    updateMediaSessionState(1);
                }
            } else {
                Log.w(logTag, "impossibile caricare preferenze xml");
                activityRunning = false;
            }
            if (intervalHelper == null) {
                intervalHelper = new LastLocationCache();
            }
            // The helpers are created once and cleared on every resume, so no speed or location
            // data carries over.
            intervalHelper.clear();
            if (activityHelper == null) {
                activityHelper = new SpeedTracker();
            }
            activityHelper.resetSpeedData();
            activityHelper.setIdleTime(getLocationTimeout());
            float calibrationFactor = 1.0f;
            if (activity != null) {
                calibrationFactor = activity.getDistanceFactor();
            }
            activityHelper.setCalibration(calibrationFactor);
            trainingSession = training;
            extraSettings = null;
            countdownStarted = false;
            // pauseTime comes from the wall-clock start date, while startTime is the monotonic
            // start used by the time announcements below.
            pauseTime = workout.getStartDateTime().getTime();
            startTime = workout.getStartMonotonicTime();
            activityType = workout.getActivityType();
            activityType2 = activityType;
            executedTrainingId = workout.getExecutedTrainingId();
            intervalElapsed = 0;
            accumulatedDistance = 0;
            accumulatedElevation = 0;
            lastHeartRateTime = 0;
            maxHeartRate = 0;

            boolean running = appSettings.isLocationUpdatesActive();
            Log.d(logTag, "ripristino attività, start time: " + startTime + " activity type: " + activityType + " executed training id: " + executedTrainingId + " is running? " + running);

            // While location updates are still active, the in-memory route and running data are
            // already current, so only the stopped case reloads them from the saved running data.
            if (running) {
                Log.d(logTag, "attività in corso durante il ripristino, non necessario ripristinare runningData");
            } else {
                appSettings.clearRoute();
                appSettings.setActivityCount(0);
                appSettings.setActivityState(activityType2);
                if (runningData != null) {
                    // Running data saved for a different activity is not applied, so stats from
                    // another workout are never mixed in.
                    if (runningData.getActivityId() == workout.getActivityId()) {
                        Log.d(logTag, "ripristino running data per activity id: " + runningData.getActivityId());
                        appSettings.setRunningData(runningData);
                        TrainingInterval ti = appSettings.getTrainingInterval();
                        if (ti != null) {
                            ti.setRepetitionCount(trainingSession.getRepetitions());
                            //devo ottenere l'intervallo successivo facendo uso di quello corrente
                            if (appSettings.getTrainingIntervalStore().isWarmUpActive()) {
                                appSettings.getTrainingIntervalStore().getActualTrainingInterval().setWarmUp(true);
                                Log.d(logTag, "intervallo recuperato è di riscaldamento, ne tengo conto nell'impostazione dell'intervallo successivo");
                                appSettings.setCurrentTrainingInterval(trainingSession.nextInterval(null, false), RunGpsService.this);
                            } else if (appSettings.getTrainingIntervalStore().isCoolDownActive()) {
                                Log.d(logTag, "intervallo recuperato è di raffreddamento, imposto a null, next training interval");
                                appSettings.getTrainingIntervalStore().getActualTrainingInterval().setCoolDown(true);
                                appSettings.setCurrentTrainingInterval((TrainingInterval)null, RunGpsService.this);
                            } else {
                                Log.d(logTag, "intervallo attivo non e' warmup o cooldown, lo uso per ricavare intervallo successivo");
                                TrainingInterval tmp = trainingSession.nextInterval(ti, false);
                                // When no interval follows and the session defines a cool-down, a
                                // type 1 cool-down interval of that many minutes is made the next
                                // one.
                                if ((tmp == null) && (trainingSession.getCoolDown() > 0)) {
                                    Log.d(logTag, "imposto intervallo successivo a cool down, tempo: " + trainingSession.getCoolDown());
                                    tmp = new TrainingInterval();
                                    tmp.setCoolDown(true);
                                    tmp.setMinutes(trainingSession.getCoolDown());
                                    tmp.setType(1);
                                }
                                appSettings.setCurrentTrainingInterval(tmp, RunGpsService.this);
                            }
                        } else {
                            Log.d(logTag, "active training interval null");
                        }
                    } else {
                        Log.w(logTag, "running data non corrisponde con activity, running activityId: " + runningData.getActivityId() + " workout activity id: " + workout.getActivityId());
                    }
                } else {
                    Log.w(logTag, "running data null, ripristino non possibile");
                }
            }
            activityHelper.setMaxSpeed(appSettings.getTrainingIntervalStore().getMaxSpeed());

            if (trainingSession != null) {
                trainingSession.setExecutedRepetitions(appSettings.getTrainingIntervalStore().getExecutedRepetitions());
                Log.d(logTag, "ripristino attività, ripetizioni eseguite: " + trainingSession.getRepetitionIndex());
                for (TrainingInterval ti : trainingSession.getIntervals()) {
                    ti.setRepetitionCount(trainingSession.getRepetitions());
                }
            }

            heartRateAddress = appSettings.getTrainingIntervalStore().getHeartRateAddress();
            heartRateReady.set(appSettings.getTrainingIntervalStore().getHeartRateType());
            cadenceAddress = appSettings.getTrainingIntervalStore().getCadenceSensorAddress();
            cadenceReady.set(appSettings.getTrainingIntervalStore().getCadenceSensorType());
            Log.d(logTag, "ripristino attività, heart rate address: " + heartRateAddress + " type: " + heartRateReady + " cadence sensor address: " + cadenceAddress + " type: " + cadenceReady + " immagini associate: " + appSettings.getTrainingIntervalStore().getImages().size());
            // Heart rate zones are loaded only when a heart rate sensor was recorded for the
            // workout.
            if (!TextUtils.isEmpty(heartRateAddress)) {
                Log.d(logTag, "allenamento con cardiofrequenzimetro connesso, carico zone cardiache");
                loadExtraSettings();
            }

            // The global aggregates are zeroed first so the loop rebuilds them from the stored
            // positions instead of adding to values left from an earlier session.
            globalHeartRateNum = 0;
            globalHeartRateSum = 0;
            globalCadenceNum = 0;
            globalCadenceSum = 0;
            altitude.set(0);

            long intervalStart = appSettings.getTrainingIntervalStore().getIntervalStartTime();
            long hrSum = 0;
            long caSum = 0;
            float maxSpeed = 0;
            int hrNum = 0;
            int caNum = 0;
            for (TrackPoint tp : positions) {
                int hr = tp.getHeartRate();
                if (!running) {
                    //solo se non sono in esecuzione carico il percorso, altrimenti va già bene quello che ho già caricato e in esecuzione
                    if (workout.getExtraData().getTrackingMode() == 0) {
                        Location fakeLocation = new Location("FAKE_PROVIDER");
                        fakeLocation.setLatitude(tp.getLatitude());
                        fakeLocation.setLongitude(tp.getLongitude());
                        appSettings.addRoutePoint(fakeLocation, true);
                    }
                    float actualSpeed = tp.getActualSpeed();
                    float gpsSpeed = tp.getGpsSpeed();
                    // The max speed only rises when the point's actual speed beats it, and then by
                    // the lower of actual and GPS speed. Example: max 3, actual 5, gps 4 gives 4.
                    // Max 3, actual 5, gps 2 leaves 3.
                    if (actualSpeed > maxSpeed) {
                        if (actualSpeed > gpsSpeed) {
                            if (gpsSpeed > maxSpeed) {
                                maxSpeed = gpsSpeed;
                            }
                        } else {
                            maxSpeed = actualSpeed;
                        }
                    }
                }
                // Only readings from 31 to 253 count toward the averages. Points at or after the
                // current interval start also feed the interval sums and the max heart rate, so
                // maxHeartRate covers only the current interval.
                if ((hr > 30) && (hr < 254)) {
                    globalHeartRateSum += hr;
                    globalHeartRateNum++;
                    if (tp.getTimestamp() >= intervalStart) {
                        hrSum += hr;
                        hrNum++;
                        if (hr > maxHeartRate) {
                            maxHeartRate = hr;
                        }
                    }
                }
                int cad = tp.getCadence();
                if (cad > 0) {
                    globalCadenceSum += cad;
                    globalCadenceNum++;
                    if (tp.getTimestamp() >= intervalStart) {
                        caNum++;
                        caSum += cad;
                    }
                }
                // These fields are overwritten on each point, so after the loop they hold the last
                // stored position's values. With no positions they keep whatever they held before
                // the resume.
                lastPositionTime = tp.getTimestamp();
                lastLocationTime = tp.getTimestamp();
                currentTime = tp.getTimestamp();
                distance = tp.getDistance();
                lastDistance = tp.getDistance();
                calories = tp.getCalories();
                steps = tp.getSteps();
                // Any reading above 30 marks the last heart rate time, including values left out
                // of the sums above.
                if (hr > 30) {
                    lastHeartRateTime = tp.getTimestamp();
                    lastHeartRateAnnounce = tp.getTimestamp();
                }
                altitude.set((long)tp.getAltitude());
            }
            Log.d(logTag, "valori ripristinati dopo lettura posizioni nel db, last position time: " + lastPositionTime + " distance: " + distance + " calories: " + calories +
                    " last altitude: " + altitude.get() + " global hr num: " + globalHeartRateNum + " global hr sum: " +
                    globalHeartRateSum + " global cadence num: " + globalCadenceNum + " global cadence sum: " + globalCadenceSum +
                    " hr sum: " + hrSum + " hr num: " + hrNum + " cadence num: " + caNum + " cadence sum: " + caSum);
            if (!running) {
                //se non è running devo impostare alcuni valori e avviare il recupero gps
                appSettings.getTrainingIntervalStore().setMaxSpeed(maxSpeed);
                appSettings.getTrainingIntervalStore().setCadenceNum(caNum);
                appSettings.getTrainingIntervalStore().setCadenceSum(caSum);
                appSettings.getTrainingIntervalStore().setHeartRateNum(hrNum);
                appSettings.getTrainingIntervalStore().setHeartRateSum(hrSum);
                appSettings.setTrackingRecorded(!TextUtils.isEmpty(heartRateAddress));
                // Tracking mode 1 marks data as available, the state the log reports as indoor
                // mode.
                if (workout.getExtraData().getTrackingMode() == 1) {
                    appSettings.setDataAvailable(true);
                } else {
                    appSettings.setDataAvailable(false);
                }
                appSettings.setLocationUpdatesActive(true, RunGpsService.this);
                Log.d(logTag, "ripristinato stato running, max speed: " + maxSpeed + " indoor mode? " + appSettings.isDataAvailable());
                // A paused activity is put back in the paused state and the UI gets a broadcast
                // asking it to rebuild the running layout.
                if (appSettings.getTrainingIntervalStore().isPaused()) {
                    Log.d(logTag, "ripristino attività, rimetto in pausa");
                    appSettings.setTrainingIntervalActive(true, getApplicationContext());
                    Intent intent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
                    intent.putExtra("resetRunningLayout", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent); //forzo aggiornamento interfaccia utente
                    if (activity != null) {
                        if (activity.isMediaKeys()) {
                            updateMediaSessionState(2);
                        }
                    }
                }
            }
            //devo annullare velocità locale in modo da mostrare quella media calcolata
            actualSpeed = 0;
            if ((distance > 0) && (workout.getDuration() > 0)) {
                // Average speed is distance times 1000 over the workout duration. Example:
                // distance 5 and duration 1500000 give 0.00333. A zero distance or duration gives
                // 0, so there is no division by zero.
                averageSpeed = distance * 1E3f / workout.getDuration();
            } else {
                averageSpeed = 0;
            }
            locations.clear();
            // Auto pause and step announcements are enabled only when stored positions exist.
            autoPaused = positions.size() > 0;
            activeTraining = appSettings.getProfileForActivity(activityType);
            announceStepsEnabled = (positions.size() > 0);

            Log.d(logTag, "ripristino average speed: " + averageSpeed);
            lastDistanceNotify = 0;
            lastStartTime = startTime;
            long timeNotify = activity.getTimeNotifyValue();
            if (activeTraining != null) {
                timeNotify = TrackerUtils.formatDuration(activeTraining.getTimeNotify());
            }
            // aligns the last time notify to the last elapsed notify step
            if (timeNotify > 0) {
                long elapsedRT = SystemClock.elapsedRealtime();
                // Moves lastStartTime forward in whole timeNotify steps from the activity start,
                // then back one step if it passed the current time, so the next time announcement
                // falls on a step boundary. Example: start 1000, step 300, now 2050 gives 1300,
                // 1600, 1900, 2200, then 1900. If now lands exactly on a step it is kept, and the
                // loop runs once per elapsed step.
                while (lastStartTime < elapsedRT) {
                    lastStartTime += timeNotify;
                }
                if (lastStartTime > elapsedRT) {
                    lastStartTime -= timeNotify;
                }
                Log.d(logTag, "last time notify impostato a: " + lastStartTime + " activity start time: " + startTime);
            }
            float distanceNotify = activity.getDistanceNotifyValue();
            if (activeTraining != null) {
                distanceNotify = TrackerUtils.intervalLengthMeters(activeTraining.getDistanceNotify(), activity.getDistanceUnit(), activeTraining.getCustomVocalDistance());
            }
            // aligns the last distance notify to the last covered notify step
            if (distanceNotify > 0) {
                // Moves lastDistanceNotify forward in whole distanceNotify steps up to the covered
                // distance, then back one step, so the next distance announcement is not repeated
                // or skipped. Example: distance 2350, step 1000 gives 1000, 2000, 3000, then 2000.
                // With zero distance it stays 0.
                while (lastDistanceNotify < distance) {
                    lastDistanceNotify += distanceNotify;
                }
                if (lastDistanceNotify > distance) {
                    lastDistanceNotify -= distanceNotify;
                }
                Log.d(logTag, "last distance notify impostato a: " + lastDistanceNotify + " activity distance: " + distance);
            }

            // The step count already announced is restored, so steps covered before the resume are
            // not announced again.
            lastAnnouncedSteps = appSettings.getTrainingIntervalStore().getCounterSteps();
            Log.d(logTag, "counter steps ripristinato: " + lastAnnouncedSteps);
            registerStepListener(false);
            Intent intent2 = new Intent("it.brivira.rungpstracker.StartFitnessActivity");
            LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent2);
            // The fitness activity runnable is posted 10 ms after the start broadcast, on the main
            // handler.
            mainHandler.postDelayed(fitnessActivityRunnable, 10);
            scheduleBleCheck();
            // The ANT+ check is posted only when a heart rate or cadence sensor of type 2 has an
            // address. The flag keeps a second resume from queuing it twice, and it runs after 30
            // seconds.
            if ((mainHandler != null) && ((!TextUtils.isEmpty(heartRateAddress) && (heartRateReady.get() == 2)) || (!TextUtils.isEmpty(cadenceAddress) && (cadenceReady.get() == 2)))) {
                //schedulo il check se non l'ho già schedulato
                if (!antPlusCheckScheduled.get()) {
                    mainHandler.postDelayed(antPlusCheckTask, 30000);
                    Log.d(logTag, "check cadenzimetro ant plus schedulato su ripristino attività");
                    antPlusCheckScheduled.set(true);
                } else {
                    Log.d(logTag, "check cadenzimetro ant plus gia' schedulato su ripristino attività");
                }
            }
            moveToForeground();
            Log.d(logTag, "fine recupero attività precedentemenete in corso");
        }

    }
}
