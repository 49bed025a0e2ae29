package it.brivira.rungpstracker;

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
    private final IBinder binder = new LocalBinder();
    private final AppState appSettings = AppState.getInstance();
    private AppPreferences activity;
    private PowerManager.WakeLock wakeLock = null;
    private TrainingDetails trainingSession = null;
    private long startTime = 0;
    private long pauseTime = 0;
    /**
     * Written from GATT callback threads and read elsewhere, hence atomic. 0 means no reading, and
     * disconnects set it back to 0.
     */
    private final AtomicInteger heartRate = new AtomicInteger(0);
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int steps;
    private int activityType2;
    private float averageSpeed = 0;
    private float accumulatedElevation = 0;
    private boolean countdownStarted = false;
    private final ArrayList<Location> locations = new ArrayList<>();
    private Location lastLocation;
    private ExecutorService dbExecutor = null;
    private long lastLocationTime = 0;
    private CountDownTimer countDownTimer;
    private long countdownRemaining;

    private final AtomicBoolean bleCheckScheduled;
    private AtomicBoolean paused;
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.location.d_2 locationCallback;

    private final AntPluginPcc.IDeviceStateChangeReceiver heartRateStateReceiver;
    private final AtomicInteger heartRateReady;
    private long lastHeartRateTime;
    private BluetoothGatt heartRateGatt = null;
    /**
     * Holds 0 or BluetoothProfile.STATE_CONNECTED; CONNECTED is set only after a successful
     * descriptor write.
     */
    private final AtomicInteger gattStateCounter = new AtomicInteger(0);
    private String heartRateAddress = null;
    private BluetoothGattCharacteristic heartRateCharacteristic;
    private BluetoothGatt cadenceGatt = null;
    private final AtomicInteger cadenceGattStateCounter = new AtomicInteger(0);
    private final AtomicInteger cadenceReady;
    private String cadenceAddress = null;
    private BluetoothGattCharacteristic cadenceCharacteristic;
    private AntPlusHeartRatePcc heartRatePcc = null;
    private long cadenceConnectTime;
    private ExtraSettings extraSettings = null;

    private class CleanExecutedTrainingsTask implements Runnable {
        @Override
        public void run() {
            ContentResolver resolver = getContentResolver();
            try {
                // A failure is only logged, so the caller is never interrupted by a provider
                // error.
                resolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch (Exception ex) {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + ex.getMessage());
            }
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class HeartRateGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean discoverServices = heartRateGatt.discoverServices();

                Log.d(logTag, "Connesso al GATT server avvio service discovery: " + discoverServices + " threadId: " + Thread.currentThread().getId());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // getAndSet returns the state from before the reset, so the disconnect is spoken
                // only if notifications had been enabled. Resetting to 0 keeps a repeated
                // disconnect callback from speaking twice.
                int stateBeforeChange = gattStateCounter.getAndSet(0);

                if (appSettings.isLocationUpdatesActive() && bleCheckScheduled.get() && stateBeforeChange == BluetoothProfile.STATE_CONNECTED) {
                    speakMessage(getString(R.string.vocal_heart_rate_disconnected));
                }

                Log.d(logTag, "Disconnected from GATT server, threadId: " + Thread.currentThread().getId());

                heartRate.set(0); //azzero freq cardiaca perché sensore disconnesso
                heartRateCharacteristic = null;
                sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "bluetooth service discovered");
                sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                enableHeartRateServices();

            } else {
                Log.w(logTag, "errore bluetooth discovery: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "bluetooth characteristic read: " + characteristic.getUuid());
                onHeartRateCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onHeartRateCharacteristic(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "descriptor write ok, threadId: " + Thread.currentThread().getId());
                lastHeartRateTime = SystemClock.elapsedRealtime();
                // The sensor counts as connected only after the notification descriptor write
                // succeeds, not when the link comes up; the disconnect handler relies on this
                // value.
                gattStateCounter.set(BluetoothProfile.STATE_CONNECTED);
                heartRateReady.set(1);
                sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CONNECTED");

                // bleCheckScheduled is read before scheduleBleCheck below. Keeping this order
                // means only a connection made after a check is already scheduled is spoken as a
                // reconnection.
                if (appSettings.isLocationUpdatesActive() && bleCheckScheduled.get()) {
                    speakMessage(getString(R.string.vocal_heart_rate_reconnected));
                }
                scheduleBleCheck();

            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // Below API 19 the pairing request is only logged and no broadcast is sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Log.d(logTag, "richiesto pairing per device bluetooth");
                    sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_PAIRING_REQUIRED");
                } else {
                    Log.w(logTag, "versione di android inferiore a kit kat, pairing non possibile");
                }
            } else {
                Log.w(logTag, "onDescriptorWrite, stato non gestito: " + status);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private class CadenceGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean discoverServices = cadenceGatt.discoverServices();

                Log.d(logTag, "Connesso al GATT cadence server avvio service discovery: " + discoverServices + " threadId: " + Thread.currentThread().getId());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Same rule as the heart-rate sensor: a disconnect is spoken only if the
                // descriptor write had completed. Resetting to 0 keeps a second callback silent.
                int stateBeforeChange = cadenceGattStateCounter.getAndSet(0);

                if (appSettings.isLocationUpdatesActive() && bleCheckScheduled.get() && stateBeforeChange == BluetoothProfile.STATE_CONNECTED) {
                    speakMessage(getString(R.string.vocal_cadence_sensor_disconnected));
                }

                Log.d(logTag, "Disconnected from GATT cadence server, threadId: " + Thread.currentThread().getId());

                cadence.set(0);
                cadenceCharacteristic = null;
                sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "bluetooth cadence service discovered");
                sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                enableCadenceServices();

            } else {
                Log.w(logTag, "errore bluetooth cadence discovery: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "bluetooth characteristic read: " + characteristic.getUuid());
                onCadenceCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCadenceCharacteristic(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "descriptor cadence write ok, threadId: " + Thread.currentThread().getId());
                cadenceConnectTime = SystemClock.elapsedRealtime();
                // Like the heart-rate sensor, cadence is marked connected only after notifications
                // are enabled.
                cadenceGattStateCounter.set(BluetoothProfile.STATE_CONNECTED);
                cadenceReady.set(1);
                sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_CONNECTED");

                if (appSettings.isLocationUpdatesActive() && bleCheckScheduled.get()) {
                    speakMessage(getString(R.string.vocal_cadence_sensor_reconnected));
                }
                scheduleBleCheck();

            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_PAIRING_REQUIRED");
                } else {
                    Log.w(logTag, "versione di android inferiore a kit kat, pairing non possibile");
                }
            } else {
                Log.w(logTag, "onDescriptorWrite cadence, stato non gestito: " + status);
            }
        }
    }

    private class CancelActivityPositionsRunnable implements Runnable {
        private final long activityId;

        public CancelActivityPositionsRunnable(long activityId) {
            this.activityId = activityId;
        }

        @Override
        public void run() {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + activityId + " threadId: " + Thread.currentThread().getId());
            // Deletes every stored position of the given activity, not only the latest ones.
            getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + activityId, null);
        }
    }

    private class DatabaseMaintenanceTask implements Runnable {
        @Override
        public void run() {
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);

            try {
                ContentResolver resolver = getContentResolver();

                Log.d(logTag, "inizio vacuum rungps content provider");
                resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");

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

    private class DatabaseBackupTask implements Runnable {
        @Override
        public void run() {
            Log.d(logTag, "inizio backup db");

            // The preferences are saved to a file before the database backup starts.
            AppPreferences config = new AppPreferences(RunGpsService.this);
            config.saveToFile();
            config.release();

            ContentResolver resolver = getContentResolver();
            Bundle bundle = resolver.call(RunGpsContentProvider.CALL_URI, "BACKUPDB", null, null);
            // A null bundle or a missing key counts as a failed backup.
            boolean result = bundle != null && bundle.containsKey("Result") && bundle.getBoolean("Result");

            Log.d(logTag, "fine backup db, esito: " + result);

            if (result) {
                String path = "/" + getString(R.string.app_name) + "/backup/db/";
                notifyBackup(getString(R.string.backup_db_completed, path), false);
            } else {
                notifyBackup(getString(R.string.backup_db_error), false);
            }
        }
    }

    private class TtsDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");

            // TTS is reinitialised only when speech is enabled; otherwise the new data is picked
            // up at the next initialisation.
            if (appSettings.getSpeechSettings().isEnabled()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    //metodo per test con simulazione posizione gps
    private void sendTestLocations() {
        String[] projection = new String[]{"_id", "latitude", "longitude", "gps_speed", "accuracy", "bearing", "altitude", "datetime"};

        String selection = "activity_id= " + 1982L;
        Cursor cur = getContentResolver().query(RunGpsContentProvider.POSITIONS_URI, projection, selection, null, "datetime ASC");

        ArrayList<Location> locations = new ArrayList<>();
        Location sendLocation;
        long initialTime = System.currentTimeMillis();
        long initialMonotonicTime = SystemClock.elapsedRealtimeNanos();
        long positionDatetime;

        if (cur != null) {

            if (cur.moveToFirst()) {
                positionDatetime = 0;

                do {
                    sendLocation = new Location("FAKE_PROVIDER");
                    sendLocation.setLatitude(cur.getDouble(1));
                    sendLocation.setLongitude(cur.getDouble(2));
                    sendLocation.setSpeed(cur.getFloat(3));
                    sendLocation.setAccuracy(cur.getFloat(4));
                    sendLocation.setBearing(cur.getFloat(5));
                    sendLocation.setAltitude(cur.getDouble(6));

                    long locationDatetime = cur.getLong(7);

                    if (cur.isFirst()) {
                        positionDatetime = locationDatetime;
                    }

                    // Shifts recorded times so the first row lands at the current time. E.g. rows
                    // at 1000 and 4000 become initialTime and initialTime+3000; the monotonic time
                    // moves by the same 3000 ms, which is 3,000,000,000 ns.
                    locationDatetime = initialTime + (locationDatetime - positionDatetime);
                    sendLocation.setTime(locationDatetime);
                    sendLocation.setElapsedRealtimeNanos(initialMonotonicTime + ((locationDatetime - initialTime) * 1000000L));

                    // Consecutive positions with the same latitude and longitude are dropped, so a
                    // replay never sends a zero-distance step.
                    if (locations.size() > 0) {
                        Location lastLocation = locations.get(locations.size() - 1);

                        if (lastLocation.getLatitude() != sendLocation.getLatitude() || lastLocation.getLongitude() != sendLocation.getLongitude()) {
                            locations.add(sendLocation);
                        }

                    } else {
                        locations.add(sendLocation);
                    }

                } while (cur.moveToNext());
            }

            if (!cur.isClosed()) {
                cur.close();
            }

        }

        if (locations.size() == 0) {
            Log.w(logTag, "nessuna posizione di test trovata!");
            return;
        }

        int index;
        long lastTimestampPosition = 0;
        long lastDatetimePosition = 0;
        long lastMonotonicTime = 0;
        Random random = new Random();
        long timestampPause;
        int loopSeries = 0;

        // Replays until location updates or the service stop. Every pass after the first reverses
        // the track, so it runs back and forth.
        while (appSettings.isLocationUpdatesActive() && appSettings.isServiceRunning()) {

            if (loopSeries > 0) {
                Log.d(logTag, "inverto lista posizioni di test e reimposto lastMonotonic time, numero di iterazioni: " + loopSeries);
                Collections.reverse(locations);
                lastMonotonicTime = SystemClock.elapsedRealtimeNanos();
            }

            index = 0;

            for (Location location : locations) {

                // While the lastLocation field is set, positions are skipped up to and including
                // the one matching it, so a replay resumes where the run stopped. Skipped
                // positions do not advance index, so index 0 is always the first position actually
                // sent.
                if (lastLocation != null) {

                    //trovata l'ultima posizione precedente, invio fake posizioni solo da adesso
                    if (lastLocation.getLatitude() == location.getLatitude() && lastLocation.getLongitude() == location.getLongitude()) {
                        Log.d(logTag, "trovata posizione iniziale test mode");
                        lastLocation = null;
                    }

                    continue;
                } else {
                    // Fake steps, 0 to 4 per position, are added only outside training intervals
                    // and while not paused.
                    if (!appSettings.isTrainingIntervalActive() && !paused.get()) {
                        steps += random.nextInt(5);
                    }

                    // Fake heart rate in 130..154 and cadence in 85..99 are set only when no
                    // sensor address is configured, so a real sensor's values are not overwritten.
                    if (TextUtils.isEmpty(heartRateAddress)) {
                        heartRate.set(random.nextInt(25) + 130);
                    }

                    if (TextUtils.isEmpty(cadenceAddress)) {
                        cadence.set(random.nextInt(15) + 85);
                    }

                    // The very first position of the first pass is sent at once, with no wait, and
                    // seeds the time baselines used by every later position.
                    if (index == 0 && loopSeries == 0) {
                        lastTimestampPosition = location.getTime();
                        lastDatetimePosition = lastTimestampPosition;
                        lastMonotonicTime = location.getElapsedRealtimeNanos();
                        onLocationReceived(location);
                    } else {
                        try {
                            // At the start of a later pass the gap is measured against the
                            // position itself, so the first position after a reversal is sent with
                            // no wait.
                            if (index == 0) {
                                lastTimestampPosition = location.getTime();
                            }

                            timestampPause = location.getTime() - lastTimestampPosition;

                            lastTimestampPosition = location.getTime();

                            // After the list is reversed the times run backwards, so the gap is
                            // negative; its absolute value is used and the position is restamped
                            // from the last one sent, so times keep rising. E.g. last sent at D,
                            // gap -2000 ms: new time D+2000, monotonic time plus 2,000,000,000 ns.
                            if (timestampPause <= 0) {
                                timestampPause = Math.abs(timestampPause);

                                location.setTime(lastDatetimePosition + timestampPause);
                                location.setElapsedRealtimeNanos(lastMonotonicTime + (timestampPause * 1000000L));

                            }

                            Log.d(logTag, "attendo " + timestampPause + " millisecondi, prima di inviare la posizione, datetime: " + AppUtils.formatIsoDate(location.getTime()) + " monotonic time: " + location.getElapsedRealtimeNanos());

                            // Sleeps on the calling thread for the recorded gap, so this thread is
                            // blocked for the whole replay.
                            Thread.sleep(timestampPause);
                        } catch (Exception ex) {
                            Log.w(logTag, "eccezione sleep: " + ex.getMessage());
                        }

                        lastDatetimePosition = location.getTime();
                        lastMonotonicTime = location.getElapsedRealtimeNanos();
                        onLocationReceived(location);
                    }

                }

                index++;

                if (!appSettings.isLocationUpdatesActive()) {
                    Log.d(logTag, "non piu' in running, fermo invio posizioni di test");
                    break;
                }

                if (!appSettings.isServiceRunning()) {
                    Log.d(logTag, "servizio non più in esecuzione, fermo invio posizioni di test");
                    break;
                }
            }

            loopSeries++;

            Log.d(logTag, "invio posizioni fittizie terminate, numero: " + (index + 1) + " numero di iterazioni: " + loopSeries);
        }

    }

    /**
     * The order matters. stopCountdown clears the location-requested flag, and startCountdown
     * returns early while that flag is set. The new length is the remaining time plus the extra
     * time.
     */
    public void addCountdownTime(long time) {
        this.countdownRemaining += time;
        stopCountdown();
        startCountdown(countdownRemaining);
    }

    /**
     * Also clears the location-requested flag and moves the service out of the foreground, even
     * when no timer was running.
     */
    public void stopCountdown() {

        try {

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

        } catch (Exception ex) {
            Log.w(logTag, "eccezione chiusura countdown timer: " + ex.getMessage());
        }

        appSettings.setLocationRequested(false, RunGpsService.this);
        moveToBackground();
    }

    public void startCountdown(long interval) {

        // A second start while a countdown is already running is ignored; callers that want to
        // restart must stop first.
        if (appSettings.isLocationRequested()) {
            Log.w(logTag, "countDown timer già attivo");
            return;
        }

        this.stopCountdown();

        // senza durata indicata si usa il conto alla rovescia predefinito
        long countdownMillis = interval == 0 ? 15350L : interval;

        if (activity != null) {
            activity.loadVocalTrainerEnabled();
        }

        Intent intent = new Intent("it.brivira.rungpstracker.UpdateCountdownTimer");
        intent.putExtra("TimerRemaining", Math.round(interval / 1000f));
        android.support.v4.content.f.a(this).a(intent);

        // Ticks arrive once per second; each tick stores the remaining time so addCountdownTime
        // can extend from it.
        countDownTimer = new RunCountdownTimer(countdownMillis, 1000L);
        countDownTimer.start();

        // The flag is set only after the timer has started, so a stop in between cannot leave it
        // set.
        appSettings.setLocationRequested(true, RunGpsService.this);
        moveToForeground();
    }

    private class RunCountdownTimer extends CountDownTimer {

        public RunCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Log.d(logTag, "timer scaduto, avvio activity");
            // The flag is cleared before the training starts, so a new countdown can be started
            // afterwards. TimerRemaining -1 tells receivers the countdown is over.
            appSettings.setLocationRequested(false, RunGpsService.this);

            Intent intent = new Intent("it.brivira.rungpstracker.UpdateCountdownTimer");
            intent.putExtra("TimerRemaining", -1);
            android.support.v4.content.f.a(RunGpsService.this).a(intent);

            //avvio registrazione
            startTraining(activityType2, true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(logTag, "millisecondi alla chiusura del timer: " + millisUntilFinished);
            countdownRemaining = millisUntilFinished;

            try {
                // Rounds to the nearest second, so a tick at 59600 ms reports 60.
                int timeSeconds = Math.round(countdownRemaining / 1000f);

                Intent intent = new Intent("it.brivira.rungpstracker.UpdateCountdownTimer");
                intent.putExtra("TimerRemaining", timeSeconds);
                android.support.v4.content.f.a(RunGpsService.this).a(intent);

                if (activity != null && activity.isVocalTrainerEnabled()) {

                    // Voice cues fall every full minute above 60 s, at 60 s, every 5 s from 30
                    // down, and at each of the last five seconds. E.g. 120, 60, 30, 25, ... 5, 4,
                    // 3, 2, 1.
                    if (timeSeconds > 60) {

                        if (timeSeconds % 60 == 0) {
                            speakMessage(String.valueOf(timeSeconds));
                        }

                    } else if (timeSeconds > 30) {

                        if (timeSeconds % 30 == 0) {
                            speakMessage(String.valueOf(timeSeconds));
                        }

                    } else if (timeSeconds % 5 == 0 || timeSeconds <= 5) {
                        speakMessage(String.valueOf(timeSeconds));
                    }
                }

            } catch (Exception ex) {
                Log.w(logTag, "eccezione aggiornamento label timer: " + ex.getMessage());
            }

        }
    }

    private class RunningDataUpdateTask implements Runnable {
        @Override
        public void run() {
            // Exceptions are logged and swallowed, so they never leave the thread running the
            // task.
            try {
                saveRunToDatabase();
            } catch (Exception ex) {
                Log.w(logTag, "eccezione aggiornamento running data: " + ex.getMessage());
            }

        }
    }

    public class LocalBinder extends Binder {
        /**
         * Hands the service instance itself to the client, so binding works only from inside the
         * same process.
         */
        RunGpsService getService() {
            return RunGpsService.this;
        }
    }

}
