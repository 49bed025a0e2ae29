package it.brivira.rungpstracker;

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

/**
 * Service that owns the heart-rate and cadence sensor links, over Bluetooth LE or ANT+, and the
 * location-update switching. Each sensor keeps one saved address plus a sensor type in the
 * training intervals: 0 means none, 1 means Bluetooth and 2 means ANT+.
 */
public class RunGpsService extends Service {
    private static final String logTag;
    private static final Handler mainHandler;

    private com.google.android.gms.location.b_2 mLocationClient;
    private com.google.android.gms.location.d_2 mLocationCallback;

    /**
     * Binder per l'interazione con il Service.
     */
    private final IBinder mBinder = new LocalBinder();
    private final AppState mAppState = AppState.getInstance();

    // WakeLock per tenere attiva la CPU
    private PowerManager.WakeLock mWakeLock = null;

    private SessionInfo mSessionInfo = null;
    private long mTrainingStartTime = 0L;
    private long mPauseTime = 0L;
    private float mCurrentSpeed = 0.0F;
    private double mPreviousDistance = 0.0;
    private final AtomicInteger mCurrentCadence = new AtomicInteger(0);
    private int mHeartRateLastState = -1;

    private float accumulatedDistance = 0.0F;
    private float accumulatedElevation = 0.0F;

    private long mLastLocationTime = 0L;

    //attributi bluetooth
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mHeartRateGatt = null;
    private final AtomicInteger mHeartRateBluetoothState = new AtomicInteger(0);
    private String mHeartRateDeviceAddress = null;
    private BluetoothGatt mCadenceGatt = null;
    private final AtomicInteger mCadenceBluetoothState = new AtomicInteger(0);
    private String mCadenceDeviceAddress = null;

    //dati ant plus heart rate
    private AntPlusHeartRatePcc mAntHrPcc = null;
    private PccReleaseHandle<AntPlusHeartRatePcc> mAntReleaseHandle = null;
    private AsyncScanController<AntPlusHeartRatePcc> mAntHrScanCtrl = null;
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> mHeartRateAntScanResults = new ArrayList<>();

    //dati ant plus cadenza
    private AntPlusBikeCadencePcc mAntCadencePcc = null;
    private PccReleaseHandle<AntPlusBikeCadencePcc> mAntCadenceReleaseHandle = null;
    private AsyncScanController<AntPlusBikeCadencePcc> mAntCadenceScanCtrl = null;
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> mAntCadenceScanResults = new ArrayList<>();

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

