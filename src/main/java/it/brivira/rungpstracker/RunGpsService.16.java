package it.brivira.rungpstracker;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import it.brivira.rungpstracker.model.TrackerUtils;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunGpsService extends Service {

    private final static String logTag;
    // servizio di geolocalizzazione
    private com.google.android.gms.location.b_2 locationClient;
    private final static Handler mainHandler;
    // istanza singleton AppState
    private final AppState appSettings = AppState.getInstance();
    // riferimento al gestore di wakelock
    private PowerManager.WakeLock wakeLock = null;
    // hr periodico
    private final AtomicInteger heartRate = new AtomicInteger(0);
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int cadenceLastState = -1;
    // dislivello positivo complessivo
    private float accumulatedElevation = 0f;
    // altitudine attuale misurata
    private AtomicLong altitude = new AtomicLong(0L);

    private ExecutorService dbExecutor = null;

    private final AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * The Bluetooth receiver reads this to decide whether to announce sensor disconnection.
     */
    private final AtomicBoolean bleCheckScheduled;
    private long lastSampleTime;

    private AntPlusBikeCadencePcc cadencePcc = null;
    private PccReleaseHandle<AntPlusBikeCadencePcc> cadenceReleaseHandle = null;
    private int cadenceCount = 0;

    // aggiornatore della cache delle attività
    private final Runnable activitiesCacheUpdater;

    /**
     * Any exception from updateRunningData is logged as a warning and does not propagate out of
     * run().
     */
    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                RunGpsService.this.updateRunningData();
            } catch (Exception e) {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }

    // task che invia un campione di posizione con il relativo tempo trascorso e hr
    private class LocationUpdateTask implements Runnable {

        private final Location location;
        private final Double heartRate;
        private final long elapsedTime;

        // usare questo quando è disponibile un'elenco di campioni di hr
        public LocationUpdateTask(Location location, ArrayList<Double> heartRate, long elapsedTime) {
            this.location = location;
            // misurazioni hr
            this.heartRate = TrackerUtils.averageAltitude(heartRate, false);
            // A positive elapsedTime is taken as an elapsedRealtime timestamp and rebased to the
            // training start; zero or less means the sample is timed now. For example, start 10000
            // ms and sample 25000 ms store 15000 ms.
            if (elapsedTime > 0L) {
                // calcolo il tempo trascorso rispetto all'inizio
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getStartTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getStartTime();
            }
        }

        // usare questo quando c'è una sola misurazione di hr
        public LocationUpdateTask(Location location, Double heartRate, long elapsedTime) {
            this.location = location;
            this.heartRate = heartRate;
            if (elapsedTime > 0L) {
                // calcolo il tempo trascorso rispetto all'inizio
                this.elapsedTime = elapsedTime - appSettings.getTrainingIntervalStore().getStartTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getStartTime();
            }
        }

        @Override
        public void run() {
            // The location, heart rate and elapsed time are fixed when the task is built, so later
            // changes to the live readings do not affect this sample.
            storeLocationSample(location, elapsedTime, heartRate);
        }
    }

    private class ApplicationInitTask implements Runnable {
        @Override
        public void run() {
            appSettings.loadProfiles(RunGpsService.this.getApplicationContext());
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

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra defaults to ERROR, which falls into the else branch and is
                // only logged.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (bluetoothState == BluetoothAdapter.STATE_OFF || bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                    Log.d(logTag, "bluetooth is off or turning off, state: " + bluetoothState + " isRunning: " + appSettings.isLocationUpdatesActive() + " is ble scan scheduled: " + bleCheckScheduled.get());
                    // With no main handler, nothing is released or zeroed on Bluetooth off.
                    if (mainHandler != null) {
                        // Release is deferred by 1500 ms, and the state is re-read when the
                        // runnable fires, so the voice alerts reflect the state at that moment,
                        // not at broadcast time.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // disattiviamo sempre anche in caso di pausa
                                Log.d(logTag, "rilascio risorse bluetooth");
                                // Disconnection is announced only while location updates are
                                // active and a BLE check is scheduled, and only for sensors whose
                                // state is 2.
                                if (RunGpsService.this.appSettings.isLocationUpdatesActive() && bleCheckScheduled.get()) {
                                    // segnalazione vocale dei sensori che risultavano connessi
                                    if (RunGpsService.this.getCadenceSensorState() == 2) {
                                        speak(RunGpsService.this.getString(R.string.vocal_cadence_sensor_disconnected));
                                    }
                                    if (RunGpsService.this.getHeartRateSensorState() == 2) {
                                        speak(RunGpsService.this.getString(R.string.vocal_heart_rate_disconnected));
                                    }
                                }
                                // Sensors are released, listeners notified and Bluetooth reset
                                // before the readings are zeroed. After this, cadence and heart
                                // rate read 0 instead of the last value received.
                                RunGpsService.this.releaseCadenceSensor();
                                RunGpsService.this.releaseHeartRateSensor();
                                RunGpsService.this.broadcastUpdate("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_DISCONNECTED");
                                RunGpsService.this.broadcastUpdate("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED");
                                RunGpsService.this.resetBluetooth();
                                cadence.set(0);
                                heartRate.set(0);
                            }
                        }, 1500L);
                    }
                } else {
                    Log.d(logTag, "modifica stato bluetooth: " + bluetoothState);
                }
            }
        }
    }

    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            // Text to speech is rebuilt only when the speech settings ask for it, not on every
            // data install.
            if (appSettings.getSpeechSettings().needsReinitialization()) {
                // reinizializziamo tts
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTextToSpeech();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    private class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "locale changed, nuovo locale: " + RunGpsService.this.getResources().getConfiguration().locale.toString());
            // Speech is reinitialised for the new locale before the interval types are reloaded,
            // reset and loaded again.
            reinitTextToSpeech();
            if (appSettings != null) {
                appSettings.reloadIntervalTypes(context);
                appSettings.resetIntervalTypes(context);
                appSettings.loadIntervalTypes(context);
                // aggiornamento della cache delle attività
                if (dbExecutor != null) {
                    dbExecutor.execute(activitiesCacheUpdater);
                } else {
                    Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache su modifica lingua");
                }
            }
        }
    }

}
