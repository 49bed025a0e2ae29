/*
 * An Android Service that holds the state of one tracking session (start and pause times, speed,
 * distance, cadence, heart rate and climbed elevation) together with the links to its data
 * sources: a location client, Bluetooth GATT connections for heart-rate and cadence sensors, and
 * ANT+ plugin handles and scan controllers for the same two sensor kinds. Background work is split
 * into small Runnable inner classes that keep no state of their own. They act only through the
 * outer service, its AppState instance or the app's content provider. A broadcast receiver
 * reinitializes text-to-speech after its data is installed.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import it.brivira.rungpstracker.common.BleUuids;
import it.brivira.rungpstracker.common.model.SessionInfo;
import it.brivira.rungpstracker.utils.CadenceUuids;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RunGpsService extends Service {
    private static final String logTag;
    private static final Handler mainHandler;

    private com.google.android.gms.location.b_2 mLocationClient;
    private com.google.android.gms.location.d_2 mLocationCallback;

    /**
     * Binder per l'interazione con il Service.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Obtained once from AppState.getInstance(); every inner task below reads or changes state
     * through this same reference, so what they set is visible wherever that instance is used.
     */
    private final AppState mAppState = AppState.getInstance();

    // WakeLock per tenere attiva la CPU
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Stays null until a session is assigned.
     */
    private SessionInfo mSessionInfo = null;
    private long mTrainingStartTime = 0L;
    private long mPauseTime = 0L;
    private float mCurrentSpeed = 0.0F;
    private double mPreviousDistance = 0.0;
    /**
     * Atomic because cadence values can be written from sensor callback threads and read
     * elsewhere; AtomicInteger gives visible, lock-free reads and writes across threads.
     */
    private final AtomicInteger mCurrentCadence = new AtomicInteger(0);
    /**
     * Holds -1 before any heart-rate state has been stored.
     */
    private int mHeartRateLastState = -1;
    private float accumulatedElevation = 0.0F;

    private long mLastLocationTime = 0L;

    //attributi bluetooth
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mHeartRateGatt = null;
    /**
     * Connection state of the heart-rate GATT link, kept atomic since Bluetooth callbacks run off
     * the main thread.
     */
    private final AtomicInteger mHeartRateBluetoothState = new AtomicInteger(0);
    private String mHeartRateDeviceAddress = null;
    private BluetoothGatt mCadenceGatt = null;
    private final AtomicInteger mCadenceBluetoothState = new AtomicInteger(0);
    private String mCadenceDeviceAddress = null;

    //dati ant plus heart rate
    private AntPlusHeartRatePcc mAntHrPcc = null;
    private PccReleaseHandle<AntPlusHeartRatePcc> mAntReleaseHandle = null;
    private AsyncScanController<AntPlusHeartRatePcc> mAntHrScanCtrl = null;
    /**
     * Devices found by the ANT+ heart-rate scan; the list object is final, so it is filled and
     * cleared in place rather than replaced.
     */
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> mHeartRateAntScanResults = new ArrayList<>();

    //dati ant plus cadenza
    private AntPlusBikeCadencePcc mAntCadencePcc = null;
    private PccReleaseHandle<AntPlusBikeCadencePcc> mAntCadenceReleaseHandle = null;
    private AsyncScanController<AntPlusBikeCadencePcc> mAntCadenceScanCtrl = null;
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> mAntCadenceScanResults = new ArrayList<>();

    /**
     * Holds -1 while no executed training id has been assigned.
     */
    private long mExecutedTrainingId = -1L;

    private long mLastHeartRateTime;

    private BluetoothGattCharacteristic mCadenceCharacteristic;
    private int mCadenceFirstRevTime;
    private int mCadenceLastRevCount;
    private BluetoothGattCallback mCadenceGattCallback2;

    // receiver risultati scan cadenza
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> mAntBikeCadenceResultReceiver;
    // stato sensore cadenza
    private final AntPluginPcc.IDeviceStateChangeReceiver mAntCadenceStateReceiver;
    // receiver risultati scan heart rate
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mHeartRatePccResultReceiver;
    // stato heart rate
    private final AntPluginPcc.IDeviceStateChangeReceiver mAntHrStateReceiver;

    /**
     * Sets the maintenance flag in AppState, asks the content provider to run "VACUUM", then
     * stores the completion time. The finally block clears the flag whether the vacuum succeeds or
     * throws, so a failure never leaves maintenance marked as running.
     */
    private class DatabaseMaintenanceTask implements Runnable {
        @Override
        public void run() {
            mAppState.setDatabaseMaintenanceRunning(true, RunGpsService.this);
            try {
                ContentResolver contentResolver = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                contentResolver.call(RunGpsContentProvider.CONTENT_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
                // Reached only if the vacuum call returned without throwing, so the timestamp
                // records only successful runs; it is in epoch milliseconds and apply() writes it
                // asynchronously.
                editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                editor.apply();
                Log.d(logTag, "setting aggiornato");
            } catch (Exception e) {
                Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
            } finally {
                mAppState.setDatabaseMaintenanceRunning(false, RunGpsService.this);
            }
        }
    }

    /**
     * Wraps updateRunningData() so any exception is logged as a warning instead of propagating out
     * of run().
     */
    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                updateRunningData();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }

    private class GlobalStateRefreshTask implements Runnable {
        @Override
        public void run() {
            // Passes the application context, which outlives this service.
            mAppState.refresh(getApplicationContext());
        }
    }

    /**
     * Asks the content provider to run "CLEAN_EXECUTED_TRAININGS"; a failure is only logged, and
     * nothing retries it.
     */
    private class CleanExecutedTrainingsTask implements Runnable {
        @Override
        public void run() {
            ContentResolver contentResolver = getContentResolver();
            try {
                contentResolver.call(RunGpsContentProvider.CONTENT_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch (Exception e) {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }

    /**
     * Unlike the maintenance and cleaning tasks, this one has no try block, so an exception from
     * reloadEquipment propagates out of run().
     */
    private class EquipmentReloadTask implements Runnable {
        @Override
        public void run() {
            Log.d(logTag, "inizio reload attrezzature");
            mAppState.reloadEquipment(RunGpsService.this);
            Log.d(logTag, "attrezzature ricaricate");
        }
    }

    /**
     * Reacts to broadcasts by checking the TTS helper: it reinitializes only when
     * needsReinitialization() reports true, so an engine that already works is left as it is.
     */
    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            if (mAppState.getTtsHelper().needsReinitialization()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }
}
