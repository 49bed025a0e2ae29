package it.brivira.rungpstracker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.RunningData;
import it.brivira.rungpstracker.model2.TrackPoint;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunGpsService extends Service {
    private final static String logTag;
    private final AppState appSettings = AppState.getInstance();

    private static final Handler mainHandler;

    private com.google.android.gms.location.d_2 locationCallback;
    private ExecutorService dbExecutor = null;
    private LastLocationCache lastLocationCache;

    private SpeedTracker activityHelper;
    private long currentTime = 0;

    private final ArrayList<Location> locations = new ArrayList<Location>();

    private long lastPositionTime = 0;
    private float actualSpeed = 0;
    private long lastLocationTime = 0;
    private AppPreferences activity;

    private final Runnable activitiesCacheUpdater;
    private final AntPluginPcc.IDeviceStateChangeReceiver antDeviceStateReceiver;

    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                // Failures are logged and not rethrown out of the executor task.
                saveRunToDatabase();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }

    private class ReloadEquipmentTask implements Runnable {
        @Override
        public void run() {
            Log.d(logTag, "inizio reload attrezzature");
            appSettings.loadEquipment(RunGpsService.this);
            Log.d(logTag, "attrezzature ricaricate");
        }
    }

    private class ControllerStartTask implements Runnable {
        @Override
        public void run() {
            appSettings.loadSelectedEquipmentIds(RunGpsService.this);
        }
    }

    private class LocationUpdateTask implements Runnable {
        private final Location location;
        private final Double altitude;
        private final long elapsedTime;

        public LocationUpdateTask(final Location location, final ArrayList<Double> altitudes, final long elapsedTime) {
            this.location = location;
            // The altitude average is computed here on the caller's thread, before the task is
            // queued.
            this.altitude = TrackerUtils.averageAltitude(altitudes, false);
            // Sottraggo il tempo di pausa al tempo attuale
            if (elapsedTime > 0) {
                // The timestamp and the paused time subtracted from it are fixed at construction.
                // A pause change made later does not alter an already queued position.
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPausedTime();
            }
        }

        public LocationUpdateTask(final Location location, final Double altitude, final long elapsedTime) {
            this.location = location;
            this.altitude = altitude;
            // Sottraggo il tempo di pausa al tempo attuale
            if (elapsedTime > 0) {
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPausedTime();
            }
        }

        @Override
        public void run() {
            savePosition(location, elapsedTime, altitude);
        }
    }

    private class CancelActivityPositionsRunnable implements Runnable {
        private final long aId;

        public CancelActivityPositionsRunnable(long aId) {
            this.aId = aId;
        }

        @Override
        public void run() {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + aId + " threadId: " + Thread.currentThread().getId());
            // This deletes every position row of the activity, not only the indoor ones.
            getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + aId, null);
        }
    }

    private PowerManager.WakeLock wakeLock = null;
    private com.google.android.gms.location.b_2 locationClient;

    private long startTime = 0;
    private float distance = 0;
    private double calories = 0;
    private final AtomicInteger heartRate = new AtomicInteger(0);
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int steps;
    private int lastIndex = -1;
    private float averageSpeed = 0;
    private float lapSpeed = 0;
    private float lapDistance = 0;
    private AtomicLong altitude = new AtomicLong(0L);
    private String lastMessage = null;
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    private long globalHeartRateSum = 0;
    private int globalHeartRateNum = 0;
    private int maxHeartRate = 0;
    private long cadenceSum = 0;
    private int cadenceCount = 0;
    private long pauseStartTime;

    private boolean activityRunning = false;
    private boolean announceStepsEnabled = false;


    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            if (appSettings.getSpeechSettings().isReinitRequired()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    /**
     * Synchronized so the fix window and the pause and speed fields are updated by one fix at a
     * time.
     */
    public synchronized void onLocationReceived(Location loc) {
        boolean enableTracker = false;

        if (loc == null) {
            return;
        }

        // in modalità indoor la posizione non viene considerata
        if (appSettings.isDataAvailable()) {
            Log.d(logTag, "non considero posizione in modalità indoor");
            return;
        }

        appSettings.setLastLocation(loc);
        // The fix time is recorded before the accuracy filter, so inaccurate fixes still refresh
        // it.
        lastLocationTime = SystemClock.elapsedRealtime();
        if (appSettings.isLocationUpdatesActive()) {
            // Only fixes with an accuracy radius of 25 m or less enter the movement window.
            if (loc.getAccuracy() <= 25) {
                currentTime = lastLocationTime;

                locations.add(loc);

                // la prima posizione sufficientemente accurata viene salvata subito
                if (!announceStepsEnabled) {
                    announceStepsEnabled = true;
                    // The first accurate fix is written synchronously on the caller's thread,
                    // stamped with startTime. savePosition falls back to the current time if
                    // startTime is not positive.
                    savePosition(loc, startTime, loc.getAltitude());
                }

                // While the interval pause is active, fixes are not passed to the speed tracker.
                if (activityHelper != null && !appSettings.isTrainingIntervalActive()) {
                    activityHelper.addLocation(loc);
                }
            } else {
                Log.w(logTag, "non considero posizione non sufficientemente accurata: " + loc.getAccuracy());
            }

            int isMoving = 0;
            float totalDistance = 0;
            double totalTime = 0;

            // At least six accurate fixes are needed. Movement means four or more fixes with
            // positive speed, or at least 20 m between the first and last fix.
            if (locations.size() > 5) {
                // calcolo se è in movimento: almeno 4 misurazioni di velocità positive
                // oppure distanza di almeno 20 metri
                for (int i = 0; i < locations.size(); i++) {
                    if (locations.get(i).getSpeed() > 0) {
                        isMoving++;
                    }
                }

                totalDistance = locations.get(0).distanceTo(locations.get(locations.size() - 1));
                // totalTime is in milliseconds because elapsed-realtime nanoseconds are divided by
                // 1,000,000. For example, six fixes one second apart span 5,000,000,000 ns, which
                // gives 5000 ms.
                totalTime = (locations.get(locations.size() - 1).getElapsedRealtimeNanos() - locations.get(0).getElapsedRealtimeNanos()) / 1000000.0;

                if (totalTime > 0 && (isMoving >= 4 || totalDistance >= 20) ) {
                    // Leaving the pause clears the tracker's positions, so speed restarts from the
                    // fixes that follow.
                    if (appSettings.isTrainingIntervalActive() && activityRunning) {
                        long newPausedTime = appSettings.getTrainingIntervalStore().getPausedTime();
                        Log.d(logTag, "termino pausa automatica, tempo da sottrarre: " + totalTime + " pausedTime: " + newPausedTime);

                        appSettings.setTrainingIntervalActive(false, getApplicationContext());
                        if (activityHelper != null) {
                            activityHelper.clearPositions();
                        }

                        // ciclo le posizioni e tolgo dal tempo da sottrarre gli intervalli
                        // con diff speed non superiore a 0.3
                        for (int i = 0; i < (locations.size() -1); i++) {
                            double diffTime = (locations.get(i + 1).getElapsedRealtimeNanos() - locations.get(i).getElapsedRealtimeNanos()) / 1000000.0;
                            float diffDistance = locations.get(i).distanceTo(locations.get(i + 1));
                            // distance in metres times 1000 over a gap in milliseconds gives
                            // metres per second. For example, 0.2 m over 1000 ms gives 0.2 m/s,
                            // which is at or below 0.3, so those 1000 ms are removed from
                            // totalTime.
                            double diffSpeed = (diffDistance * 1000.0f) / diffTime;
                            if (diffSpeed <= 0.3) {
                                Log.w(logTag, "diff speed troppo alto, non lo considero per la pausa, diffTime: " + diffTime + " diffDistance: " + diffDistance + " diff speed: " + diffSpeed);
                                totalTime = totalTime - diffTime;
                            }
                        }

                        // Only the time left in totalTime is given back from the paused time. Gaps
                        // that were stationary therefore still count as paused.
                        newPausedTime = newPausedTime - (long)totalTime;

                        // The result is clamped to zero, so a window longer than the stored pause
                        // can never make the paused time negative.
                        if (newPausedTime < 0) {
                            Log.w(logTag, "paused time negativo dopo resume da auto pausa, lo reimposto a zero");
                            newPausedTime = 0;
                        }

                        appSettings.getTrainingIntervalStore().setPausedTime(newPausedTime);

                        // ora controllo se c'è del tempo in pausa impostato per gli intervalli, anche questo deve essere sottratto
                        long newIntervalPausedTime = appSettings.getTrainingIntervalStore().getIntervalPausedTime() - (long)totalTime;
                        // The interval paused time gets the same reduction and the same clamp at
                        // zero.
                        if (newIntervalPausedTime < 0) {
                            Log.w(logTag, "interval paused time negativo dopo resume da auto pausa, lo reimposto a zero: " + newIntervalPausedTime);
                            newIntervalPausedTime = 0;
                        }

                        appSettings.getTrainingIntervalStore().setIntervalPausedTime(newIntervalPausedTime);
                        Log.d(logTag, "nuovo paused time impostato a: " + appSettings.getTrainingIntervalStore().getPausedTime() + " interval paused time: " + appSettings.getTrainingIntervalStore().getIntervalPausedTime());

                        if (activity != null && activity.isVocalTrainerEnabled() && mainHandler != null) {
                            // inoltre annuncio attività ripresa con annuncio vocale
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    speakMessage(getString(R.string.vocal_announce_activity_resumed));
                                }
                            });
                        }

                        enableTracker = true;
                    }

                    // This is checked again because the block above may have just ended the pause
                    // during this same call.
                    if (!appSettings.isTrainingIntervalActive()) {
                        // run the statistics update
                        updateStatistics();

                        if (locations.size() > 1) {
                            ArrayList<Double> altitudes = new ArrayList<Double>();
                            // Index 0 is the fix kept from the previous window, so only the newer
                            // fixes feed the altitude average.
                            for (int a = 1; a < locations.size(); a++) {
                                altitudes.add(locations.get(a).getAltitude());
                            }

                            // add position to database
                            if (dbExecutor != null) {
                                // Elapsed time 0 makes the task stamp the position when it is
                                // constructed on this thread, not when the executor runs it.
                                dbExecutor.execute(new LocationUpdateTask(locations.get(locations.size() - 1), altitudes, 0));
                            } else {
                                Log.w(logTag, "dbThreadExecutor null, impossibile inserire posizione");
                            }
                        }
                    } else {
                        Log.w(logTag, "non considero posizioni, sono in pausa");
                    }
                } else {
                    Log.w(logTag, "non risulta movimento, scarto posizioni, isMoving: " + isMoving + " totalDistance: " + totalDistance + " totalTime: " + totalTime);

                    // qui deve essere impostata la velocità attuale, anche se non considero la posizione perché
                    // sono fermo
                    if (activityHelper != null) {
                        actualSpeed = activityHelper.getSpeed();
                    } else {
                        // A NaN or infinite GPS speed is replaced by 0 so it never reaches
                        // actualSpeed.
                        if (!Float.isInfinite(loc.getSpeed()) && !Float.isNaN(loc.getSpeed())) {
                            actualSpeed = loc.getSpeed();
                        } else {
                            actualSpeed = 0.0f;
                        }
                    }
                }

                // The window is trimmed to its newest fix whether or not movement was found. That
                // fix becomes index 0 of the next window, so five more accurate fixes are needed
                // before the next evaluation.
                while (locations.size() > 1) {
                    locations.remove(0);
                }
            } else {
                // qui deve essere impostata la velocità attuale, anche se non considero la posizione perché
                // sono fermo
                if (activityHelper != null) {
                    actualSpeed = activityHelper.getSpeed();
                } else {
                    if (!Float.isInfinite(loc.getSpeed()) && !Float.isNaN(loc.getSpeed())) {
                        actualSpeed = loc.getSpeed();
                    } else {
                        actualSpeed = 0.0f;
                    }
                }
            }
        }

        // broadcast loc fix info
        Intent intent = new Intent("it.brivira.rungpstracker.LocationChanged");
        intent.putExtra("location", loc);
        // The reset flag is added only when this fix ended an automatic pause.
        if (enableTracker) {
            intent.putExtra("resetRunningLayout", enableTracker);
        }
        android.support.v4.content.f.a(this).a(intent);
    }

    public void reloadEquipment(boolean needControllerStart) {
        if (dbExecutor != null) {
            dbExecutor.execute(new ReloadEquipmentTask());

            // The controller start is queued after the equipment reload on the same executor.
            // Nothing is queued when there is no executor.
            if (needControllerStart) {
                dbExecutor.execute(new ControllerStartTask());
            }
        }
    }

    public void saveRunningData(float distance, ArrayList<Long> equipments, boolean updateDistance) {
        if (dbExecutor != null) {
            dbExecutor.execute(new EquipmentUsageNotifyTask(distance, equipments, updateDistance));
        }
    }

    private RunningData loadRunningData() {
        String[] projection = {"data"};
        String where = null;

        Cursor cursor = getContentResolver().query(RunGpsContentProvider.RUNNING_DATA_URI, projection, where, null, null);
        RunningData rd = null;
        try {
            if (cursor != null) {
                // Only the first row is read. Returns null when there is no row, the column is
                // null, or reading throws.
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        rd = new RunningData(cursor.getString(0));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione get running data saved: " + e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return rd;
    }

    /**
     * Returns -1 if reading the positions throws, and 0 if the activity was too short and its row
     * was deleted. Returns 1 once the activity has been finalized, and 2 once it has been handed
     * to ResumeActivityTask.
     */
    private int recoverActivity(WorkoutActivity activity, boolean isLast) {
        Log.d(logTag, "inizio recupero activity id: " + activity.getActivityId());

        String sortOrder = "datetime ASC";
        String[] projection = { "_id", "heartbeat", "actual_speed", "average_speed",
                "distance", "calories", "datetime", "steps",
                "cadence", "latitude", "longitude", "gps_speed",
                "altitude" };
        String where = "activity_id=" + activity.getActivityId();

        Cursor cursor = getContentResolver().query(RunGpsContentProvider.POSITIONS_URI, projection, where, null, sortOrder);
        // Type 1 marks an indoor activity.
        boolean isIndoor = activity.getExtraData().getType() == 1;
        ActivityRecord extraDatas = new ActivityRecord();
        TrainingDetails trainingDetails;
        boolean manualLap;
        if (activity.getTraining() != null) {
            trainingDetails = activity.getTraining().getDetails();
            manualLap = trainingDetails.hasManualLaps();
            extraDatas.setTrainingInfo(trainingDetails.getTrainingInfo());
        } else {
            trainingDetails = null;
            manualLap = false;
        }

        ArrayList<TrackPoint> activityPoints = new ArrayList<TrackPoint>();
        long lastPositionTime = -1;
        float distance = 0;
        float maxSpeed = 0;
        long heartRateSum = 0;
        int heartRateNum = 0;
        int heartRateMax = 0;
        int steps = 0;
        long cadenceSum = 0;
        int cadenceNum = 0;
        int calories = 0;
        long calorieTime = 0;
        boolean shouldResume = false;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int heartRate = cursor.getInt(1);

                        float actualSpeed = cursor.getFloat(2);
                        float averageSpeed = cursor.getFloat(3);
                        // Distance, calories and steps are overwritten on every row, so the values
                        // that survive are those of the last row.
                        distance = cursor.getFloat(4);
                        calories = cursor.getInt(5);
                        long dateTime = cursor.getLong(6);

                        int stepsStored = !cursor.isNull(7) ? cursor.getInt(7) : 0;
                        int cadenceStored = !cursor.isNull(8) ? cursor.getInt(8) : 0;
                        steps = stepsStored;

                        double latitude = cursor.getDouble(9);
                        double longitude = cursor.getDouble(10);
                        float gpsSpeed = cursor.getFloat(11);

                        double altitude = cursor.getDouble(12);

                        TrackPoint point = new TrackPoint(dateTime, latitude, longitude, heartRate, calories, distance, stepsStored, cadenceStored, averageSpeed, actualSpeed, gpsSpeed, altitude, cursor.getLong(0), 0.0f, 0.0f, activity.getActivityId());
                        activityPoints.add(point);

                        if (lastPositionTime == -1) {
                            lastPositionTime = dateTime;
                        }
                        // Rows come in datetime order, so after the loop this is the last datetime
                        // minus the first. For example, 70000 - 10000 gives a duration of 60000
                        // ms. With a single row the duration is 0.
                        calorieTime = dateTime - lastPositionTime;

                        // Only readings from 31 to 253 count toward the average and maximum heart
                        // rate.
                        if (heartRate > 30 && heartRate < 254) {
                            heartRateSum += heartRate;
                            heartRateNum++;
                            if (heartRate > heartRateMax) {
                                heartRateMax = heartRate;
                            }
                        }

                        // valuto anche la velocità
                        if (actualSpeed > maxSpeed) {
                            // nel dubbio prendo il minimo tra velocità attuale e velocità gps
                            if (actualSpeed > gpsSpeed) {
                                if (gpsSpeed > maxSpeed) {
                                    maxSpeed = gpsSpeed;
                                }
                            } else {
                                maxSpeed = actualSpeed;
                            }
                        }

                        if (cadenceStored > 0 && cadenceStored < 254) {
                            cadenceNum++;
                            cadenceSum += cadenceStored;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.w(logTag, "eccezione recupero attivita' con id " + activity.getActivityId() + ": " + e.getMessage());
                return -1;
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        Log.d(logTag, "dati recuperati per activity con id: " + activity.getActivityId() + " isIndoor? " + isIndoor + " has manual laps? " +
                manualLap + " duration: " + calorieTime + " calories: " + calories + " distance: " + distance + " steps: " + steps + " heartratesum: " +
                heartRateSum + " heartratenum: " + heartRateNum + " max heartrate: " + heartRateMax + " cadence sum: " + cadenceSum + " cadence num: "
                + cadenceNum + " type: " + activity.getActivityType() + " max speed: " + maxSpeed + " is last: " + isLast + " numero posizioni: " + activityPoints.size());

        // imposto dati attività recuperati
        activity.setDuration(calorieTime);
        activity.setDistance(distance);
        activity.setCalories((double) calories);
        activity.setSteps(steps);

        // devo restituire indietro 2 se l'activity non va chiusa
        if (isLast) {
            if (appSettings.isLocationUpdatesActive()) {
                Log.w(logTag, "activity da riprendere, risulta running da stato globale");
                shouldResume = true;
            } else {
                long lastPositionToCheck = 0;
                if (lastPositionTime == -1) {
                    // With no stored rows the duration is 0, so the monotonic start of the
                    // activity stands in for the last position.
                    lastPositionToCheck = activity.getStartMonotonicTime();
                    Log.d(logTag, "nessuna posizione nel db, lastPositionTime impostato a inizio attività: " + lastPositionToCheck);
                } else {
                    // Because the duration is the last datetime minus the first, this sum equals
                    // the datetime of the last stored row.
                    lastPositionToCheck = lastPositionTime + activity.getDuration();
                }

                long diffFromNow = SystemClock.elapsedRealtime() - lastPositionToCheck;
                long diffLastPositionDate = activity.getStartDateTime().getTime() + activity.getDuration();
                long diffToNow = System.currentTimeMillis() - diffLastPositionDate;

                // Resume only if the last position is less than 120000 ms old on the monotonic
                // clock and the wall-clock end is within 120000 ms either way. After a reboot the
                // monotonic clock restarts, so diffFromNow normally turns negative and the
                // activity is closed instead.
                if (diffFromNow > 0 && diffFromNow < (120 * 1000) &&
                        (Math.abs(diffToNow) < (120 * 1000))) {
                    shouldResume = true;
                }

                Log.d(logTag, "activity da riprendere? " + shouldResume + " diffFromNow: " + diffFromNow +
                        " diffTime: " + diffToNow + " last position time: " + lastPositionToCheck + " duration: " + activity.getDuration() +
                        " lastPositionDate: " + diffLastPositionDate);
            }
        }

        // Without mainHandler the resume is skipped and the activity is finalized below even
        // though it qualified.
        if (shouldResume && mainHandler != null) {
            mainHandler.post(new ResumeActivityTask(activityPoints, activity, trainingDetails, loadRunningData()));
            return 2;
        }

        // Outdoor activities need a distance of at least 100. Indoor ones need at least 60000 ms.
        // Only the activity row is deleted here, not its positions.
        if ((activity.getDistance() < 100 && !isIndoor) || (activity.getDuration() < (1 * 60 * 1000) && isIndoor)) {
            Log.d(logTag, "activity troppo breve non la salvo, durata: " + activity.getDuration() + " distanza: " + activity.getDistance() + " indoor? " + isIndoor + " id: " + activity.getActivityId());

            String where2 = "_id=" + activity.getActivityId();
            getContentResolver().delete(RunGpsContentProvider.ACTIVITIES_URI, where2, null);
            return 0;
        }

        extraDatas.setPausedTime(0L);

        // calcolo la frequenza cardiaca media dell'intera attività
        if (heartRateNum > 0) {
            // Float division before rounding keeps the fraction. For example, a sum of 451 over 3
            // readings gives 150.33, which rounds to 150.
            int avgHeartRateSum =  Math.round(heartRateSum / (heartRateNum * 1.0f));
            Log.d(logTag, "average heart rate per l'intera attività: " + avgHeartRateSum);

            extraDatas.setAverageHeartRate(avgHeartRateSum);
            extraDatas.setHeartRateSum(heartRateSum);
            extraDatas.setHeartRateNum(heartRateNum);
            extraDatas.setHeartRateMax(heartRateMax);
        }

        if (cadenceNum > 0) {
            int avgCadenceSum =  Math.round(cadenceSum / (cadenceNum * 1.0f));
            Log.d(logTag, "average cadence per l'intera attività: " + avgCadenceSum);

            extraDatas.setAverageCadence(avgCadenceSum);
            extraDatas.setCadenceSum(cadenceSum);
            extraDatas.setCadenceNum(cadenceNum);
        }

        if (isIndoor) {
            // An indoor activity with no heart rate, no cadence and no manual laps keeps no
            // positions. They are deleted asynchronously on the database executor.
            if (extraDatas.getAverageHeartRate() == 0 && !manualLap && extraDatas.getAverageCadence() == 0 && dbExecutor != null) {
                // nessuna frequenza cardiaca o cadenza e nessun giro manuale:
                // cancello le posizioni dell'attività indoor
                dbExecutor.execute(new CancelActivityPositionsRunnable(activity.getActivityId()));
            }
        } else {
            extraDatas.setMaxSpeed(maxSpeed);
        }

        // se sono qui allora posso andare ad aggiornare l'activity nel database
        extraDatas.setGoogleFitSendStatus(1);
        ProfileSettings specificProfile = appSettings.getProfileForActivity(activity.getActivityType());
        ArrayList<Equipment> equipments;
        if (specificProfile == null) {
            equipments = appSettings.getSelectedEquipment();
        } else {
            equipments = appSettings.getEquipmentByIds(specificProfile.getGears());
        }
        extraDatas.setEquipments(equipments);

        ContentValues values = new ContentValues();
        // is_indoor codes set here: 0 for outdoor; 3 or 4 for indoor with manual laps; 1 or 2 for
        // other indoor. Within each indoor pair, the first code is used when the average heart
        // rate is above 30.
        if (!isIndoor) {
            values.put("distance", distance);
            values.put("is_indoor", 0);
        } else if (manualLap) {
            extraDatas.setMustEdit(true);
            if (trainingDetails != null) {
                distance = trainingDetails.getTotalWorkDistance();
            } else {
                distance = 0;
            }
            values.put("distance", distance);
            if (extraDatas.getAverageHeartRate() > 30) {
                values.put("is_indoor", 3);
                extraDatas.setType(3);
            } else {
                values.put("is_indoor", 4);
                extraDatas.setType(4);
            }
        } else {
            values.put("distance", 0);
            extraDatas.setType(1);
            if (extraDatas.getAverageHeartRate() > 30) {
                values.put("is_indoor", 1);
            } else {
                values.put("is_indoor", 2);
            }
        }
        values.put("duration", calorieTime);
        values.put("calories", calories);
        values.put("steps", steps);
        values.put("is_ended", 1);
        values.put("extra_datas", extraDatas.toJsonString());
        where = "_id=" + activity.getActivityId();
        getContentResolver().update(RunGpsContentProvider.ACTIVITIES_URI, values, where, null);

        if (dbExecutor != null) {
            // Equipment usage is recorded only for outdoor activities with at least one piece of
            // equipment, using the recovered distance.
            if (equipments.size() > 0 && !isIndoor) {
                ArrayList<Long> equipmentIds = new ArrayList<Long>();
                for (Equipment eq : equipments) {
                    equipmentIds.add(eq.getId());
                }

                saveRunningData(distance, equipmentIds, false);
            }
        }

        notifyTrainingPlanCompleted(activity.getExecutedTrainingId());

        if (!isIndoor) {
            // activity finita normalmente all'aperto, finalizzazione
            finishActivity(activity, false, -1, false);
            notifyActivityFinished(activity.getActivityId(), activity.getDuration(), activity.getCalories(), activity.getDistance(), isIndoor, activity.getSteps());
        } else {
            Log.d(logTag, "indoor mode non eseguo task di fine activity");
            announceRecords(true, activity.getDuration(), activity.getCalories(), activity.getDistance(), activity.getSteps());
            if (dbExecutor != null) {
                dbExecutor.execute(activitiesCacheUpdater);
            } else {
                Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache");
            }
        }

        Log.d(logTag, "fine recupero activity id: " + activity.getActivityId());

        return 1;
    }

    /*
     * salva una posizione con i dati attuali
     */
    private void savePosition(Location loc, long datetime, Double altitudeToSave) {
        ContentValues values = new ContentValues();
        int heartRateSample = 0;
        int cadenceSample = 0;

        if (lastLocationCache == null) {
            lastLocationCache = new LastLocationCache();
        }

        lastLocationCache.update(loc, altitudeToSave);

        appSettings.addRoutePoint(loc, false);
        int heartRateFromSensor = heartRate.get();
        int cadenceFromSensor = cadence.get();

        values.put("activity_id", appSettings.getTrainingIntervalStore().getActivityId());
        values.put("accuracy", loc.getAccuracy());
        // A non-positive averaged altitude falls back to the fix's own altitude. The shared
        // altitude field keeps only the whole-number part.
        if (altitudeToSave > 0) {
            values.put("altitude", altitudeToSave);
            altitude.set(altitudeToSave.longValue());
        } else {
            double currentAltitude = loc.getAltitude();
            values.put("altitude", loc.getAltitude());
            altitude.set((long)currentAltitude);
        }
        values.put("bearing", loc.getBearing());
        // A datetime of 0 or less is replaced by the current elapsed time minus the paused time.
        if (datetime > 0) {
            values.put("datetime", datetime);
        } else {
            values.put("datetime", SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPausedTime());
        }
        // Out-of-range sensor values are stored as 0 and left out of every sum, count and maximum.
        // Heart rate must be 31 to 253, and cadence 1 to 253.
        if (heartRateFromSensor > 30 && heartRateFromSensor < 254) {
            appSettings.getTrainingIntervalStore().addHeartRateSample(heartRateFromSensor);
            heartRateSample = heartRateFromSensor;

            globalHeartRateSum += heartRateFromSensor;
            globalHeartRateNum++;
            if (heartRateFromSensor > maxHeartRate) {
                maxHeartRate = heartRateFromSensor;
            }
        }
        if (cadenceFromSensor > 0 && cadenceFromSensor < 254) {
            appSettings.getTrainingIntervalStore().addCadenceSample(cadenceFromSensor);
            cadenceSample = cadenceFromSensor;

            cadenceSum += cadenceFromSensor;
            cadenceCount++;
        }
        values.put("heartbeat", heartRateSample);
        values.put("latitude", loc.getLatitude());
        values.put("longitude", loc.getLongitude());
        values.put("gps_speed", loc.getSpeed());
        // Calories are truncated to an integer when stored.
        values.put("calories", (int)calories);
        values.put("distance", distance);
        values.put("actual_speed", actualSpeed);
        values.put("average_speed", averageSpeed);
        values.put("steps", steps);
        values.put("cadence", cadenceSample);

        // inserisco la posizione nel db
        getContentResolver().insert(RunGpsContentProvider.POSITIONS_URI, values);
    }

    private void scheduleRunningDataUpdate() {
        if (dbExecutor != null) {
            dbExecutor.execute(new RunningDataUpdateTask());
        }
    }

}
