package it.brivira.rungpstracker;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.google.android.gms.location.LocationRequest;
import it.brivira.rungpstracker.exception.BillingHelper;
import it.brivira.rungpstracker.data.SensorSettings;
import it.brivira.rungpstracker.data.model.IntervalTraining;
import it.brivira.rungpstracker.data.model.RunActivity;
import it.brivira.rungpstracker.data.model.TrackPoint;
import it.brivira.rungpstracker.data.model.UserProfile;
import it.brivira.rungpstracker.data.model.Workout;
import it.brivira.rungpstracker.utils.NotificationHelper;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bound service that holds the state of the run in progress. Clients in the same process reach it
 * through LocalBinder and read that state directly.
 */
public class RunGpsService extends Service{

    // Access to shared data between UI and service
    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself, not a proxy. Casting the binder this way
         * only works for clients bound in the same process.
         */
        RunGpsService getService() {
            return RunGpsService.this;
        }
    }

    /**
     * Handles the broadcast sent when TTS voice data has been installed. TTS is restarted only
     * while speech is enabled; otherwise the new data is picked up the next time TTS starts.
     */
    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            //Reinit TTS when data are downloaded.
            if(appSettings.getSpeechSettings().isSpeechEnabled()) {
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    /**
     * Handles a system locale change. TTS is always restarted so it speaks the new language.
     * Interval type names and the cached past activities are then rebuilt, but only if settings
     * are available.
     */
    private class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "locale changed, nuovo locale: " + getResources().getConfiguration().locale.toString());
            //Reinit TTS when locale changes
            reinitTts();
            //Reload interval types list
            if(appSettings != null) {
                // Reload, reset and load run in this order against the same context, so the
                // interval types are rebuilt from scratch.
                appSettings.reloadIntervalTypes(context);
                appSettings.resetIntervalTypes(context);
                appSettings.loadIntervalTypes(context);
                //Aggiorna la cache delle attività passate
                if(dbExecutor != null) {
                    // The cache rebuild runs on the database executor so the receiver, which runs
                    // on the main thread, does not block on it.
                    dbExecutor.execute(activitiesCacheUpdater);
                } else {
                    // With no executor the cache keeps its old-language text until it is next
                    // rebuilt.
                    Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache su modifica lingua");
                }
            }
        }
    }

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String logTag = RunGpsService.class.getName();
    /** Handler per eseguire codice nel main thread */
    private static final Handler mainHandler = new Handler();

    private RunActivity currentActivity;
    private BillingHelper billingHelper;
    private int steps;
    private int lastAnnouncedSteps;
    private boolean announceStepsEnabled;
    private LocalIntentReceiver localBroadcastReceiver;
    private LocaleChangeReceiver localeReceiver;
    private TtsDataReceiver ttsReceiver;
    private BluetoothStateReceiver bluetoothReceiver;
    private NotificationHelper helperUtils;
    private int activityType2;
    private com.google.android.gms.location.b_2 locationClient;
    private com.google.android.gms.common.api.f apiClient;
    private LocationRequest locationRequest;
    private com.google.android.gms.location.d_2 locationCallback;
    /**
     * One binder instance is shared by every client that binds.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Process-wide settings singleton, shared with the UI.
     */
    private final AppSettings appSettings = AppSettings.getInstance();
    private boolean activityRunning = false;
    private PowerManager.WakeLock wakeLock = null;
    private TrackPoint lastTrackPoint = null;
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private float totalDistance = 0.0F;
    private float currentSpeed = 0.0F;
    private double currentAltitude = 0.0;
    /**
     * Heart rate and cadence are atomic so they can be written and read from different threads
     * without locking.
     */
    private final AtomicInteger heartRate = new AtomicInteger(0);
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int heartRateZone = -1;
    private int paceZone = -1;
    private float maxSpeed = 0.0F;
    private float averageSpeed = 0.0F;
    private float elevationGain = 0.0F;
    private AtomicLong lastLocationTime = new AtomicLong(0L);
    private float elevationLoss = 0.0F;
    private boolean autoPaused = false;
    /**
     * Lap numbering starts at 1, not 0.
     */
    private int currentLapNumber = 1;
    private boolean paused = false;
    private final ArrayList<Location> locationBuffer = new ArrayList<>();
    private ExecutorService dbExecutor = null;
    private ExecutorService sensorExecutor = null;
    private float lastDistanceAnnounced = 0.0F;
    private long pauseStartTime = 0L;
    private long totalPauseTime = 0L;
    private long lastNotificationUpdate = 0L;
    private long lastSpeechTime = 0L;
    private long lastSaveTime = 0L;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt heartRateGatt = null;
    /**
     * Connection state for each GATT link is kept in an atomic int so callbacks and service code
     * can check it without locking.
     */
    private final AtomicInteger heartRateGattState = new AtomicInteger(0);
    private String heartRateDeviceAddress = null;
    private BluetoothGatt cadenceGatt = null;
    private final AtomicInteger cadenceGattState = new AtomicInteger(0);
    private String cadenceDeviceAddress = null;
    private AntPlusHeartRatePcc antHeartRatePcc = null;
    private PccReleaseHandle<AntPlusHeartRatePcc> antHeartRateReleaseHandle = null;
    private AsyncScanController<AntPlusHeartRatePcc> antHeartRateScanController = null;
    /**
     * Devices found by the ANT+ scan are collected here; the list object itself is never replaced.
     */
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> antHeartRateScanResults = new ArrayList<>();
    private AntPlusBikeCadencePcc antCadencePcc = null;
    private PccReleaseHandle<AntPlusBikeCadencePcc> antCadenceReleaseHandle = null;
    private AsyncScanController<AntPlusBikeCadencePcc> antCadenceScanController = null;
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> antCadenceScanResults = new ArrayList<>();
    private long stepCounterOffset = -1L;
    private long lastStepTime = 0L;
    private int stepsAtStart = 0;
    private int stepsAtLap = 0;
    private long lastCadenceTime = 0L;
    private int stepCadence = 0;
    private IntervalTraining intervalTraining = null;
    private ExecutorService speechExecutor = null;
    private boolean ttsInitialized = false;
    private boolean ttsSpeaking = false;
    /**
     * This field and the other final fields without an initializer must each be assigned exactly
     * once in every constructor.
     */
    private final boolean gpsEnabled;
    private final boolean networkEnabled;
    private Location lastLocation;
    private long countdownRemaining;
    private CountDownTimer countDownTimer;
    private UserProfile userProfile;
    private final DecimalFormat decimalFormat;
    private long lastGpsFixTime;
    private final AtomicBoolean gpsSignalLost;
    private final AtomicBoolean locationUpdatesActive;
    private final AtomicInteger gpsAccuracyLevel;
    private final AtomicInteger satelliteCount;
    private long lastHeartRateUpdate;
    private long lastCadenceUpdate;
    private final AtomicBoolean bleScanning;
    private long lastLocationUpdate;
    private Workout currentWorkout;
    private ToneGenerator toneGenerator;
    private MediaSessionCompat mediaSession;
    private AtomicBoolean bleCheckScheduled;
    private SensorSettings sensorSettings;
    private BluetoothGattCharacteristic heartRateCharacteristic;
    private BluetoothGattCharacteristic cadenceCharacteristic;
    private AtomicBoolean leScanActive;
    private long leScanStartTime;
    private int bleRetryCount;
    private int antRetryCount;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothGattCallback heartRateGattCallback;
    private BluetoothGattCallback cadenceGattCallback;
    private final MediaSessionCompat.a_2 mediaSessionCallback;
    private final BillingHelper.PurchaseListener billingListener;
    private final Runnable bleCheckRunnable;
    private final Runnable gpsCheckRunnable;
    private final Runnable activitiesCacheUpdater;
    private final Runnable notificationUpdater;
    private final Runnable autoPauseChecker;
    private final Runnable sensorTimeoutChecker;
    private final Runnable saveRunnable;
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> antCadenceAccessReceiver;
    private final AntPluginPcc.IDeviceStateChangeReceiver antCadenceStateReceiver;
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> antHeartRateAccessReceiver;
    private final AntPluginPcc.IDeviceStateChangeReceiver antHeartRateStateReceiver;
    private final SensorEventListener stepSensorListener;

}
