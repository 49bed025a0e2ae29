/*
 * Keeps the state of a run-tracking Android service, such as times, distance, calories, speed,
 * elevation, collected locations and heart-rate and cadence sums, along with the Runnable tasks it
 * hands to background threads. These tasks delete one activity's stored positions, vacuum the
 * database through the content provider, save the running data, and save one location with its
 * heart rate and elapsed time. Each task reaches the content resolver, settings and save methods
 * through the enclosing service instance. A broadcast receiver restarts speech output, rebuilds
 * the interval types and queues an activities cache refresh on the database executor.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.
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
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.location.d_2 locationCallback;
    private long startTime = 0;
    private long pauseTime = 0;
    private float distance = 0;
    private float lastDistance = 0;
    private double calories = 0;
    private float averageSpeed = 0;
    private float accumulatedDistance = 0;
    private float accumulatedElevation = 0;
    /**
     * Unlike the plain float and long counters around it, altitude is held in an AtomicLong.
     */
    private AtomicLong altitude = new AtomicLong(0);
    private float actualSpeed = 0;
    private final ArrayList<Location> locations = new ArrayList<>();
    private long lastPositionTime = 0;
    private long currentTime = 0;
    private long executedTrainingId = -1;
    private long globalHeartRateSum = 0;
    /**
     * Cadence is kept as a running sum with its own sample count in globalCadenceNum.
     */
    private long globalCadenceSum = 0;
    private int globalCadenceNum = 0;
    private final AtomicInteger heartRateReady;
    private final AtomicInteger cadenceReady;
    private long lastAnnounceTime;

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
            // Each instance is bound to one activity id, so each activity to clear needs its own
            // runnable.
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + activityId + " threadId: " + Thread.currentThread().getId());
            ContentResolver cr = getContentResolver();
            // The selection is built by concatenating the id, with null selection arguments. An id
            // of 42 gives the clause activity_id=42 and removes every position row with that id.
            cr.delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + activityId, null);
        }

    }

    /**
     * Compacts the database and stores the time of the maintenance.
     */
    private class DatabaseMaintenanceTask implements Runnable {

        @Override
        public void run() {
            // The running flag is raised before any database work, and the finally block lowers it
            // again whether the vacuum succeeds or throws.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
            try {
                ContentResolver cr = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                // The VACUUM method goes through ContentResolver.call on the provider's call URI,
                // so no query or cursor is used.
                cr.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
                SharedPreferences.Editor editor = prefs.edit();
                // The timestamp is written only after the call returns. A failed vacuum therefore
                // leaves the previous maintenance time in place.
                editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                // apply() commits the preference edit asynchronously instead of blocking this
                // thread as commit() would.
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

            try {
                // Any exception from saveRunToDatabase is caught and only logged as a warning, so
                // it never propagates to whatever thread runs this task.
                saveRunToDatabase();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }

    }

    private class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(logTag, "locale changed, nuovo locale: " + getResources().getConfiguration().locale.toString());
            // Speech output is reinitialised first. It runs even when appSettings is null, while
            // the interval-type steps below are skipped in that case.
            reinitTts();
            if (appSettings != null) {
                // Interval types are reloaded, then reset, then loaded, in that order, with the
                // receiver's context.
                appSettings.reloadIntervalTypes(context);
                appSettings.resetIntervalTypes(context);
                appSettings.loadIntervalTypes(context);
                if (dbExecutor != null) {
                    // The activities cache refresh is queued on the database executor. If that
                    // executor is null, the refresh is skipped and only a warning is logged.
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
            // The list of heart samples is reduced to one Double by TrackerUtils.averageAltitude
            // with false as its second argument.
            this.heartRate = TrackerUtils.averageAltitude(heart, false);
            // A positive receiveTime is used as the clock reading. Zero or a negative value falls
            // back to SystemClock.elapsedRealtime(). In both cases the training interval store's
            // paused time is subtracted, so receiveTime 120000 with 20000 paused gives an
            // elapsedTime of 100000.
            if (receiveTime > 0) {
                this.elapsedTime = receiveTime - appSettings.getTrainingIntervalStore().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPausedTime();
            }
        }

        /**
         * This constructor matches the list-based one, except that it takes a heart rate that is
         * already a single value, which may be null.
         */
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
            // The location, elapsed time and heart rate fixed at construction are passed to
            // savePosition when the task runs, not when it is created.
            savePosition(location, elapsedTime, heartRate);
        }

    }
}
