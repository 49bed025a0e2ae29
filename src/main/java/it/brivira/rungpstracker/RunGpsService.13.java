/*
 * Service state for a GPS run tracker, with runnables that do content-provider work: cleaning
 * executed training plans, deleting one activity's positions, vacuuming the database and recording
 * when that happened, and saving run data. A broadcast receiver re-initialises text-to-speech once
 * its data is installed. The tasks reach the provider through ContentResolver.call with a
 * method-name string, or through delete with a selection. The maintenance task raises a running
 * flag for the length of its work. The fields hold run timing, average speed, accumulated
 * elevation and the collected locations.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.utils.AppUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RunGpsService extends Service {
    private static final String logTag;
    private AppPreferences activity;
    private long startTime = 0;
    private long pauseTime = 0;
    private float averageSpeed = 0;
    private float accumulatedElevation = 0;
    /**
     * Final reference, so the list object itself is never replaced; only its contents change.
     */
    private final ArrayList<Location> locations = new ArrayList<>();
    private AtomicBoolean paused;
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.location.d_2 locationCallback;
    private final AtomicInteger heartRateReady;
    private final AtomicInteger cadenceGattStateCounter = new AtomicInteger(0);
    private final AtomicInteger cadenceReady;

    /**
     * Asks the provider to run its CLEAN_EXECUTED_TRAININGS call. Null argument and extras are
     * passed, so the method name alone selects the action.
     */
    private class CleanExecutedTrainingsTask implements Runnable {
        @Override
        public void run() {
            ContentResolver resolver = getContentResolver();
            try {
                resolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch (Exception ex) {
                // A failure is logged with its message and not rethrown, so run returns normally.
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + ex.getMessage());
            }
        }
    }

    private class CancelActivityPositionsRunnable implements Runnable {
        /**
         * Fixed at construction, so the runnable always deletes the rows of the activity it was
         * created for, whenever it runs.
         */
        private final long activityId;

        public CancelActivityPositionsRunnable(long activityId) {
            this.activityId = activityId;
        }

        @Override
        public void run() {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + activityId + " threadId: " + Thread.currentThread().getId());
            // The selection is built by concatenating the id; for example, activityId 42 gives
            // "activity_id=42". No selection arguments are used, and the returned row count is
            // ignored.
            getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + activityId, null);
        }
    }

    private class DatabaseMaintenanceTask implements Runnable {
        @Override
        public void run() {
            // The flag is set before any work and cleared in the finally block, so it returns to
            // false whether the vacuum succeeds or throws.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);

            try {
                ContentResolver resolver = getContentResolver();

                Log.d(logTag, "inizio vacuum rungps content provider");
                resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");

                // This is reached only if VACUUM returned without an exception, so a failed vacuum
                // leaves the previous maintenance timestamp untouched. apply() writes the value
                // asynchronously.
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
                prefs.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                prefs.apply();

                Log.d(logTag, "setting aggiornato");
            } catch (Exception ex) {
                Log.w(logTag, "eccezione manuetenzione db: " + ex.getMessage());
            } finally {
                appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
            }

        }
    }

    private class TtsDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");

            // TTS is re-initialised only when speech is enabled; otherwise the broadcast just logs
            // that no re-init is needed.
            if (appSettings.getSpeechSettings().isEnabled()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                // Any exception from saving is caught and only its message is logged, so the
                // runnable returns normally to whatever ran it.
                saveRunToDatabase();
            } catch (Exception ex) {
                Log.w(logTag, "eccezione aggiornamento running data: " + ex.getMessage());
            }

        }
    }

}
