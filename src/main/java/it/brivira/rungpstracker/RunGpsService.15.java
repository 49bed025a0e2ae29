/*
 * Runnable tasks and a broadcast receiver that each carry out one job of the tracking service away
 * from its main flow: a database vacuum through the content provider, saving the run, storing one
 * position, clearing executed training plans, loading profiles and refreshing the activity cache.
 * A separate receiver reinitialises text-to-speech once its data is installed. The tasks share the
 * service's appSettings and logTag, and most of them reach service methods through the outer
 * instance. The maintenance, run-saving and training-cleanup tasks catch exceptions and only log
 * them, while the other tasks let exceptions propagate to whoever runs them.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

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

public class RunGpsService extends Service
{
    //region Fields
    private static final String logTag;
    private static final Handler mainHandler;
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.location.d_2 locationCallback;
    private long startTime = 0;
    private long pauseTime = 0;
    private float lastDistance = 0;
    private double calories = 0;
    private float accumulatedDistance = 0;
    private float accumulatedElevation = 0;
    /**
     * An AtomicInteger, so it can be changed from several threads without extra locking.
     */
    private final AtomicInteger scanCount = new AtomicInteger(0);
    private long executedTrainingId = -1;
    private long cadenceSum = 0;
    private long lastAnnounceTime;
    private boolean autoPauseEnabled; // flag che indica se la posizione va interpolata
    //endregion

    private class DatabaseMaintenanceTask implements Runnable {
        @Override
        public void run() {
            // The flag is raised before any work, and the finally block clears it again even when
            // the vacuum throws, so it does not stay set after a failure.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
            try
            {
                ContentResolver contentResolver = getContentResolver();

                // vacuum
                Log.d(logTag, "inizio vacuum rungps content provider");
                // The provider handles the method name "VACUUM" and gets no argument and no
                // extras.
                contentResolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");

                // setting per la data di vacuuming
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
                SharedPreferences.Editor editor = prefs.edit();
                // The timestamp is written only after the vacuum call returns without an
                // exception, so a failed vacuum keeps the previous date. apply() writes to disk in
                // the background.
                editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                editor.apply();
                Log.d(logTag, "setting aggiornato");
            }
            catch (Exception e)
            {
                // Any exception ends the task with only its message logged, and nothing is
                // retried.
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
            try
            {
                // An exception from the save is logged and swallowed, so the thread running this
                // task is not interrupted by it.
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
        /**
         * Computed in the constructor, so it reflects when the task was created, not when run() is
         * executed.
         */
        private final long elapsedTime;
        private final Double heartRate;

        public LocationUpdateTask(Location l, ArrayList<Double> hrList, long elapsedTime)
        {
            location = l;
            // The list of readings is reduced to a single Double by TrackerUtils.averageAltitude
            // with false as its flag.
            heartRate = TrackerUtils.averageAltitude(hrList, false);

            // A positive elapsedTime is taken as a time on the same clock as the base time. Zero
            // or a negative value falls back to the current elapsedRealtime(). For example, a base
            // time of 10000 and a passed value of 25000 store 15000.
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
         * Same as the other constructor, except the heart-rate value is given already reduced to
         * one value.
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
            // The position is saved with the time relative to the training's base time, not the
            // absolute clock value.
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

    // pulizia dei piani di allenamento eseguiti
    private class CleanExecutedTrainingsTask implements Runnable
    {
        @Override
        public void run()
        {
            ContentResolver contentResolver = getContentResolver();
            try
            {
                // A failure here is logged and the cleanup is not retried by this task.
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
            // The thread id is logged so the log shows which thread ran the search. The search
            // itself happens in refreshActivityCache().
            refreshActivityCache();
        }
    }
}
