/*
 * Android Service holding running-workout figures, ANT+ scan results and Google location client
 * objects, plus a Runnable that asks the app's content provider to remove executed training plans.
 * That Runnable is an inner class, so it uses its enclosing service's content resolver and must be
 * created from a service instance.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.app.Service;
import android.bluetooth.BluetoothGattCallback;
import android.content.ContentResolver;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RunGpsService extends Service  {

    // Log tag
    private static final String logTag;

    private com.google.android.gms.location.d_2 locationCallback;
    private AppPreferences activity;

    /**
     * Start time, distance, calories and average speed start at zero; cadence and intervalCount,
     * as int fields, also default to zero.
     */
    private long startTime = 0;
    private float distance = 0;
    private double calories = 0;
    private int cadence;
    private int intervalCount;
    private float averageSpeed = 0;
    /**
     * Final and created empty, so scan results are added or cleared in place rather than by
     * replacing the list.
     */
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> scanResultDevices = new ArrayList<>();

    private com.google.android.gms.location.b_2 locationClient;


    /**
     * Removes the executed training plans through the content provider.
     */
    private class CleanExecutedTrainingsTask implements Runnable {

        @Override
        public void run() {
            ContentResolver contentResolver = getContentResolver();
            try {
                // Sends the method name with null argument and extras; the returned Bundle is
                // ignored.
                contentResolver.call(RunGpsContentProvider.CALL_URI,
                        "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch (Exception e) {
                // Any exception is logged as a warning with only its message, so run() returns
                // normally instead of throwing on the caller's thread.
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }


}
