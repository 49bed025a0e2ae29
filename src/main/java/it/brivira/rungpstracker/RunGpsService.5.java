/*
 * Android service state for tracking a run: timing, distance, calories, overall and lap speeds,
 * and heart-rate and cadence sums are kept in fields. Work is split into small runnables. One
 * saves the current run to the database and swallows its failures. The other deletes every stored
 * position of one activity through the content provider. A broadcast receiver reacts when
 * text-to-speech data has been installed and reinitialises speech only if the speech settings ask
 * for it.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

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

    private static final Handler mainHandler;

    private com.google.android.gms.location.d_2 locationCallback;
    private LastLocationCache lastLocationCache;
    private long currentTime = 0;

    private long lastPositionTime = 0;
    private float actualSpeed = 0;
    private AppPreferences activity;
    private final AntPluginPcc.IDeviceStateChangeReceiver antDeviceStateReceiver;

    /**
     * Any Exception from saveRunToDatabase is logged as a warning with its message and not
     * rethrown, so a failed save does not propagate into whatever thread or handler runs this
     * task.
     */
    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                saveRunToDatabase();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }

    private class CancelActivityPositionsRunnable implements Runnable {
        private final long aId;

        /**
         * The activity id is fixed at construction, so each instance clears exactly one activity.
         */
        public CancelActivityPositionsRunnable(long aId) {
            this.aId = aId;
        }

        @Override
        public void run() {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + aId + " threadId: " + Thread.currentThread().getId());
            // The where clause is built by string concatenation, for example aId 42 gives
            // "activity_id=42", and no selection arguments are passed.
            getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + aId, null);
        }
    }
    private com.google.android.gms.location.b_2 locationClient;

    private long startTime = 0;
    private float distance = 0;
    private double calories = 0;
    private int lastIndex = -1;
    private float averageSpeed = 0;
    private float lapSpeed = 0;
    private float lapDistance = 0;
    private String lastMessage = null;
    /**
     * The counter starts at zero and is atomic, so updates from several threads are not lost.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * These running totals are longs, which leaves room for many summed samples before overflow.
     */
    private long globalHeartRateSum = 0;
    private long cadenceSum = 0;
    private long pauseStartTime;


    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            // Reinitialisation happens only when the speech settings report it is required;
            // otherwise the broadcast is just logged.
            if (appSettings.getSpeechSettings().isReinitRequired()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

}
