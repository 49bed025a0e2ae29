/*
 * Keeps the live figures of a run in memory: start and current times, distance, calories, average
 * and actual speed, accumulated distance and elevation, altitude, heart-rate and cadence sums, and
 * the list of received locations. Nested Runnables package single jobs. One vacuums the database
 * through the content provider and records when that finished. One saves the run summary and one
 * saves a position with heart rate and pause-corrected elapsed time. Another refreshes application
 * state, and a broadcast receiver reinitialises text-to-speech once speech data is installed.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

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

    private com.google.android.gms.location.b_2 locationClient;
    private long startTime = 0;
    private float lastDistance = 0;
    private float distance = 0;
    private double calories = 0;
    private float averageSpeed = 0;
    private float accumulatedDistance = 0;
    private float accumulatedElevation = 0;
    /**
     * Held in an AtomicLong, unlike the plain float totals, so it can be read and replaced without
     * locking.
     */
    private AtomicLong altitude = new AtomicLong(0);
    private float actualSpeed = 0;
    private final ArrayList<Location> locations = new ArrayList<>();
    private long lastPositionTime = 0;
    private long currentTime = 0;

    // id allenamento eseguito
    private long executedTrainingId = -1;

    private long globalHeartRateSum = 0;

    private long cadenceSum = 0;
    private final AtomicInteger heartRateReady;
    private final AtomicInteger cadenceReady;

    /**
     * Raises the maintenance-running flag in the settings for the whole vacuum; the finally block
     * lowers it on both success and failure.
     */
    private final class DatabaseMaintenanceTask implements Runnable
    {
        @Override
        public void run()
        {
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);

            try
            {
                ContentResolver mContentResolver = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                // ContentResolver.call hands the method name "VACUUM" to the provider behind
                // CALL_URI, which performs the work.
                mContentResolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");

                // The timestamp is written only after the call returns without throwing, so a
                // failed vacuum keeps the previous maintenance time; apply() commits the edit
                // asynchronously.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                edit.apply();
                Log.d(logTag, "setting aggiornato");
            }
            catch (Exception ex)
            {
                // Errors are logged and swallowed, so run() always returns normally and the
                // finally block still clears the flag.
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
        /**
         * Location, heart rate and elapsed time are fixed at construction, so the task saves the
         * values current when it was created, not when it runs.
         */
        private final Location location;
        private final Double heartRate;
        private final long elapsedTime;

        /**
         * Heart rate is the average of the collected samples from TrackerUtils.average.
         */
        public LocationUpdateTask(Location location, ArrayList<Double> values, long elapsedTime)
        {
            this.location = location;

            heartRate = TrackerUtils.average(values, false);
            // A positive elapsed time is corrected by the pause duration: 600000 ms with 120000 ms
            // paused gives 480000 ms; zero or negative falls back to elapsedRealtime (time since
            // boot) minus the pause.
            if (elapsedTime > 0)
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getPauseDuration();
            else
                this.elapsedTime = (SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getPauseDuration());
        }

        /**
         * Same as the list constructor but takes one ready heart-rate value, which may be null
         * since it is a boxed Double.
         */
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
            // Passes the application context rather than the service, so the refresh works with a
            // context not tied to this service instance.
            appSettings.refreshState(getApplicationContext());
        }
    }

    private final class TtsDataReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(logTag,"dati tts installati");
            // Reinitialises only when the speech settings request it; otherwise the broadcast just
            // logs and is ignored.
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
}
