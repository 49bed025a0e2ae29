/*
 * A background Android service whose inner Runnable tasks do work on the app's content provider
 * and settings. The tasks delete the stored positions of one activity, ask the provider to vacuum
 * its database, save a location fix, or clear executed training plans. They share the AppSettings
 * singleton, which holds the maintenance-running flag and the activity state whose paused time
 * shifts each location timestamp. Each task reaches the provider through the service's
 * ContentResolver.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LapInterval;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.PrePostActivityInterval;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model2.WorkoutRepetition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RunGpsService extends Service {
    private static final String logTag;
    private AppPreferences preferences;
    private com.google.android.gms.location.d_2 locationCallback;
    /**
     * Process-wide settings instance: the tasks read the activity state's paused time and set the
     * maintenance flag through it.
     */
    private final AppSettings appSettings = AppSettings.getInstance();
    private double calories = 0.0;
    private LastLocationCache lastSavedData;
    private final AtomicBoolean processingFlag;
    private final AtomicInteger pendingTasks;
    private SpeedTracker speedTracker;

    /**
     * Removes every stored position whose activity_id equals the given id, with a single delete on
     * the positions URI.
     */
    private class CancelActivityPositionsRunnable implements Runnable
    {
        private final long activityId;

        public CancelActivityPositionsRunnable(long activity)
        {
            this.activityId = activity;
        }

        @Override
        public void run()
        {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + activityId + " threadId: " + Thread.currentThread().getId());
            // The id is a long, so joining it into the selection gives a plain numeric filter, and
            // no selection arguments are needed.
            getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + activityId, null);
        }
    }

    private class DatabaseMaintenanceTask implements Runnable
    {
        @Override
        public void run()
        {
            // The flag is raised before the vacuum so that other code can see maintenance is under
            // way, and the finally block clears it even if the call throws.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);

            try
            {
                ContentResolver resolver = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
                // The timestamp is written only after the VACUUM call returns normally, so a
                // failed run keeps the previous maintenance time.
                prefsEditor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                prefsEditor.apply();
                Log.d(logTag, "setting aggiornato");
            } catch (Exception e)
            {
                // Exceptions are logged and not rethrown, so a failed vacuum does not propagate
                // out of run.
                Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
            } finally
            {
                appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
            }
        }
    }

    /**
     * Captures a location fix and a pause-adjusted time when it is built, then hands both to
     * savePosition when run.
     */
    private class LocationUpdateTask implements Runnable
    {
        private final Location location;
        private final Double averageAltitude;
        private final long eventTime;

        public LocationUpdateTask(Location location, ArrayList<Double> positionAltitudes, long eventTime)
        {
            this.location = location;
            this.averageAltitude = TrackerUtils.averageAltitude(positionAltitudes, false);

            // A positive eventTime is used as given, while zero or a negative value falls back to
            // the current elapsed realtime. Either way the paused time is subtracted: an eventTime
            // of 100000 ms with 15000 ms paused gives 85000 ms.
            if(eventTime > 0)
                this.eventTime = eventTime - appSettings.getActivityState().getPausedTime();
            else
                this.eventTime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getPausedTime();
        }

        /**
         * Works like the list constructor, but takes an average altitude that is already computed;
         * being a boxed Double, it can be null.
         */
        public LocationUpdateTask(Location location, Double averageAltitude, long eventTime)
        {
            this.location = location;
            this.averageAltitude = averageAltitude;

            // Paused time is read when the task is built, not when it runs, so a pause that starts
            // later does not change this fix's time.
            if(eventTime > 0)
                this.eventTime = eventTime - appSettings.getActivityState().getPausedTime();
            else
                this.eventTime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getPausedTime();
        }

        @Override
        public void run()
        {
            savePosition(location, eventTime, averageAltitude);
        }
    }

    private class CleanExecutedTrainingsTask implements Runnable
    {
        @Override
        public void run()
        {
            ContentResolver resolver = getContentResolver();

            try
            {
                // The provider does the cleanup through a named call, and any failure is only
                // logged.
                resolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch(Exception e)
            {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }
}