    private class DatabaseMaintenanceTask implements Runnable {
        @Override
        public void run() {
            // The running flag is set before the vacuum, and the finally block clears it even when
            // the call throws.
            mAppState.setDatabaseMaintenanceRunning(true, RunGpsService.this);
            try {
                ContentResolver contentResolver = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                contentResolver.call(RunGpsContentProvider.CONTENT_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
                // The last-maintenance time is saved only after the vacuum call returns normally.
                // A failed run leaves the old time in place.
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

    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                // Failures are logged and not rethrown, so one bad update does not escape run().
                updateRunningData();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }

    private class GlobalStateRefreshTask implements Runnable {
        @Override
        public void run() {
            mAppState.refresh(getApplicationContext());
        }
    }

    private class CleanExecutedTrainingsTask implements Runnable {
        @Override
        public void run() {
            ContentResolver contentResolver = getContentResolver();
            try {
                // A failed cleanup is only logged, and the caller gets no signal of it.
                contentResolver.call(RunGpsContentProvider.CONTENT_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch (Exception e) {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }

    private class ActiveTrainingPlanTask implements Runnable {
        @Override
        public void run() {
            Log.d(logTag, "cerco piano di allenamento attivo, threadId: " + Thread.currentThread().getId());
            loadActiveTrainingPlan();
        }
    }

    private class EquipmentReloadTask implements Runnable {
        @Override
        public void run() {
            Log.d(logTag, "inizio reload attrezzature");
            mAppState.reloadEquipment(RunGpsService.this);
            Log.d(logTag, "attrezzature ricaricate");
        }
    }

    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            // After TTS data is installed, the engine is reinitialised only when the helper
            // reports that it needs it.
            if (mAppState.getTtsHelper().needsReinitialization()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    public void startCadenceScan() {
        releaseAntCadence(false);
        int currentPluginVer = AntPluginPcc.getInstalledPluginsVersionNumber(getApplicationContext());
        // Below 10800 the plugin counts as missing or too old. The cadence link is then torn down
        // and the activity is told that no ANT+ sensors are available.
        if (currentPluginVer < 10800) {
            //plugin non installato o con versione non compatibile
            Log.w(logTag, "ant plus plugin troppo vecchio o non installato versione: " + currentPluginVer);
            handleAntCadenceDisconnect(false);
            sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER");// segnalo ad act che sensori non disponibili
            return;
        }
        // The scan controller is requested 2 s after the release above. If mainHandler is null, no
        // scan starts and nothing is broadcast.
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAntCadenceScanCtrl = AntPlusBikeCadencePcc.requestAsyncScanController(getApplicationContext(), 0, new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver() {
                        @Override
                        public void onSearchStopped(RequestAccessResult resultCode) {
                            Log.d(logTag, "on antplus cadence search stopped");
                            // A stopped search goes to the same receiver as an access result, with
                            // a null PCC and a DEAD state.
                            RunGpsService.this.mAntBikeCadenceResultReceiver.onResultReceived(null, resultCode, DeviceState.DEAD);
                        }

                        @Override
                        public void onSearchResult(AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo result) {
                            if (result == null) return;
                            AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = result.resultInfo;
                            if (deviceInfo == null) return;
                            Log.d(logTag, "nuovo risultato ricerca sensore cadenza, deviceId: " + deviceInfo.getAntDeviceNumber() + " deviceName: " + deviceInfo.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                            // Results are de-duplicated by ANT device number, so a sensor that
                            // reports repeatedly is listed and broadcast only once.
                            for (AsyncScanController.AsyncScanResultDeviceInfo info : RunGpsService.this.mAntCadenceScanResults) {
                                if (info.getAntDeviceNumber() == deviceInfo.getAntDeviceNumber()) {
                                    Log.d(logTag, "device già presente in lista");
                                    return;
                                }
                            }
                            RunGpsService.this.mAntCadenceScanResults.add(deviceInfo);
                            sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DEVICE_FOUND");
                        }
                    });
                }
            }, 2000);
        }
    }

    public void startHeartRateScan() {
        releaseAntHeartRate(false);
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAntHrScanCtrl = AntPlusHeartRatePcc.requestAsyncScanController(getApplicationContext(), 0, new AsyncScanController.IAsyncScanResultReceiver() {
                        @Override
                        public void onSearchStopped(RequestAccessResult resultCode) {
                            Log.d(logTag, "on antplus search stopped");
                            // A stopped search is forwarded as an access result with a null PCC
                            // and a DEAD state.
                            RunGpsService.this.mHeartRatePccResultReceiver.onResultReceived(null, resultCode, DeviceState.DEAD);
                        }

                        @Override
                        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo result) {
                            if (result == null) return;
                            Log.d(logTag, "nuovo risultato ricerca, deviceId: " + result.getAntDeviceNumber() + " deviceName: " + result.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                            // A device number already in the list is ignored, so each heart-rate
                            // sensor triggers the found broadcast only once.
                            for (AsyncScanController.AsyncScanResultDeviceInfo info : RunGpsService.this.mHeartRateAntScanResults) {
                                if (info.getAntDeviceNumber() == result.getAntDeviceNumber()) {
                                    Log.d(logTag, "device già presente in lista");
                                    return;
                                }
                            }
                            RunGpsService.this.mHeartRateAntScanResults.add(result);
                            sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DEVICE_FOUND");
                        }
                    });
                }
            }, 2000);
        }
    }

    public void connectCadenceAnt(AsyncScanController.AsyncScanResultDeviceInfo result) {
        if (mAntCadenceScanCtrl != null) {
            try {
                this.mAppState.setLapCount(1);
                // The saved cadence address is the ANT device number written as a decimal string,
                // and the sensor type becomes 2 (ANT+).
                mCadenceDeviceAddress = String.valueOf(result.getAntDeviceNumber());
                mAppState.getTrainingIntervals().setCadenceSensorType(2);
                mAppState.getTrainingIntervals().saveCadenceSensorAddress(mCadenceDeviceAddress, getApplicationContext());
                mAntCadenceReleaseHandle = mAntCadenceScanCtrl.requestDeviceAccess(result, new AntPluginPcc.IPluginAccessResultReceiver() {

                    @Override
                    public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        handleResult((AntPlusBikeCadencePcc) result, resultCode, initialDeviceState);
                    }

                    public void handleResult(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        // Only SEARCH_TIMEOUT is handled here as a disconnect. Every other result
                        // code, failures included, goes to mAntBikeCadenceResultReceiver.
                        if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            Log.w(logTag, "timeout connessione ad apparato cadenza ant plus");
                            handleAntCadenceDisconnect(true);
                        } else {
                            Log.d(logTag, "connessione a device cadenza antplus ok");
                            RunGpsService.this.mAntBikeCadenceResultReceiver.onResultReceived(result, resultCode, initialDeviceState);
                        }
                    }
                }, mAntCadenceStateReceiver);
            } catch (Exception e) {
                Log.w(logTag, "impossibile connettersi a periferica cadenza ant plus: " + e.getMessage());
                handleAntCadenceDisconnect(true);
            }
        } else {
            Log.w(logTag, "mAntBcScanCtrl null, impossibile connettersi a device cadenza ant plus");
            handleAntCadenceDisconnect(true);
        }
    }

    public void connectHeartRateAnt(AsyncScanController.AsyncScanResultDeviceInfo result) {
        if (mAntHrScanCtrl != null) {
            try {
                this.mAppState.setPlaybackIndex(1);
                // The saved heart-rate address is the ANT device number as a decimal string, and
                // the sensor type becomes 2 (ANT+).
                mHeartRateDeviceAddress = String.valueOf(result.getAntDeviceNumber());
                mAppState.getTrainingIntervals().setHeartRateSensorType(2);
                mAppState.getTrainingIntervals().saveHeartRateSensorAddress(mHeartRateDeviceAddress, getApplicationContext());
                mAntReleaseHandle = mAntHrScanCtrl.requestDeviceAccess(result, new AntPluginPcc.IPluginAccessResultReceiver() {

                    @Override
                    public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        handleResult((AntPlusHeartRatePcc) result, resultCode, initialDeviceState);
                    }

                    public void handleResult(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        // Only a search timeout is treated as a disconnect here. All other result
                        // codes are passed to mHeartRatePccResultReceiver unchanged.
                        if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            Log.w(logTag, "timeout connessione ad apparato ant plus");
                            handleAntHeartRateDisconnect(true);
                        } else {
                            Log.d(logTag, "connessione a device antplus ok");
                            RunGpsService.this.mHeartRatePccResultReceiver.onResultReceived(result, resultCode, initialDeviceState);
                        }
                    }
                }, mAntHrStateReceiver);
            } catch (Exception e) {
                Log.w(logTag, "impossibile connettersi a periferica ant plus: " + e.getMessage());
                handleAntHeartRateDisconnect(true);
            }
        } else {
            Log.w(logTag, "mAntHrScanCtrl null, impossibile connettersi a device ant plus");
            handleAntHeartRateDisconnect(true);
        }
    }

    public void disconnectCadenceSensor() {
        Log.d(logTag, "disconnetto periferica ant plus cadenza e resetto indirizzo salvato");
        // The saved address and the type are cleared before the release, so a later reconnect does
        // not pick up this sensor again.
        mCadenceDeviceAddress = null;
        mAppState.getTrainingIntervals().setCadenceSensorType(0);
        mAppState.getTrainingIntervals().saveCadenceSensorAddress(mCadenceDeviceAddress, getApplicationContext());
        releaseAntCadence(true);
    }

    public void disconnectHeartRateSensor() {
        Log.d(logTag, "disconnetto periferica ant plus e resetto indirizzo salvato");
        mHeartRateDeviceAddress = null;
        mAppState.getTrainingIntervals().setHeartRateSensorType(0);
        mAppState.getTrainingIntervals().saveHeartRateSensorAddress(mHeartRateDeviceAddress, getApplicationContext());
        releaseAntHeartRate(true);
    }

    public AntPlusBikeCadencePcc getCadencePcc() {
        // The cadence PCC is handed out only while the app state's lap count equals 2.
        // connectCadenceAnt sets it to 1 before asking for access, so callers get null until the
        // value becomes 2.
        return mAppState.getLapCount() == 2 ? mAntCadencePcc : null;
    }

    public AntPlusHeartRatePcc getHeartRatePcc() {
        // Same rule as getCadencePcc, but keyed on the playback index: the heart-rate PCC is
        // returned only when it equals 2, and connectHeartRateAnt sets it to 1.
        return mAppState.getPlaybackIndex() == 2 ? mAntHrPcc : null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initBluetoothAdapter() {
        // Below API 18 the adapter is never looked up, so getBluetoothAdapter returns null there,
        // just as it does on devices without Bluetooth.
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter != null) {
                Log.d(logTag, "bluetooth adapter ricavato");
            } else {
                Log.w(logTag, "impossibile ricavare bluetooth adapter");
            }
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    private void checkLocationUpdates() {
        if (mAppState == null) {
            Log.w(logTag, "global state null su location updates status receiver");
            return;
        }
        // Updates are kept only while some location flag is set and no data is available yet. In
        // every other case they are stopped.
        if ((mAppState.isLocationUpdatesActive() || mAppState.isLocationRequested() || mAppState.isLocationStarted()) && !mAppState.isDataAvailable()) {
            // mLastLocationTime must be set from the elapsedRealtime clock, or this difference is
            // meaningless. While it is still 0, the difference equals the device uptime.
            long timeDiff = SystemClock.elapsedRealtime() - mLastLocationTime;
            // Restart when interval types are not loaded yet or the last fix is older than the
            // larger of 20 s and the location timeout. With a 15000 ms timeout the threshold is
            // 20000 ms; with a 30000 ms timeout it is 30000 ms.
            if (!mAppState.isIntervalTypesLoaded() || timeDiff >= Math.max(20000L, getLocationTimeout())) {
                Log.d(logTag, "avvio location updates su status receiver");
                startLocationUpdates();
            } else {
                Log.d(logTag, "location updates gia' connesso, timeDiff: " + timeDiff);
            }
        } else {
            Log.d(logTag, "rimuovo location updates su status receiver");
            stopLocationUpdates();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connectCadenceBluetooth(BluetoothDevice device) {
        // Any previous cadence GATT is closed first, so at most one cadence connection is open at
        // a time.
        closeCadenceGatt();
        // The state is CONNECTING before connectGatt is called, so the enable step does not read
        // it as DISCONNECTED while the link is still being set up.
        mCadenceBluetoothState.set(BluetoothProfile.STATE_CONNECTING);
        mCadenceDeviceAddress = device.getAddress();
        // Sensor type 1 marks the cadence sensor as Bluetooth LE. The device address is saved so
        // the sensor can be found again.
        mAppState.getTrainingIntervals().setCadenceSensorType(1);
        mAppState.getTrainingIntervals().saveCadenceSensorAddress(mCadenceDeviceAddress, getApplicationContext());
        mCadenceGatt = device.connectGatt(this, false, mCadenceGattCallback2);
        // A first revolution time of -1 means no revolution sample has arrived yet on this
        // connection.
        mCadenceFirstRevTime = -1;
        mCadenceLastRevCount = 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDevice getCadenceBluetoothDevice() {
        try {
            // With no GATT this throws, and the catch turns that into a null return.
            return mCadenceGatt.getDevice();
        } catch (Exception e) {
            Log.w(logTag, "eccezione get connected bluetooth cadence device: " + e.getMessage() + " bluetooth connection status: " + getCadenceConnectionState());
            return null;
        }
    }

    public int getCadenceConnectionState() {
        return mCadenceBluetoothState.get();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void enableCadenceNotifications() {
        try {
            // Notifications need an open GATT, a state other than DISCONNECTED and the CSC
            // measurement characteristic. If any is missing, a GATT that exists is disconnected
            // rather than left half set up.
            if (mCadenceGatt == null || getCadenceConnectionState() == BluetoothProfile.STATE_DISCONNECTED || mCadenceCharacteristic == null) {
                Log.w(logTag, "impossibile abilitare notifiche cadenza");
                if (mCadenceGatt != null) {
                    //se la connessione e' aperta la disconnetto
                    Log.w(logTag, "disconnetto bluetooth dopo errore abilitazione ricezione dati cadenza");
                    try {
                        mCadenceGatt.disconnect();
                    } catch (Exception e1) {
                        Log.w(logTag, "eccezione disconnessione bluetooth, dopo errore abilitazione ricezione dati cadenza");
                    }
                }
                return;
            }
            Log.d(logTag, "abilito ricezione notifiche cadenza");
            // This call only switches notifications on locally. The sensor starts sending only
            // after the client configuration descriptor is written below.
            mCadenceGatt.setCharacteristicNotification(mCadenceCharacteristic, true);
            // If the characteristic has no such descriptor, the null value throws and the catch
            // below disconnects.
            BluetoothGattDescriptor descriptor = mCadenceCharacteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mCadenceGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            Log.w(logTag, "eccezione abilitazione cadence data receiving: " + e.getMessage());
            if (mCadenceGatt != null) {
                //se la connessione e' aperta la disconnetto
                Log.w(logTag, "disconnetto bluetooth dopo eccezione abilitazione ricezione dati cadenza");
                try {
                    mCadenceGatt.disconnect();
                } catch (Exception e1) {
                    Log.w(logTag, "eccezione disconnessione bluetooth, dopo eccezione abilitazione ricezione dati cadenza");
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean enableCadenceServices() {
        Log.d(logTag, "inizio abilitazione notifiche per servizi cadenza bluetooth");
        if (mCadenceGatt == null) {
            Log.d(logTag, "bluetooth gatt null, impossibile ricavare servizi, bluetooth GATT null");
            return false;
        }
        // Before service discovery has finished this list is empty, so the code falls through to
        // the disconnect below.
        List<BluetoothGattService> gattServices = mCadenceGatt.getServices();
        BluetoothGattService cadenceService = null;
        for (BluetoothGattService gattService : gattServices) {
            //recupero indirizzo del service di interesse
            if (gattService.getUuid().equals(CadenceUuids.CSC_SERVICE)) {
                Log.d(logTag, "trovato cadence service");
                //recupero cadence measurement characteristic
                cadenceService = gattService;
                // Only the first CSC service found is used. Its measurement characteristic may be
                // null, and enableCadenceNotifications handles that case.
                mCadenceCharacteristic = cadenceService.getCharacteristic(CadenceUuids.CSC_MEASUREMENT);
                if (mainHandler != null) {
                    //faccio partire attivazione notifiche dopo due secondi in modo da lasciare tempo al gatt di caricare cio' di cui ha bisogno
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableCadenceNotifications();
                        }
                    }, 2000);
                    return true;
                } else {
                    Log.d(logTag, "handler null, impossibile abilitare notifiche heart rate");
                    return false;
                }
            }
        }
        Log.d(logTag, "disconnetto gatt, cadence service non trovato");
        // A device without the CSC service is disconnected, and false is returned.
        mCadenceGatt.disconnect();
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connectHeartRateBluetooth(BluetoothDevice device) {
        // The previous heart-rate GATT is closed before a new one is opened, so only one
        // heart-rate connection exists at a time.
        closeHeartRateGatt();
        mHeartRateBluetoothState.set(BluetoothProfile.STATE_CONNECTING);
        mHeartRateDeviceAddress = device.getAddress();
        mAppState.getTrainingIntervals().setHeartRateSensorType(1);
        // Sensor type 1 marks the heart-rate sensor as Bluetooth LE, and the device address is
        // saved for reconnection.
        mAppState.getTrainingIntervals().saveHeartRateSensorAddress(mHeartRateDeviceAddress, getApplicationContext());
        mHeartRateGatt = device.connectGatt(this, false, mBluetoothGattCallback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDevice getHeartRateBluetoothDevice() {
        try {
            // A null GATT throws here, and the catch turns that into a null result.
            return mHeartRateGatt.getDevice();
        } catch (Exception e) {
            Log.w(logTag, "eccezione get connected bluetooth device: " + e.getMessage() + " bluetooth connection status: " + getHeartRateConnectionState());
            return null;
        }
    }

    public int getHeartRateConnectionState() {
        return mHeartRateBluetoothState.get();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void enableHeartRateNotifications() {
        try {
            // This needs an open heart-rate GATT, a state other than DISCONNECTED and the
            // measurement characteristic. Otherwise an existing GATT is disconnected and nothing
            // is enabled.
            if (mHeartRateGatt == null || getHeartRateConnectionState() == BluetoothProfile.STATE_DISCONNECTED || mHeartRateCharacteristic == null) {
                Log.w(logTag, "impossibile abilitare notifiche heartrate");
                if (mHeartRateGatt != null) {
                    //se la connessione e' aperta la disconnetto
                    Log.w(logTag, "disconnetto bluetooth dopo errore abilitazione ricezione dati");
                    try {
                        mHeartRateGatt.disconnect();
                    } catch (Exception e1) {
                        Log.w(logTag, "eccezione disconnessione bluetooth, dopo errore abilitazione ricezione dati");
                    }
                }
                return;
            }
            Log.d(logTag, "abilito ricezione notifiche heart rate");
            // Enabling notifications locally is not enough. The descriptor write below is what
            // makes the sensor start sending.
            mHeartRateGatt.setCharacteristicNotification(mHeartRateCharacteristic, true);
            BluetoothGattDescriptor descriptor = mHeartRateCharacteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mHeartRateGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            Log.w(logTag, "eccezione abilitazione heart rate data receiving: " + e.getMessage());
            if (mHeartRateGatt != null) {
                //se la connessione e' aperta la disconnetto
                Log.w(logTag, "disconnetto bluetooth dopo eccezione abilitazione ricezione dati");
                try {
                    mHeartRateGatt.disconnect();
                } catch (Exception e1) {
                    Log.w(logTag, "eccezione disconnessione bluetooth, dopo eccezione abilitazione ricezione dati");
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean enableHeartRateServices() {
        Log.d(logTag, "inizio abilitazione notifiche per servizi bluetooth");
        if (mHeartRateGatt == null) {
            Log.d(logTag, "bluetooth gatt null, impossibile ricavare servizi, bluetooth GATT null");
            return false;
        }
        // The list is empty until service discovery has finished, and an empty list leads to the
        // disconnect below.
        List<BluetoothGattService> gattServices = mHeartRateGatt.getServices();
        BluetoothGattService heartRateService = null;
        for (BluetoothGattService gattService : gattServices) {
            //recupero indirizzo del service di interesse
            if (gattService.getUuid().equals(BleUuids.HEART_RATE_SERVICE)) {
                Log.d(logTag, "trovato heart rate service");
                //recupero heart rate measurement characteristic
                heartRateService = gattService;
                mHeartRateCharacteristic = heartRateService.getCharacteristic(BleUuids.HEART_RATE_MEASUREMENT);
                if (mainHandler != null) {
                    //faccio partire attivazione notifiche dopo due secondi in modo da lasciare tempo al gatt di caricare cio' di cui ha bisogno
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enableHeartRateNotifications();
                        }
                    }, 2000);
                    return true;
                } else {
                    Log.d(logTag, "handler null, impossibile abilitare notifiche heart rate");
                    return false;
                }
            }
        }
        Log.d(logTag, "disconnetto gatt, heart rate service non trovato");
        // A device with no heart-rate service is disconnected, and false is returned.
        mHeartRateGatt.disconnect();
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnectHeartRateGatt(boolean isServiceReset) {
        try {
            if (mHeartRateGatt != null) {
                mHeartRateGatt.disconnect();
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione disconnessione bluetooth gatt: " + e.getMessage());
        }
        // A service reset keeps the saved address and type so the sensor can be reconnected. A
        // user disconnect clears both and sets the type to 0.
        if (!isServiceReset) {
            //se è un reset del servizio non si devono cancellare indirizzi memorizzati
            mHeartRateDeviceAddress = null;
            mAppState.getTrainingIntervals().setHeartRateSensorType(0);
            mAppState.getTrainingIntervals().saveHeartRateSensorAddress(mHeartRateDeviceAddress, getApplicationContext());
        }
        // The characteristic is always cleared, so a pending enableHeartRateNotifications finds it
        // null and gives up.
        mHeartRateCharacteristic = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void closeHeartRateGatt() {
        if (mHeartRateGatt != null) {
            // Disconnect comes before close and is run as a reset, so the saved address survives a
            // reconnect.
            disconnectHeartRateGatt(true);
            Log.d(logTag, "chiudo bluetooth gatt precedentemente connesso");
            try {
                mHeartRateGatt.close();
            } catch (Exception e) {
                Log.w(logTag, "eccezione chiusura bluetooth gatt: " + e.getMessage());
            }
            // The field is set to null after close, so later getters return null instead of using
            // a closed GATT.
            mHeartRateGatt = null;
        }
        // The state is set to DISCONNECTED even when no GATT existed, so callers always see a
        // settled state after this call.
        mHeartRateBluetoothState.set(BluetoothProfile.STATE_DISCONNECTED);
        mHeartRateCharacteristic = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnectCadenceGatt(boolean isServiceReset) {
        try {
            if (mCadenceGatt != null) {
                mCadenceGatt.disconnect();
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione disconnessione bluetooth cadence gatt: " + e.getMessage());
        }
        // A user disconnect clears the saved cadence address and sets the type to 0. A service
        // reset keeps both.
        if (!isServiceReset) {
            //se è un reset del servizio non si devono cancellare indirizzi memorizzati
            mCadenceDeviceAddress = null;
            mAppState.getTrainingIntervals().setCadenceSensorType(0);
            mAppState.getTrainingIntervals().saveCadenceSensorAddress(mCadenceDeviceAddress, getApplicationContext());
        }
        mCadenceCharacteristic = null;
        // The revolution tracking is reset so the next connection does not compute cadence from
        // samples of the last one.
        mCadenceFirstRevTime = -1;
        mCadenceLastRevCount = 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void closeCadenceGatt() {
        if (mCadenceGatt != null) {
            // Disconnect runs first as a reset, which keeps the saved address, and then the GATT
            // is closed and dropped.
            disconnectCadenceGatt(true);
            Log.d(logTag, "chiudo bluetooth gatt cadence precedentemente connesso");
            try {
                mCadenceGatt.close();
            } catch (Exception e) {
                Log.w(logTag, "eccezione chiusura bluetooth gatt cadence: " + e.getMessage());
            }
            mCadenceGatt = null;
        }
        // The state is set to DISCONNECTED even when there was no GATT, and the revolution
        // tracking is cleared together with it.
        mCadenceBluetoothState.set(BluetoothProfile.STATE_DISCONNECTED);
        mCadenceCharacteristic = null;
        mCadenceFirstRevTime = -1;
        mCadenceLastRevCount = 0;
    }
}
