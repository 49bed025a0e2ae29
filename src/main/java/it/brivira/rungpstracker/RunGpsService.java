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
import android.media.AudioManager;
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
import it.brivira.rungpstracker.utils.NotificationHelper;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import it.brivira.rungpstracker.exception.BillingResult;
import it.brivira.rungpstracker.exception.Inventory;
import it.brivira.rungpstracker.exception.Purchase;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LapInterval;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.PrePostActivityInterval;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRepetition;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import it.brivira.rungpstracker.model.BleUuids;
import java.util.List;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.PlaybackStateCompat;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import android.database.Cursor;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.RunningData;
import it.brivira.rungpstracker.model2.TrackPoint;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import android.content.res.Resources;
import java.util.HashMap;
import android.net.Uri;
import android.widget.Toast;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.utils.AppUtils;
import org.json.JSONObject;
import android.app.PendingIntent;
import android.hardware.SensorManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;
import it.brivira.rungpstracker.utils.GoalUpdater;
import it.brivira.rungpstracker.utils.TrainingPlanUtils;
import java.math.BigDecimal;
import java.util.EnumSet;
import android.os.Bundle;
import java.util.Collections;
import java.util.Random;
import com.google.android.gms.ads.MobileAds;
import com.twitter.sdk.android.core.Twitter;
import org.json.JSONArray;
import it.brivira.rungpstracker.utils.GearUsageUpdater;


/**
 * Bound service that holds the state of the run in progress. Clients in the same process reach it
 * through LocalBinder and read that state directly.
 */
public class RunGpsService extends Service{

    /**
     * The fully qualified class name is used as the log tag.
     */
    private static final String logTag = RunGpsService.class.getName();
    /** Handler per eseguire codice nel main thread */
    private static final Handler mainHandler = new Handler();
    
    private BillingHelper billingHelper;
    
    /**
     * Indica gli step effettuati
     */
    private int steps;
    private int lastAnnouncedSteps;

    private boolean firstPositionSaved = false;

	// notifiche locali da modalita' gestori al service
	private LocalIntentReceiver localBroadcastReceiver;
    private LocaleChangeReceiver localeReceiver;
    private TtsDataReceiver ttsReceiver;
    private BluetoothStateReceiver bluetoothReceiver;

    private NotificationHelper notificationHelper;
    private int requestedActivityType;
    // servizio di geolocalizzazione
    private FusedLocationProviderClient locationClient;

	// play services api client
	private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    
    private LocationCallback locationCallback;
    /**
     * One binder instance is shared by every client that binds.
     */
    private final IBinder binder = new LocalBinder();
    
    /**
     * Riferimento al session state
     */

    private boolean autoPauseActive = false;
    
    /**
     * Lock per evitare che lo smartphone vada in sleep mode
     */
    private PowerManager.WakeLock wakeLock = null;
    
    /**
     * Indica il momento in cui l'applicazione ha avviato l'attivita'
     */
    private long startTime = 0L;
    private long elapsedTime = 0L;
    private float totalDistance = 0.0F;
    private double currentAltitude = 0.0;
    /**
     * Written from GATT callback threads and read elsewhere, hence atomic. 0 means no reading, and
     * disconnects set it back to 0.
     */
    private final AtomicInteger heartRate = new AtomicInteger(0);
    
    private final AtomicInteger cadence = new AtomicInteger(0);
    private int heartRateZone = -1;
    private float maxSpeed = 0.0F;
    
    /**
     * Ultima velocita' media calcolata
     */
    private float averageSpeed = 0.0f;

    private long lastLocationTime = 0;
    // true se attività automaticamente messa in pausa
    private boolean statisticsUpdated = false;
    private boolean paused = false;
    
    /**
     * Task per l'esecuzione delle query sul database
     */
    private ExecutorService dbExecutor = null;
    private ExecutorService sensorExecutor = null;
    private long pauseStartTime = 0L;
    
    private BluetoothAdapter bluetoothAdapter = null;
    private long lastCadenceTime = 0L;
    /**
     * This field and the other final fields without an initializer must each be assigned exactly
     * once in every constructor.
     */
    private final boolean gpsEnabled;

    // Network enabled
    private final boolean networkEnabled;
    
    /**
     * Ultima location ricevuta
     */
    private Location lastLocation;
    
    private long countdownRemaining;
    
    private CountDownTimer countDownTimer;
    
    /**
     *  Formatter di decimali
     */
    private final DecimalFormat decimalFormat;
    private final AtomicBoolean bleScanning;
    
    /**
     * Riferimento al tone generator
     */
    private ToneGenerator toneGenerator;
    
    /**
     * Riferimento al media session per l'evento pressione pulsante
     */
    private MediaSessionCompat mediaSession;

    /**
     * bleCheckScheduled is true while bleCheckRunnable is posted and not yet run. A ready value of
     * 1 is what allows the check to be scheduled.
     */
    private final AtomicBoolean bleCheckScheduled;
    
    private BluetoothGattCharacteristic heartRateCharacteristic;
    
    private BluetoothGattCharacteristic cadenceCharacteristic;
    
    private BluetoothAdapter.LeScanCallback leScanCallback;
    
    private BluetoothGattCallback heartRateGattCallback;
    
    
    private final Runnable bleCheckRunnable;

    // aggiornatore della cache delle attività
    private final Runnable activitiesCacheUpdater;
    private AppPreferences preferences = null;
    
    /**
     * Valore del contatore di passi del sensore all'inizio dell'attivita'
     */
    private int stepCounterStart;
    
    /**
     * Sessione di allenamento in corso
     */
    private TrainingDetails trainingSession = null;
    
    private long resumedStartDateTime = 0L;
    
    /**
     * Indica la distanza percorsa
     */
    private float distance = 0.0F;
    /**
     * Total distance of the workout in meters, as the /1000 conversions to km show.
     */
    private float lastDistance = 0.0F;
    
    /**
     * Indica le calorie bruciate
     */
    private double calories = 0.0D;
    
    private float accumulatedTime = 0.0f;
    
    /**
     * Ultima altitudine rilevata
     */
    private AtomicLong altitude = new AtomicLong(0L);
    
    /**
     * Ultima velocita registrata
     */
    private float actualSpeed = 0.0f;
    
    /**
     * This is set once the approaching-end announcement of a distance interval is made. It is
     * cleared when the first interval starts after the warm-up.
     */
    private boolean intervalEndAnnounced = false;
    
    private boolean recentLocationAvailable = false;

    private final ArrayList<Location> locations = new ArrayList<Location>();
    private long lastPositionTime = 0L;
    private long currentTime = 0L;
    
    /**
     * Tempo dell'ultimo controllo sullo stato dei location updates
     */
    private long lastLocationCheckTime = 0L;
    /**
     * Holds 0 or BluetoothProfile.STATE_CONNECTED; CONNECTED is set only after a successful
     * descriptor write.
     */
    
    /**
     * L'indirizzo del cardiofrequenzimetro
     */
    
    /**
     * Stato della connessione al cadenzimetro ble
     */
    
    /**
     * L'indirizzo del cadenzimetro
     */
    
    /**
     * Oggetto per l'accesso al sensore di frequenza cardiaca
     */
    private AntPlusHeartRatePcc heartRatePcc = null;
    
    /**
     * Riferimento al release handle cardiofrequenzimetro
     */
    
    /**
     * Riferimento al controller di scansione
     */
    
    /**
     * Riferimento al sensore di cadenza
     */
    private AntPlusBikeCadencePcc cadencePcc = null;
    
    /**
     * Riferimento al controller di scansione cadenzimetro ant plus
     */
    
    
    private long executedTrainingId = -1L;
    
    /**
     * Utilizzato per calcolare il battito cardiaco medio totale
     */
    private long globalHeartRateSum = 0L;
    
    /**
     * Numero di valori acquisiti per la media heart rate
     */
    private int globalHeartRateNum = 0;
    
    /**
     * Utilizzato per calcolare la cadenza media
     */
    private long cadenceSum = 0L;
    
    /**
     * Numero di valori acquisiti per la media cadenza
     */
    
    /**
     * Specifica alcune informazioni utente, come la frequenza cardiaca massima
     */
    private ExtraSettings extraSettings = null;
    
    /**
     * True when the GPS time or distance exceeds the sample threshold; a batch of fixes spanning
     * more than 50 m is then summed hop by hop.
     */
    private boolean needPositionInterpolation = false;
    
    /**
     * True se la posizione iniziale di un'attivita' indoor e' gia' stata salvata
     */
    private boolean indoorStartSaved = false;
    
    
    /**
     * Tempo dell'ultimo salvataggio di posizione fittizia per attivita' indoor
     */
    private long lastIndoorSaveTime;
    
    /**
     * True se il controllo periodico dei sensori ant plus è schedulato
     */
    private final AtomicBoolean antPlusCheckScheduled;
    
    /**
     * Tipo di cardiofrequenzimetro (0 nessuno, 1 ble, 2 ant plus)
     */
    
    /**
     * Tipo di cadenzimetro (0 nessuno, 1 ble, 2 ant plus)
     */
    
    /**
     * Timestamp dell'ultimo update heart rate ant plus
     */
    private long lastHeartRateTime;
    
    /**
     * Flag per segnalare che il servizio è in distruzione
     */
    private final AtomicBoolean destroying;
    
    /**
     * Contatore delle esecuzioni dei task ricorrenti
     */
    private long recurringTaskCounter;
    
    /**
     * When set, its remaining-time option overrides the preference for warm-up and cool-down
     * announcements.
     */
    private ProfileSettings activeProfile;
    
    private AtomicBoolean altitudeCheckActive;
    
    
    private long lastBleUpdateTime;
    
    private int reconnectDeviceIndex;
    
    private int reconnectAttempts;
    
    private final MediaSessionCompat.Callback mediaButtonCallback;
    
    private final BillingHelper.BillingInventoryListener inventoryListener;
    
    private final Runnable recurringTask;
    
    private final Runnable antPlusCheckTask;
    
    private final Runnable preferredSensorCheckTask;
    
    private final Runnable fitnessActivityRunnable;
    
    private final Runnable testLocationsTask;
    
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> bikeCadenceResultReceiver;
    
    private final AntPluginPcc.IDeviceStateChangeReceiver cadenceStateReceiver;
    
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateResultReceiver;
    
    private final AntPluginPcc.IDeviceStateChangeReceiver heartRateStateReceiver;
    
    private final SensorEventListener sensorListener;
    
    /**
     * True while sensorListener is registered for step events.
     */
    private final AtomicBoolean stepListenerRegistered = new AtomicBoolean(false);
    private final AppState appSettings = AppState.getInstance();

    private float accumulatedDistance = 0.0F;
    private BluetoothGatt heartRateGatt = null;
    private final AtomicInteger heartRateConnectionState = new AtomicInteger(0);
    private String heartRateAddress = null;
    private BluetoothGatt cadenceGatt = null;
    private String cadenceAddress = null;
    private PccReleaseHandle<AntPlusHeartRatePcc> heartRateReleaseHandle = null;
    private AsyncScanController<AntPlusHeartRatePcc> heartRateScanController = null;
    private AsyncScanController<AntPlusBikeCadencePcc> cadenceScanController = null;
    
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> scanResults = new ArrayList<>();

    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> cadenceScanResults = new ArrayList<>();
    private int lastCrankRevolutions;
    private int lastCrankEventTime;
    private BluetoothGattCallback cadenceGattCallback;
    private int activityType = 1;
    private int maxHeartRate = 0;
  private ExecutorService backgroundExecutor = null;
    private float lastDistanceNotify = 0;
    private long lastTimeNotify = 0;
    private PccReleaseHandle<AntPlusBikeCadencePcc> cadenceReleaseHandle = null;


    private long lastCadenceUpdateTime;
    // used to avoid spamming heart rate information, user will receive at most a notification every 58 seconds.
    private long lastHeartRateAnnounce;
    private long lastDistanceNotifyTime = 0;
    private long intervalElapsed = 0;
    private long lastDummyPositionTime;
    private final AtomicInteger heartRateSensorType;
    private final AtomicInteger cadenceSensorType;
    private long startTimestamp = 0L;
    private boolean intervalFirstPositionReceived = false;
    private boolean firstDistanceCalculated = false;
    private LastLocationCache lastLocationCache;
    private long lastCaloriesTime;
    private SpeedTracker speedTracker;
  private boolean inForeground = false;
    private int lastSentHeartRate = -1;
 // Ultima frequenza cardiaca notificata
  private int lastSentCadence = -1;
    private final AtomicInteger cadenceConnectionState = new AtomicInteger(0);
    private int cadenceCount = 0;
    
    
    public RunGpsService()
    {
        gpsEnabled = false;
        networkEnabled = false;
        lastLocation = null;
        countdownRemaining = 0L;
        countDownTimer = null;
        lastLocationCache = null;
        // The format shows at most two decimals and drops trailing zeros. Example: 3.456 becomes
        // "3.46" and 3.0 becomes "3".
        decimalFormat = new DecimalFormat("#.##");
        lastIndoorSaveTime = 0L;
        bleCheckScheduled = new AtomicBoolean(false);
        antPlusCheckScheduled = new AtomicBoolean(false);
        heartRateSensorType = new AtomicInteger(0);
        cadenceSensorType = new AtomicInteger(0);
        lastHeartRateTime = 0L;
        lastCadenceTime = 0L;
        destroying = new AtomicBoolean(false);
        recurringTaskCounter = 0L;
        activeProfile = null;
        toneGenerator = null;
        mediaSession = null;
        altitudeCheckActive = new AtomicBoolean(false);
        speedTracker = null;
        heartRateCharacteristic = null;
        cadenceCharacteristic = null;
        bleScanning = new AtomicBoolean(false);
        lastBleUpdateTime = 0L;
        reconnectDeviceIndex = -1;
        reconnectAttempts = 0;
        leScanCallback = null;
        heartRateGattCallback = null;
        cadenceGattCallback = null;
        
        mediaButtonCallback = new MediaSessionCompat.Callback()
        {
            /**
             * Gestione eventi pressione tasto per la pausa attivita', ripresa, fine giro manuale
             */
            @Override
            public boolean onMediaButtonEvent(final Intent mediaButtonEvent)
            {
                if (mediaButtonEvent != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
                {
                    final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null)
                    {
                        Log.d(logTag, "on media button event, key code: " + event.getKeyCode() + " action: " + event.getAction());
                        // Only key release is handled, so a single press does not act twice on its
                        // down and up events.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            if (appSettings.isLocationUpdatesActive())
                            {
                                boolean autoPauseRunning;
                                // Auto-pause counts only outdoors, because indoor activities never
                                // auto-pause.
                                if (preferences != null && !appSettings.isIndoorActivity())
                                {
                                    autoPauseRunning = preferences.isAutoPauseActive();
                                }
                                else
                                {
                                    autoPauseRunning = false;
                                }
                                boolean hasWork = trainingSession != null ? trainingSession.hasWorkInterval() :
                                        false;
                                // With a work interval, the button ends the lap instead of
                                // toggling pause.
                                if (hasWork)
                                {
                                    startLap(0L);
                                }
                                else if (appSettings.isActivityPaused())
                                {
                                    // While auto-pause is active, the button does not resume or
                                    // pause. Manual and automatic pause therefore never fight over
                                    // the state.
                                    if (!autoPauseRunning)
                                    {
                                        resumeActivity();
                                        if (preferences != null && preferences.isVocalTrainerEnabled())
                                        {
                                            speakMessage(getString(R.string.vocal_announce_activity_resumed));
                                        }
                                    }
                                    else
                                    {
                                        Log.d(logTag, "auto pausa abilitato, ignoro media button");
                                    }
                                }
                                else
                                {
                                    if (!autoPauseRunning)
                                    {
                                        pauseActivity();
                                        if (preferences != null && preferences.isVocalTrainerEnabled())
                                        {
                                            speakMessage(getString(R.string.vocal_announce_activity_paused));
                                        }
                                    }
                                    else
                                    {
                                        Log.d(logTag, "auto pausa abilitato, ignoro media button");
                                    }
                                }
                            }
                            else
                            {
                                Log.w(logTag, "ignoro tasto hw, nessuna attivit\u00e0 in esecuzione");
                            }
                        }
                    }
                }
                // The super result is always returned, even after the event was handled here.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        };
        
        inventoryListener = new BillingHelper.BillingInventoryListener()
        {
            @Override
            public void onInventoryQueried(final BillingResult result, final Inventory inventory)
            {
                Log.d(logTag, "query inventory finished");
                // A result that arrives after the billing helper was cleared is ignored.
                if (billingHelper == null)
                {
                    return;
                }
                // On failure, the stored purchase state is left unchanged.
                if (result.isFailure())
                {
                    Log.d(logTag, "errore query inventory");
                    return;
                }
                
                Log.d(logTag, "query inventory OK");
                
                Purchase purchase = null;
                if (inventory.hasPurchase("myrunningapp.noads"))
                {
                    purchase = inventory.getPurchase("myrunningapp.noads");
                }
                
                if (purchase != null)
                {
                    Log.d(logTag, "no ads acquistato: " + purchase.toString());
                    appSettings.setNoAdsPurchase(purchase.getPurchaseState(), getApplicationContext(), false);
                }
                else
                {
                    Log.d(logTag, "sottoscrizione noads non risulta attiva");
                    // When the product has no purchase, -1 is stored as the state.
                    appSettings.setNoAdsPurchase(-1, getApplicationContext(), false);
                }
            }
        };
        
        // task ricorrenti, rischedulati ogni 30 minuti
        recurringTask = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(logTag, "eseguo task ricorrenti, counter: " + recurringTaskCounter + " threadId: " + Thread.currentThread().getId());
                // Once the service is being destroyed, this run does nothing and does not
                // reschedule. The loop therefore ends.
                if (destroying.get())
                {
                    // non rischedulo, il servizio e' in distruzione
                    return;
                }
                RunGpsService.this.executeRecurringTasks();
                if (mainHandler != null)
                {
                    Log.d(logTag, "rischedulo recurring task, delay in millisecondi: 1800000");
                    mainHandler.postDelayed(RunGpsService.this.recurringTask, 1800000L);
                }
                else
                {
                    Log.w(logTag, "non rischedulo check periodico, handler null");
                }
                // The counter goes up only on runs that were not cut short by destruction. The
                // first run logs 0.
                recurringTaskCounter++;
            }
        };
        
        antPlusCheckTask = new Runnable()
        {
            /**
             * Controllo sensori ant plus
             */
            @Override
            public void run()
            {
                boolean doSchedule;
                // A heart-rate rescan is needed only during an activity, with an ANT+ sensor
                // address set, sensor type 2 and status 0.
                if (appSettings.isLocationUpdatesActive() && !TextUtils.isEmpty(heartRateAddress) &&
                        heartRateSensorType.get() == 2 && appSettings.getAntPlusHeartRateStatus() == 0)
                {
                    // While the heart-rate screen is open, the check only keeps itself scheduled
                    // and does not rescan.
                    if (!appSettings.isHeartRateScreenActive())
                    {
                        // The old connection is released first, and the new scan starts 2 seconds
                        // later on the handler.
                        releaseAntHeartRate(false);
                        
                        if (mainHandler != null)
                        {
                            mainHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    heartRateScanController = AntPlusHeartRatePcc.requestAsyncScanController(
                                            getApplicationContext(), 0, new AsyncScanController.IAsyncScanResultReceiver()
                                            {
                                                @Override
                                                public void onSearchStopped(final RequestAccessResult requestAccessResult)
                                                {
                                                    Log.d(logTag, "on antplus search stopped su controllo periodico");
                                                    // A stopped search is passed to the access handler
                                                    // as a DEAD device with no connection object, so it
                                                    // goes through the same disconnect path as a failed
                                                    // access.
                                                    RunGpsService.this.heartRateResultReceiver.onResultReceived(null,
                                                            requestAccessResult, DeviceState.DEAD);
                                                }
                                                
                                                
                                                @Override
                                                public void onSearchResult(final AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo)
                                                {
                                                    if (asyncScanResultDeviceInfo == null)
                                                    {
                                                        return;
                                                    }
                                                    Log.d(logTag, "nuovo risultato ricerca su controllo periodico, deviceId: " +
                                                            asyncScanResultDeviceInfo.getAntDeviceNumber() + " deviceName: " +
                                                            asyncScanResultDeviceInfo.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                                                    // Every condition is checked again because results
                                                    // arrive later and the state may have changed. The
                                                    // device number is compared as a decimal string with
                                                    // the stored address.
                                                    if (appSettings.isLocationUpdatesActive() &&
                                                            !TextUtils.isEmpty(heartRateAddress) &&
                                                            heartRateSensorType.get() == 2 && appSettings.getAntPlusHeartRateStatus() == 0 &&
                                                            !appSettings.isHeartRateScreenActive() &&
                                                            heartRateAddress.equals(String.valueOf(asyncScanResultDeviceInfo.getAntDeviceNumber())))
                                                    {
                                                        Log.d(logTag, "provo riconnessione a cardiofrequenzimetro ant plus, id: "
                                                                + asyncScanResultDeviceInfo.getAntDeviceNumber());
                                                        connectAntPlusDevice(asyncScanResultDeviceInfo);
                                                    }
                                                }
                                            });
                                }
                            }, 2000L);
                        }
                    }
                    doSchedule = true;
                }
                else
                {
                    doSchedule = false;
                }
                // Cadence is checked independently of heart rate. Either one that needs a rescan
                // keeps the check scheduled.
                if (appSettings.isLocationUpdatesActive() && !TextUtils.isEmpty(cadenceAddress)
                        && cadenceSensorType.get() == 2 && appSettings.getAntPlusCadenceStatus() == 0)
                {
                    if (!appSettings.isSensorsScreenActive())
                    {
                        releaseAntCadence(false);
                        
                        if (mainHandler != null)
                        {
                            mainHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    cadenceScanController = AntPlusBikeCadencePcc.requestAsyncScanController(
                                            getApplicationContext(), 0, new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver()
                                            {
                                                @Override
                                                public void onSearchStopped(final RequestAccessResult requestAccessResult)
                                                {
                                                    Log.d(logTag, "on antplus cadence search stopped su controllo periodico");
                                                    RunGpsService.this.bikeCadenceResultReceiver.onResultReceived(null,
                                                            requestAccessResult, DeviceState.DEAD);
                                                }
                                                
                                                
                                                @Override
                                                public void onSearchResult(final AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo)
                                                {
                                                    if (deviceInfo == null)
                                                    {
                                                        return;
                                                    }
                                                    final AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo = deviceInfo.resultInfo;
                                                    if (asyncScanResultDeviceInfo == null)
                                                    {
                                                        return;
                                                    }
                                                    Log.d(logTag, "nuovo risultato ricerca su controllo periodico cadenza ant plus, deviceId: " +
                                                            asyncScanResultDeviceInfo.getAntDeviceNumber() + " deviceName: " +
                                                            asyncScanResultDeviceInfo.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                                                    if (appSettings.isLocationUpdatesActive() && !TextUtils.isEmpty(cadenceAddress)
                                                            && cadenceSensorType.get() == 2 && appSettings.getAntPlusCadenceStatus() == 0 &&
                                                            !appSettings.isSensorsScreenActive() &&
                                                            cadenceAddress.equals(String.valueOf(asyncScanResultDeviceInfo.getAntDeviceNumber())))
                                                    {
                                                        Log.d(logTag, "provo riconnessione a cadenzimetro ant plus, id: "
                                                                + asyncScanResultDeviceInfo.getAntDeviceNumber());
                                                        connectCadenceSensor(asyncScanResultDeviceInfo);
                                                    }
                                                }
                                            });
                                }
                            }, 2000L);
                        }
                    }
                    doSchedule = true;
                }
                // se occorre schedulo il prossimo controllo periodico
                if (doSchedule)
                {
                    if (mainHandler != null)
                    {
                        // The check repeats every 30 seconds, and the flag records that a run is
                        // pending.
                        mainHandler.postDelayed(RunGpsService.this.antPlusCheckTask, 30000L);
                        Log.d(logTag, "check sensori ant plus rischedulato");
                        antPlusCheckScheduled.set(true);
                    }
                    else
                    {
                        Log.w(logTag, "impossibile rischedulare check sensori ant plus, handler null");
                    }
                }
                else
                {
                    Log.d(logTag, "non necessario controllare sensori, check periodico non rischedulato, heartRateType: " +
                            heartRateSensorType.get() + " status: " + appSettings.getAntPlusHeartRateStatus() +
                            " heartrate address: " + heartRateAddress +
                            " cadence sensor type: " + cadenceSensorType.get() + " status: " + appSettings.getAntPlusCadenceStatus() +
                            " cadence sensor address: " + cadenceAddress);
                    // The flag is cleared when the check stops rescheduling itself, so another
                    // caller can start it again.
                    antPlusCheckScheduled.set(false);
                }
            }
        };
        
        /*
         * Usato per popolare la cache delle attivita' salvate in locale
         */
        activitiesCacheUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(logTag, "popolo cache activities, threadId: " + Thread.currentThread().getId());
                appSettings.loadAllStats(RunGpsService.this, false);
            }
        };
        
        bleCheckRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Sensor type 1 is Bluetooth LE. A connection is wanted only when an address is
                // also set.
                final boolean hrmBleSensorConnectionNeeded = !TextUtils.isEmpty(heartRateAddress) &&
                        heartRateSensorType.get() == 1;
                final boolean cadenceBleSensorConnectionNeeded = !TextUtils.isEmpty(cadenceAddress) &&
                        cadenceSensorType.get() == 1;
                if (appSettings.isLocationUpdatesActive() && (hrmBleSensorConnectionNeeded || cadenceBleSensorConnectionNeeded))
                {
                    boolean start = false;
                    // A scan starts only when a wanted sensor's connection state is 0, no sensor
                    // screen is open and the adapter is present and enabled.
                    if (hrmBleSensorConnectionNeeded && heartRateConnectionState.get() == 0 &&
                            bluetoothAdapter != null && !appSettings.isHeartRateScreenActive() &&
                            !appSettings.isSensorsScreenActive() && bluetoothAdapter.isEnabled())
                    {
                        start = true;
                    }
                    if (cadenceBleSensorConnectionNeeded && cadenceConnectionState.get() == 0 &&
                            bluetoothAdapter != null && !appSettings.isHeartRateScreenActive() &&
                            !appSettings.isSensorsScreenActive() && bluetoothAdapter.isEnabled())
                    {
                        start = true;
                    }
                    if (start)
                    {
                        // dopo dieci secondi spegniamo la scansione.
                        mainHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // This stop task runs 10 seconds after the scan starts, so each
                                // scan is capped at that length. It stops the scan only if the
                                // scan flag is still set.
                                Log.d(logTag, "stoppo bluetooth scan, threadId: " + Thread.currentThread().getId());
                                if (bluetoothAdapter != null)
                                {
                                    if (bleScanning.get())
                                    {
                                        bluetoothAdapter.stopLeScan(leScanCallback);
                                        bleScanning.set(false);
                                    }
                                    else
                                    {
                                        Log.w(logTag, "bluetooth scan non attivo su callback");
                                    }
                                }
                            }
                        }, 10000L);
                        // Any running scan is stopped before a new one starts, so only one scan
                        // uses the callback at a time.
                        stopBleScan();
                        bluetoothAdapter.startLeScan(leScanCallback);
                        bleScanning.set(true);
                    }
                    // The check repeats every 30 seconds while a sensor is wanted during an
                    // activity, even when no scan started this time.
                    mainHandler.postDelayed(RunGpsService.this.bleCheckRunnable, 30000L);
                    Log.d(logTag, "check sensori ble rischedulato");
                    bleCheckScheduled.set(true);
                }
                else
                {
                    Log.d(logTag, "non necessario controllare sensori, check periodico non rischedulato, " +
                            "heartRateType: " + heartRateSensorType.get() + " cadence sensor type: " + cadenceSensorType.get());
                    // When no sensor is wanted, the flag is cleared and the loop ends.
                    bleCheckScheduled.set(false);
                }
            }
        };
        
        /*
         * Controlla periodicamente, quando nessuna attivita' e' in corso, la presenza del
         * cardiofrequenzimetro o del cadenzimetro preferito. Il controllo è effettuato ogni 60 secondi.
         */
        preferredSensorCheckTask = new Runnable()
        {
            @Override
            public void run()
            {
                // The early return is the only way this 60-second loop ends.
                if (destroying.get())
                {
                    // smetto di rischedulare se il servizio viene fermato.
                    return;
                }
                // Preferred sensors are searched only when no activity is running and no sensor
                // screen is open.
                if (!appSettings.isLocationUpdatesActive() && !appSettings.isHeartRateScreenActive() && !appSettings.isSensorsScreenActive())
                {
                    if (preferences != null)
                    {
                        // ricarico le preferenze configurate sul dispositivo
                        preferences.loadBlePreferredHrm();
                        preferences.loadAntPlusPreferredHrm();
                        preferences.loadBlePreferredCadenceSensor();
                        preferences.loadAntPlusPreferredCadenceSensor();
                        final String blePreferredHrm = preferences.getBlePreferredHrm();
                        final String antPlusPreferredHrm = preferences.getAntPlusPreferredHrm();
                        final String blePreferredCadence = preferences.getBlePreferredCadenceSensor();
                        final String antPlusPreferredCadence = preferences.getAntPlusPreferredCadenceSensor();
                        // ANT+ preferred sensors are tried only when no BLE one is set. Between
                        // ANT+ sensors, the heart-rate one wins over cadence.
                        if (TextUtils.isEmpty(blePreferredHrm) && TextUtils.isEmpty(blePreferredCadence))
                        {
                            if (!TextUtils.isEmpty(antPlusPreferredHrm))
                            {
                                Log.d(logTag, "impostato cardiofrequenzimetro ant plus preferito: " + antPlusPreferredHrm);
                                // The search starts only when the ANT+ heart-rate status is 0. Any
                                // other status is logged as not disconnected.
                                if (appSettings.getAntPlusHeartRateStatus() == 0)
                                {
                                    releaseAntHeartRate(false);
                                    
                                    if (mainHandler != null)
                                    {
                                        mainHandler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                heartRateScanController = AntPlusHeartRatePcc.requestAsyncScanController(
                                                        getApplicationContext(), 0, new AsyncScanController.IAsyncScanResultReceiver()
                                                        {
                                                            @Override
                                                            public void onSearchStopped(final RequestAccessResult requestAccessResult)
                                                            {
                                                                Log.d(logTag, "on antplus search stopped su controllo periodico hrm preferito");
                                                                RunGpsService.this.heartRateResultReceiver.onResultReceived(null,
                                                                        requestAccessResult, DeviceState.DEAD);
                                                            }
                                                            
                                                            
                                                            @Override
                                                            public void onSearchResult(final AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo)
                                                            {
                                                                Log.d(logTag, "nuovo risultato ricerca su controllo periodico hrm preferito, deviceId: " +
                                                                        asyncScanResultDeviceInfo.getAntDeviceNumber() + " deviceName: " +
                                                                        asyncScanResultDeviceInfo.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                                                                if (preferences != null)
                                                                {
                                                                    final String preferredHrm = preferences.getAntPlusPreferredHrm();
                                                                    // This match requires that no activity is running,
                                                                    // which is the opposite of the check made during an
                                                                    // activity.
                                                                    if (!TextUtils.isEmpty(preferredHrm) &&
                                                                            !appSettings.isLocationUpdatesActive() && appSettings.getAntPlusHeartRateStatus() == 0 &&
                                                                            !appSettings.isHeartRateScreenActive() &&
                                                                            preferredHrm.equals(String.valueOf(asyncScanResultDeviceInfo.getAntDeviceNumber())))
                                                                    {
                                                                        Log.d(logTag, "provo riconnessione a cardiofrequenzimetro ant plus preferito, id: "
                                                                                + asyncScanResultDeviceInfo.getAntDeviceNumber());
                                                                        connectAntPlusDevice(asyncScanResultDeviceInfo);
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }, 2000L);
                                    }
                                }
                                else
                                {
                                    Log.d(logTag, "ant plus non disconnesso, impossibile procedere con il controllo periodico");
                                }
                            }
                            else if (!TextUtils.isEmpty(antPlusPreferredCadence))
                            {
                                Log.d(logTag, "impostato cadenzimetro ant plus preferito: " + antPlusPreferredCadence);
                                if (appSettings.getAntPlusCadenceStatus() == 0)
                                {
                                    releaseAntCadence(false);
                                    
                                    if (mainHandler != null)
                                    {
                                        mainHandler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                cadenceScanController = AntPlusBikeCadencePcc.requestAsyncScanController(
                                                        getApplicationContext(), 0, new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver()
                                                        {
                                                            @Override
                                                            public void onSearchStopped(final RequestAccessResult requestAccessResult)
                                                            {
                                                                Log.d(logTag, "on antplus search stopped su controllo periodico cadenzimetro preferito");
                                                                RunGpsService.this.bikeCadenceResultReceiver.onResultReceived(null,
                                                                        requestAccessResult, DeviceState.DEAD);
                                                            }
                                                            
                                                            
                                                            @Override
                                                            public void onSearchResult(final AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo deviceInfo)
                                                            {
                                                                if (deviceInfo == null)
                                                                {
                                                                    return;
                                                                }
                                                                final AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo = deviceInfo.resultInfo;
                                                                if (asyncScanResultDeviceInfo == null)
                                                                {
                                                                    return;
                                                                }
                                                                Log.d(logTag, "nuovo risultato ricerca su controllo periodico cadenzimetro preferito, deviceId: " +
                                                                        asyncScanResultDeviceInfo.getAntDeviceNumber() + " deviceName: " +
                                                                        asyncScanResultDeviceInfo.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                                                                if (preferences != null)
                                                                {
                                                                    final String preferredCadence = preferences.getAntPlusPreferredCadenceSensor();
                                                                    if (!TextUtils.isEmpty(preferredCadence) &&
                                                                            !appSettings.isLocationUpdatesActive() && appSettings.getAntPlusCadenceStatus() == 0 &&
                                                                            !appSettings.isSensorsScreenActive() &&
                                                                            preferredCadence.equals(String.valueOf(asyncScanResultDeviceInfo.getAntDeviceNumber())))
                                                                    {
                                                                        Log.d(logTag, "provo riconnessione a cadenzimetro ant plus preferito, id: "
                                                                                + asyncScanResultDeviceInfo.getAntDeviceNumber());
                                                                        connectCadenceSensor(asyncScanResultDeviceInfo);
                                                                    }
                                                                }
                                                            }
                                                        });
                                            }
                                        }, 2000L);
                                    }
                                }
                            }
                            else
                            {
                                Log.d(logTag, "nessun cardiofrequenzimentro o cadenzimetro preferito configurato");
                            }
                        }
                        else
                        {
                            Log.d(logTag, "impostato cardiofrequenzimetro ble preferito: " + blePreferredHrm
                                    + " o cadenzimetro preferito: " + blePreferredCadence);
                            // && binds tighter than ||, so a scan runs if either preferred sensor
                            // is set with connection state 0, provided the adapter is present.
                            if ((!TextUtils.isEmpty(blePreferredHrm) && heartRateConnectionState.get() == 0 ||
                                    !TextUtils.isEmpty(blePreferredCadence) && cadenceConnectionState.get() == 0)
                                    && bluetoothAdapter != null)
                            {
                                if (bluetoothAdapter.isEnabled())
                                {
                                    Log.d(logTag, "controllo presenza sensori ble preferiti, hrm: " + blePreferredHrm +
                                            " cadence: " + blePreferredCadence + " threadId: " + Thread.currentThread().getId());
                                    // metto in stop la scansione dopo dieci secondi
                                    mainHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Log.d(logTag, "stoppo bluetooth scan preferred hrm/cadence, threadId: " + Thread.currentThread().getId());
                                            if (bluetoothAdapter != null)
                                            {
                                                if (bleScanning.get())
                                                {
                                                    bluetoothAdapter.stopLeScan(leScanCallback);
                                                    bleScanning.set(false);
                                                }
                                                else
                                                {
                                                    Log.w(logTag, "bluetooth scan non attivo su callback");
                                                }
                                            }
                                        }
                                    }, 10000L);
                                    // fermo la scansione corrente e ne parto una per il sensore preferito.
                                    stopBleScan();
                                    // The same 10-second stop task caps this scan as well.
                                    bluetoothAdapter.startLeScan(leScanCallback);
                                    bleScanning.set(true);
                                }
                                else
                                {
                                    Log.d(logTag, "bluetooth non abilitato, ricerca hrm preferito non possibile");
                                }
                            }
                            else
                            {
                                Log.d(logTag, "bluetooth adapter null o bluetooth non disconnesso, impossibile procedere con il controllo periodico, stato: " +
                                        heartRateConnectionState.get() + " stato cadenzimetro: " +
                                        cadenceConnectionState.get());
                            }
                        }
                    }
                }
                else
                {
                    Log.d(logTag, "attivit\u00e0 in corso o schermata cardiofrequenzimetro/sensori attiva, controllo periodico non necessario");
                }
                // rischedulo in ogni caso.
                mainHandler.postDelayed(RunGpsService.this.preferredSensorCheckTask, 60000L);
            }
        };
        
        /*
         * Task che aggiorna le statistiche correnti dell'attivita' in esecuzione, ogni secondo
         */
        fitnessActivityRunnable = new Runnable()
        {
            // This is synchronized on the runnable, so two overlapping posts of this tick cannot
            // run at the same time.
            @Override
            public synchronized void run()
            {
                if (appSettings.isLocationUpdatesActive())
                {
                    // ant plus connesso ma senza update da troppo tempo? lo resetto
                    if (!TextUtils.isEmpty(heartRateAddress) && heartRateSensorType.get() == 2
                            && appSettings.getAntPlusHeartRateStatus() == 2)
                    {
                        final long diff = SystemClock.elapsedRealtime() - lastHeartRateTime;
                        // An ANT+ sensor with status 2 that has sent nothing for over 45 seconds
                        // is released with true. The success handler stamps the time so a new
                        // connection is not reset at once.
                        if (diff > 45000L)
                        {
                            Log.d(logTag, "non ricevo update dal cardiofrequenzimentro ant plus da troppo tempo: " + diff + " lo resetto");
                            releaseAntHeartRate(true);
                        }
                    }
                    if (!TextUtils.isEmpty(cadenceAddress) && cadenceSensorType.get() == 2
                            && appSettings.getAntPlusCadenceStatus() == 2)
                    {
                        final long diff = SystemClock.elapsedRealtime() - lastCadenceTime;
                        if (diff > 45000L)
                        {
                            Log.d(logTag, "non ricevo update dal cadenzimentro ant plus da troppo tempo: " + diff + " lo resetto");
                            releaseAntCadence(true);
                        }
                    }
                    
                    final boolean indoor = appSettings.isIndoorActivity();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    if (appSettings.isActivityPaused())
                    {
                        // aggiorno il tempo in pausa
                        final long pauseStartTime = appSettings.getRunningData().getLastPauseTime();
                        // The time since pauseStartTime is added first, and then pauseStartTime is
                        // moved to now. Each tick therefore adds only its own slice and pause time
                        // is never counted twice. Example: pauseStartTime 4000 and now 5000 add
                        // 1000 and set the start to 5000.
                        appSettings.getRunningData().addPausedTime(elapsedRealtime - pauseStartTime);
                        appSettings.getRunningData().setLastPauseTime(elapsedRealtime);
                        actualSpeed = 0.0F;
                    }
                    
                    // Auto pausa.
                    final long sinceLastLocation = elapsedRealtime - lastLocationTime;
                    boolean autoPauseStarted;
                    // Only outdoor activities use the location timeout. Indoor activities never
                    // lose their recent location status and never auto-pause here.
                    if (sinceLastLocation > getLocationTimeout() && !indoor)
                    {
                        recentLocationAvailable = false;
                        if (!appSettings.isActivityPaused() && autoPauseActive)
                        {
                            // The order matters here. The queue is processed while the activity
                            // still counts as running, the pause is set, and then the queue is
                            // cleared. Clearing before processing would lose the positions not yet
                            // saved.
                            processPositionQueue();
                            appSettings.setActivityPaused(true, getApplicationContext());
                            clearPositionQueue();
                            // The pause is backdated to the last stored position, not to the
                            // moment the timeout fired. The silent GPS gap is then excluded from
                            // the moving time.
                            appSettings.getRunningData().addPausedTime(elapsedRealtime - lastPositionTime);
                            if (preferences != null && preferences.isVocalTrainerEnabled())
                            {
                                speakMessage(getString(R.string.vocal_announce_activity_paused));
                            }
                            Log.d(logTag, "attivo auto pausa, pausedTime: " + appSettings.getRunningData().getPausedTime()
                                    + " interval paused time: " + appSettings.getRunningData().getIntervalPausedTime() +
                                    " lastLocationTime: " + lastLocationTime + " diff: " + sinceLastLocation);
                            // This moves the pause start to now, after the backdated slice was
                            // added above. The next tick's pause accounting then counts only from
                            // this point, so the gap is never added twice.
                            appSettings.getRunningData().setLastPauseTime(elapsedRealtime);
                            autoPauseStarted = true;
                        }
                        else
                        {
                            autoPauseStarted = false;
                        }
                        actualSpeed = 0.0F;
                        if (speedTracker != null)
                        {
                            speedTracker.clearPositions();
                        }
                        // The check on the location updates runs at most once per timeout window
                        // while the signal stays missing. Without this it would run on every
                        // one-second tick.
                        final long checkDiff = elapsedRealtime - lastLocationCheckTime;
                        if (checkDiff >= getLocationTimeout())
                        {
                            Log.d(logTag, "controllo stato location updates, diff: " + checkDiff);
                            lastLocationCheckTime = elapsedRealtime;
                            checkLocationUpdates();
                        }
                    }
                    else
                    {
                        autoPauseStarted = false;
                    }
                    
                    // tempo trascorso dall'inizio dell'attivita', pause escluse
                    final long elapsed = elapsedRealtime - startTime - appSettings.getRunningData().getPausedTime();
                    // Average speed uses realElapsed, which is based on currentTime, while the
                    // broadcast time uses elapsedRealtime. Both subtract the same total paused
                    // time.
                    final long realElapsed = currentTime - startTime - appSettings.getRunningData().getPausedTime();
                    
                    lastDistance = distance;
                    if (speedTracker != null)
                    {
                        actualSpeed = speedTracker.getSpeed();
                    }
                    
                    if (locations.size() > 1 && !appSettings.isActivityPaused())
                    {
                        // aggiungo la distanza della coda delle ultime posizioni
                        float defaultFactor = 1.0F;
                        try
                        {
                            // The queue adds only the straight-line distance from its first to its
                            // last location, scaled by the distance factor, not the sum of each
                            // hop. The value is held in lastDistance and distance itself is left
                            // alone. With a null preference the factor stays 1.
                            final float distanceFactor = preferences != null ? preferences.getDistanceFactor() : defaultFactor;
                            final int index = locations.size() - 1;
                            final float queueDistance = locations.get(0).distanceTo(locations.get(index)) * distanceFactor;
                            lastDistance = lastDistance + queueDistance;
                        }
                        catch (Exception e)
                        {
                            Log.w(logTag, "eccezione update distanza e velocit\u00e0 da coda ultime posizioni");
                        }
                    }
                    
                    // evito la divisione per zero
                    if (realElapsed > 0L && !appSettings.isActivityPaused())
                    {
                        // The check above guards against division by zero, and a paused activity
                        // keeps the last average. Example: 5000 distance units over 1,500,000 ms
                        // gives 3.33 units per second.
                        averageSpeed = lastDistance * 1000.0F / realElapsed;
                    }
                    
                    final String stepsPerMinute = TrackerUtils.formatRatePerMinute(steps, elapsed);
                    final long intervalAverageHeartRate = appSettings.getRunningData().getAverageHeartRate();
                    long averageHeartRate;
                    if (globalHeartRateNum > 0 && globalHeartRateSum > 0L)
                    {
                        // An average is produced only when both the count and the sum are
                        // positive, and it is rounded to the nearest whole value. Example: a sum
                        // of 1510 over 10 samples gives 151.
                        averageHeartRate = Math.round((double) globalHeartRateSum / globalHeartRateNum);
                    }
                    else
                    {
                        averageHeartRate = 0L;
                    }
                    final long intervalAverageCadence = appSettings.getRunningData().getAverageCadence();
                    long averageCadence;
                    if (cadenceCount > 0 && cadenceSum > 0L)
                    {
                        averageCadence = Math.round((double) cadenceSum / cadenceCount);
                    }
                    else
                    {
                        averageCadence = 0L;
                    }
                    
                    final int heartRateValue = heartRate.get();
                    // percentuali rispetto alla frequenza cardiaca massima
                    int hrMax;
                    if (heartRateValue > 0)
                    {
                        if (extraSettings == null)
                        {
                            Log.w(logTag, "extra settings model risulta null e non dovrebbe esserlo, provo a ricaricarlo su update running stats");
                            loadExtraSettings();
                        }
                        if (extraSettings != null)
                        {
                            // This is the heart rate as a percentage of the estimated maximum,
                            // rounded. Example: 150 bpm against a maximum of 190 gives 78.9, which
                            // rounds to 79. If reloading the settings fails, the value stays 0.
                            hrMax = Math.round(heartRateValue * 100.0F / extraSettings.getEstimatedMaxHeartRate());
                        }
                        else
                        {
                            hrMax = 0;
                        }
                    }
                    else
                    {
                        hrMax = 0;
                    }
                    int averageHrMax;
                    if (averageHeartRate > 0L && extraSettings != null)
                    {
                        averageHrMax = Math.round(averageHeartRate * 100.0F / extraSettings.getEstimatedMaxHeartRate());
                    }
                    else
                    {
                        averageHrMax = 0;
                    }
                    int intervalAverageHrMax;
                    if (intervalAverageHeartRate > 0L && extraSettings != null)
                    {
                        intervalAverageHrMax = Math.round(intervalAverageHeartRate * 100.0F / extraSettings.getEstimatedMaxHeartRate());
                    }
                    else
                    {
                        intervalAverageHrMax = 0;
                    }
                    
                    // lap time
                    long lapTime;
                    // Lap time is sent only when the current interval is lap-based. Otherwise 0 is
                    // sent.
                    if (appSettings.getTrainingInterval() != null && appSettings.getTrainingInterval().isLapBased())
                    {
                        lapTime = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
                    }
                    else
                    {
                        lapTime = 0L;
                    }
                    
                    // Aggiorna le statistiche
                    final Intent intent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
                    intent.putExtra("timeDiff", elapsed);
                    intent.putExtra("distance", lastDistance);
                    intent.putExtra("calories", (int) calories);
                    intent.putExtra("heartbeat", heartRateValue);
                    intent.putExtra("actualSpeed", actualSpeed);
                    intent.putExtra("averageSpeed", averageSpeed);
                    intent.putExtra("steps", steps);
                    intent.putExtra("steps_per_minute", stepsPerMinute);
                    intent.putExtra("average_heartrate", averageHeartRate);
                    intent.putExtra("interval_average_heartrate", intervalAverageHeartRate);
                    intent.putExtra("altitude", altitude.get());
                    intent.putExtra("cadence", cadence.get());
                    intent.putExtra("average_cadence", averageCadence);
                    intent.putExtra("interval_average_cadence", intervalAverageCadence);
                    intent.putExtra("heartrate_hr_max", hrMax);
                    intent.putExtra("hr_average_hr_max", averageHrMax);
                    intent.putExtra("hr_interval_average_hr_max", intervalAverageHrMax);
                    intent.putExtra("lap_time", lapTime);
                    // The layout reset extra is added only on the tick on which auto-pause
                    // started. Receivers must treat its absence as false.
                    if (autoPauseStarted)
                    {
                        intent.putExtra("resetRunningLayout", autoPauseStarted);
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    
                    if (appSettings.isVocalPreferencesChanged())
                    {
                        if (preferences != null)
                        {
                            Log.d(logTag, "ricarico preferenze notifiche vocali");
                            preferences.loadAllPreferences();
                        }
                        else
                        {
                            Log.w(logTag, "impossibile ricaricare preferenze vocali");
                        }
                        appSettings.setVocalPreferencesChanged(false);
                    }
                    
                    // attivita' indoor: salvo la posizione fittizia iniziale
                    if (indoor && !indoorStartSaved)
                    {
                        // The flag is set before the save so the fake start position is written
                        // once per activity. That position is stamped with startTime, which also
                        // starts the 10-second grid.
                        indoorStartSaved = true;
                        final Location startLocation = new Location("FAKE_PROVIDER");
                        startLocation.setLatitude(0.0);
                        startLocation.setLongitude(0.0);
                        savePosition(startLocation, startTime, Double.valueOf(0.0));
                        lastIndoorSaveTime = startTime;
                    }
                    
                    // attivita' indoor: ogni 10 secondi salvo una posizione fittizia e aggiorno le calorie
                    if (indoor && !appSettings.isActivityPaused())
                    {
                        boolean storePosition;
                        // When lastIndoorSaveTime is 0, a position is stored at once and no
                        // calories are added, because there is no previous save to measure from.
                        if (lastIndoorSaveTime != 0L)
                        {
                            final long diff = SystemClock.elapsedRealtime() - lastIndoorSaveTime;
                            if (diff < 10000L)
                            {
                                storePosition = false;
                            }
                            else
                            {
                                if (diff <= 11000L)
                                {
                                    // A gap of 10 to 11 seconds is billed as exactly 10 seconds of
                                    // calories, which absorbs tick jitter. Anything longer is
                                    // billed with the real gap.
                                    calories = calories + computeCalories(10000.0);
                                }
                                else
                                {
                                    Log.w(logTag, "diff troppo elevata, uso: " + diff
                                            + " invece di: 10000 come tempo per il calcolo calorie");
                                    calories = calories + computeCalories((double) diff);
                                }
                                storePosition = true;
                            }
                        }
                        else
                        {
                            storePosition = true;
                        }
                        
                        // With no db executor, nothing is stored and lastIndoorSaveTime does not
                        // move. Calories were already added above for this tick.
                        if (storePosition && dbExecutor != null)
                        {
                            final Location updateLocation = new Location("FAKE_PROVIDER");
                            updateLocation.setLatitude(0.0);
                            updateLocation.setLongitude(0.0);
                            dbExecutor.execute(new LocationUpdateTask(updateLocation, Double.valueOf(0.0), elapsedRealtime));
                            if (lastIndoorSaveTime == 0L)
                            {
                                lastIndoorSaveTime = elapsedRealtime;
                            }
                            else
                            {
                                // The save time moves forward by exactly 10000, not to now, so
                                // saves stay on a fixed 10-second grid. Example: a last save at
                                // 20000 and a tick at 30400 store a position and set 30000.
                                lastIndoorSaveTime = lastIndoorSaveTime + 10000L;
                            }
                        }
                    }
                    
                    // controllo che un intervallo sia presente e non in pausa
                    final TrainingInterval currentInterval = appSettings.getRunningData().getActualTrainingInterval();
                    // Intervals are checked only when both the activity and the running data are
                    // running. Intervals with rhythm 6 never end here.
                    if (currentInterval != null && trainingSession != null && !appSettings.isActivityPaused()
                            && !appSettings.getRunningData().isPaused() && currentInterval.getRhythm() != 6)
                    {
                        final int intervalType = currentInterval.getType();
                        boolean intervalEnded;
                        boolean queueSaved;
                        // Type 1 ends on time, types 0 and 2 end on distance, and any other type
                        // is never ended by this tick.
                        if (intervalType != 0 && intervalType != 2)
                        {
                            if (intervalType != 1)
                            {
                                intervalEnded = false;
                                queueSaved = false;
                            }
                            else
                            {
                                // fine intervallo basato su tempo
                                final long elapsedSeconds = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime) / 1000L;
                                // The comparison uses whole seconds, because integer division
                                // truncates. Example: 59,999 ms counts as 59 seconds and does not
                                // yet end a 60-second interval.
                                if (elapsedSeconds < currentInterval.getTotalSeconds())
                                {
                                    final long intervalElapsed = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
                                    final long timeRemaining = currentInterval.getTotalSeconds() * 1000L - intervalElapsed;
                                    announceRemainingTime(timeRemaining);
                                    intervalEnded = false;
                                    queueSaved = false;
                                }
                                else
                                {
                                    Log.d(logTag, "intervallo basato su tempo terminato, diff: " + elapsedSeconds + " interval time as sec: "
                                            + currentInterval.getSeconds() + " elapsedRealTime: " + elapsedRealtime);
                                    processPositionQueue();
                                    // se l'intervallo e' terminato con al massimo 2 secondi di ritardo
                                    // reimposto il tempo alla durata esatta dell'intervallo
                                    if (elapsedSeconds - currentInterval.getTotalSeconds() <= 2L)
                                    {
                                        // An interval that ended at most 2 seconds late is stamped
                                        // at its exact planned end. The formula is interval start
                                        // plus interval paused time plus duration. Example: start
                                        // 100000, 5000 paused and 60 seconds give 165000. This
                                        // time is then used for the repetition, the saved data and
                                        // the next interval.
                                        elapsedRealtime = appSettings.getRunningData().getIntervalStartTime() +
                                                appSettings.getRunningData().getIntervalPausedTime() +
                                                currentInterval.getTotalSeconds() * 1000L;
                                        Log.d(logTag, "elapsedRealTime reimpostato a: " + elapsedRealtime + " diff: " +
                                                elapsedSeconds + " interval start time: " + appSettings.getRunningData().getIntervalStartTime());
                                    }
                                    intervalEnded = true;
                                    queueSaved = true;
                                }
                            }
                        }
                        else if (preferences == null)
                        {
                            Log.w(logTag, "xmlpreference null, impossibile calcolare fine intervallo basato su distanza");
                            intervalEnded = false;
                            queueSaved = false;
                        }
                        else
                        {
                            // fine intervallo basato su distanza
                            final float intervalDistanceDone = appSettings.getRunningData().getDistanceSinceIntervalStart(distance);
                            final float intervalDistance = currentInterval.getDistanceInUnit(preferences.getDistanceUnit());
                            // The first test uses distance without the queue. If that alone
                            // reaches the target, the queue is left for the save step and
                            // queueSaved stays false.
                            if (intervalDistanceDone >= intervalDistance)
                            {
                                Log.d(logTag, "intervallo basato su distanza terminato, diff: " + intervalDistanceDone + " interval distance: " + intervalDistance);
                                intervalEnded = true;
                                queueSaved = false;
                            }
                            else if (!(appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance) >= intervalDistance))
                            {
                                // annuncio una sola volta l'avvicinarsi della fine dell'intervallo
                                final float distanceLeft = intervalDistance - intervalDistanceDone;
                                // The approaching-end announcement is made once per interval, when
                                // the distance left is positive and no larger than
                                // getIntervalPaceDistance(0). intervalEndAnnounced blocks any repeat.
                                if (distanceLeft > 0.0F && !intervalEndAnnounced && distanceLeft <= getIntervalPaceDistance(0))
                                {
                                    intervalEndAnnounced = true;
                                    announceIntervalDistance(preferences.getDistanceUnit());
                                    announceNextInterval();
                                }
                                intervalEnded = false;
                                queueSaved = false;
                            }
                            else
                            {
                                // The target is reached only when the queued distance is counted.
                                // The queue is written first so those positions belong to the
                                // ending interval, and queueSaved tells the later save that this
                                // already happened.
                                processPositionQueue();
                                Log.d(logTag, "intervallo basato su distanza terminato, diff: " +
                                        appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance) + " interval distance: " + intervalDistance);
                                intervalEnded = true;
                                queueSaved = true;
                            }
                        }
                        
                        if (intervalEnded)
                        {
                            playTone(false);
                            // The end time leaves out all paused time of the activity. It shares
                            // its time base with the lap and repetition records below.
                            final long intervalEnd = elapsedRealtime - appSettings.getRunningData().getPausedTime();
                            // The index is 0-based, so the number recorded is one higher. Example:
                            // index 0 is stored as repetition 1.
                            final int repetitionNumber = trainingSession.getRepetitionIndex() + 1;
                            boolean lapsCompleted;
                            boolean detailsChanged;
                            if (intervalType == 2)
                            {
                                // intervallo a giri: registro il giro terminato
                                final int laps = currentInterval.getLapsOfRepetition(repetitionNumber).size() + 1;
                                // The new lap number is the count of laps already recorded for
                                // this repetition plus one. Example: 2 stored laps make this lap
                                // 3.
                                final long lapElapsed = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
                                final LapInterval lapInterval = new LapInterval();
                                lapInterval.setRepetitionNumber(repetitionNumber);
                                lapInterval.setLapEndDateTime(intervalEnd);
                                lapInterval.setLapPausedTime(appSettings.getRunningData().getPausedTime());
                                lapInterval.setLapStartDateTime(appSettings.getRunningData().getIntervalStartTime());
                                lapInterval.setLapNumber(laps);
                                lapInterval.setLapTime(lapElapsed);
                                Log.d(logTag, "giro terminato, numero di giri eseguiti: " + laps + " numero di giri intervallo: "
                                        + currentInterval.getLaps() + " ripetizione: " + repetitionNumber + " tempo giro: " + lapElapsed);
                                announceLapTime(lapElapsed, false);
                                // The lap interval counts as complete once the lap number reaches
                                // the planned lap count. Only then is a repetition recorded.
                                lapsCompleted = laps >= currentInterval.getLaps();
                                detailsChanged = false;
                                // Only the first session interval that matches the current one
                                // receives the lap.
                                for (final TrainingInterval tempInterval : trainingSession.getIntervals())
                                {
                                    if (tempInterval.matches(currentInterval))
                                    {
                                        tempInterval.addLap(lapInterval);
                                        detailsChanged = true;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                lapsCompleted = false;
                                detailsChanged = false;
                            }
                            
                            // la ripetizione si registra solo a giri completati o per intervalli non a giri
                            if (lapsCompleted || intervalType != 2)
                            {
                                // A repetition is recorded for every interval that is not
                                // lap-based. A lap interval records one only on its last lap.
                                final WorkoutRepetition repetition = new WorkoutRepetition();
                                repetition.setRepetitionEndDateTime(intervalEnd);
                                repetition.setRepetitionNumber(repetitionNumber);
                                repetition.setRepetitionPausedTime(appSettings.getRunningData().getPausedTime());
                                for (final TrainingInterval tempInterval : trainingSession.getIntervals())
                                {
                                    if (tempInterval.matches(currentInterval))
                                    {
                                        tempInterval.addRepetition(repetition);
                                        detailsChanged = true;
                                        break;
                                    }
                                }
                            }
                            
                            if (indoor)
                            {
                                final long sinceLastSave = SystemClock.elapsedRealtime() - lastIndoorSaveTime;
                                // At the end of an indoor interval, the partial time since the
                                // last 10-second save is billed when it exceeds 200 ms. If no save
                                // has happened yet, there is no reference and nothing is added.
                                if (sinceLastSave > 200L)
                                {
                                    if (lastIndoorSaveTime == 0L)
                                    {
                                        Log.w(logTag, "non aggiorno calorie su fine intervallo, lastSavedHeartRate: " + lastIndoorSaveTime);
                                    }
                                    else
                                    {
                                        calories = calories + computeCalories((double) sinceLastSave);
                                    }
                                }
                            }
                            
                            reinsertLastSavedData(false, queueSaved, elapsedRealtime);
                            
                            // The JSON of the session details is rewritten only when a lap or
                            // repetition was attached to a matching interval.
                            if (detailsChanged)
                            {
                                final ContentResolver contentResolver = getContentResolver();
                                Log.d(logTag, "imposto interval end per intervallo a: " + intervalEnd + " executed repetitions: " + repetitionNumber);
                                final ContentValues values = new ContentValues();
                                values.put("training_session_details", trainingSession.toJsonString());
                                contentResolver.update(RunGpsContentProvider.ACTIVITIES_URI, values,
                                        "_id=" + appSettings.getRunningData().getActivityId(), null);
                            }
                            
                            final int rhythm = currentInterval.getRhythm();
                            // Rhythm 4 updates and announces the interval speed only outdoors and
                            // for types other than 3. Rhythm 5 adds the interval heart rate, and
                            // rhythms up to 3 announce the speed only.
                            if (rhythm == 4)
                            {
                                if (!indoor && intervalType != 3)
                                {
                                    announcePace();
                                    if (preferences != null)
                                    {
                                        announceIntervalSpeed(preferences.getDistanceUnit(), intervalType, true);
                                    }
                                }
                            }
                            else if (rhythm == 5)
                            {
                                if (preferences != null)
                                {
                                    announceIntervalSpeed(preferences.getDistanceUnit(), intervalType, false);
                                }
                                final long intervalHeartRate = appSettings.getRunningData().getAverageHeartRate();
                                if (intervalHeartRate > 0L && extraSettings != null)
                                {
                                    announceHeartRate(intervalHeartRate, 1, true);
                                }
                            }
                            else if (rhythm <= 3 && preferences != null)
                            {
                                announceIntervalSpeed(preferences.getDistanceUnit(), intervalType, false);
                            }
                            // The next interval starts after the announcements, using the possibly
                            // snapped end time. That way no time is lost or gained between
                            // intervals.
                            advanceInterval(elapsedRealtime);
                        }
                    }
                    
                    // cool down: se scaduto termino l'allenamento, altrimenti aggiorno il tempo rimanente
                    if (appSettings.getRunningData().isCoolDownActive() && trainingSession != null && !appSettings.isActivityPaused())
                    {
                        final long elapsedSeconds = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime) / 1000L;
                        // The cool-down length is stored in minutes, so it is converted to seconds
                        // here. Example: 5 becomes 300.
                        final long coolDownSeconds = trainingSession.getCoolDown() * 60L;
                        if (elapsedSeconds >= coolDownSeconds)
                        {
                            final String averageSpeedSpeech = announceAverageSpeed(preferences.getDistanceUnit(), true);
                            appSettings.getRunningData().setCoolDownActive(false);
                            Log.d(logTag, "cool down terminato, diff: " + elapsedSeconds + " cool down seconds: " + coolDownSeconds);
                            if (trainingSession.getExecutedCoolDown() != null)
                            {
                                trainingSession.getExecutedCoolDown().setEndTime(elapsedRealtime);
                                trainingSession.getExecutedCoolDown().setPausedTime(appSettings.getRunningData().getIntervalPausedTime());
                                trainingSession.getExecutedCoolDown().setEndCalories((int) calories);
                                trainingSession.getExecutedCoolDown().setEndDistance(distance);
                                trainingSession.getExecutedCoolDown().setHeartRateSum(appSettings.getRunningData().getHeartRateSum());
                                trainingSession.getExecutedCoolDown().setHeartRateNum(appSettings.getRunningData().getHeartRateNum());
                                trainingSession.getExecutedCoolDown().setCadenceSum(appSettings.getRunningData().getCadenceSum());
                                trainingSession.getExecutedCoolDown().setCadenceNum(appSettings.getRunningData().getCadenceNum());
                                trainingSession.getExecutedCoolDown().setEndSteps(steps);
                            }
                            else
                            {
                                Log.w(logTag, "executed cool down null, lo reimposto adesso");
                                final PrePostActivityInterval executedCoolDown = new PrePostActivityInterval();
                                executedCoolDown.setPausedTime(appSettings.getRunningData().getIntervalPausedTime());
                                executedCoolDown.setEndTime(elapsedRealtime);
                                executedCoolDown.setStartTime(appSettings.getRunningData().getIntervalStartTime());
                                executedCoolDown.setStartCalories((int) appSettings.getRunningData().getIntervalStartCal());
                                executedCoolDown.setStartDistance(appSettings.getRunningData().getIntervalStartDistance());
                                executedCoolDown.setStartSteps(appSettings.getRunningData().getIntervalStartSteps());
                                executedCoolDown.setEndCalories((int) calories);
                                executedCoolDown.setEndDistance(distance);
                                executedCoolDown.setEndSteps(steps);
                                executedCoolDown.setHeartRateSum(appSettings.getRunningData().getHeartRateSum());
                                executedCoolDown.setHeartRateNum(appSettings.getRunningData().getHeartRateNum());
                                executedCoolDown.setCadenceNum(appSettings.getRunningData().getCadenceNum());
                                executedCoolDown.setCadenceSum(appSettings.getRunningData().getCadenceSum());
                                trainingSession.setExecutedCoolDown(executedCoolDown);
                            }
                            Log.d(logTag, "salvo nel db il cool down eseguito");
                            final ContentValues coolDownValues = new ContentValues();
                            coolDownValues.put("training_session_details", trainingSession.toJsonString());
                            getContentResolver().update(RunGpsContentProvider.ACTIVITIES_URI, coolDownValues,
                                    "_id=" + appSettings.getRunningData().getActivityId(), null);
                            String speech;
                            if (TextUtils.isEmpty(averageSpeedSpeech))
                            {
                                speech = getString(R.string.speech_cool_down_completed);
                            }
                            else
                            {
                                speech = averageSpeedSpeech + " " + getString(R.string.speech_cool_down_completed);
                            }
                            // After a manual stop, the cool-down end clears the current interval
                            // and only speaks. The activity keeps running, and it is neither
                            // stopped nor broadcast as ended.
                            if (trainingSession.isManuallyStop())
                            {
                                appSettings.setTrainingInterval(null, getApplicationContext());
                                if (preferences != null && preferences.isVocalTrainerEnabled())
                                {
                                    speakMessage(speech);
                                    speakMessage(getString(R.string.vocal_activity_end));
                                    speakMessage(getString(R.string.vocal_activity_manually_stop));
                                }
                            }
                            else
                            {
                                // When not stopped manually, the end of the cool-down ends the
                                // whole activity. The broadcast with activityEnded set to 1 then
                                // tells the screens.
                                stopActivity(speech, false);
                                // segnalo la fine dell'allenamento
                                final Intent stopIntent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
                                stopIntent.putExtra("activityEnded", 1);
                                LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(stopIntent);
                            }
                        }
                        else
                        {
                            // ogni minuto annuncio il tempo rimanente
                            if (elapsedSeconds % 60L == 0L && elapsedSeconds > 0L)
                            {
                                // The minutes left are announced on whole-minute boundaries, and
                                // only when the remaining-interval option is on. Example: 5
                                // minutes of cool-down at 120 seconds elapsed gives 3 minutes.
                                final int minutes = (int) ((coolDownSeconds - elapsedSeconds) / 60L);
                                if (preferences != null && preferences.isVocalTrainerEnabled())
                                {
                                    final boolean notify = preferences.isRemainingInterval();
                                    // When a training is active, its setting overrides the general
                                    // preference.
                                    if (activeProfile != null ? activeProfile.isNotifyRemainingInterval() : notify)
                                    {
                                        Log.d(logTag, "annuncio tempo rimanente alla fine del cool-down, minuti: " + minutes + " diff: " + elapsedSeconds);
                                        final String speech = getString(R.string.speech_cool_down_end,
                                                getResources().getQuantityString(R.plurals.numberOfMinutes, minutes,
                                                        Integer.valueOf(minutes)));
                                        speakMessage(speech);
                                    }
                                }
                            }
                            final long timeRemaining = coolDownSeconds * 1000L - appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
                            announceRemainingTime(timeRemaining);
                        }
                    }
                    
                    // warm-up: se scaduto passo al primo intervallo, altrimenti aggiorno il tempo rimanente
                    if (appSettings.getRunningData().isWarmUpActive() && trainingSession != null && !appSettings.isActivityPaused())
                    {
                        final long elapsedSeconds = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime) / 1000L;
                        final long warmUpSeconds = trainingSession.getWarmUp() * 60L;
                        if (elapsedSeconds >= warmUpSeconds)
                        {
                            Log.d(logTag, "warm-up terminato, diff: " + elapsedSeconds + " warm-up seconds: " + warmUpSeconds + " elapsedRealTime: " + elapsedRealtime);
                            playTone(false);
                            announceAverageSpeed(preferences.getDistanceUnit(), false);
                            appSettings.getRunningData().setWarmUpActive(false);
                            // se il warm-up e' terminato con al massimo 2 secondi di ritardo
                            // reimposto il tempo alla durata esatta del warm-up
                            if (elapsedSeconds - warmUpSeconds <= 2L)
                            {
                                // As for intervals, a warm-up that ended at most 2 seconds late is
                                // stamped at its exact planned end. Its record and the start of
                                // the first interval then line up.
                                elapsedRealtime = appSettings.getRunningData().getIntervalStartTime() +
                                        appSettings.getRunningData().getIntervalPausedTime() +
                                        warmUpSeconds * 1000L;
                                Log.d(logTag, "elapsedRealTime reimpostato a: " + elapsedRealtime + " diff: " + elapsedSeconds
                                        + " interval start time: " + appSettings.getRunningData().getIntervalStartTime());
                            }
                            
                            final PrePostActivityInterval executedWarmUp = new PrePostActivityInterval();
                            executedWarmUp.setEndTime(elapsedRealtime);
                            executedWarmUp.setPausedTime(appSettings.getRunningData().getIntervalPausedTime());
                            executedWarmUp.setStartTime(appSettings.getRunningData().getIntervalStartTime());
                            executedWarmUp.setStartDistance(appSettings.getRunningData().getIntervalStartDistance());
                            executedWarmUp.setStartSteps(appSettings.getRunningData().getIntervalStartSteps());
                            executedWarmUp.setEndDistance(distance);
                            executedWarmUp.setStartCalories((int) appSettings.getRunningData().getIntervalStartCal());
                            executedWarmUp.setEndCalories((int) calories);
                            executedWarmUp.setEndSteps(steps);
                            executedWarmUp.setHeartRateSum(appSettings.getRunningData().getHeartRateSum());
                            executedWarmUp.setHeartRateNum(appSettings.getRunningData().getHeartRateNum());
                            executedWarmUp.setCadenceSum(appSettings.getRunningData().getCadenceSum());
                            executedWarmUp.setCadenceNum(appSettings.getRunningData().getCadenceNum());
                            trainingSession.setExecutedWarmUp(executedWarmUp);
                            
                            // The queue is written before the saved data is reinserted, and true
                            // is passed to say the queue is already handled.
                            processPositionQueue();
                            reinsertLastSavedData(false, true, elapsedRealtime);
                            final ContentResolver contentResolver = getContentResolver();
                            Log.d(logTag, "salvo nel db il warmup eseguito");
                            final ContentValues values = new ContentValues();
                            values.put("training_session_details", trainingSession.toJsonString());
                            contentResolver.update(RunGpsContentProvider.ACTIVITIES_URI, values,
                                    "_id=" + appSettings.getRunningData().getActivityId(), null);
                            
                            // il prossimo intervallo diventa quello corrente
                            final TrainingInterval nextInterval = trainingSession.nextInterval(null, false);
                            // With null as the argument, the session is asked for its first
                            // interval. The interval counters are reset only when one exists.
                            if (nextInterval != null)
                            {
                                if (preferences != null && preferences.isVocalTrainerEnabled())
                                {
                                    speakMessage(nextInterval.speechText(RunGpsService.this, false, preferences.getDistanceUnit()));
                                }
                                appSettings.getRunningData().setIntervalStartDistance(distance);
                                appSettings.getRunningData().setIntervalStartSteps(steps);
                                appSettings.getRunningData().setIntervalStartTime(elapsedRealtime);
                                appSettings.getRunningData().setIntervalPausedTime(0L);
                                intervalEndAnnounced = false;
                                appSettings.getRunningData().setIntervalStartCal(calories);
                                Log.d(logTag, "interval start distance reimpostato a: " + appSettings.getRunningData().getIntervalStartDistance() +
                                        " interval start time reimpostato a: " + appSettings.getRunningData().getIntervalStartTime() +
                                        " interval paused time reimpostato a zero, interval start calories: " +
                                        appSettings.getRunningData().getIntervalStartCal() +
                                        " interval start steps: " + appSettings.getRunningData().getIntervalStartSteps());
                                appSettings.getRunningData().resetSamples();
                            }
                            else
                            {
                                Log.w(logTag, "impossibile ricavare intervallo su fine warmup");
                            }
                            // The current interval is set even when it is null. The one after it
                            // is also computed from it.
                            appSettings.setTrainingInterval(nextInterval, getApplicationContext());
                            appSettings.setNextTrainingInterval(trainingSession.nextInterval(nextInterval, false), RunGpsService.this);
                        }
                        else
                        {
                            // ogni minuto annuncio il tempo rimanente
                            if (elapsedSeconds % 60L == 0L && elapsedSeconds > 0L)
                            {
                                final int minutes = (int) ((warmUpSeconds - elapsedSeconds) / 60L);
                                if (preferences != null && preferences.isVocalTrainerEnabled())
                                {
                                    final boolean notify = preferences.isRemainingInterval();
                                    if (activeProfile != null ? activeProfile.isNotifyRemainingInterval() : notify)
                                    {
                                        Log.d(logTag, "annuncio tempo rimanente alla fine del warm-up, minuti: " + minutes + " diff: " + elapsedSeconds);
                                        final String speech = getString(R.string.speech_warm_up_end,
                                                getResources().getQuantityString(R.plurals.numberOfMinutes, minutes,
                                                        Integer.valueOf(minutes)));
                                        speakMessage(speech);
                                    }
                                }
                            }
                            final long timeRemaining = warmUpSeconds * 1000L - appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
                            announceRemainingTime(timeRemaining);
                        }
                    }
                    
                    // notifiche vocali, segnalando se il segnale gps manca da piu' di 8 secondi
                    if (SystemClock.elapsedRealtime() - appSettings.getLastLocationTime() > 8000L
                            && !appSettings.getRunningData().isPaused())
                    {
                        // When GPS has been silent for over 8 seconds and the running data is
                        // not paused, the notify checks get the missing-signal flag.
                        checkTimeNotify(true, elapsedRealtime);
                    }
                    else
                    {
                        checkTimeNotify(false, elapsedRealtime);
                    }
                    // Distance notifications apply only outdoors. Indoor distance does not change.
                    if (!indoor)
                    {
                        if (SystemClock.elapsedRealtime() - appSettings.getLastLocationTime() > 8000L
                                && !appSettings.getRunningData().isPaused())
                        {
                            checkDistanceNotify(true, lastDistance);
                        }
                        else
                        {
                            checkDistanceNotify(false, lastDistance);
                        }
                    }
                    checkHeartRateZone(elapsedRealtime);
                    // The tick posts itself again only while location updates are active. Once
                    // they stop, the loop ends and something must post it again.
                    mainHandler.postDelayed(RunGpsService.this.fitnessActivityRunnable, 1000L);
                }
                else
                {
                    Log.d(logTag, "nessuna attivita' in esecuzione non necessario aggiornare le statistiche");
                }
            }
        };
        
        testLocationsTask = new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(logTag, "inizio invio posizioni di test, threadId: " + Thread.currentThread().getId());
                sendTestLocations();
            }
        };
        
        bikeCadenceResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver()
        {
            @Override
            public void onResultReceived(final AntPluginPcc cadencePcc, final RequestAccessResult result,
                                         final DeviceState initialDeviceState)
            {
                // The raw result receiver hands over the base type, so it is cast to the cadence
                // type here.
                handleCadenceAccessResult((AntPlusBikeCadencePcc) cadencePcc, result, initialDeviceState);
            }
            
            
            public void handleCadenceAccessResult(final AntPlusBikeCadencePcc cadencePcc,
                                                  final RequestAccessResult result,
                                                  final DeviceState initialDeviceState)
            {
                switch (result)
                {
                    case SUCCESS:
                        Log.d(logTag, "access cadence result: SUCCESS");
                        // On success, the order is type, handle, subscription, timestamp and
                        // status 2. The timestamp comes before status 2 so the 45-second watchdog
                        // does not reset the new connection at once.
                        cadenceSensorType.set(2);
                        RunGpsService.this.cadencePcc = cadencePcc;
                        subscribeCadenceEvents();
                        lastCadenceTime = SystemClock.elapsedRealtime();
                        appSettings.setAntPlusCadenceStatus(2);
                        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_CONNECTED");
                        // The reconnect is spoken only during an activity and when the sensors
                        // screen is closed.
                        if (appSettings.isLocationUpdatesActive() && !appSettings.isSensorsScreenActive())
                        {
                            speakMessage(getString(R.string.vocal_cadence_sensor_reconnected));
                        }
                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        Log.d(logTag, "access result: CHANNEL_NOT_AVAILABLE");
                        handleAntCadenceDisconnect(true);
                        break;
                    
                    case ADAPTER_NOT_DETECTED:
                        Log.d(logTag, "access result: ADAPTER_NOT_DETECTED");
                        // A missing adapter and a missing dependency pass false to the disconnect
                        // handler, unlike every other failure.
                        handleAntCadenceDisconnect(false);
                        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER");
                        break;
                    case BAD_PARAMS:
                        Log.d(logTag, "access result: BAD_PARAMS");
                        handleAntCadenceDisconnect(true);
                        break;
                    
                    case OTHER_FAILURE:
                        Log.d(logTag, "access result: OTHER_FAILURE");
                        handleAntCadenceDisconnect(true);
                        break;
                    
                    case DEPENDENCY_NOT_INSTALLED:
                        final String dependencyName = AntPlusHeartRatePcc.getMissingDependencyName();
                        final String dependencyPackageName = AntPlusHeartRatePcc.getMissingDependencyPackageName();
                        Log.d(logTag, "access result: DEPENDENCY_NOT_INSTALLED: " + dependencyName +
                                " package: " + dependencyPackageName);
                        handleAntCadenceDisconnect(false);
                        // segnalo la dipendenza mancante
                        final Intent antDependencyErrorIntent = new Intent(
                                "it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_DEPENDENCY");
                        antDependencyErrorIntent.putExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME", dependencyName);
                        antDependencyErrorIntent.putExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE", dependencyPackageName);
                        LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(antDependencyErrorIntent);
                        break;
                    
                    case USER_CANCELLED:
                        Log.d(logTag, "access result: USER_CANCELLED");
                        handleAntCadenceDisconnect(true);
                        break;
                    
                    case UNRECOGNIZED:
                        Log.d(logTag, "access result: UNRECOGNIZED");
                        handleAntCadenceDisconnect(true);
                        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK");
                        break;
                    default:
                        handleAntCadenceDisconnect(true);
                        break;
                }
            }
        };
        
        /*
         * Stato del cadenzimetro in connessione ant plus
         */
        cadenceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
        {
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState)
            {
                Log.d(logTag, "nuovo stato device ant cadence: " + newDeviceState);
                // Only CLOSED and DEAD count as disconnects, and UNRECOGNIZED asks for an SDK
                // upgrade. Other states are only logged.
                if (newDeviceState.equals(DeviceState.CLOSED) ||
                        newDeviceState.equals(DeviceState.DEAD))
                {
                    Log.d(logTag, "invio broadcast ant plus disconnected");
                    handleAntCadenceDisconnect(true);
                }
                else if (newDeviceState.equals(DeviceState.UNRECOGNIZED))
                {
                    sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK");
                }
            }
        };
        
        heartRateResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver()
        {
            @Override
            public void onResultReceived(final AntPluginPcc heartRatePcc, final RequestAccessResult result,
                                         final DeviceState initialDeviceState)
            {
                handleHeartRateAccessResult((AntPlusHeartRatePcc) heartRatePcc, result, initialDeviceState);
            }
            
            
            public void handleHeartRateAccessResult(final AntPlusHeartRatePcc heartRatePcc,
                                                    final RequestAccessResult result,
                                                    final DeviceState initialDeviceState)
            {
                switch (result)
                {
                    case SUCCESS:
                        Log.d(logTag, "access result: SUCCESS");
                        // This mirrors the cadence success path. lastHeartRateTime is stamped
                        // before status 2 for the same watchdog reason.
                        heartRateSensorType.set(2);
                        RunGpsService.this.heartRatePcc = heartRatePcc;
                        subscribeHeartRateEvents();
                        lastHeartRateTime = SystemClock.elapsedRealtime();
                        appSettings.setAntPlusHeartRateStatus(2);
                        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CONNECTED");
                        // The reconnect is spoken only during an activity and when the heart-rate
                        // screen is closed.
                        if (appSettings.isLocationUpdatesActive() && !appSettings.isHeartRateScreenActive())
                        {
                            speakMessage(getString(R.string.vocal_heart_rate_reconnected));
                        }
                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        Log.d(logTag, "access result: CHANNEL_NOT_AVAILABLE");
                        handleAntHeartRateDisconnect(true);
                        break;
                    
                    case ADAPTER_NOT_DETECTED:
                        Log.d(logTag, "access result: ADAPTER_NOT_DETECTED");
                        handleAntHeartRateDisconnect(false);
                        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_ADAPTER");
                        break;
                    case BAD_PARAMS:
                        Log.d(logTag, "access result: BAD_PARAMS");
                        handleAntHeartRateDisconnect(true);
                        break;
                    
                    case OTHER_FAILURE:
                        Log.d(logTag, "access result: OTHER_FAILURE");
                        handleAntHeartRateDisconnect(true);
                        break;
                    
                    case DEPENDENCY_NOT_INSTALLED:
                        final String dependencyName = AntPlusHeartRatePcc.getMissingDependencyName();
                        final String dependencyPackageName = AntPlusHeartRatePcc.getMissingDependencyPackageName();
                        Log.d(logTag, "access result: DEPENDENCY_NOT_INSTALLED: " + dependencyName +
                                " package: " + dependencyPackageName);
                        handleAntHeartRateDisconnect(false);
                        // segnalo la dipendenza mancante
                        final Intent antDependencyErrorIntent = new Intent(
                                "it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_NO_DEPENDENCY");
                        antDependencyErrorIntent.putExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_NAME", dependencyName);
                        antDependencyErrorIntent.putExtra("it.brivira.rungpstracker.antplus.ANT_PLUS_NO_DEPENDENCY_PACKAGE", dependencyPackageName);
                        LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(antDependencyErrorIntent);
                        break;
                    
                    case USER_CANCELLED:
                        Log.d(logTag, "access result: USER_CANCELLED");
                        handleAntHeartRateDisconnect(true);
                        break;
                    
                    case UNRECOGNIZED:
                        Log.d(logTag, "access result: UNRECOGNIZED");
                        handleAntHeartRateDisconnect(true);
                        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK");
                        break;
                    default:
                        handleAntHeartRateDisconnect(true);
                        break;
                }
            }
        };
        
        heartRateStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
        {
            @Override
            public void onDeviceStateChange(final DeviceState newDeviceState)
            {
                Log.d(logTag, "nuovo stato device ant: " + newDeviceState);
                // The same state mapping as for cadence applies. CLOSED and DEAD disconnect, and
                // UNRECOGNIZED asks for an upgrade.
                if (newDeviceState.equals(DeviceState.CLOSED) ||
                        newDeviceState.equals(DeviceState.DEAD))
                {
                    Log.d(logTag, "invio broadcast ant plus disconnected");
                    handleAntHeartRateDisconnect(true);
                }
                else if (newDeviceState.equals(DeviceState.UNRECOGNIZED))
                {
                    sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_UPGRADE_SDK");
                }
            }
        };
        
        sensorListener = new SensorEventListener()
        {
            @Override
            public void onSensorChanged(final SensorEvent event)
            {
                final int type = event.sensor.getType();
                if (type == Sensor.TYPE_STEP_COUNTER)
                {
                    // An event with no values is ignored, so values[0] is always present below.
                    if (event.values.length > 0)
                    {
                        // il contatore riporta il totale dei passi dall'avvio del dispositivo
                        final int actualSteps = (int) event.values[0];
                        // A baseline below 1 means no reading has been taken yet. The first
                        // reading becomes the baseline, so the count starts at 0 instead of at the
                        // device's running total. The baseline is also written to the interval
                        // store right away.
                        if (stepCounterStart < 1)
                        {
                            stepCounterStart = actualSteps;
                            appSettings.getRunningData().setCounterSteps(stepCounterStart, getApplicationContext());
                        }
                        if (appSettings.isActivityPaused())
                        {
                            Log.d(logTag, "attivita' in pausa, counter steps: " + stepCounterStart + " actualSteps: " + actualSteps
                                    + " steps: " + steps);
                            // in pausa sposto la base del contatore per non contare i passi
                            final int pausedSteps = actualSteps - (steps + stepCounterStart);
                            // While paused, the step-counter baseline moves forward by the steps
                            // taken since the last count, so `steps` stays frozen and pause steps
                            // are never counted. Example: baseline 1000, steps 200 and a reading
                            // of 1250 during the pause give pausedSteps 50 and a new baseline of
                            // 1050. After the resume, a reading of 1260 then gives 1260 - 1050 =
                            // 210 steps.
                            stepCounterStart = stepCounterStart + pausedSteps;
                            Log.d(logTag, "attivita' in pausa, nuovo counter step impostato a: " + stepCounterStart +
                                    " actualSteps: " + actualSteps + " steps: " + steps);
                        }
                        else
                        {
                            // The store is written only when the baseline has moved, which happens
                            // after a pause shifted it. Ordinary step events then cause no write.
                            if (appSettings.getRunningData().getCounterSteps() != stepCounterStart)
                            {
                                appSettings.getRunningData().setCounterSteps(stepCounterStart, getApplicationContext());
                            }
                            // Steps are always derived from the latest reading minus the baseline,
                            // not added up. A missed event therefore loses no steps.
                            steps = actualSteps - stepCounterStart;
                        }
                    }
                }
                else if (type == Sensor.TYPE_STEP_DETECTOR)
                {
                    if (!appSettings.isActivityPaused())
                    {
                        // The step detector adds the length of the values array per event, not a
                        // fixed 1. Events that arrive during a pause are dropped, not stored for
                        // later.
                        steps = steps + event.values.length;
                    }
                    else
                    {
                        Log.d(logTag, "ignoro step, attivita' in pausa, numero totale: " + steps);
                    }
                }
            }
            
            
            @Override
            public void onAccuracyChanged(final Sensor sensor, final int accuracy)
            {
            }
        };
    }
    
    /**
     * The binder implementation to connect the activity to the service.
     */
    public class LocalBinder extends Binder
    {
        /**
         * This returns the running service instance, so a bound component calls it directly
         * in-process.
         */
        RunGpsService getService()
        {
            return RunGpsService.this;
        }
    }

    private class TtsDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "dati tts installati");
            // Text to speech is rebuilt only when the speech settings ask for it, not on every
            // data install.
            if (appSettings.getSpeechSettings().isVoiceDataMissing()) {
                // reinizializziamo tts
                Log.d(logTag, "reinizializzo tts dopo installazione dati");
                reinitTts();
            } else {
                Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
            }
        }
    }

    private class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "locale changed, nuovo locale: " + RunGpsService.this.getResources().getConfiguration().locale.toString());
            // Speech is reinitialised for the new locale before the heart rate zones, the interval
            // types and the rhythms are reloaded.
            reinitTts();
            if (appSettings != null) {
                appSettings.reloadHeartRateZones(context);
                appSettings.resetIntervalTypes(context);
                appSettings.reloadRhythms(context);
                // aggiornamento della cache delle attività
                if (dbExecutor != null) {
                    dbExecutor.execute(activitiesCacheUpdater);
                } else {
                    Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache su modifica lingua");
                }
            }
        }
    }
    
    
    /**
     * Utilizzato per cancellare tutte le posizioni relative ad un id activity nel caso di attivita' indoor
     */
    private class CancelActivityPositionsRunnable implements Runnable
    {
        private final long activityId;
        
        
        public CancelActivityPositionsRunnable(final long activityId)
        {
            this.activityId = activityId;
        }
        
        
        @Override
        public void run()
        {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + this.activityId
                    + " threadId: " + Thread.currentThread().getId());
            // The id is a long, so the selection is a plain numeric match on activity_id and
            // removes every position row of that activity.
            RunGpsService.this.getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI,
                    "activity_id=" + this.activityId, null);
        }
    }
    
    private class RunningDataUpdateTask implements Runnable
    {
        @Override
        public void run()
        {
            // An exception is logged by message only and not rethrown, so it never reaches the
            // thread that runs this task.
            try
            {
                RunGpsService.this.saveRunToDatabase();
            }
            catch (Exception e)
            {
                Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
            }
        }
    }
    
    /**
     * This loads the active track with the application context, not the service context.
     */
    private class AppContextInitTask implements Runnable
    {
        @Override
        public void run()
        {
            appSettings.loadActiveTrack(getApplicationContext());
        }
    }
	
	/**
	 * Task che effettua la vacuum del db
	 */
	private class DatabaseMaintenanceTask implements Runnable {

		@Override
		public void run() {
						
			// The running flag is set before the vacuum and cleared in finally, so it is reset
			// even when the provider call throws.
			appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
			
			try {
								
				ContentResolver resolver = getContentResolver();
				
				Log.d(logTag, "inizio vacuum rungps content provider");
				
				resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
				
				Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
				
				SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
				
				// The timestamp is written only after the VACUUM call returns without an
				// exception, so a failed run is retried on the next check.
				sharedPrefsEditor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
				
				sharedPrefsEditor.apply();
				
				Log.d(logTag, "setting aggiornato");
				
			} catch (Exception e) {

				Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());

			} finally {
				
				appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
			}
			
		}
		
	}

    private final class CleanExecutedTrainingsTask implements Runnable
    {
        @Override
        public void run()
        {
            ContentResolver mContentResolver = getContentResolver();

            try
            {
                mContentResolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            }
            catch (Exception ex)
            {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + ex.getMessage());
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

    // ricarica le attrezzature
    private class ReloadEquipmentTask implements Runnable
    {
        @Override
        public void run()
        {
            Log.d(logTag, "inizio reload attrezzature");
            appSettings.loadEquipment(RunGpsService.this);
            Log.d(logTag, "attrezzature ricaricate");
        }
    }

    // carica id equipments
    private class ControllerStartTask implements Runnable
    {

        @Override
        public void run()
        {
            appSettings.loadSelectedEquipmentIds(RunGpsService.this);
        }
    }

    private class LocationUpdateTask implements Runnable {
        private final Location location;
        private final Double altitude;
        private final long elapsedTime;

        public LocationUpdateTask(final Location location, final ArrayList<Double> altitudes, final long elapsedTime) {
            this.location = location;
            // The altitude average is computed here on the caller's thread, before the task is
            // queued.
            this.altitude = TrackerUtils.averageAltitude(altitudes, false);
            // Sottraggo il tempo di pausa al tempo attuale
            if (elapsedTime > 0) {
                // The timestamp and the paused time subtracted from it are fixed at construction.
                // A pause change made later does not alter an already queued position.
                this.elapsedTime = elapsedTime - appSettings.getRunningData().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getRunningData().getPausedTime();
            }
        }

        public LocationUpdateTask(final Location location, final Double altitude, final long elapsedTime) {
            this.location = location;
            this.altitude = altitude;
            // Sottraggo il tempo di pausa al tempo attuale
            if (elapsedTime > 0) {
                this.elapsedTime = elapsedTime - appSettings.getRunningData().getPausedTime();
            } else {
                this.elapsedTime = SystemClock.elapsedRealtime() - appSettings.getRunningData().getPausedTime();
            }
        }

        @Override
        public void run() {
            savePosition(location, elapsedTime, altitude);
        }
    }

    private class ApplicationInitTask implements Runnable {
        @Override
        public void run() {
            appSettings.loadProfiles(RunGpsService.this.getApplicationContext());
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
                int stateBeforeChange = heartRateConnectionState.getAndSet(0);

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
                heartRateConnectionState.set(BluetoothProfile.STATE_CONNECTED);
                heartRateSensorType.set(1);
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
                int stateBeforeChange = cadenceConnectionState.getAndSet(0);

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
                lastCadenceUpdateTime = SystemClock.elapsedRealtime();
                // Like the heart-rate sensor, cadence is marked connected only after notifications
                // are enabled.
                cadenceConnectionState.set(BluetoothProfile.STATE_CONNECTED);
                cadenceSensorType.set(1);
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

    private class RunCountdownTimer extends CountDownTimer {

        public RunCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Log.d(logTag, "timer scaduto, avvio activity");
            // The flag is cleared before the training starts, so a new countdown can be started
            // afterwards. TimerRemaining -1 tells receivers the countdown is over.
            appSettings.setCountdownRunning(false, RunGpsService.this);

            Intent intent = new Intent("it.brivira.rungpstracker.UpdateCountdownTimer");
            intent.putExtra("TimerRemaining", -1);
            LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent);

            //avvio registrazione
            startTraining(requestedActivityType, true);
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
                LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent);

                if (preferences != null && preferences.isVocalTrainerEnabled()) {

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

    /**
     * Task executed to restore an activity running in background.
     */
    private class ResumeActivityTask implements Runnable {

        private final ArrayList<TrackPoint> positions;
        private final WorkoutActivity workout;
        private final TrainingDetails training;
        private final RunningData runningData;

        public ResumeActivityTask(ArrayList<TrackPoint> positions, WorkoutActivity workout, TrainingDetails training, RunningData runningData) {
            this.positions = positions;
            this.workout = workout;
            this.training = training;
            this.runningData = runningData;
        }

        @Override
        public void run() {
            Log.d(logTag, "inizio resume attività precedentemenete in corso, is running: " + appSettings.isLocationUpdatesActive() + " threadId: " + Thread.currentThread().getId());
            if (preferences != null) {
                preferences.reloadPreferences();
                autoPauseActive = preferences.isAutoPauseActive();
                if (preferences.isMediaKeys()) {
                    updateMediaSessionState(1);
                }
            } else {
                Log.w(logTag, "impossibile caricare preferenze xml");
                autoPauseActive = false;
            }
            if (lastLocationCache == null) {
                lastLocationCache = new LastLocationCache();
            }
            // The helpers are created once and cleared on every resume, so no speed or location
            // data carries over.
            lastLocationCache.clear();
            if (speedTracker == null) {
                speedTracker = new SpeedTracker();
            }
            speedTracker.resetSpeedData();
            speedTracker.setIdleTime(getLocationTimeout());
            float calibrationFactor = 1.0f;
            if (preferences != null) {
                calibrationFactor = preferences.getDistanceFactor();
            }
            speedTracker.setCalibration(calibrationFactor);
            trainingSession = training;
            extraSettings = null;
            intervalEndAnnounced = false;
            // resumedStartDateTime comes from the wall-clock start date, while startTime is the monotonic
            // start used by the time announcements below.
            resumedStartDateTime = workout.getStartDateTime().getTime();
            startTime = workout.getStartMonotonicTime();
            activityType = workout.getActivityType();
            requestedActivityType = activityType;
            executedTrainingId = workout.getExecutedTrainingId();
            intervalElapsed = 0;
            accumulatedDistance = 0;
            accumulatedTime = 0;
            lastHeartRateTime = 0;
            maxHeartRate = 0;

            boolean running = appSettings.isLocationUpdatesActive();
            Log.d(logTag, "ripristino attività, start time: " + startTime + " activity type: " + activityType + " executed training id: " + executedTrainingId + " is running? " + running);

            // While location updates are still active, the in-memory route and running data are
            // already current, so only the stopped case reloads them from the saved running data.
            if (running) {
                Log.d(logTag, "attività in corso durante il ripristino, non necessario ripristinare runningData");
            } else {
                appSettings.clearRoute();
                appSettings.setIndoorOrientation(0);
                appSettings.setActivityType(requestedActivityType);
                if (runningData != null) {
                    // Running data saved for a different activity is not applied, so stats from
                    // another workout are never mixed in.
                    if (runningData.getActivityId() == workout.getActivityId()) {
                        Log.d(logTag, "ripristino running data per activity id: " + runningData.getActivityId());
                        appSettings.setRunningData(runningData);
                        appSettings.getRunningData().markStarted();
                        TrainingInterval ti = appSettings.getTrainingInterval();
                        if (ti != null) {
                            ti.setRepetitionCount(trainingSession.getRepetitions());
                            //devo ottenere l'intervallo successivo facendo uso di quello corrente
                            if (appSettings.getRunningData().isWarmUpActive()) {
                                appSettings.getRunningData().getActualTrainingInterval().setWarmUp(true);
                                Log.d(logTag, "intervallo recuperato è di riscaldamento, ne tengo conto nell'impostazione dell'intervallo successivo");
                                appSettings.setNextInterval(trainingSession.nextInterval(null, false), RunGpsService.this);
                            } else if (appSettings.getRunningData().isCoolDownActive()) {
                                Log.d(logTag, "intervallo recuperato è di raffreddamento, imposto a null, next training interval");
                                appSettings.getRunningData().getActualTrainingInterval().setCoolDown(true);
                                appSettings.setNextInterval(null, RunGpsService.this);
                            } else {
                                Log.d(logTag, "intervallo attivo non e' warmup o cooldown, lo uso per ricavare intervallo successivo");
                                TrainingInterval tmp = trainingSession.nextInterval(ti, false);
                                // When no interval follows and the session defines a cool-down, a
                                // type 1 cool-down interval of that many minutes is made the next
                                // one.
                                if ((tmp == null) && (trainingSession.getCoolDown() > 0)) {
                                    Log.d(logTag, "imposto intervallo successivo a cool down, tempo: " + trainingSession.getCoolDown());
                                    tmp = new TrainingInterval();
                                    tmp.setCoolDown(true);
                                    tmp.setMinutes(trainingSession.getCoolDown());
                                    tmp.setType(1);
                                }
                                appSettings.setNextInterval(tmp, RunGpsService.this);
                            }
                        } else {
                            Log.d(logTag, "active training interval null");
                        }
                    } else {
                        Log.w(logTag, "running data non corrisponde con activity, running activityId: " + runningData.getActivityId() + " workout activity id: " + workout.getActivityId());
                    }
                } else {
                    Log.w(logTag, "running data null, ripristino non possibile");
                }
            }
            speedTracker.setMaxSpeed(appSettings.getRunningData().getMaxSpeed());

            if (trainingSession != null) {
                trainingSession.setRepetitionIndex(appSettings.getRunningData().getExecutedRepetitions());
                Log.d(logTag, "ripristino attività, ripetizioni eseguite: " + trainingSession.getRepetitionIndex());
                for (TrainingInterval ti : trainingSession.getIntervals()) {
                    ti.setRepetitionCount(trainingSession.getRepetitions());
                }
            }

            heartRateAddress = appSettings.getRunningData().getHeartRateAddress();
            heartRateSensorType.set(appSettings.getRunningData().getHeartRateType());
            cadenceAddress = appSettings.getRunningData().getCadenceSensorAddress();
            cadenceSensorType.set(appSettings.getRunningData().getCadenceSensorType());
            Log.d(logTag, "ripristino attività, heart rate address: " + heartRateAddress + " type: " + heartRateSensorType + " cadence sensor address: " + cadenceAddress + " type: " + cadenceSensorType + " immagini associate: " + appSettings.getRunningData().getImages().size());
            // Heart rate zones are loaded only when a heart rate sensor was recorded for the
            // workout.
            if (!TextUtils.isEmpty(heartRateAddress)) {
                Log.d(logTag, "allenamento con cardiofrequenzimetro connesso, carico zone cardiache");
                loadExtraSettings();
            }

            // The global aggregates are zeroed first so the loop rebuilds them from the stored
            // positions instead of adding to values left from an earlier session.
            globalHeartRateNum = 0;
            globalHeartRateSum = 0;
            cadenceCount = 0;
            cadenceSum = 0;
            altitude.set(0);

            long intervalStart = appSettings.getRunningData().getIntervalStartTime();
            long hrSum = 0;
            long caSum = 0;
            float maxSpeed = 0;
            int hrNum = 0;
            int caNum = 0;
            for (TrackPoint tp : positions) {
                int hr = tp.getHeartRate();
                if (!running) {
                    //solo se non sono in esecuzione carico il percorso, altrimenti va già bene quello che ho già caricato e in esecuzione
                    if (workout.getExtraData().getType() == 0) {
                        Location fakeLocation = new Location("FAKE_PROVIDER");
                        fakeLocation.setLatitude(tp.getLatitude());
                        fakeLocation.setLongitude(tp.getLongitude());
                        appSettings.addRoutePoint(fakeLocation, true);
                    }
                    float actualSpeed = tp.getActualSpeed();
                    float gpsSpeed = tp.getGpsSpeed();
                    // The max speed only rises when the point's actual speed beats it, and then by
                    // the lower of actual and GPS speed. Example: max 3, actual 5, gps 4 gives 4.
                    // Max 3, actual 5, gps 2 leaves 3.
                    if (actualSpeed > maxSpeed) {
                        if (actualSpeed > gpsSpeed) {
                            if (gpsSpeed > maxSpeed) {
                                maxSpeed = gpsSpeed;
                            }
                        } else {
                            maxSpeed = actualSpeed;
                        }
                    }
                }
                // Only readings from 31 to 253 count toward the averages. Points at or after the
                // current interval start also feed the interval sums and the max heart rate, so
                // maxHeartRate covers only the current interval.
                if ((hr > 30) && (hr < 254)) {
                    globalHeartRateSum += hr;
                    globalHeartRateNum++;
                    if (tp.getTimestamp() >= intervalStart) {
                        hrSum += hr;
                        hrNum++;
                        if (hr > maxHeartRate) {
                            maxHeartRate = hr;
                        }
                    }
                }
                int cad = tp.getCadence();
                if (cad > 0) {
                    cadenceSum += cad;
                    cadenceCount++;
                    if (tp.getTimestamp() >= intervalStart) {
                        caNum++;
                        caSum += cad;
                    }
                }
                // These fields are overwritten on each point, so after the loop they hold the last
                // stored position's values. With no positions they keep whatever they held before
                // the resume.
                lastPositionTime = tp.getTimestamp();
                lastLocationTime = tp.getTimestamp();
                currentTime = tp.getTimestamp();
                distance = tp.getDistance();
                lastDistance = tp.getDistance();
                calories = tp.getCalories();
                steps = tp.getSteps();
                // Any reading above 30 marks the last heart rate time, including values left out
                // of the sums above.
                if (hr > 30) {
                    lastHeartRateTime = tp.getTimestamp();
                    lastHeartRateAnnounce = tp.getTimestamp();
                }
                altitude.set((long)tp.getAltitude());
            }
            Log.d(logTag, "valori ripristinati dopo lettura posizioni nel db, last position time: " + lastPositionTime + " distance: " + distance + " calories: " + calories +
                    " last altitude: " + altitude.get() + " global hr num: " + globalHeartRateNum + " global hr sum: " +
                    globalHeartRateSum + " global cadence num: " + cadenceCount + " global cadence sum: " + cadenceSum +
                    " hr sum: " + hrSum + " hr num: " + hrNum + " cadence num: " + caNum + " cadence sum: " + caSum);
            if (!running) {
                //se non è running devo impostare alcuni valori e avviare il recupero gps
                appSettings.getRunningData().setMaxSpeed(maxSpeed);
                appSettings.getRunningData().setCadenceNum(caNum);
                appSettings.getRunningData().setCadenceSum(caSum);
                appSettings.getRunningData().setHeartRateNum(hrNum);
                appSettings.getRunningData().setHeartRateSum(hrSum);
                appSettings.setHeartRateMonitorConfigured(!TextUtils.isEmpty(heartRateAddress));
                // Tracking mode 1 marks the recorded activity as indoor, the state the log reports
                // as indoor mode.
                if (workout.getExtraData().getType() == 1) {
                    appSettings.setRecordingIndoor(true);
                } else {
                    appSettings.setRecordingIndoor(false);
                }
                appSettings.setLocationUpdatesActive(true, RunGpsService.this);
                Log.d(logTag, "ripristinato stato running, max speed: " + maxSpeed + " indoor mode? " + appSettings.isIndoorActivity());
                // A paused activity is put back in the paused state and the UI gets a broadcast
                // asking it to rebuild the running layout.
                if (appSettings.getRunningData().isPaused()) {
                    Log.d(logTag, "ripristino attività, rimetto in pausa");
                    appSettings.setActivityPaused(true, getApplicationContext());
                    Intent intent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
                    intent.putExtra("resetRunningLayout", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent); //forzo aggiornamento interfaccia utente
                    if (preferences != null) {
                        if (preferences.isMediaKeys()) {
                            updateMediaSessionState(2);
                        }
                    }
                }
            }
            //devo annullare velocità locale in modo da mostrare quella media calcolata
            actualSpeed = 0;
            if ((distance > 0) && (workout.getDuration() > 0)) {
                // Average speed is distance times 1000 over the workout duration. Example:
                // distance 5 and duration 1500000 give 0.00333. A zero distance or duration gives
                // 0, so there is no division by zero.
                averageSpeed = distance * 1E3f / workout.getDuration();
            } else {
                averageSpeed = 0;
            }
            locations.clear();
            // Statistics count as updated, and the first position as saved, only when stored
            // positions exist.
            statisticsUpdated = positions.size() > 0;
            activeProfile = appSettings.getProfileForActivity(activityType);
            firstPositionSaved = (positions.size() > 0);

            Log.d(logTag, "ripristino average speed: " + averageSpeed);
            lastDistanceNotify = 0;
            lastTimeNotify = startTime;
            long timeNotify = preferences.getTimeNotifyValue();
            if (activeProfile != null) {
                timeNotify = TrackerUtils.rhythmIntervalMillis(activeProfile.getTimeNotify());
            }
            // aligns the last time notify to the last elapsed notify step
            if (timeNotify > 0) {
                long elapsedRT = SystemClock.elapsedRealtime();
                // Moves lastTimeNotify forward in whole timeNotify steps from the activity start,
                // then back one step if it passed the current time, so the next time announcement
                // falls on a step boundary. Example: start 1000, step 300, now 2050 gives 1300,
                // 1600, 1900, 2200, then 1900. If now lands exactly on a step it is kept, and the
                // loop runs once per elapsed step.
                while (lastTimeNotify < elapsedRT) {
                    lastTimeNotify += timeNotify;
                }
                if (lastTimeNotify > elapsedRT) {
                    lastTimeNotify -= timeNotify;
                }
                Log.d(logTag, "last time notify impostato a: " + lastTimeNotify + " activity start time: " + startTime);
            }
            float distanceNotify = preferences.getDistanceNotifyValue();
            if (activeProfile != null) {
                distanceNotify = TrackerUtils.intervalLengthMeters(activeProfile.getDistanceNotify(), preferences.getDistanceUnit(), activeProfile.getCustomVocalDistance());
            }
            // aligns the last distance notify to the last covered notify step
            if (distanceNotify > 0) {
                // Moves lastDistanceNotify forward in whole distanceNotify steps up to the covered
                // distance, then back one step, so the next distance announcement is not repeated
                // or skipped. Example: distance 2350, step 1000 gives 1000, 2000, 3000, then 2000.
                // With zero distance it stays 0.
                while (lastDistanceNotify < distance) {
                    lastDistanceNotify += distanceNotify;
                }
                if (lastDistanceNotify > distance) {
                    lastDistanceNotify -= distanceNotify;
                }
                Log.d(logTag, "last distance notify impostato a: " + lastDistanceNotify + " activity distance: " + distance);
            }

            // The step count already announced is restored, so steps covered before the resume are
            // not announced again.
            lastAnnouncedSteps = appSettings.getRunningData().getCounterSteps();
            Log.d(logTag, "counter steps ripristinato: " + lastAnnouncedSteps);
            registerStepListener(false);
            Intent startIntent = new Intent("it.brivira.rungpstracker.StartFitnessActivity");
            LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(startIntent);
            // The fitness activity runnable is posted 10 ms after the start broadcast, on the main
            // handler.
            mainHandler.postDelayed(fitnessActivityRunnable, 10);
            scheduleBleCheck();
            // The ANT+ check is posted only when a heart rate or cadence sensor of type 2 has an
            // address. The flag keeps a second resume from queuing it twice, and it runs after 30
            // seconds.
            if ((mainHandler != null) && ((!TextUtils.isEmpty(heartRateAddress) && (heartRateSensorType.get() == 2)) || (!TextUtils.isEmpty(cadenceAddress) && (cadenceSensorType.get() == 2)))) {
                //schedulo il check se non l'ho già schedulato
                if (!antPlusCheckScheduled.get()) {
                    mainHandler.postDelayed(antPlusCheckTask, 30000);
                    Log.d(logTag, "check cadenzimetro ant plus schedulato su ripristino attività");
                    antPlusCheckScheduled.set(true);
                } else {
                    Log.d(logTag, "check cadenzimetro ant plus gia' schedulato su ripristino attività");
                }
            }
            moveToForeground();
            Log.d(logTag, "fine recupero attività precedentemenete in corso");
        }

    }

    // cerca le attività non terminate e ne recupera i dati
    private class UnfinishedActivityRecoveryTask implements Runnable {

        @Override
        public void run()
        {
            final ContentResolver contentResolver = getContentResolver();
            Log.d(logTag, "cerco attività non terminate");
            // The column order here fixes the indexes 0 to 6 read from the cursor below.
            String[] activityColumns = {"_id", "type", "start_datetime", "training_session_details", "executed_training_id", "is_indoor", "start_monotonic_time"};
            // Ascending _id order leaves lastActivityId holding the highest unfinished id once the
            // loop completes.
            Cursor cursor = contentResolver.query(RunGpsContentProvider.ACTIVITIES_URI, activityColumns, "is_ended= 0", null, "_id ASC"); // cursore sulle attività non terminate
            ArrayList<WorkoutActivity> activities = new ArrayList<>();
            // Stays -1 when the cursor is null or empty. The list is then empty and nothing is
            // recovered or broadcast.
            long lastActivityId = -1; // id dell'ultima attività letta

            try
            {
                if (cursor != null && cursor.moveToFirst()) {
                    do
                    {
                        lastActivityId = cursor.getLong(0);
                        int type = cursor.getInt(1);
                        long startDateTime = cursor.getLong(2);
                        ActivityRecord extraData = new ActivityRecord();
                        TrainingDetails trainingDetails = null;
                        if(!cursor.isNull(3))
                        {
                            trainingDetails = new TrainingDetails(cursor.getString(3));
                        }

                        long executedTrainingId = -1;
                        if(!cursor.isNull(4))
                        {
                            executedTrainingId = cursor.getLong(4);
                        }

                        int isIndoor = 0;
                        if(!cursor.isNull(5))
                        {
                            isIndoor = cursor.getInt(5);
                        }

                        long startMonotonicTime = cursor.getLong(6);

                        // The ActivityRecord type carries the indoor flag, which defaults to 0
                        // when the column is null.
                        extraData.setType(isIndoor);

                        WorkoutActivity workoutActivity = new WorkoutActivity();
                        workoutActivity.setActivityId(lastActivityId);
                        workoutActivity.setActivityType(type);
                        workoutActivity.setStartDateTime(startDateTime);
                        workoutActivity.setStartMonotonicTime(startMonotonicTime);
                        workoutActivity.setExecutedTrainingId(executedTrainingId);
                        workoutActivity.setExtraData(extraData);
                        // A TrainingSession is attached only when details were stored, using the
                        // executed training id as its local id.
                        if(trainingDetails != null)
                        {
                            TrainingSession trainingSession = new TrainingSession();
                            trainingSession.setDetails(trainingDetails);
                            trainingSession.setLocalId(executedTrainingId);
                            workoutActivity.setTrainingSession(trainingSession);
                        }
                        activities.add(workoutActivity);
                    }
                    while (cursor.moveToNext());
                }
            }
            catch (Exception e)
            {
                Log.w(logTag, "eccezione query attività non terminate: " + e.getMessage());
            }
            finally
            {
                // Rows read before an exception stay in the list and are still recovered.
                if(cursor != null && !cursor.isClosed())
                {
                    cursor.close();
                }
            }

            Log.d(logTag, "numero di attività da recuperare: " + activities.size());
            // recupero eventuali dati di attività non terminate
            boolean recovered = false;
            boolean savedPauseEvent = false;
            for(WorkoutActivity workoutActivity : activities)
            {
                try
                {
                    // Only the activity with the highest id gets true here.
                    boolean hasLastId = workoutActivity.getActivityId() == lastActivityId;
                    int recoveryStatus = recoverActivity(workoutActivity, hasLastId);
                    // Both flags latch: once any activity reports the status, later ones cannot
                    // clear it. Statuses 0 and 1 count as recovered, and 2 as a saved pause event.
                    if(!recovered)
                    {
                        recovered = recoveryStatus == 0 || recoveryStatus == 1;
                    }
                    if(!savedPauseEvent)
                    {
                        savedPauseEvent = recoveryStatus == 2;
                    }
                }
                catch(Exception e)
                {
                    Log.w(logTag, "eccezione recupero dati attività non terminata: " + workoutActivity.getActivityId() + " eccezione : " + e.getMessage());
                }
            }

            // segnalo il recupero delle attività
            if(recovered)
            {
                Log.d(logTag, "imposto recupero attività");
                // Enabled before the broadcast, so receivers already see it set.
                appSettings.setActivityRecovered(true);

                // notifico l'attività
                Context context = getApplicationContext();
                Intent intent = new Intent("it.brivira.rungpstracker.ActivityRecoveredIntent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // notifico il ripristino dell'attività
            if(savedPauseEvent)
            {
                Log.d(logTag, "notifico ripristino attività");
                notifyActivityResumed();
            }
        }
    }

    //se possibile, evito di reinizializzare gli sdk
    private class SdkInitTask implements Runnable
    {
        @Override
        public void run()
        {
            // pubblicità
            if (appSettings.getNoAdsPurchase() != 0) {
                if (appSettings.isAdsInitStarted()) {
                    Log.d(logTag, "ads sdk precedentemente inizializzato");
                } else {
                    Log.d(logTag, "inializzo ads sdk");
                    // Set to 1 before the SDK call and 2 after it returns. If initialize throws,
                    // the value stays 1.
                    appSettings.setAdsInitState(1);
                    MobileAds.initialize(RunGpsService.this.getApplicationContext(), getString(R.string.admob_app_id));
                    Log.d(logTag, "ads sdk inizializzato");
                    appSettings.setAdsInitState(2);
                }
            }

            // roba esterna
            if(!appSettings.isExternalSdksInitialized())
            {
                Log.d(logTag, "inizializzo twitter sdk");
                Context context = RunGpsService.this.getApplicationContext();

                Twitter.initialize(context);
                Log.d(logTag, "twitter sdk inizializzato");

                AppUtils.disableFacebookAppLog();

                appSettings.setExternalSdksInitialized();
            }
            else
            {
                Log.d(logTag, "external sdk precedentemente initializzati");
            }
        }
    }

    // aggiorna l'utilizzo delle attrezzature e lo notifica
    private class EquipmentUsageNotifyTask implements Runnable
    {
        private final float distance;
        private final ArrayList<Long> equipmentIds;
        private final boolean silent;

        public EquipmentUsageNotifyTask(float distance, ArrayList<Long> equipmentIds, boolean silent)
        {
            this.distance = distance;
            this.equipmentIds = equipmentIds;
            this.silent = silent;
        }

        @Override
        public void run()
        {
            // aggiorno i kilometraggi delle attrezzature coinvolte
            GearUsageUpdater gearUsageUpdater = new GearUsageUpdater(getApplicationContext(), distance, equipmentIds);
            gearUsageUpdater.updateGearUsage();

            // Final locals so the anonymous Runnables posted below can capture them.
            final String nearlyFull = gearUsageUpdater.getNearlyFullNames();
            final String fullyUsed = gearUsageUpdater.getFullyUsedNames();

            // notifica nel caso di modalità non silente
            if(!silent)
            {
                // warning eq usage
                if(!TextUtils.isEmpty(nearlyFull) && mainHandler != null)
                {
                    // informa l'utenza
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            notifyEquipmentUsage(7, getString(R.string.equipment_usage_notify_message1, nearlyFull));
                        }
                    });
                }

                // notify eq usage
                if(!TextUtils.isEmpty(fullyUsed) && mainHandler != null)
                {
                    // informa l'utenza
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            notifyEquipmentUsage(8, getString(R.string.equipment_usage_notify_message2, fullyUsed));
                        }
                    });
                }
            }
        }
    }

    private class LocalIntentReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("it.brivira.rungpstracker.LocationUpdatesStatusIntent"))
            {
                checkLocationUpdates();
            }
            else if (action.equals("it.brivira.rungpstracker.GoalProgressIntent"))
            {
                if (intent.hasExtra("GoalMessage"))
                {
                    notifyGoal(intent.getStringExtra("GoalMessage"));
                }
            }
            else if (action.equals("it.brivira.rungpstracker.DatabaseBackupIntent"))
            {
                // A missing Result extra counts as a successful backup.
                boolean dbBackupResult = intent.getBooleanExtra("Result", true);
                if(dbBackupResult)
                {
                    String backupPath = "/" + RunGpsService.this.getString(R.string.app_name) + "/backup/db/";
                    notifyBackup(RunGpsService.this.getString(R.string.backup_db_completed, backupPath), true);
                }
                else
                {
                    notifyBackup(RunGpsService.this.getString(R.string.backup_db_error), true);
                }
            }
            else if (action.equals("it.brivira.rungpstracker.QueryErrorIntent"))
            {
                notifyQueryError();
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateEquipmentUsageIntent"))
            {
                float distance = intent.getFloatExtra("Distance", 0);
                String jsonEquipmentIds = intent.getStringExtra("it.brivira.rungpstracker.extra.EquipmentIds");

                // Duplicate ids are dropped and the first-seen order is kept, e.g. [3,5,3] gives
                // [3,5].
                ArrayList<Long> equipmentIds = new ArrayList<>();
                try
                {
                    JSONArray eqIdsArray = new JSONArray(jsonEquipmentIds);
                    int currentIndex = 0;

                    while(currentIndex < eqIdsArray.length())
                    {
                        long equipmentId = eqIdsArray.getLong(currentIndex);

                        if(!equipmentIds.contains(equipmentId))
                        {
                            equipmentIds.add(equipmentId);
                        }

                        currentIndex++;
                    }
                }
                catch (Exception e)
                {
                    Log.w(logTag, "impossibile ricavare equipment ids da extra: " + e.getMessage());
                }

                // The last argument is the silent flag passed to EquipmentUsageNotifyTask; false
                // lets the usage warnings show.
                updateEquipmentUsage(distance, equipmentIds, false);
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateGoalsIntent"))
            {
                String jsonActivity = intent.getStringExtra("it.brivira.rungpstracker.extra.WorkoutActivity");
                // The activity is built from the JSON extra, while the target id comes separately
                // from the Id extra, default -1.
                WorkoutActivity activity = new WorkoutActivity(jsonActivity);

                boolean isRemoved = intent.getBooleanExtra("IsDeleted", false);
                long targetId = intent.getLongExtra("Id", -1);

                Log.d(logTag, "ricevuto intent per aggiornamento goals, activityId: " + activity.getActivityId() + " isRemoved? " + isRemoved + " targetId: " + targetId + " silent: " + false);
                updateGoals(activity, isRemoved, targetId, false);
            }
            else if(action.equals("it.brivira.rungpstracker.ExecutePostRunTasksIntent"))
            {
                Log.d(logTag, "ricevuto intent per esecuzione task post run");
                // A missing extra counts as indoor.
                boolean isIndoor = intent.getBooleanExtra("pref_indoor_mode", true);

                String jsonActivity = intent.getStringExtra("it.brivira.rungpstracker.extra.WorkoutActivity");
                WorkoutActivity activity = new WorkoutActivity(jsonActivity);
                // The duration, calories, distance and steps all come from the deserialized
                // activity. Only the indoor flag is taken from the intent.
                postRunActivities(activity.getActivityId(), activity.getDuration(), activity.getCalories(), activity.getDistance(), isIndoor, activity.getSteps());
            }
            else if(action.equals("it.brivira.rungpstracker.UpdateEquipmentsIntent"))
            {
                Log.d(RunGpsService.logTag, "ricevuto intent per aggiornamento attrezzature");
                reloadEquipment(false);
            }
            else if(action.equals("it.brivira.rungpstracker.SampleTTSIntent"))
            {
                // leggi un esempio dei valori della sintesi vocale
                String fakeText = RunGpsService.this.getString(R.string.vocal_announce_distance) + " ";

                // Falls back to unit 0 (km) when no preferences object is loaded. Any non-zero
                // unit is read as miles.
                int distanceUnit = 0;
                if (preferences != null)
                {
                    preferences.loadDistanceUnit();
                    distanceUnit = preferences.getDistanceUnit();
                }
                if (distanceUnit == 0)
                {
                    // km
                    fakeText += TrackerUtils.formatDecimal(1.15, true) + " " + RunGpsService.this.getString(R.string.kms);
                }
                else
                {
                    // miles
                    fakeText += TrackerUtils.formatDecimal(1.15, true) + " " + RunGpsService.this.getString(R.string.mis);
                }
                fakeText = fakeText + ". ";
                fakeText = fakeText + RunGpsService.this.getString(R.string.vocal_announce_time) + " ";
                fakeText = fakeText + RunGpsService.this.getResources().getQuantityString(R.plurals.numberOfMinutes, 15, 15);

                speakMessage(fakeText);
            }
            else if(action.equals("it.brivira.rungpstracker.SaveRunningDataIntent"))
            {
                Log.d(RunGpsService.logTag, "ricevuto intent per salvataggio running data");
                scheduleRunningDataUpdate();
            }
            else if(action.equals("it.brivira.rungpstracker.UpdatePlanExecutedTrainingsIntent"))
            {
                long trainingSessionId = intent.getLongExtra("ExecutedTrainingId", -1);
                Log.d(RunGpsService.logTag, "ricevuto intent per aumentare il numero di sessioni da associare a piano di allenamento, executedTrainingId: " + trainingSessionId);

                notifyTrainingPlanCompleted(trainingSessionId);
            }
            else if(action.equals("it.brivira.rungpstracker.GpsDistanceChangedIntent"))
            {
                Log.d(logTag, "gps distance changed");
                // Both values are reloaded, because needPositionInterpolation depends on both the GPS time
                // and the GPS distance.
                if(preferences != null)
                {
                    preferences.loadGpsDistance();
                    preferences.loadGpsTime();
                }
                // Without a location request or loaded preferences, the reloaded values are not
                // applied and needPositionInterpolation keeps its old value.
                if(locationRequest != null && preferences != null)
                {
                    locationRequest.setSmallestDisplacement(preferences.getGpsDistance());
                    needPositionInterpolation = TrackerUtils.exceedsSampleThreshold(preferences.getGpsTime(), preferences.getGpsDistance());
                    Log.d(logTag, "nuova distanza minima per aggiornamento posizioni gps: " + locationRequest.getSmallestDisplacement() + " need position interpolation? " + needPositionInterpolation);
                }
            }
            else if(action.equals("it.brivira.rungpstracker.GpsTimeChangedIntent"))
            {
                Log.d(logTag, "gps time changed");
                if(preferences != null)
                {
                    preferences.loadGpsTime();
                    preferences.loadGpsDistance();
                }
                if(locationRequest != null && preferences != null)
                {
                    locationRequest.setInterval(preferences.getGpsTime());
                    // Recomputed after a time change too, since the same pair of settings decides
                    // it.
                    needPositionInterpolation = TrackerUtils.exceedsSampleThreshold(preferences.getGpsTime(), preferences.getGpsDistance());
                    if(speedTracker != null)
                    {
                        // The idle time follows the new location timeout, and only when
                        // speedTracker exists.
                        speedTracker.setIdleTime(getLocationTimeout());
                    }
                    Log.d(logTag, "nuovo intervallo per aggiornamento posizioni gps: " + locationRequest.getInterval() + " need position interpolation? " + needPositionInterpolation);
                }
            }
            else
            {
                Log.w(logTag, "action non gestita su rungps local receiver: " + action);
            }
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
                                        speakMessage(RunGpsService.this.getString(R.string.vocal_cadence_sensor_disconnected));
                                    }
                                    if (RunGpsService.this.getConnectionState() == 2) {
                                        speakMessage(RunGpsService.this.getString(R.string.vocal_heart_rate_disconnected));
                                    }
                                }
                                // Sensors are released, listeners notified and Bluetooth reset
                                // before the readings are zeroed. After this, cadence and heart
                                // rate read 0 instead of the last value received.
                                RunGpsService.this.closeCadenceGatt();
                                RunGpsService.this.closeHeartRateGatt();
                                RunGpsService.this.sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_CADENCE_DISCONNECTED");
                                RunGpsService.this.sendBroadcastAction("it.brivira.rungpstracker.bluetooth.le.ACTION_GATT_DISCONNECTED");
                                RunGpsService.this.stopBleScan();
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
                    cadenceScanController = AntPlusBikeCadencePcc.requestAsyncScanController(getApplicationContext(), 0, new AntPlusBikeSpdCadCommonPcc.IBikeSpdCadAsyncScanResultReceiver() {
                        @Override
                        public void onSearchStopped(RequestAccessResult resultCode) {
                            Log.d(logTag, "on antplus cadence search stopped");
                            // A stopped search goes to the same receiver as an access result, with
                            // a null PCC and a DEAD state.
                            RunGpsService.this.bikeCadenceResultReceiver.onResultReceived(null, resultCode, DeviceState.DEAD);
                        }

                        @Override
                        public void onSearchResult(AntPlusBikeSpdCadCommonPcc.BikeSpdCadAsyncScanResultDeviceInfo result) {
                            if (result == null) return;
                            AsyncScanController.AsyncScanResultDeviceInfo deviceInfo = result.resultInfo;
                            if (deviceInfo == null) return;
                            Log.d(logTag, "nuovo risultato ricerca sensore cadenza, deviceId: " + deviceInfo.getAntDeviceNumber() + " deviceName: " + deviceInfo.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                            // Results are de-duplicated by ANT device number, so a sensor that
                            // reports repeatedly is listed and broadcast only once.
                            for (AsyncScanController.AsyncScanResultDeviceInfo info : RunGpsService.this.cadenceScanResults) {
                                if (info.getAntDeviceNumber() == deviceInfo.getAntDeviceNumber()) {
                                    Log.d(logTag, "device già presente in lista");
                                    return;
                                }
                            }
                            RunGpsService.this.cadenceScanResults.add(deviceInfo);
                            sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DEVICE_FOUND");
                        }
                    });
                }
            }, 2000);
        }
    }

    public void startAntPlusSearch() {
        releaseAntHeartRate(false);
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    heartRateScanController = AntPlusHeartRatePcc.requestAsyncScanController(getApplicationContext(), 0, new AsyncScanController.IAsyncScanResultReceiver() {
                        @Override
                        public void onSearchStopped(RequestAccessResult resultCode) {
                            Log.d(logTag, "on antplus search stopped");
                            // A stopped search is forwarded as an access result with a null PCC
                            // and a DEAD state.
                            RunGpsService.this.heartRateResultReceiver.onResultReceived(null, resultCode, DeviceState.DEAD);
                        }

                        @Override
                        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo result) {
                            if (result == null) return;
                            Log.d(logTag, "nuovo risultato ricerca, deviceId: " + result.getAntDeviceNumber() + " deviceName: " + result.getDeviceDisplayName() + " threadId: " + Thread.currentThread().getId());
                            // A device number already in the list is ignored, so each heart-rate
                            // sensor triggers the found broadcast only once.
                            for (AsyncScanController.AsyncScanResultDeviceInfo info : RunGpsService.this.scanResults) {
                                if (info.getAntDeviceNumber() == result.getAntDeviceNumber()) {
                                    Log.d(logTag, "device già presente in lista");
                                    return;
                                }
                            }
                            RunGpsService.this.scanResults.add(result);
                            sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DEVICE_FOUND");
                        }
                    });
                }
            }, 2000);
        }
    }

    public void connectCadenceSensor(AsyncScanController.AsyncScanResultDeviceInfo result) {
        if (cadenceScanController != null) {
            try {
                this.appSettings.setAntPlusCadenceStatus(1);
                // The saved cadence address is the ANT device number written as a decimal string,
                // and the sensor type becomes 2 (ANT+).
                cadenceAddress = String.valueOf(result.getAntDeviceNumber());
                appSettings.getRunningData().setCadenceSensorType(2);
                appSettings.getRunningData().setCadenceSensorAddress(cadenceAddress, getApplicationContext());
                cadenceReleaseHandle = cadenceScanController.requestDeviceAccess(result, new AntPluginPcc.IPluginAccessResultReceiver() {

                    @Override
                    public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        handleResult((AntPlusBikeCadencePcc) result, resultCode, initialDeviceState);
                    }

                    public void handleResult(AntPlusBikeCadencePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        // Only SEARCH_TIMEOUT is handled here as a disconnect. Every other result
                        // code, failures included, goes to bikeCadenceResultReceiver.
                        if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            Log.w(logTag, "timeout connessione ad apparato cadenza ant plus");
                            handleAntCadenceDisconnect(true);
                        } else {
                            Log.d(logTag, "connessione a device cadenza antplus ok");
                            RunGpsService.this.bikeCadenceResultReceiver.onResultReceived(result, resultCode, initialDeviceState);
                        }
                    }
                }, cadenceStateReceiver);
            } catch (Exception e) {
                Log.w(logTag, "impossibile connettersi a periferica cadenza ant plus: " + e.getMessage());
                handleAntCadenceDisconnect(true);
            }
        } else {
            Log.w(logTag, "mAntBcScanCtrl null, impossibile connettersi a device cadenza ant plus");
            handleAntCadenceDisconnect(true);
        }
    }

    public void connectAntPlusDevice(AsyncScanController.AsyncScanResultDeviceInfo result) {
        if (heartRateScanController != null) {
            try {
                this.appSettings.setAntPlusHeartRateStatus(1);
                // The saved heart-rate address is the ANT device number as a decimal string, and
                // the sensor type becomes 2 (ANT+).
                heartRateAddress = String.valueOf(result.getAntDeviceNumber());
                appSettings.getRunningData().setHeartRateType(2);
                appSettings.getRunningData().setHeartRateAddress(heartRateAddress, getApplicationContext());
                heartRateReleaseHandle = heartRateScanController.requestDeviceAccess(result, new AntPluginPcc.IPluginAccessResultReceiver() {

                    @Override
                    public void onResultReceived(AntPluginPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        handleResult((AntPlusHeartRatePcc) result, resultCode, initialDeviceState);
                    }

                    public void handleResult(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        // Only a search timeout is treated as a disconnect here. All other result
                        // codes are passed to heartRateResultReceiver unchanged.
                        if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            Log.w(logTag, "timeout connessione ad apparato ant plus");
                            handleAntHeartRateDisconnect(true);
                        } else {
                            Log.d(logTag, "connessione a device antplus ok");
                            RunGpsService.this.heartRateResultReceiver.onResultReceived(result, resultCode, initialDeviceState);
                        }
                    }
                }, heartRateStateReceiver);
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
        cadenceAddress = null;
        appSettings.getRunningData().setCadenceSensorType(0);
        appSettings.getRunningData().setCadenceSensorAddress(cadenceAddress, getApplicationContext());
        releaseAntCadence(true);
    }

    public void resetAntPlus() {
        Log.d(logTag, "disconnetto periferica ant plus e resetto indirizzo salvato");
        heartRateAddress = null;
        appSettings.getRunningData().setHeartRateType(0);
        appSettings.getRunningData().setHeartRateAddress(heartRateAddress, getApplicationContext());
        releaseAntHeartRate(true);
    }

    public AntPlusBikeCadencePcc getCadencePcc() {
        // The cadence PCC is handed out only while the ANT+ cadence status equals 2.
        // connectCadenceSensor sets it to 1 before asking for access, so callers get null until the
        // value becomes 2.
        return appSettings.getAntPlusCadenceStatus() == 2 ? cadencePcc : null;
    }

    public AntPlusHeartRatePcc getConnectedHeartRateMonitor() {
        // Same rule as getCadencePcc, but keyed on the ANT+ heart-rate status: the heart-rate PCC is
        // returned only when it equals 2, and connectAntPlusDevice sets it to 1.
        return appSettings.getAntPlusHeartRateStatus() == 2 ? heartRatePcc : null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initBluetoothAdapter() {
        // Below API 18 the adapter is never looked up, so getBluetoothAdapter returns null there,
        // just as it does on devices without Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = mBluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                Log.d(logTag, "bluetooth adapter ricavato");
            } else {
                Log.w(logTag, "impossibile ricavare bluetooth adapter");
            }
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    private void checkLocationUpdates() {
        if (appSettings == null) {
            Log.w(logTag, "global state null su location updates status receiver");
            return;
        }
        // Updates are kept only while some location flag is set and the activity is not indoor.
        // In every other case they are stopped.
        if ((appSettings.isLocationUpdatesActive() || appSettings.isCountdownRunning() || appSettings.isLocationStarted()) && !appSettings.isIndoorActivity()) {
            // lastLocationTime must be set from the elapsedRealtime clock, or this difference is
            // meaningless. While it is still 0, the difference equals the device uptime.
            long timeDiff = SystemClock.elapsedRealtime() - lastLocationTime;
            // Restart when location updates are not registered yet or the last fix is older than
            // the larger of 20 s and the location timeout. With a 15000 ms timeout the threshold
            // is 20000 ms; with a 30000 ms timeout it is 30000 ms.
            if (!appSettings.isLocationUpdatesRegistered() || timeDiff >= Math.max(20000L, getLocationTimeout())) {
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
    public void connectCadenceSensor(BluetoothDevice device) {
        // Any previous cadence GATT is closed first, so at most one cadence connection is open at
        // a time.
        closeCadenceGatt();
        // The state is CONNECTING before connectGatt is called, so the enable step does not read
        // it as DISCONNECTED while the link is still being set up.
        cadenceConnectionState.set(BluetoothProfile.STATE_CONNECTING);
        cadenceAddress = device.getAddress();
        // Sensor type 1 marks the cadence sensor as Bluetooth LE. The device address is saved so
        // the sensor can be found again.
        appSettings.getRunningData().setCadenceSensorType(1);
        appSettings.getRunningData().setCadenceSensorAddress(cadenceAddress, getApplicationContext());
        cadenceGatt = device.connectGatt(this, false, cadenceGattCallback);
        // A first revolution time of -1 means no revolution sample has arrived yet on this
        // connection.
        lastCrankRevolutions = -1;
        lastCrankEventTime = 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDevice getConnectedCadenceDevice() {
        try {
            // With no GATT this throws, and the catch turns that into a null return.
            return cadenceGatt.getDevice();
        } catch (Exception e) {
            Log.w(logTag, "eccezione get connected bluetooth cadence device: " + e.getMessage() + " bluetooth connection status: " + getCadenceSensorState());
            return null;
        }
    }

    public int getCadenceSensorState() {
        return cadenceConnectionState.get();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void enableCadenceNotifications() {
        try {
            // Notifications need an open GATT, a state other than DISCONNECTED and the CSC
            // measurement characteristic. If any is missing, a GATT that exists is disconnected
            // rather than left half set up.
            if (cadenceGatt == null || getCadenceSensorState() == BluetoothProfile.STATE_DISCONNECTED || cadenceCharacteristic == null) {
                Log.w(logTag, "impossibile abilitare notifiche cadenza");
                if (cadenceGatt != null) {
                    //se la connessione e' aperta la disconnetto
                    Log.w(logTag, "disconnetto bluetooth dopo errore abilitazione ricezione dati cadenza");
                    try {
                        cadenceGatt.disconnect();
                    } catch (Exception e1) {
                        Log.w(logTag, "eccezione disconnessione bluetooth, dopo errore abilitazione ricezione dati cadenza");
                    }
                }
                return;
            }
            Log.d(logTag, "abilito ricezione notifiche cadenza");
            // This call only switches notifications on locally. The sensor starts sending only
            // after the client configuration descriptor is written below.
            cadenceGatt.setCharacteristicNotification(cadenceCharacteristic, true);
            // If the characteristic has no such descriptor, the null value throws and the catch
            // below disconnects.
            BluetoothGattDescriptor descriptor = cadenceCharacteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            cadenceGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            Log.w(logTag, "eccezione abilitazione cadence data receiving: " + e.getMessage());
            if (cadenceGatt != null) {
                //se la connessione e' aperta la disconnetto
                Log.w(logTag, "disconnetto bluetooth dopo eccezione abilitazione ricezione dati cadenza");
                try {
                    cadenceGatt.disconnect();
                } catch (Exception e1) {
                    Log.w(logTag, "eccezione disconnessione bluetooth, dopo eccezione abilitazione ricezione dati cadenza");
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean enableCadenceServices() {
        Log.d(logTag, "inizio abilitazione notifiche per servizi cadenza bluetooth");
        if (cadenceGatt == null) {
            Log.d(logTag, "bluetooth gatt null, impossibile ricavare servizi, bluetooth GATT null");
            return false;
        }
        // Before service discovery has finished this list is empty, so the code falls through to
        // the disconnect below.
        List<BluetoothGattService> gattServices = cadenceGatt.getServices();
        BluetoothGattService cadenceService = null;
        for (BluetoothGattService gattService : gattServices) {
            //recupero indirizzo del service di interesse
            if (gattService.getUuid().equals(BleUuids.CADENCE_SERVICE)) {
                Log.d(logTag, "trovato cadence service");
                //recupero cadence measurement characteristic
                cadenceService = gattService;
                // Only the first CSC service found is used. Its measurement characteristic may be
                // null, and enableCadenceNotifications handles that case.
                cadenceCharacteristic = cadenceService.getCharacteristic(BleUuids.CADENCE_MEASUREMENT);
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
        cadenceGatt.disconnect();
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void connect(BluetoothDevice device) {
        // The previous heart-rate GATT is closed before a new one is opened, so only one
        // heart-rate connection exists at a time.
        closeHeartRateGatt();
        heartRateConnectionState.set(BluetoothProfile.STATE_CONNECTING);
        heartRateAddress = device.getAddress();
        appSettings.getRunningData().setHeartRateType(1);
        // Sensor type 1 marks the heart-rate sensor as Bluetooth LE, and the device address is
        // saved for reconnection.
        appSettings.getRunningData().setHeartRateAddress(heartRateAddress, getApplicationContext());
        heartRateGatt = device.connectGatt(this, false, heartRateGattCallback);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDevice getConnectedDevice() {
        try {
            // A null GATT throws here, and the catch turns that into a null result.
            return heartRateGatt.getDevice();
        } catch (Exception e) {
            Log.w(logTag, "eccezione get connected bluetooth device: " + e.getMessage() + " bluetooth connection status: " + getConnectionState());
            return null;
        }
    }

    public int getConnectionState() {
        return heartRateConnectionState.get();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void enableHeartRateNotifications() {
        try {
            // This needs an open heart-rate GATT, a state other than DISCONNECTED and the
            // measurement characteristic. Otherwise an existing GATT is disconnected and nothing
            // is enabled.
            if (heartRateGatt == null || getConnectionState() == BluetoothProfile.STATE_DISCONNECTED || heartRateCharacteristic == null) {
                Log.w(logTag, "impossibile abilitare notifiche heartrate");
                if (heartRateGatt != null) {
                    //se la connessione e' aperta la disconnetto
                    Log.w(logTag, "disconnetto bluetooth dopo errore abilitazione ricezione dati");
                    try {
                        heartRateGatt.disconnect();
                    } catch (Exception e1) {
                        Log.w(logTag, "eccezione disconnessione bluetooth, dopo errore abilitazione ricezione dati");
                    }
                }
                return;
            }
            Log.d(logTag, "abilito ricezione notifiche heart rate");
            // Enabling notifications locally is not enough. The descriptor write below is what
            // makes the sensor start sending.
            heartRateGatt.setCharacteristicNotification(heartRateCharacteristic, true);
            BluetoothGattDescriptor descriptor = heartRateCharacteristic.getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            heartRateGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            Log.w(logTag, "eccezione abilitazione heart rate data receiving: " + e.getMessage());
            if (heartRateGatt != null) {
                //se la connessione e' aperta la disconnetto
                Log.w(logTag, "disconnetto bluetooth dopo eccezione abilitazione ricezione dati");
                try {
                    heartRateGatt.disconnect();
                } catch (Exception e1) {
                    Log.w(logTag, "eccezione disconnessione bluetooth, dopo eccezione abilitazione ricezione dati");
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean enableHeartRateServices() {
        Log.d(logTag, "inizio abilitazione notifiche per servizi bluetooth");
        if (heartRateGatt == null) {
            Log.d(logTag, "bluetooth gatt null, impossibile ricavare servizi, bluetooth GATT null");
            return false;
        }
        // The list is empty until service discovery has finished, and an empty list leads to the
        // disconnect below.
        List<BluetoothGattService> gattServices = heartRateGatt.getServices();
        BluetoothGattService heartRateService = null;
        for (BluetoothGattService gattService : gattServices) {
            //recupero indirizzo del service di interesse
            if (gattService.getUuid().equals(BleUuids.HEART_RATE_SERVICE_UUID)) {
                Log.d(logTag, "trovato heart rate service");
                //recupero heart rate measurement characteristic
                heartRateService = gattService;
                heartRateCharacteristic = heartRateService.getCharacteristic(BleUuids.HEART_RATE_MEASUREMENT);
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
        heartRateGatt.disconnect();
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnect(boolean isServiceReset) {
        try {
            if (heartRateGatt != null) {
                heartRateGatt.disconnect();
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione disconnessione bluetooth gatt: " + e.getMessage());
        }
        // A service reset keeps the saved address and type so the sensor can be reconnected. A
        // user disconnect clears both and sets the type to 0.
        if (!isServiceReset) {
            //se è un reset del servizio non si devono cancellare indirizzi memorizzati
            heartRateAddress = null;
            appSettings.getRunningData().setHeartRateType(0);
            appSettings.getRunningData().setHeartRateAddress(heartRateAddress, getApplicationContext());
        }
        // The characteristic is always cleared, so a pending enableHeartRateNotifications finds it
        // null and gives up.
        heartRateCharacteristic = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void closeHeartRateGatt() {
        if (heartRateGatt != null) {
            // Disconnect comes before close and is run as a reset, so the saved address survives a
            // reconnect.
            disconnect(true);
            Log.d(logTag, "chiudo bluetooth gatt precedentemente connesso");
            try {
                heartRateGatt.close();
            } catch (Exception e) {
                Log.w(logTag, "eccezione chiusura bluetooth gatt: " + e.getMessage());
            }
            // The field is set to null after close, so later getters return null instead of using
            // a closed GATT.
            heartRateGatt = null;
        }
        // The state is set to DISCONNECTED even when no GATT existed, so callers always see a
        // settled state after this call.
        heartRateConnectionState.set(BluetoothProfile.STATE_DISCONNECTED);
        heartRateCharacteristic = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnectCadenceSensor(boolean isServiceReset) {
        try {
            if (cadenceGatt != null) {
                cadenceGatt.disconnect();
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione disconnessione bluetooth cadence gatt: " + e.getMessage());
        }
        // A user disconnect clears the saved cadence address and sets the type to 0. A service
        // reset keeps both.
        if (!isServiceReset) {
            //se è un reset del servizio non si devono cancellare indirizzi memorizzati
            cadenceAddress = null;
            appSettings.getRunningData().setCadenceSensorType(0);
            appSettings.getRunningData().setCadenceSensorAddress(cadenceAddress, getApplicationContext());
        }
        cadenceCharacteristic = null;
        // The revolution tracking is reset so the next connection does not compute cadence from
        // samples of the last one.
        lastCrankRevolutions = -1;
        lastCrankEventTime = 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void closeCadenceGatt() {
        if (cadenceGatt != null) {
            // Disconnect runs first as a reset, which keeps the saved address, and then the GATT
            // is closed and dropped.
            disconnectCadenceSensor(true);
            Log.d(logTag, "chiudo bluetooth gatt cadence precedentemente connesso");
            try {
                cadenceGatt.close();
            } catch (Exception e) {
                Log.w(logTag, "eccezione chiusura bluetooth gatt cadence: " + e.getMessage());
            }
            cadenceGatt = null;
        }
        // The state is set to DISCONNECTED even when there was no GATT, and the revolution
        // tracking is cleared together with it.
        cadenceConnectionState.set(BluetoothProfile.STATE_DISCONNECTED);
        cadenceCharacteristic = null;
        lastCrankRevolutions = -1;
        lastCrankEventTime = 0;
    }

	private void playTone(boolean mute) {
		try {
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
			}

			if (!mute && toneGenerator != null) {
				toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 500);
				// startTone returns immediately, so the 600 ms sleep keeps the caller waiting past
				// the 500 ms tone.
				sleepMillis(600L);
			}
		} catch (Exception e) {
			Log.w(logTag, "impossibile riprodurre suono: " + e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "on service start command, intent, avvio location updates");
		appSettings.setServiceRunning(true);

		startLocationUpdates();

		try {
			MediaButtonReceiver.handleIntent(mediaSession, intent);
		} catch (Exception e) {
			Log.w(logTag, "impossibile abilitare media button receiver: " + e.getMessage());
		}

		// Sticky, so the system recreates the service after killing it.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(logTag, "on service destroy");
		// Set first so that stopLocationUpdates further down skips its keep-running check and
		// really removes the updates.
		destroying.set(true);

		releaseMediaSession();

		releaseToneGenerator();
		releaseBilling();

		unregisterStepListener();

		if (localBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
			localBroadcastReceiver = null;
		}

		if (localeReceiver != null) {
			unregisterReceiver(localeReceiver);
			localeReceiver = null;
		}

		if (ttsReceiver != null) {
			unregisterReceiver(ttsReceiver);
			ttsReceiver = null;
		}

		if (bluetoothReceiver != null) {
			unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
		}

		stopCountdown();

		// BLE scan and GATT calls exist only from API 18, matching @TargetApi on stopBleScan.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			stopBleScan();
			closeHeartRateGatt();
			closeCadenceGatt();
		}

		try {
			heartRateGattCallback = null;
			cadenceGattCallback = null;
			leScanCallback = null;
		} catch (Exception e) {
			Log.w(logTag, "eccezione annullamento ble callbacks: " + e.getMessage());
		}

		if (preferences != null) {
			preferences.release();
			preferences = null;
		}

		stopLocationUpdates();
		closeFitClient();

		appSettings.setServiceRunning(false);

		try {
			dbExecutor.shutdown();
		} catch (Exception e) {
			Log.w(logTag, "eccezione chiusura dbThreadExecutor: " + e.getMessage());
		}

		// Waits up to 2 s for queued tasks, then interrupts them and waits 2 s more. An
		// interrupted wait forces shutdownNow and restores the thread's interrupt flag.
		try {
			if (dbExecutor != null) {
				if (!dbExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
					dbExecutor.shutdownNow();
					if (!dbExecutor.awaitTermination(2, TimeUnit.SECONDS))
						Log.w(logTag, "impossibile fermare dbThreadExecutor");
				}
			}
		} catch (InterruptedException ie) {
			try {
				dbExecutor.shutdownNow();
			} catch (Exception e) {
				Log.w(logTag, "eccezione shutdown dbThreadExecutor: " + e.getMessage());
			}

			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Log.w(logTag, "eccezione attesa chiusura dbThreadExecutor: " + e.getMessage());
			e.printStackTrace();
		}
		dbExecutor = null;

		try {
			backgroundExecutor.shutdown();
		} catch (Exception e) {
			Log.w(logTag, "eccezione chiusura dbThreadExecutor: " + e.getMessage());
		}

		try {
			if (backgroundExecutor != null) {
				if (!backgroundExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
					backgroundExecutor.shutdownNow();
					if (!backgroundExecutor.awaitTermination(2, TimeUnit.SECONDS))
						Log.w(logTag, "impossibile fermare activityPostEndTasks");
				}
			}
		} catch (InterruptedException ie) {
			try {
				backgroundExecutor.shutdownNow();
			} catch (Exception e) {
				Log.w(logTag, "eccezione shutdonw activityPostEndTasks: " + e.getMessage());
			}

			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Log.w(logTag, "eccezione attesa chiusura activityPostEndTasks: " + e.getMessage());
			e.printStackTrace();
		}
		backgroundExecutor = null;

		if(sensorExecutor != null) {
			try {
				sensorExecutor.shutdownNow();
			} catch (Exception e) {
				Log.w(logTag, "eccezione chiusura testThreadExecutor: " + e.getMessage());
			}

			try { sensorExecutor.awaitTermination(2, TimeUnit.SECONDS); }
			catch (Exception e) {
				Log.w(logTag, "eccezione attesa completamento test thread: " + e.getMessage());
				e.printStackTrace();
			}

			sensorExecutor = null;
		}

		releaseAntHeartRate(false);
		releaseAntCadence(false);

		// The handler is static and shared, so every pending callback is removed. The scheduled
		// flags are then cleared so a new instance can schedule again.
		mainHandler.removeCallbacksAndMessages(null);
		bleCheckScheduled.set(false);
		antPlusCheckScheduled.set(false);

		// The service is ending while tracking is still marked active, so a local
		// CheckServiceIntent is sent.
		if (appSettings.isLocationUpdatesActive()) {
			Intent boot = new Intent("it.brivira.rungpstracker.CheckServiceIntent");
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(boot);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(logTag, "return binder");
		return binder;
	}

	private void closeFitClient() {
		if (apiClient != null) {
			try {
				if ((apiClient.isConnected() || apiClient.isConnecting()))
					apiClient.disconnect();
			} catch (Exception e) {
				Log.w(logTag, "eccezione chiusura google fit client: " + e.getMessage());
			}

			// The reference is dropped even when closing threw.
			apiClient = null;
		}
	}

	public void startLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.w(logTag, "non si dispone del permesso per accedere alla posizione");
			return;
		}

		// Any one of the three flags is enough to start.
		if (!appSettings.isLocationUpdatesActive() && !appSettings.isCountdownRunning() && !appSettings.isLocationStarted()) {
			Log.w(logTag, "condizioni di attivazione location updates non soddisfatte");
			return;
		}

		if (appSettings.isIndoorActivity()) {
			Log.w(logTag, "indoor mode attivo, non necessario richiedere location updates");
			return;
		}

		if (locationRequest == null || locationCallback == null || locationClient == null) {
			Log.w(logTag, "location non inizializzato, impossibile richiedere updates");
			return;
		}

		try {
			Log.d(logTag, "avvio location updates, threadId: " + Thread.currentThread().getId());

			// azzera l'ultima posizione se non aggiornata da oltre 10 minuti
			if (!appSettings.isLocationUpdatesRegistered() && SystemClock.elapsedRealtime() - lastLocationTime > 10 * 60 * 1000) {
				appSettings.setLastLocation(null);
			}

			// Location callbacks go to the calling thread's looper. The success and failure
			// listeners run on dbExecutor and set the flag that stopLocationUpdates checks.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
				.addOnSuccessListener(dbExecutor, new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						Log.d(logTag, "location updates avviato, threadId: " + Thread.currentThread().getId());
						appSettings.setLocationUpdatesRegistered(true);
					}})
				.addOnFailureListener(dbExecutor, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.w(logTag, "location updates start failure: " + e.getMessage());
						appSettings.setLocationUpdatesRegistered(false);
					}});
		} catch (Exception e) {
			Log.w(logTag, "eccezione avvio location updates: " + e.getMessage());
		}
	}

	void stopLocationUpdates() {
		if (appSettings.isLocationUpdatesRegistered()) {
			// Updates stay on while an activity, a request or the map still needs them, except in
			// indoor mode or during destroy.
			if ((appSettings.isLocationUpdatesActive() || appSettings.isCountdownRunning() || appSettings.isLocationStarted()) && !appSettings.isIndoorActivity() && !destroying.get()) {
				Log.w(logTag, "non fermo location updates, attivita' in corso o mappa visibile");
				return;
			}

			try {
				locationClient.removeLocationUpdates(locationCallback);
				Log.d(logTag, "location updates rimosso");
			} catch (Exception e) {
				Log.w(logTag, "eccezione stop location updates: " + e.getMessage());
			}
		} else
			Log.d(logTag, "location updates non attivo");

		// Reached whenever updates were not kept, so the flag always reads false after a real
		// stop.
		appSettings.setLocationUpdatesRegistered(false);
	}

	/**
	 * Stop bluetooth scanning
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopBleScan() {
		if (bluetoothAdapter != null) {
			// stopLeScan is called only for a scan this flag marks as running.
			if (bleScanning.get()) {
				Log.d(logTag, "fermo scansione bluetooth su richiesta esterna");
				bluetoothAdapter.stopLeScan(leScanCallback);

				bleScanning.set(false);
			} else
				Log.d(logTag, "bluetooth scan non attivo su richiesta esterna");
		}
	}

	private void announcePace() {
		if (appSettings.isIndoorActivity()) // primo controllo veloce
			return;

		if (appSettings.getRunningData().isCompleted())
			return;

		TrainingInterval interval = appSettings.getRunningData().getActualTrainingInterval();
		// No pace announcement for intervals of type 3.
		if (interval.getType() == 3)
			return;

		if (preferences == null) // niente da controllare, interrompo controlli
			return;

		if (!preferences.isVocalTrainerEnabled()) // annunci voce disabilitati
			return;

		float partialLength = appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);

		long current = SystemClock.elapsedRealtime();
		long partialTime = appSettings.getRunningData().getIntervalElapsedTime(current);

		// All three must be nonzero, and partialTime is a divisor just below.
		if (partialTime != 0 && partialLength != 0 && appSettings.getRunningData().getDistanceSinceIntervalStart(distance) != 0) {
			int targetSeconds = interval.getCustomRhythmTotalSeconds();

			// 500 m over 150000 ms gives a rate of 3.33 per second before conversion to seconds
			// per mile or km.
			float rate = 1000 * partialLength / partialTime;
			boolean imperial = (preferences != null && preferences.getDistanceUnit() == 1);
			float actualRate = imperial ? TrackerUtils.paceSecPerMile(rate) : TrackerUtils.paceSecPerKm(rate);

			// in ogni caso usa per la differenza la versione del valore in secondi
			int diffValue = Math.abs(targetSeconds - (int) actualRate);

			Log.d(logTag, "rate: " + actualRate + " diffRate: " + diffValue + " targetSeconds: " + targetSeconds);

			// These hold the minutes and seconds of a value in seconds. For
			// example, 330 s gives 5 minutes and 30 seconds. Values of 3600 s or more wrap around.
			long diffMinutes = diffValue % 3600 / 60;
			long diffSeconds = diffValue % 60;

			long actualMinutes = (long) actualRate % 3600 / 60;
			long actualSeconds = (long) actualRate % 60;

			String preambleRate = "";
			if (actualMinutes > 0)
				preambleRate += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) actualMinutes, (int) actualMinutes);

			if (actualSeconds > 0) {
				if (actualMinutes > 0)
					preambleRate += " ";

				preambleRate += getResources().getQuantityString(R.plurals.numberOfSeconds, (int) actualSeconds, (int) actualSeconds);
			}

			String diffRate = "";
			if (diffMinutes > 0)
				diffRate += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) diffMinutes, (int) diffMinutes);

			if (diffSeconds > 0) {
				if (diffMinutes > 0)
					diffRate += " ";

				diffRate += getResources().getQuantityString(R.plurals.numberOfSeconds, (int) diffSeconds, (int) diffSeconds);
			}

			diffRate += " ";
			preambleRate += " ";

			if (imperial) {
				diffRate += getResources().getQuantityString(R.plurals.numberOfMiles, 1, 1);
				preambleRate += getResources().getQuantityString(R.plurals.numberOfMiles, 1, 1);
			} else {
				diffRate += getResources().getQuantityString(R.plurals.numberOfKilometers, 1, 1);
				preambleRate += getResources().getQuantityString(R.plurals.numberOfKilometers, 1, 1);
			}

			// The pace is in seconds per unit, so a value at or below the target means on or ahead
			// of pace.
			String text = diffValue == 0 ? getString(R.string.vocal_interval_pace_ok_equal) :
				(actualRate <= targetSeconds ?
					getString(R.string.vocal_interval_pace_ok, preambleRate, diffRate) :
					getString(R.string.vocal_interval_pace_ko, preambleRate, diffRate));

			if(preferences != null && preferences.isVocalTrainerEnabled())
				speakMessage(text);
		} else {
			Log.w(logTag, "differenza tempo: " + partialTime + " differenza distanza: " + partialLength + " impossibile notificare ritmo");
		}
	}

	private void announceRemainingTime(long millisUntilFinished) {
		// Rounds to whole seconds, so 4600 ms is announced as 5.
		long toBeFinishedSec = Math.round(millisUntilFinished / 1000.0);
		if (toBeFinishedSec > 0) {
			// The first tick at or under 30 s announces the interval time and lap once. Later
			// ticks at 5 s or less speak the plain number.
			if (toBeFinishedSec <= 30 && !intervalEndAnnounced) {
				intervalEndAnnounced = true;

				announceIntervalTime(toBeFinishedSec);
				announceNextInterval();
			} else if (toBeFinishedSec <= 5) {
				if (preferences == null) // niente da controllare
					return;

				if (!preferences.isVocalTrainerEnabled()) // annunci disabilitati
					return;

				boolean notifyRemaining = preferences.isRemainingInterval();
				// The training's setting overrides the preference when a training is active.
				if (activeProfile != null)
					notifyRemaining = activeProfile.isNotifyRemainingInterval();

				if (notifyRemaining)
					speakMessage(String.valueOf(toBeFinishedSec));
			}
		}
	}

	/**
	 * Timeout della coda di posizioni: 1,5 volte il tempo gps, minimo 8,5 secondi.
	 */
	private long getLocationTimeout() {
		if (preferences != null) {
			// With a GPS time of 10000 ms the timeout is 15000 ms. With 5000 ms it would be 7500,
			// so the 8500 minimum applies.
			long timeout = 15 * preferences.getGpsTime() / 10;
			if (timeout > 8.5 * 1000)
				return timeout;
		}

		return (long) (8.5 * 1000);
	}

	/**
	 * Scarta le posizioni in coda lasciando solo l'ultima.
	 */
	private synchronized void clearPositionQueue() {
		// Keeps the newest fix so the next batch still has a start point.
		while (locations.size() > 1)
			locations.remove(0);
	}

	private void processPositionQueue() {
		// At least two fixes are needed to measure a distance. updateStatistics reads index 0 and
		// the last index without checking.
		if (locations.size() <= 1) {
			Log.d(logTag, "dimensione coda posizioni troppo piccola per poterle processare: " + locations.size());
			return;
		}

		Log.d(logTag, "processo coda posizioni, numero: " + locations.size() + " distanza: " + distance + " calorie: " + calories);
		updateStatistics();

		// Only the newest fix is kept, as the start point of the next batch.
		while (locations.size() > 1)
			locations.remove(0);

		Log.d(logTag, "nuove statistiche dopo processamento coda posizioni, distanza: " + distance + " calorie: " + calories);
	}

	private double computeCalories(double deltaTime) {
		double calories = 0;
		if (preferences != null) {
			float weight = preferences.getPersonalWeightInUnit();
			float age = preferences.getAgeYears();
			int gender = preferences.getPersonalGender();

			float trainingWeight = weight;
			if (activeProfile != null) {
				trainingWeight += activeProfile.getExtraWeightInUnit(preferences.getWeightUnit());
			}

			float kcalFactor = (preferences != null ? preferences.getKcalFactor() : 1);
			calories = TrackerUtils.calculateCalories(deltaTime, gender, trainingWeight, age, heartRate.get(), kcalFactor);
		} else
			Log.w(logTag, "impossibile ricavare peso, eta' e genere da preferenze, calcolo calorie non possibile");
		return calories;
	}

	/**
	 * Aggiorna distanza totale, velocita' media e calorie bruciate elaborando la coda di posizioni.
	 */
	private void updateStatistics() {
		int count = locations.size();
		int i = count - 1; // indice della posizione più aggiornata

		float distanceFactor = (preferences != null ? preferences.getDistanceFactor() : 1);
		float currentDistance = locations.get(0).distanceTo(locations.get(i));

		// cerco a ritroso l'ultima posizione con accuratezza inferiore a 13 metri
		int j = i;
		boolean precision = true;
		// The search runs only with at least three fixes and a span under 50 m. Indices 0 and 1
		// are never chosen, and if no fix is under 13 m, j stays at the newest index and nothing
		// is dropped.
		if(i >= 2 && currentDistance < 50)
			for (int k = i; k > 1; k--) {
				Location location = locations.get(k);
				if (location.getAccuracy() < 13) {
					j = k;
					precision = location.getAccuracy() <= 5;
					break;
				}
			}

		// scarto le posizioni successive a quella trovata
		while (j < locations.size() - 1) {
			Log.d(logTag, "last good index: " + j + " last index: " + i + " rimuovo location con accuratezza: " + locations.get(locations.size() - 1).getAccuracy());
			locations.remove(locations.size() - 1);
		}

		// Recomputed because the removals above shrank the list.
		j = locations.size() - 1;

		// controllo che tutte le posizioni precedenti abbiano accuracy <= 5
		if (precision) {
			for(int k = 0; k < j; k++) {
				if(locations.get(k).getAccuracy() > 5) {
					precision = false;
					break;
				}
			}
		}

		lastPositionTime = currentTime;
		statisticsUpdated = true;
		double deltaTime;
		float contrib;
		// Straight first-to-last distance is used when the batch is not precise and either no
		// position interpolation is needed or the span is at most 50 m. Otherwise the path is summed hop by hop below,
		// which follows curves but skips jitter.
		if (!precision && (!needPositionInterpolation || !(locations.get(0).distanceTo(locations.get(j)) > 50))) {
			contrib = locations.get(0).distanceTo(locations.get(j)) * distanceFactor;
			deltaTime = (locations.get(j).getElapsedRealtimeNanos() - locations.get(0).getElapsedRealtimeNanos()) / 1000000.0;
		} else {
			deltaTime = 0;
			contrib = 0;

			Location lastLocation = null;
			for(int k = 0; k <= j; k++) {
				if(lastLocation == null) {
					lastLocation = locations.get(k);
					continue;
				}

				boolean goDeeper = false;

				Location curLocation = locations.get(k);
				float distFromLast = lastLocation.distanceTo(curLocation);
				// A segment counts only when it spans at least 3.5 times the larger accuracy of
				// its two ends, or when it reaches the last kept fix. For accuracies of 4 m and 6
				// m it must be at least 21 m. Shorter hops leave lastLocation unchanged, so their
				// distance and time fold into the next counted segment.
				if( (distFromLast >= Math.max(lastLocation.getAccuracy(), curLocation.getAccuracy()) * 3.5F) || (k == j)) { // valore empirico 3.5 * accuracy
					goDeeper = true;
				}

				if(goDeeper) {
					double segmentTime = (curLocation.getElapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000.0;
					contrib += distFromLast * distanceFactor;
					deltaTime += segmentTime;
					lastLocation = curLocation;
				}
			}
		}

		// Timestamps are nanoseconds, so deltaTime is in milliseconds. Here accumulatedTime
		// holds summed milliseconds.
		if (deltaTime > 0) {
			accumulatedTime += deltaTime;
			accumulatedDistance += contrib;

			// oltre 70 metri accumulati aggiorno la velocita' massima
			if (accumulatedDistance > 70) {
				// Metres per millisecond times 1000 gives m/s. For example, 80 m over 20000 ms
				// gives 4 m/s. Waiting for more than 70 m keeps short noisy spans from setting the
				// maximum.
				float newSpeed = 1000 * accumulatedDistance / accumulatedTime;

				float maxSpeed = appSettings.getRunningData().getMaxSpeed();
				if(newSpeed > maxSpeed) {
					Log.d(logTag, "max speed " + maxSpeed + "inferiore a actual speed: " + newSpeed + " distance: " + accumulatedDistance + " time: " + accumulatedTime);

					// limito alla velocita' massima calcolata da activity helper
					if(speedTracker != null) {
						float maxLocationSpeed = speedTracker.getMaxSpeed();
						if(newSpeed > maxLocationSpeed) {
							Log.w(logTag, "actual speed " + newSpeed + " superiore a max location speed, reimpostato a: " + maxLocationSpeed);

							newSpeed = maxLocationSpeed;
						}
					}

					// Checked again because the clamp above can bring newSpeed back under the
					// stored maximum.
					if (newSpeed > maxSpeed) {
						appSettings.getRunningData().setMaxSpeed(newSpeed);
						Log.d(logTag, "max speed impostato a: " + appSettings.getRunningData().getMaxSpeed());
					}
				}

				accumulatedTime = 0;
				accumulatedDistance = 0;
			}

		} else // se il tempo trascorso e' nullo azzero velocità attuale
			actualSpeed = 0;

		distance += contrib;
		lastDistance = distance;

		// Milliseconds of activity with pauses removed. For example, 5000 m over 1,500,000 ms
		// gives an average of 3.33 m/s.
		long totalTime = currentTime - startTime;

		// sottraggo tutto il tempo trascorso in pausa
		totalTime -= appSettings.getRunningData().getPausedTime();

		if (totalTime > 0)
			averageSpeed = 1000 * distance / totalTime;
		else
			averageSpeed = 0;

		// Used only when there are no preferences. With age 0 the branch below never takes the
		// heart-rate formula.
		float weight = 80;
		float age = 0;

		int gender = 0;
		if (preferences != null) {
			// preferenze
			weight = preferences.getPersonalWeightInUnit();

			if (activeProfile != null)
				weight += activeProfile.getExtraWeightInUnit(preferences.getWeightUnit());

			age = preferences.getAgeYears();
			gender = preferences.getPersonalGender();
		} else
			Log.w(logTag, "impossibile ricavare peso impostato da preferenze");

		float kcalFactor = (preferences != null ? preferences.getKcalFactor() : 1);

		double deltaCalories;
		// The heart-rate formula needs a pulse of at least 30, a known age and elapsed time.
		// Otherwise calories come from activity type and speed, or are 0 in indoor mode.
		if (heartRate.get() < 30 || age == 0 || deltaTime == 0) {
			if (appSettings.isIndoorActivity()) {
				deltaCalories = 0;
				Log.d(logTag, "sono in modalita' indoor e battito, eta' o tempo non validi, torno 0 calorie: " + deltaCalories);
			}
			else
				deltaCalories = TrackerUtils.calculateCaloriesByActivity(activityType, weight, actualSpeed, contrib, kcalFactor);
		}
		else
			deltaCalories = TrackerUtils.calculateCalories(deltaTime, gender, weight, age, heartRate.get(), kcalFactor);

		calories += deltaCalories;
	}

    /**
     * Synchronized so the fix window and the pause and speed fields are updated by one fix at a
     * time.
     */
    public synchronized void onLocationReceived(Location loc) {
        boolean autoPauseEnded = false;

        if (loc == null) {
            return;
        }

        // in modalità indoor la posizione non viene considerata
        if (appSettings.isIndoorActivity()) {
            Log.d(logTag, "non considero posizione in modalità indoor");
            return;
        }

        appSettings.setLastLocation(loc);
        // The fix time is recorded before the accuracy filter, so inaccurate fixes still refresh
        // it.
        lastLocationTime = SystemClock.elapsedRealtime();
        if (appSettings.isLocationUpdatesActive()) {
            // Only fixes with an accuracy radius of 25 m or less enter the movement window.
            if (loc.getAccuracy() <= 25) {
                currentTime = lastLocationTime;

                locations.add(loc);

                // la prima posizione sufficientemente accurata viene salvata subito
                if (!firstPositionSaved) {
                    firstPositionSaved = true;
                    // The first accurate fix is written synchronously on the caller's thread,
                    // stamped with startTime. savePosition falls back to the current time if
                    // startTime is not positive.
                    savePosition(loc, startTime, loc.getAltitude());
                }

                // While the interval pause is active, fixes are not passed to the speed tracker.
                if (speedTracker != null && !appSettings.isActivityPaused()) {
                    speedTracker.addLocation(loc);
                }
            } else {
                Log.w(logTag, "non considero posizione non sufficientemente accurata: " + loc.getAccuracy());
            }

            int movingFixes = 0;
            float totalDistance = 0;
            double totalTime = 0;

            // At least six accurate fixes are needed. Movement means four or more fixes with
            // positive speed, or at least 20 m between the first and last fix.
            if (locations.size() > 5) {
                // calcolo se è in movimento: almeno 4 misurazioni di velocità positive
                // oppure distanza di almeno 20 metri
                for (int i = 0; i < locations.size(); i++) {
                    if (locations.get(i).getSpeed() > 0) {
                        movingFixes++;
                    }
                }

                totalDistance = locations.get(0).distanceTo(locations.get(locations.size() - 1));
                // totalTime is in milliseconds because elapsed-realtime nanoseconds are divided by
                // 1,000,000. For example, six fixes one second apart span 5,000,000,000 ns, which
                // gives 5000 ms.
                totalTime = (locations.get(locations.size() - 1).getElapsedRealtimeNanos() - locations.get(0).getElapsedRealtimeNanos()) / 1000000.0;

                if (totalTime > 0 && (movingFixes >= 4 || totalDistance >= 20) ) {
                    // Leaving the pause clears the tracker's positions, so speed restarts from the
                    // fixes that follow.
                    if (appSettings.isActivityPaused() && autoPauseActive) {
                        long newPausedTime = appSettings.getRunningData().getPausedTime();
                        Log.d(logTag, "termino pausa automatica, tempo da sottrarre: " + totalTime + " pausedTime: " + newPausedTime);

                        appSettings.setActivityPaused(false, getApplicationContext());
                        if (speedTracker != null) {
                            speedTracker.clearPositions();
                        }

                        // ciclo le posizioni e tolgo dal tempo da sottrarre gli intervalli
                        // con diff speed non superiore a 0.3
                        for (int i = 0; i < (locations.size() -1); i++) {
                            double diffTime = (locations.get(i + 1).getElapsedRealtimeNanos() - locations.get(i).getElapsedRealtimeNanos()) / 1000000.0;
                            float diffDistance = locations.get(i).distanceTo(locations.get(i + 1));
                            // distance in metres times 1000 over a gap in milliseconds gives
                            // metres per second. For example, 0.2 m over 1000 ms gives 0.2 m/s,
                            // which is at or below 0.3, so those 1000 ms are removed from
                            // totalTime.
                            double diffSpeed = (diffDistance * 1000.0f) / diffTime;
                            if (diffSpeed <= 0.3) {
                                Log.w(logTag, "diff speed troppo alto, non lo considero per la pausa, diffTime: " + diffTime + " diffDistance: " + diffDistance + " diff speed: " + diffSpeed);
                                totalTime = totalTime - diffTime;
                            }
                        }

                        // Only the time left in totalTime is given back from the paused time. Gaps
                        // that were stationary therefore still count as paused.
                        newPausedTime = newPausedTime - (long)totalTime;

                        // The result is clamped to zero, so a window longer than the stored pause
                        // can never make the paused time negative.
                        if (newPausedTime < 0) {
                            Log.w(logTag, "paused time negativo dopo resume da auto pausa, lo reimposto a zero");
                            newPausedTime = 0;
                        }

                        appSettings.getRunningData().setPausedTime(newPausedTime);

                        // ora controllo se c'è del tempo in pausa impostato per gli intervalli, anche questo deve essere sottratto
                        long newIntervalPausedTime = appSettings.getRunningData().getIntervalPausedTime() - (long)totalTime;
                        // The interval paused time gets the same reduction and the same clamp at
                        // zero.
                        if (newIntervalPausedTime < 0) {
                            Log.w(logTag, "interval paused time negativo dopo resume da auto pausa, lo reimposto a zero: " + newIntervalPausedTime);
                            newIntervalPausedTime = 0;
                        }

                        appSettings.getRunningData().setIntervalPausedTime(newIntervalPausedTime);
                        Log.d(logTag, "nuovo paused time impostato a: " + appSettings.getRunningData().getPausedTime() + " interval paused time: " + appSettings.getRunningData().getIntervalPausedTime());

                        if (preferences != null && preferences.isVocalTrainerEnabled() && mainHandler != null) {
                            // inoltre annuncio attività ripresa con annuncio vocale
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    speakMessage(getString(R.string.vocal_announce_activity_resumed));
                                }
                            });
                        }

                        autoPauseEnded = true;
                    }

                    // This is checked again because the block above may have just ended the pause
                    // during this same call.
                    if (!appSettings.isActivityPaused()) {
                        // run the statistics update
                        updateStatistics();

                        if (locations.size() > 1) {
                            ArrayList<Double> altitudes = new ArrayList<Double>();
                            // Index 0 is the fix kept from the previous window, so only the newer
                            // fixes feed the altitude average.
                            for (int a = 1; a < locations.size(); a++) {
                                altitudes.add(locations.get(a).getAltitude());
                            }

                            // add position to database
                            if (dbExecutor != null) {
                                // Elapsed time 0 makes the task stamp the position when it is
                                // constructed on this thread, not when the executor runs it.
                                dbExecutor.execute(new LocationUpdateTask(locations.get(locations.size() - 1), altitudes, 0));
                            } else {
                                Log.w(logTag, "dbThreadExecutor null, impossibile inserire posizione");
                            }
                        }
                    } else {
                        Log.w(logTag, "non considero posizioni, sono in pausa");
                    }
                } else {
                    Log.w(logTag, "non risulta movimento, scarto posizioni, isMoving: " + movingFixes + " totalDistance: " + totalDistance + " totalTime: " + totalTime);

                    // qui deve essere impostata la velocità attuale, anche se non considero la posizione perché
                    // sono fermo
                    if (speedTracker != null) {
                        actualSpeed = speedTracker.getSpeed();
                    } else {
                        // A NaN or infinite GPS speed is replaced by 0 so it never reaches
                        // actualSpeed.
                        if (!Float.isInfinite(loc.getSpeed()) && !Float.isNaN(loc.getSpeed())) {
                            actualSpeed = loc.getSpeed();
                        } else {
                            actualSpeed = 0.0f;
                        }
                    }
                }

                // The window is trimmed to its newest fix whether or not movement was found. That
                // fix becomes index 0 of the next window, so five more accurate fixes are needed
                // before the next evaluation.
                while (locations.size() > 1) {
                    locations.remove(0);
                }
            } else {
                // qui deve essere impostata la velocità attuale, anche se non considero la posizione perché
                // sono fermo
                if (speedTracker != null) {
                    actualSpeed = speedTracker.getSpeed();
                } else {
                    if (!Float.isInfinite(loc.getSpeed()) && !Float.isNaN(loc.getSpeed())) {
                        actualSpeed = loc.getSpeed();
                    } else {
                        actualSpeed = 0.0f;
                    }
                }
            }
        }

        // broadcast loc fix info
        Intent intent = new Intent("it.brivira.rungpstracker.LocationChanged");
        intent.putExtra("location", loc);
        // The reset flag is added only when this fix ended an automatic pause.
        if (autoPauseEnded) {
            intent.putExtra("resetRunningLayout", autoPauseEnded);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void reloadEquipment(boolean reloadSelectedIds) {
        if (dbExecutor != null) {
            dbExecutor.execute(new ReloadEquipmentTask());

            // The controller start is queued after the equipment reload on the same executor.
            // Nothing is queued when there is no executor.
            if (reloadSelectedIds) {
                dbExecutor.execute(new ControllerStartTask());
            }
        }
    }

    public void updateEquipmentUsage(float distance, ArrayList<Long> equipments, boolean silent) {
        if (dbExecutor != null) {
            dbExecutor.execute(new EquipmentUsageNotifyTask(distance, equipments, silent));
        }
    }

    private RunningData loadRunningData() {
        String[] projection = {"data"};
        String where = null;

        Cursor cursor = getContentResolver().query(RunGpsContentProvider.RUNNING_DATA_URI, projection, where, null, null);
        RunningData rd = null;
        try {
            if (cursor != null) {
                // Only the first row is read. Returns null when there is no row, the column is
                // null, or reading throws.
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        rd = new RunningData(cursor.getString(0));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(logTag, "eccezione get running data saved: " + e.getMessage());
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        return rd;
    }

    /**
     * Returns -1 if reading the positions throws, and 0 if the activity was too short and its row
     * was deleted. Returns 1 once the activity has been finalized, and 2 once it has been handed
     * to ResumeActivityTask.
     */
    private int recoverActivity(WorkoutActivity activity, boolean isLast) {
        Log.d(logTag, "inizio recupero activity id: " + activity.getActivityId());

        String sortOrder = "datetime ASC";
        String[] projection = { "_id", "heartbeat", "actual_speed", "average_speed",
                "distance", "calories", "datetime", "steps",
                "cadence", "latitude", "longitude", "gps_speed",
                "altitude" };
        String where = "activity_id=" + activity.getActivityId();

        Cursor cursor = getContentResolver().query(RunGpsContentProvider.POSITIONS_URI, projection, where, null, sortOrder);
        // Type 1 marks an indoor activity.
        boolean isIndoor = activity.getExtraData().getType() == 1;
        ActivityRecord extraDatas = new ActivityRecord();
        TrainingDetails trainingDetails;
        boolean manualLap;
        if (activity.getTrainingSession() != null) {
            trainingDetails = activity.getTrainingSession().getDetails();
            manualLap = trainingDetails.hasWorkInterval();
        } else {
            trainingDetails = null;
            manualLap = false;
        }

        ArrayList<TrackPoint> activityPoints = new ArrayList<TrackPoint>();
        long firstPositionTime = -1;
        float distance = 0;
        float maxSpeed = 0;
        long heartRateSum = 0;
        int heartRateNum = 0;
        int heartRateMax = 0;
        int steps = 0;
        long cadenceSum = 0;
        int cadenceNum = 0;
        int calories = 0;
        long duration = 0;
        boolean shouldResume = false;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        int heartRate = cursor.getInt(1);

                        float actualSpeed = cursor.getFloat(2);
                        float averageSpeed = cursor.getFloat(3);
                        // Distance, calories and steps are overwritten on every row, so the values
                        // that survive are those of the last row.
                        distance = cursor.getFloat(4);
                        calories = cursor.getInt(5);
                        long dateTime = cursor.getLong(6);

                        int stepsStored = !cursor.isNull(7) ? cursor.getInt(7) : 0;
                        int cadenceStored = !cursor.isNull(8) ? cursor.getInt(8) : 0;
                        steps = stepsStored;

                        double latitude = cursor.getDouble(9);
                        double longitude = cursor.getDouble(10);
                        float gpsSpeed = cursor.getFloat(11);

                        double altitude = cursor.getDouble(12);

                        TrackPoint point = new TrackPoint(dateTime, latitude, longitude, heartRate, calories, distance, stepsStored, cadenceStored, averageSpeed, actualSpeed, gpsSpeed, altitude, cursor.getLong(0), 0.0f, 0.0f, activity.getActivityId());
                        activityPoints.add(point);

                        if (firstPositionTime == -1) {
                            firstPositionTime = dateTime;
                        }
                        // Rows come in datetime order, so after the loop this is the last datetime
                        // minus the first. For example, 70000 - 10000 gives a duration of 60000
                        // ms. With a single row the duration is 0.
                        duration = dateTime - firstPositionTime;

                        // Only readings from 31 to 253 count toward the average and maximum heart
                        // rate.
                        if (heartRate > 30 && heartRate < 254) {
                            heartRateSum += heartRate;
                            heartRateNum++;
                            if (heartRate > heartRateMax) {
                                heartRateMax = heartRate;
                            }
                        }

                        // valuto anche la velocità
                        if (actualSpeed > maxSpeed) {
                            // nel dubbio prendo il minimo tra velocità attuale e velocità gps
                            if (actualSpeed > gpsSpeed) {
                                if (gpsSpeed > maxSpeed) {
                                    maxSpeed = gpsSpeed;
                                }
                            } else {
                                maxSpeed = actualSpeed;
                            }
                        }

                        if (cadenceStored > 0 && cadenceStored < 254) {
                            cadenceNum++;
                            cadenceSum += cadenceStored;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.w(logTag, "eccezione recupero attivita' con id " + activity.getActivityId() + ": " + e.getMessage());
                return -1;
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        Log.d(logTag, "dati recuperati per activity con id: " + activity.getActivityId() + " isIndoor? " + isIndoor + " has manual laps? " +
                manualLap + " duration: " + duration + " calories: " + calories + " distance: " + distance + " steps: " + steps + " heartratesum: " +
                heartRateSum + " heartratenum: " + heartRateNum + " max heartrate: " + heartRateMax + " cadence sum: " + cadenceSum + " cadence num: "
                + cadenceNum + " type: " + activity.getActivityType() + " max speed: " + maxSpeed + " is last: " + isLast + " numero posizioni: " + activityPoints.size());

        // imposto dati attività recuperati
        activity.setDuration(duration);
        activity.setDistance(distance);
        activity.setCalories((double) calories);
        activity.setSteps(steps);

        // devo restituire indietro 2 se l'activity non va chiusa
        if (isLast) {
            if (appSettings.isLocationUpdatesActive()) {
                Log.w(logTag, "activity da riprendere, risulta running da stato globale");
                shouldResume = true;
            } else {
                long lastPositionToCheck = 0;
                if (firstPositionTime == -1) {
                    // With no stored rows the duration is 0, so the monotonic start of the
                    // activity stands in for the last position.
                    lastPositionToCheck = activity.getStartMonotonicTime();
                    Log.d(logTag, "nessuna posizione nel db, lastPositionTime impostato a inizio attività: " + lastPositionToCheck);
                } else {
                    // Because the duration is the last datetime minus the first, this sum equals
                    // the datetime of the last stored row.
                    lastPositionToCheck = firstPositionTime + activity.getDuration();
                }

                long diffFromNow = SystemClock.elapsedRealtime() - lastPositionToCheck;
                long diffLastPositionDate = activity.getStartDateTime().getTime() + activity.getDuration();
                long diffToNow = System.currentTimeMillis() - diffLastPositionDate;

                // Resume only if the last position is less than 120000 ms old on the monotonic
                // clock and the wall-clock end is within 120000 ms either way. After a reboot the
                // monotonic clock restarts, so diffFromNow normally turns negative and the
                // activity is closed instead.
                if (diffFromNow > 0 && diffFromNow < (120 * 1000) &&
                        (Math.abs(diffToNow) < (120 * 1000))) {
                    shouldResume = true;
                }

                Log.d(logTag, "activity da riprendere? " + shouldResume + " diffFromNow: " + diffFromNow +
                        " diffTime: " + diffToNow + " last position time: " + lastPositionToCheck + " duration: " + activity.getDuration() +
                        " lastPositionDate: " + diffLastPositionDate);
            }
        }

        // Without mainHandler the resume is skipped and the activity is finalized below even
        // though it qualified.
        if (shouldResume && mainHandler != null) {
            mainHandler.post(new ResumeActivityTask(activityPoints, activity, trainingDetails, loadRunningData()));
            return 2;
        }

        // Outdoor activities need a distance of at least 100. Indoor ones need at least 60000 ms.
        // Only the activity row is deleted here, not its positions.
        if ((activity.getDistance() < 100 && !isIndoor) || (activity.getDuration() < (1 * 60 * 1000) && isIndoor)) {
            Log.d(logTag, "activity troppo breve non la salvo, durata: " + activity.getDuration() + " distanza: " + activity.getDistance() + " indoor? " + isIndoor + " id: " + activity.getActivityId());

            String deleteWhere = "_id=" + activity.getActivityId();
            getContentResolver().delete(RunGpsContentProvider.ACTIVITIES_URI, deleteWhere, null);
            return 0;
        }

        extraDatas.setPausedTime(0L);

        // calcolo la frequenza cardiaca media dell'intera attività
        if (heartRateNum > 0) {
            // Float division before rounding keeps the fraction. For example, a sum of 451 over 3
            // readings gives 150.33, which rounds to 150.
            int averageHeartRate =  Math.round(heartRateSum / (heartRateNum * 1.0f));
            Log.d(logTag, "average heart rate per l'intera attività: " + averageHeartRate);

            extraDatas.setAverageHeartRate(averageHeartRate);
            extraDatas.setHeartRateSum(heartRateSum);
            extraDatas.setHeartRateNum(heartRateNum);
            extraDatas.setHeartRateMax(heartRateMax);
        }

        if (cadenceNum > 0) {
            int averageCadence =  Math.round(cadenceSum / (cadenceNum * 1.0f));
            Log.d(logTag, "average cadence per l'intera attività: " + averageCadence);

            extraDatas.setAverageCadence(averageCadence);
            extraDatas.setCadenceSum(cadenceSum);
            extraDatas.setCadenceNum(cadenceNum);
        }

        if (isIndoor) {
            // An indoor activity with no heart rate, no cadence and no manual laps keeps no
            // positions. They are deleted asynchronously on the database executor.
            if (extraDatas.getAverageHeartRate() == 0 && !manualLap && extraDatas.getAverageCadence() == 0 && dbExecutor != null) {
                // nessuna frequenza cardiaca o cadenza e nessun giro manuale:
                // cancello le posizioni dell'attività indoor
                dbExecutor.execute(new CancelActivityPositionsRunnable(activity.getActivityId()));
            }
        } else {
            extraDatas.setMaxSpeed(maxSpeed);
        }

        // se sono qui allora posso andare ad aggiornare l'activity nel database
        extraDatas.setGoogleFitSendStatus(1);
        ProfileSettings specificProfile = appSettings.getProfileForActivity(activity.getActivityType());
        ArrayList<Equipment> equipments;
        if (specificProfile == null) {
            equipments = appSettings.getSelectedEquipment();
        } else {
            equipments = appSettings.getEquipmentByIds(specificProfile.getEquipmentIds());
        }
        extraDatas.setEquipments(equipments);

        ContentValues values = new ContentValues();
        // is_indoor codes set here: 0 for outdoor; 3 or 4 for indoor with manual laps; 1 or 2 for
        // other indoor. Within each indoor pair, the first code is used when the average heart
        // rate is above 30.
        if (!isIndoor) {
            values.put("distance", distance);
            values.put("is_indoor", 0);
        } else if (manualLap) {
            extraDatas.setMustEdit(true);
            if (trainingDetails != null) {
                distance = trainingDetails.getTotalWorkDistance();
            } else {
                distance = 0;
            }
            values.put("distance", distance);
            if (extraDatas.getAverageHeartRate() > 30) {
                values.put("is_indoor", 3);
                extraDatas.setType(3);
            } else {
                values.put("is_indoor", 4);
                extraDatas.setType(4);
            }
        } else {
            values.put("distance", 0);
            extraDatas.setType(1);
            if (extraDatas.getAverageHeartRate() > 30) {
                values.put("is_indoor", 1);
            } else {
                values.put("is_indoor", 2);
            }
        }
        values.put("duration", duration);
        values.put("calories", calories);
        values.put("steps", steps);
        values.put("is_ended", 1);
        values.put("extra_datas", extraDatas.toJsonString());
        where = "_id=" + activity.getActivityId();
        getContentResolver().update(RunGpsContentProvider.ACTIVITIES_URI, values, where, null);

        if (dbExecutor != null) {
            // Equipment usage is recorded only for outdoor activities with at least one piece of
            // equipment, using the recovered distance.
            if (equipments.size() > 0 && !isIndoor) {
                ArrayList<Long> equipmentIds = new ArrayList<Long>();
                for (Equipment eq : equipments) {
                    equipmentIds.add(eq.getId());
                }

                updateEquipmentUsage(distance, equipmentIds, false);
            }
        }

        notifyTrainingPlanCompleted(activity.getExecutedTrainingId());

        if (!isIndoor) {
            // activity finita normalmente all'aperto, finalizzazione
            updateGoals(activity, false, -1, false);
            postRunActivities(activity.getActivityId(), activity.getDuration(), activity.getCalories(), activity.getDistance(), isIndoor, activity.getSteps());
        } else {
            Log.d(logTag, "indoor mode non eseguo task di fine activity");
            announceRecords(true, activity.getDuration(), activity.getCalories(), activity.getDistance(), activity.getSteps());
            if (dbExecutor != null) {
                dbExecutor.execute(activitiesCacheUpdater);
            } else {
                Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache");
            }
        }

        Log.d(logTag, "fine recupero activity id: " + activity.getActivityId());

        return 1;
    }

    /*
     * salva una posizione con i dati attuali
     */
    private void savePosition(Location loc, long datetime, Double altitudeToSave) {
        ContentValues values = new ContentValues();
        int heartRateSample = 0;
        int cadenceSample = 0;

        if (lastLocationCache == null) {
            lastLocationCache = new LastLocationCache();
        }

        lastLocationCache.update(loc, altitudeToSave);

        appSettings.addRoutePoint(loc, false);
        int heartRateFromSensor = heartRate.get();
        int cadenceFromSensor = cadence.get();

        values.put("activity_id", appSettings.getRunningData().getActivityId());
        values.put("accuracy", loc.getAccuracy());
        // A non-positive averaged altitude falls back to the fix's own altitude. The shared
        // altitude field keeps only the whole-number part.
        if (altitudeToSave > 0) {
            values.put("altitude", altitudeToSave);
            altitude.set(altitudeToSave.longValue());
        } else {
            double currentAltitude = loc.getAltitude();
            values.put("altitude", loc.getAltitude());
            altitude.set((long)currentAltitude);
        }
        values.put("bearing", loc.getBearing());
        // A datetime of 0 or less is replaced by the current elapsed time minus the paused time.
        if (datetime > 0) {
            values.put("datetime", datetime);
        } else {
            values.put("datetime", SystemClock.elapsedRealtime() - appSettings.getRunningData().getPausedTime());
        }
        // Out-of-range sensor values are stored as 0 and left out of every sum, count and maximum.
        // Heart rate must be 31 to 253, and cadence 1 to 253.
        if (heartRateFromSensor > 30 && heartRateFromSensor < 254) {
            appSettings.getRunningData().addHeartRateSample(heartRateFromSensor);
            heartRateSample = heartRateFromSensor;

            globalHeartRateSum += heartRateFromSensor;
            globalHeartRateNum++;
            if (heartRateFromSensor > maxHeartRate) {
                maxHeartRate = heartRateFromSensor;
            }
        }
        if (cadenceFromSensor > 0 && cadenceFromSensor < 254) {
            appSettings.getRunningData().addCadenceSample(cadenceFromSensor);
            cadenceSample = cadenceFromSensor;

            cadenceSum += cadenceFromSensor;
            cadenceCount++;
        }
        values.put("heartbeat", heartRateSample);
        values.put("latitude", loc.getLatitude());
        values.put("longitude", loc.getLongitude());
        values.put("gps_speed", loc.getSpeed());
        // Calories are truncated to an integer when stored.
        values.put("calories", (int)calories);
        values.put("distance", distance);
        values.put("actual_speed", actualSpeed);
        values.put("average_speed", averageSpeed);
        values.put("steps", steps);
        values.put("cadence", cadenceSample);

        // inserisco la posizione nel db
        getContentResolver().insert(RunGpsContentProvider.POSITIONS_URI, values);
    }

    private void scheduleRunningDataUpdate() {
        if (dbExecutor != null) {
            dbExecutor.execute(new RunningDataUpdateTask());
        }
    }
	
	public float getDistance() {
		return distance;
	}

	
	public long getElapsedTime() {		
		// Realtime since start, minus the total paused time. For example, started 600000 ms ago
		// with 60000 ms paused gives 540000 ms.
		return SystemClock.elapsedRealtime() - startTime - appSettings.getRunningData().getPausedTime(); 
	}
	
	
	
	/**
	 * Writes a snapshot of the current running data through the content provider.
	 */
	private void saveRunToDatabase() {
		
		//salva il running data nel db solo se c'e' un'attivita' in esecuzione
		if (appSettings.isLocationUpdatesActive()) {
		
			Log.d(logTag, "inizio salvataggio running data nel db, threadId: " + Thread.currentThread().getId());
			
			RunningData runningData = appSettings.getRunningData();
			
			//salva nel db
			ContentResolver contentResolver = RunGpsService.this.getContentResolver();
			
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("data", runningData.toJsonString());
			
			contentValues.put("version", 1);
			
			contentResolver.insert(RunGpsContentProvider.RUNNING_DATA_URI, contentValues);
									
			Log.d(logTag, "fine salvataggio running data nel db");
			
		} else {
			
			Log.w(logTag, "impossibile salvare running data nel db, nessuna attivita' in esecuzione ");
		}
		
	}
	
	/**
	 * Esegue il vacuum del db
	 * se l'ultima manutenzione risale ad almeno 60 giorni fa
	 */
	private void runDatabaseMaintenanceIfDue() {
		
		Log.d(logTag, "inizio manutenzione db, threadId: " + Thread.currentThread().getId());
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this);
		
		long lastMaintenance = sharedPrefs.getLong("pref_last_database_maintenance", 0L);
		
		// 60 days in milliseconds: 60 × 24 × 3600 × 1000 = 5,184,000,000.
		long delta = 5184000000L;
		
		// The absolute value means a saved timestamp later than the current clock also counts by
		// its distance. With the default of 0, the difference is the whole epoch time, so
		// maintenance runs.
		long diff = Math.abs(System.currentTimeMillis() - lastMaintenance);
		
		if (diff < delta) {
			
			Log.d(logTag, "manutenzione db non necessaria, eseguita meno di 60 giorni fa, diff: " + diff);
			
			return;
		}
		
		Log.d(logTag, "necessario effettuare manutenzione db, lastMaintenance: " + 
				lastMaintenance + " diff: " + diff + " delta: " + delta);
		
		//mette il task in coda di attesa
		try {
			
			// The vacuum runs on the db executor, not the caller's thread. Any exception from
			// submitting it is only logged and never reaches the caller.
			dbExecutor.execute(new DatabaseMaintenanceTask());

			
		}catch (Exception e) {
			
			Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
		}
		
	}
	
	private boolean announceNextInterval() {
		
		if (preferences == null) return false;
		
		//annuncia i lap 
		boolean announceLaps = preferences.isNotifyNextInterval();
		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {			
			announceLaps = activeProfile.isNotifyNextInterval();
		}
		
		if (announceLaps) {
			
			TrainingInterval currentTrainingInterval = appSettings.getNextTrainingInterval();
			
			if (currentTrainingInterval != null) {
				speakMessage(currentTrainingInterval.speechText(RunGpsService.this, true, preferences.getDistanceUnit()));
				
				// true is returned only when a lap message was actually spoken.
				return true;
			}
			
		}
				
		return false;
	}
	
	private void announceAltitude(int distanceUnit) {
		
		// An altitude of 0 is treated as no reading and is not announced.
		if (preferences == null || altitude.get() == 0L) return;
		
		boolean announceAltitude = preferences.isNotifyAltitude();
		
		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {			
			announceAltitude = activeProfile.isNotifyAltitude();
		}
		
		if (announceAltitude) {
			
			// The value is spoken as stored. distanceUnit 0 only picks the "meters" word, and any
			// other value picks "feet".
			String phrase = String.valueOf(altitude.get()) + " ";
			
			if (distanceUnit == 0) {
				phrase+= getString(R.string.meters);
			} else {
				phrase+= getString(R.string.feet);
			}
			
			speakMessage(getString(R.string.vocal_announce_altitude, phrase));				
		}
				
	}
	
	private void announceSteps() {
		
		// A step count of 0 is treated as no data and is not announced.
		if (preferences == null || steps == 0) return;
		
		
		boolean announceSteps = preferences.isNotifySteps();		
		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {			
			announceSteps = activeProfile.isNotifySteps();
		}
		
		if (announceSteps) {
			
			speakMessage(getString(R.string.steps_desc, String.valueOf(steps)));
								
		}
				
	}
	
	private void announceStepsPace() {
		
		if (steps == 0) return;
				
		if(preferences == null || !preferences.isVocalTrainerEnabled()) return;
		
		// The step-count preference is always required. A training only replaces the rhythm part
		// of the condition.
		boolean announcePace = preferences.isNotifySteps() && preferences.isNotifyRhythm();
		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {
						
			announcePace = preferences.isNotifySteps() && activeProfile.isNotifyRhythm();
			
		}			
				
		
		
		if (announcePace) {
			
			long elapsedRealtime = SystemClock.elapsedRealtime();
			
			long elapsedTime = elapsedRealtime - startTime - appSettings.getRunningData().getPausedTime();
			
			// Steps per minute over the elapsed time, excluding pauses.
			String paceDesc = TrackerUtils.formatRatePerMinute(steps, elapsedTime);			
								
			speakMessage(getString(R.string.vocal_announce_steps_pace, paceDesc));
		}
				
	}
	
	private void announceClock() {
		
		if (preferences == null) return;
		
		boolean vocalAnnounce = preferences.isNotifyClock();
		
		if (activeProfile != null) {
			vocalAnnounce = activeProfile.isNotifyClock();
		}
		
		if (vocalAnnounce) {
			
			//recuper data/ora corrente in formato stringa
			String currentDateString = TrackerUtils.currentTimeString(RunGpsService.this);
							
			speakMessage(getString(R.string.vocal_announce_clock, currentDateString));
		}
		
	}
	
	private void announceDistance(int distanceUnit, int intervalType) {
		
		if (preferences == null) return;

        //verificare se la tts e' abilitata
		boolean vocalTrainerEnabled = preferences.isVocalTrainerEnabled();
		
		if (!vocalTrainerEnabled) return;
		
		// Nothing is announced while appSettings reports an indoor activity.
		if (appSettings.isIndoorActivity()) return;
			
		// Interval type 3 suppresses this announcement, as it does for the interval and rhythm ones.
		if (intervalType == 3) return;
		
		boolean vocalAnnounce = preferences.isNotifyDistance();

		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {
						
			vocalAnnounce = activeProfile.isNotifyDistance();
			
		}
				
		// A distance of 0 is not announced.
		if (vocalAnnounce && distance > 0) {	
				
			String announce = getString(R.string.vocal_announce_distance) + " ";			
						
			if (distanceUnit == 0) {

				// Distance is kept in meters. For example, 5230 m is divided by 1000 and gives
				// 5.23 km before formatting.
				announce += TrackerUtils.formatDecimal(distance / 1000.0, true) + " " + getString(R.string.kms);
								
			} else {
				
				announce += TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(distance), true) + " " + getString(R.string.mis);
				
			}
						
			speakMessage(announce);			
		}
			
		
	}
	
	
	
	private void announceElapsedTime() {
			
		if (preferences == null || !preferences.isVocalTrainerEnabled()) return;
			
		boolean announceTimeDesc = preferences.isNotifyTime();
		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {
						
			announceTimeDesc = activeProfile.isNotifyTime();
			
		}
		
		if (announceTimeDesc) {
			
			long elapsedRealtime = SystemClock.elapsedRealtime();
			
			long elapsedTime = elapsedRealtime - startTime - appSettings.getRunningData().getPausedTime();
			
			long wholeSecondsElapsed = elapsedTime / 1000L;
			
			//cacola ore
			long elapsedHours = wholeSecondsElapsed / (60L * 60L);
			
			long elapsedMinutes = wholeSecondsElapsed % (60L * 60L) / 60L;
			
			long elapsedSeconds = wholeSecondsElapsed % 60L;
			
			
			
	        //recupero tempo trascorso totale come descrizione	        
	        //elimina ore minuti e secondi quando sono a 0
			String announceTimeDescString = getString(R.string.vocal_announce_time) + " "; 			
						
			if (elapsedHours > 0) {
				
				//durata
				int hours = (int)elapsedHours;
										
				announceTimeDescString += getResources().getQuantityString(R.plurals.numberOfHours, hours, hours);
				
			}
							
			if (elapsedMinutes > 0) {
				
				//se abbiamo la durata in ore aggiungere una virgola
				if (elapsedHours > 0) {
					
					announceTimeDescString = announceTimeDescString + ", ";
				}
				
				int minutes = (int)elapsedMinutes;
							
				announceTimeDescString = announceTimeDescString + getResources().getQuantityString(R.plurals.numberOfMinutes, minutes, minutes);

			}
			
			if (elapsedSeconds > 0) {
				
				//se abbiamo la durata in ore o in minuti aggiungere una virgola
				if (elapsedHours > 0 || elapsedMinutes > 0) {
					
					announceTimeDescString = announceTimeDescString + ", ";
				}
				
				int duration = (int)elapsedSeconds;
							
				announceTimeDescString = announceTimeDescString + getResources().getQuantityString(R.plurals.numberOfSeconds, duration, duration);

			}
			
			speakMessage(announceTimeDescString);
			

		}
			
	}
	
	
	/**
	 * Annuncia la velocita' media del segmento Warm up/Cool down corrente
	 * 
	 * @param distanceUnit 0 per chilometri, altrimenti miglia
	 * @param dontSpeak se true il messaggio non viene pronunciato ma restituito
	 */
	private String announceAverageSpeed(int distanceUnit, boolean dontSpeak) {
				
		String warmCoolSpeed = "";
		
		// When dontSpeak is false, messages are spoken and "" is returned. When it is true,
		// nothing is spoken and the rhythm and speed texts are returned, joined by a space.
		if (!appSettings.getRunningData().isInWarmUpOrCoolDown()) {
			//niente da fare non siamo in modalita' warm up o cool down
			return warmCoolSpeed; 
		}
		
		if (preferences == null || !preferences.isVocalTrainerEnabled()) {
			
			return warmCoolSpeed;
			
		}
		
		if (appSettings.isIndoorActivity()) {
			return warmCoolSpeed;
		}
		
		//leggo dai setting di default dell'activity
		boolean announceWarmCoolRhythm = preferences.isNotifyWarnCoolRhythm();
		boolean announceWarmCoolSpeed = preferences.isNotifyWarnCoolSpeed();
		
		//se c'e' un training attivo leggo i setting del training
		if (activeProfile != null) {
			
			announceWarmCoolRhythm = activeProfile.isNotifyWarnCoolRhythm();
			announceWarmCoolSpeed = activeProfile.isNotifyWarnCoolSpeed();
		}
		
		if (!announceWarmCoolRhythm && !announceWarmCoolSpeed) {
			
			//niente da fare
			return warmCoolSpeed;
			
		}
				
		
		
		float startDelta = appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);
		
		// Average speed over the current warm up or cool down. For example, 500 m in 150000 ms
		// gives 500 × 1000 / 150000 ≈ 3.33 m/s.
		long elapsedRealtime = SystemClock.elapsedRealtime();
		
		long mills = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
		
		float meterPerSecond = 0;		
		
		// Speed stays 0, and nothing is announced, unless the elapsed time and the distances from
		// both lastDistance and distance since the interval start are positive.
		if (mills > 0 && startDelta > 0 && appSettings.getRunningData().getDistanceSinceIntervalStart(distance) > 0)
			 meterPerSecond = (startDelta * 1000 / mills);			
		
		if (meterPerSecond > 0) {
			
			if (announceWarmCoolRhythm) {
				
				double secondsPerTargetDistanceUnit = 0;
				
				if (distanceUnit == 0) {
					
					secondsPerTargetDistanceUnit = TrackerUtils.paceSecPerKm(meterPerSecond);
					
				} else {
					
					secondsPerTargetDistanceUnit = TrackerUtils.paceSecPerMile(meterPerSecond);
				}
				
				
				if (secondsPerTargetDistanceUnit > 0) {
				
					String paceDesc = "";
					
					//durata
					long wholeSecondsElapsed = (long)secondsPerTargetDistanceUnit;
					
					// Pace seconds are split into minutes and seconds within the hour, and a zero
					// part is left out. For example, 330 s gives "5 minutes 30 seconds", and 300 s
					// gives only "5 minutes".
					long minutes = wholeSecondsElapsed % (60L * 60L) / 60L;
					
					long seconds = wholeSecondsElapsed % 60L;
					
					
					if (minutes > 0) {
						
						
						int paceMinutes = (int)minutes;
									
						//testa plurale
						paceDesc += getResources().getQuantityString(R.plurals.numberOfMinutes, paceMinutes, paceMinutes);
						
					}
					
					if (seconds > 0) {
						
						
						if (!TextUtils.isEmpty(paceDesc)) {
							
							paceDesc = paceDesc + " ";
						}
						
						int paceSeconds = (int)seconds;
									
						paceDesc += getResources().getQuantityString(R.plurals.numberOfSeconds, paceSeconds, paceSeconds);
						
					}
					
					paceDesc += " ";
					
					if (distanceUnit == 0) {

						paceDesc += getResources().getQuantityString(R.plurals.numberOfKilometers, 1, 1);
						
					} else {
						
						paceDesc += getResources().getQuantityString(R.plurals.numberOfMiles, 1, 1);
					}
					
					String message = "";
					
					if (appSettings.getRunningData().isWarmUpActive()) {
						
						message = getString(R.string.vocal_announce_warm_up_rhythm, paceDesc);
						
						if (!dontSpeak) {
						
							speakMessage(message);
							
						} else {
							
							warmCoolSpeed = message;
						}
						
					} else if (appSettings.getRunningData().isCoolDownActive()) {
						
						message = getString(R.string.vocal_announce_cool_down_rhythm, paceDesc);
						
						if (!dontSpeak) {
							
							speakMessage(message);
							
						} else {
							
							warmCoolSpeed = message;
						}
					}
				}
				
			}
			
			if (announceWarmCoolSpeed) {
				
				String speedText = "";
				
				if (distanceUnit == 0) {
					
					speedText+= TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToKmh(meterPerSecond), true);
					
					speedText+= " " + getString(R.string.km_for_hour);
					
				} else {
					
					speedText+= TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToMph(meterPerSecond), true);
					
					speedText+= " " + getString(R.string.mi_for_hour);
				}
				
				String message = "";
				
				if (appSettings.getRunningData().isWarmUpActive()) {
					
					message = getString(R.string.vocal_announce_warm_up_speed, speedText);
					
					if (!dontSpeak) {
					
						speakMessage(message);
						
					} else {
						
						// In dontSpeak mode the rhythm text, if any, goes before the speed text.
						if (!TextUtils.isEmpty(warmCoolSpeed))
						
							message = warmCoolSpeed + " " + message;
					}
					
					
				} else if (appSettings.getRunningData().isCoolDownActive()) {
					
					message = getString(R.string.vocal_announce_cool_down_speed, speedText);
					
					if (!dontSpeak) {
					
						speakMessage(message);
						
					} else {
						
						if (!TextUtils.isEmpty(warmCoolSpeed))
						
							message = warmCoolSpeed + " " + message;
					}
					
					
				}
				
				if (dontSpeak) {
					
					warmCoolSpeed = message;
					
				}
				
			}
			
		}
				
		return warmCoolSpeed;
	}
	
	
	/**
	 * Speaks the interval average rhythm and speed
	 * 
	 * @param distanceUnit 0 for kilometers, otherwise miles
	 */
	private void announceIntervalSpeed(int distanceUnit, int intervalType, boolean skipRhythm) {
		
		if (intervalType == 3) return;
		
		if (preferences == null || !preferences.isVocalTrainerEnabled()) {
			
			return;
			
		}
		
		if (appSettings.isIndoorActivity()) {
			return;
		}
		
		//leggo dai setting di default dell'activity
		boolean announceIntervalRhythm = preferences.isNotifyIntervalRhythm();
		boolean announceIntervalSpeed = preferences.isNotifyIntervalSpeed();
		
		//se c'e' un training attivo leggo i setting del training
		if (activeProfile != null) {
			
			announceIntervalRhythm = activeProfile.isNotifyIntervalRhythm();
			announceIntervalSpeed = activeProfile.isNotifyIntervalSpeed();
		}
		
		//con skipRhythm il ritmo non viene annunciato
		if (skipRhythm && announceIntervalRhythm) {			
			
			announceIntervalRhythm = false;			
		}
		
		
		if (!announceIntervalRhythm && !announceIntervalSpeed ) {
			return;
		}
				
		
		long elapsedRealtime = SystemClock.elapsedRealtime();
		
		//distanza coperta nell'intervallo corrente
		float intervalCurrentDistance = appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);
		
		//durata intervallo corrente
		long intervalCurrentElapsedTime = appSettings.getRunningData().getIntervalElapsedTime(elapsedRealtime);
		
		//calcola - velocita' media intervallo
		float meterPerSecond = 0;		
		
		// Needs positive time, and a positive distance since the interval start from both
		// lastDistance and distance. For example, 1000 m in 240000 ms gives 1000 × 1000 / 240000 ≈
		// 4.17 m/s.
		if (intervalCurrentElapsedTime > 0 && intervalCurrentDistance > 0 && appSettings.getRunningData().getDistanceSinceIntervalStart(distance) > 0) {
			
			Log.d(logTag, "calcolo velocità media intervallo, distance diff: " + intervalCurrentDistance + 
					" interval start: " + appSettings.getRunningData().getIntervalStartDistance() + " time diff: " + intervalCurrentElapsedTime);
			
			 meterPerSecond = (intervalCurrentDistance * 1000 / intervalCurrentElapsedTime);
			
		}
		
		
		if (meterPerSecond > 0) {
					
			if (announceIntervalRhythm) {
				
				//secondi per unita' di distanza
				double secondsPerTargetDistanceUnit = 0;
				
				if (distanceUnit == 0) {
					
					secondsPerTargetDistanceUnit = TrackerUtils.paceSecPerKm(meterPerSecond);
					
				} else {
					
					secondsPerTargetDistanceUnit = TrackerUtils.paceSecPerMile(meterPerSecond);
				}
				
				
				if (secondsPerTargetDistanceUnit > 0) {
				
					String paceDesc = "";
					
					//durata
					long wholeSecondsElapsed = (long)secondsPerTargetDistanceUnit;
					
					// Same split as in the warm up and cool down pace. For example, 275 s per unit
					// becomes 4 minutes and 35 seconds.
					long minutes = wholeSecondsElapsed % (60L * 60L) / 60L;
					
					long seconds = wholeSecondsElapsed % 60L;
					
					
					if (minutes > 0) {
						
						
						int paceMinutes = (int)minutes;
									
						//testa plurale
						paceDesc += getResources().getQuantityString(R.plurals.numberOfMinutes, paceMinutes, paceMinutes);
						
					}
					
					if (seconds > 0) {
						
						
						if (!TextUtils.isEmpty(paceDesc)) {
							
							paceDesc = paceDesc + " ";
						}
						
						int paceSeconds = (int)seconds;
									
						paceDesc += getResources().getQuantityString(R.plurals.numberOfSeconds, paceSeconds, paceSeconds);
						
					}
					
					paceDesc += " ";
					
					if (distanceUnit == 0) {

						paceDesc += getResources().getQuantityString(R.plurals.numberOfKilometers, 1, 1);
						
					} else {
						
						paceDesc += getResources().getQuantityString(R.plurals.numberOfMiles, 1, 1);
					}
										
					speakMessage(getString(R.string.vocal_announce_interval_rhythm, paceDesc));
				}
				
			}
			
			if (announceIntervalSpeed) {
				
				String speedText = "";
				
				if (distanceUnit == 0) {
					
					speedText+= TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToKmh(meterPerSecond), true);
					
					speedText+= " " + getString(R.string.km_for_hour);
					
				} else {
					
					speedText+= TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToMph(meterPerSecond), true);
					
					speedText+= " " + getString(R.string.mi_for_hour);
				}
				
				speakMessage(getString(R.string.vocal_announce_interval_speed, speedText));
				
			}
			
		}
		
	}
	
	/**
	 * Annuncia il ritmo medio corrente
	 * @param distanceUnit 0 per chilometri, altrimenti miglia
	 */
	private void announceRhythm(int distanceUnit, int intervalType) {
		
		if (intervalType == 3) return;
				
		if (preferences == null || !preferences.isVocalTrainerEnabled()) return;
		
		if (appSettings.isIndoorActivity()) return;
		
		boolean announceRhythm = preferences.isNotifyRhythm();
		
		//verifica se c'e' un allenamento attivo
		if (activeProfile != null) {
						
			announceRhythm = activeProfile.isNotifyRhythm();
			
		}
		
		if (announceRhythm) {
			
			String rhythmDesc = getString(R.string.vocal_announce_rhythm);
			
			//secondi per unita' di distanza
			double secondsPerTargetDistanceUnit = 0;
			
			if (distanceUnit == 0) {
				
				// The rhythm comes from averageSpeed, the whole run's average, not from the
				// current interval.
				secondsPerTargetDistanceUnit = TrackerUtils.paceSecPerKm(averageSpeed);
				
			} else {
				
				secondsPerTargetDistanceUnit = TrackerUtils.paceSecPerMile(averageSpeed);
			}
			
			
			if (secondsPerTargetDistanceUnit > 0) {
				
				//durata
				long wholeSecondsElapsed = (long)secondsPerTargetDistanceUnit;
				
				long minutes = wholeSecondsElapsed % (60L * 60L) / 60L;
				
				long seconds = wholeSecondsElapsed % 60L;
				
				
				if (minutes > 0) {
					
					
					int paceMinutes = (int)minutes;
								
					//testa plurale
					rhythmDesc += " " + getResources().getQuantityString(R.plurals.numberOfMinutes, paceMinutes, paceMinutes);
					
				}
				
				if (seconds > 0) {
					
					int paceSeconds = (int)seconds;
								
					rhythmDesc += " " + getResources().getQuantityString(R.plurals.numberOfSeconds, paceSeconds, paceSeconds);
					
				}
				
				rhythmDesc += " ";
				
				if (distanceUnit == 0) {

					rhythmDesc += getResources().getQuantityString(R.plurals.numberOfKilometers, 1, 1);
					
				} else {
					
					rhythmDesc += getResources().getQuantityString(R.plurals.numberOfMiles, 1, 1);
				}
				
				speakMessage(rhythmDesc);
			}
						
		}
		
	}
	
	
	private void announceCurrentState() {

		// The HR-max percentages below need extraSettings. If reloading still leaves it null, only
		// those parts are skipped.
		if (extraSettings == null) {
			
			Log.w(logTag, "extra settings model risulta null e non dovrebbe esserlo provo a ricaricarlo");
			
			loadExtraSettings();
		}
			
		
		//annuncia il battito cardiaco corrente (se abilitato)
		announceActualHeartRate();
		
		//annuncia la media di battito cardiaco di corsa
		announceAverageHeartRate();
		
		
	}


	/**
	 * Annuncia la media corrente del battito cardiaco piu percentuale su frequenza cardiaca max
	 */
	private void announceAverageHeartRate() {
		
		if (preferences == null) return;

		if(!preferences.isVocalTrainerEnabled()) return;
		
		//battito cardiaco
		boolean vocalHR = preferences.isNotifyHeartbeat();
		
		if (activeProfile != null) {
			
			vocalHR = activeProfile.isNotifyHeartbeat();
		}
		
		//battito cardiaco / fc max
		boolean vocalHRMax = preferences.isNotifyHeartbeatHrMax();
		
		if (activeProfile != null) {
			
			vocalHRMax = activeProfile.isNotifyHeartbeatHrMax();
		}
		
		if (vocalHR || vocalHRMax) {
			
			//battito medio
			long hr = appSettings.getRunningData().getAverageHeartRate();
		
			if (hr > 0) {
								
				if (vocalHR) {
						
					String heartDesc = null;
					
					//intervallo di training in corso
					if (appSettings.getRunningData().getActualTrainingInterval() != null && !appSettings.getRunningData().isInWarmUpOrCoolDown()) {

						heartDesc = getString(R.string.vocal_announce_heartbeat_interval);
						
					} else {											
						
						heartDesc = getString(R.string.vocal_announce_heartbeat);
					}
					
					heartDesc+= " " + hr;
					
					speakMessage(heartDesc);
				}
				
				//verifica che l'opzione di annunciare il colpo/min fr
				//e' abilitata 
				if (vocalHRMax && extraSettings != null) {
				
					// Average as a rounded percentage of the estimated maximum. For example, 150
					// bpm with a maximum of 190 gives 78.9, which rounds to 79.
					int percentagePoints = Math.round(((float)hr) * 100 / extraSettings.getEstimatedMaxHeartRate());					
					
					String heartDesc = null;
					
					//intervallo di training in corso
					if (appSettings.getRunningData().getActualTrainingInterval() != null && !appSettings.getRunningData().isInWarmUpOrCoolDown()) {

						heartDesc = getString(R.string.vocal_announce_heartbeat_interval_hr_max, String.valueOf(percentagePoints));
						
					} else {											
						
						heartDesc = getString(R.string.vocal_announce_heartbeat_hr_max, String.valueOf(percentagePoints));
					}
					
					speakMessage(heartDesc);
					
				}
				
				// Called whenever the average is positive, even if only the HR-max part was
				// enabled.
				announceHeartRate(hr, 0, true);
				
			}
			
		}
		
	}
		
	/**
	 * Annuncia il battito cardiaco attuale + percentuale su frequenza cardiaca max
	 */
	private void announceActualHeartRate() {
		
		if (preferences == null) return;
		
		if(!preferences.isVocalTrainerEnabled()) return;
		
		//battito cardiaco
		boolean vocalHR = preferences.isNotifyActualHeartbeat();
		
		if (activeProfile != null) {
			
			vocalHR = activeProfile.isNotifyActualHeartbeat();
		}
		
		//battito cardiaco / fc max
		boolean vocalHRMax = preferences.isNotifyActualHeartbeatHrMax();
		
		if (activeProfile != null) {
			
			vocalHRMax = activeProfile.isNotifyActualHeartbeatHrMax();
		}
		
		//se almeno una delle due notifiche e' attiva
		if (vocalHR || vocalHRMax) {
			
			//battito attuale
			int hr = heartRate.get();
		
			// Only readings from 31 to 253 bpm are announced or passed to results. Other values
			// are ignored.
			if (hr > 30 && hr < 254) {
				
				if (vocalHR) {
					
					String heartDesc = formatHeartRate(hr);
					
					speakMessage(heartDesc);
				}
				
				//verifica che l'opzione di annunciare il colpo/min fr
				//e' abilitata 
				if (vocalHRMax && extraSettings != null) {
					
					// Same percentage as the average: 160 bpm with a maximum of 190 gives 84.2,
					// which rounds to 84.
					int percentagePoints = Math.round(((float)hr) * 100 / extraSettings.getEstimatedMaxHeartRate());					
					
					String heartDesc = getString(R.string.vocal_announce_actual_heartbeat_hr_max, String.valueOf(percentagePoints));
					
					speakMessage(heartDesc);
					
				}
								
				announceHeartRate((long)hr, 0, false);
				
			}
			
		}
		
	}
	
	private void announceAverageCadence() {
		
		if (preferences == null) return;
		
		if(!preferences.isVocalTrainerEnabled()) return;
		
		
		boolean vocalCadence = preferences.isNotifyCadence();
		
		if (activeProfile != null) {
			
			vocalCadence =activeProfile.isNotifyCadence();
		}
		
		if (vocalCadence) {
			
			// Only a positive average cadence is announced, with interval wording inside a
			// training interval.
			long averageCadence = appSettings.getRunningData().getAverageCadence();		

			if (averageCadence > 0) {
						
				if (appSettings.getRunningData().getActualTrainingInterval() != null && !appSettings.getRunningData().isInWarmUpOrCoolDown()) {
					
					speakMessage(getString(R.string.vocal_announce_interval_average_cadence, String.valueOf(averageCadence)));
					
				} else {
				
					speakMessage(getString(R.string.vocal_announce_average_cadence, String.valueOf(averageCadence)));
					
				}
						
			}
			
		}
		
		
	}
	
	private void announceActualCadence() {
		
		if (preferences == null) return;
		
		if(!preferences.isVocalTrainerEnabled()) return;
		
		
		int currentCadence = cadence.get();
		
		// A cadence of 0 is treated as no reading and is not announced.
		if (currentCadence == 0) return;
		
		boolean vocalCadence = preferences.isNotifyActualCadence();
		
		if (activeProfile != null) {
			
			vocalCadence = activeProfile.isNotifyActualCadence();
		}
		
		if (vocalCadence) {

			//annuncia
			speakMessage(getString(R.string.vocal_announce_actual_cadence, String.valueOf(currentCadence)));
		}
		
	}

    /**
     * Announces the distance left to the end of the current interval.
     */
    private void announceIntervalDistance(int distanceUnit) {
        // The distance left is announced only when there is a current interval and
        // isIndoorActivity() is false.
        if (appSettings.getRunningData().getActualTrainingInterval() != null && !appSettings.isIndoorActivity()) {
            if (preferences == null) {
                return;
            }
            if (!preferences.isVocalTrainerEnabled()) {
                return;
            }

            boolean notifyRemaining = preferences.isRemainingInterval();
            // An active plan's setting replaces the preference read just above, so notifyRemaining
            // is used only when no plan is active.
            if (activeProfile != null ? activeProfile.isNotifyRemainingInterval() : notifyRemaining) {
                float diffToIntervalDistance = appSettings.getRunningData().getActualTrainingInterval().getDistanceInUnit(distanceUnit)
                        - appSettings.getRunningData().getDistanceSinceIntervalStart(this.distance);
                // The difference is treated as metres. Unit 0 speaks kilometres (for example, 1250
                // m is spoken as 1.25 km); any other unit speaks miles.
                if (diffToIntervalDistance > 0) {
                    if (distanceUnit == 0) {
                        speakMessage(getString(R.string.distance_to_finish_interval,
                                TrackerUtils.formatDecimal(diffToIntervalDistance / 1000.0, true) + " " + getString(R.string.kms)));
                    } else {
                        speakMessage(getString(R.string.distance_to_finish_interval,
                                TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(diffToIntervalDistance), true) + " " + getString(R.string.mis)));
                    }
                } else {
                    Log.d(logTag, "distanza intervallo superato, non annuncio nulla, diff: " + diffToIntervalDistance);
                }
            }
        }
    }

    /**
     * Announces the time left to the end of the current interval; when secondsToEnd is not positive
     * the remaining time is computed from the current interval.
     */
    private void announceIntervalTime(long secondsToEnd) {
        if (preferences == null) {
            return;
        }
        if (!preferences.isVocalTrainerEnabled()) {
            return;
        }

        boolean notifyRemaining = preferences.isRemainingInterval();
        // An active plan's setting replaces the preference read just above, so notifyRemaining is
        // used only when no plan is active.
        if (activeProfile != null ? activeProfile.isNotifyRemainingInterval() : notifyRemaining) {
            // A positive argument is spoken directly as seconds. Zero or a negative value makes
            // the time be computed from the current interval, which must then be non-null.
            if (secondsToEnd > 0) {
                int seconds = (int) secondsToEnd;
                speakMessage(getString(R.string.time_to_finish_interval,
                        getResources().getQuantityString(R.plurals.numberOfSeconds, seconds, seconds)));
            } else {
                // Elapsed time is measured on the monotonic elapsedRealtime clock, so wall-clock
                // changes don't affect it.
                long timeInSecondsSoFar = appSettings.getRunningData().getIntervalElapsedTime(SystemClock.elapsedRealtime()) / 1000;
                long diffInSecondsToEndInterval = appSettings.getRunningData().getActualTrainingInterval().getTotalSeconds() - timeInSecondsSoFar;

                // Once the interval time is over, nothing is spoken and the difference is only
                // logged.
                if (diffInSecondsToEndInterval > 0) {
                    // Example: 135 s left is spoken as 2 minutes and 15 seconds. A zero part is
                    // left out.
                    long minutes = diffInSecondsToEndInterval / 60;
                    long seconds = diffInSecondsToEndInterval % 60;
                    String announcement = "";

                    if (minutes > 0) {
                        announcement += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) minutes, (int) minutes);
                    }
                    if (seconds > 0) {
                        announcement += " " + getResources().getQuantityString(R.plurals.numberOfSeconds, (int) seconds, (int) seconds);
                    }

                    speakMessage(getString(R.string.time_to_finish_interval, announcement));
                } else {
                    Log.d(logTag, "tempo intervallo superato, non annuncio nulla, diff: " + diffInSecondsToEndInterval);
                }
            }
        }
    }

    /**
     * This is the method that can be called to check if new notifications about user progress over the training
     * must be sent to user.
     */
    private void announceWorkoutProgress() {

        // Every later preference read in this method depends on preferences being non-null, which
        // this return guarantees.
        if (preferences == null) {
            return;
        }
        if (!preferences.isVocalTrainerEnabled()) {
            return;
        }

        // which unit will be used ?
        int unit = preferences.getDistanceUnit();
        // This only silences the periodic announcements. The record check at the end of the method
        // runs either way.
        boolean notifyMessage = true;
        TrainingInterval actualInterval = null;
        // This stays -1 when there is no current interval or no training session, and it is passed
        // on as-is to the announce methods.
        int intervalType = -1;

        // While the running data is idle, no interval is considered, even if one is stored.
        if (!appSettings.getRunningData().isIdle()) {
            actualInterval = appSettings.getRunningData().getActualTrainingInterval();
        }

        if (actualInterval != null && trainingSession != null) {
            intervalType = actualInterval.getType();
        }

        // rhythm 6 is the workout record interval
        if (actualInterval != null && trainingSession != null && actualInterval.getRhythm() != 6) {
            switch (intervalType) {

                // distance based intervals
                case 0:
                case 2:
                    // check if we're near to interval's distance
                    float diffToIntervalDistance = actualInterval.getDistanceInUnit(unit) - appSettings.getRunningData().getDistanceSinceIntervalStart(this.distance);

                    if (diffToIntervalDistance > 0 && !appSettings.isIndoorActivity()) {
                        int voiceNotificationInterval = (preferences != null && preferences.isRemainingInterval()) ? 15 : 0;
                        float maxDistance = getIntervalPaceDistance(voiceNotificationInterval);
                        // Periodic announcements are suppressed when the distance left in the
                        // interval is within the value returned by getIntervalPaceDistance. The argument
                        // is 15 when the remaining-interval setting is on, otherwise 0.
                        if (diffToIntervalDistance <= maxDistance) {
                            // we don't want to notify
                            notifyMessage = false;
                            Log.d(logTag, "intervallo prossimo alla fine, distanza che manca in metri: " + diffToIntervalDistance + " non sintetizzo notifiche, maxDistance: " + maxDistance);
                        }
                    }
                    break;
                // time based interval
                case 1:
                    // check that we're not near to interval time ends...
                    long timeInSecondsSoFar = appSettings.getRunningData().getIntervalElapsedTime(SystemClock.elapsedRealtime()) / 1000;
                    long diffInSecondsToEndInterval = actualInterval.getTotalSeconds() - timeInSecondsSoFar;

                    // if 30 seconds away from interval's end, don't notify anything!
                    // consider the remaining time interval setting if selected...
                    if (diffInSecondsToEndInterval > 0 && diffInSecondsToEndInterval <= ((preferences != null && preferences.isRemainingInterval()) ? 45 : 30)) {
                        // we don't want to notify
                        notifyMessage = false;
                        Log.d(logTag, "intervallo prossimo alla fine, tempo che manca in secondi: " + diffInSecondsToEndInterval + " non sintetizzo notifiche");
                    }
                    break;

            }
        }

        if (notifyMessage) {

            // preferences is known to be non-null here because of the early return at the top.
            boolean notifyRecords = preferences.isNotifyRecords();
            boolean showCurrentState = true;

            // When a plan is active, its flag replaces the preference value, even if the plan's
            // flag is false.
            if (activeProfile != null) {
                // per-plan settings override the preferences
                notifyRecords = activeProfile.isNotifyRecords();
            }

            if (actualInterval != null && trainingSession != null) {

                // For rhythms below 4, the interval's main measure comes first: time-based
                // intervals start with elapsed time, and distance-based ones start with distance.
                if (actualInterval.getRhythm() < 4) {
                    if (intervalType == 1) {
                        announceElapsedTime();
                        announceIntervalTime(0L);
                        announceDistance(unit, intervalType);
                        announceRhythm(unit, intervalType);
                        announceIntervalSpeed(unit, intervalType, false);
                    } else if (intervalType == 0 || intervalType == 2) {
                        announceDistance(unit, intervalType);
                        announceIntervalDistance(unit);
                        announceElapsedTime();
                        announceRhythm(unit, intervalType);
                        announceIntervalSpeed(unit, intervalType, false);
                    }
                } else if (actualInterval.getRhythm() == 4) {
                    announcePace();
                    announceIntervalSpeed(unit, intervalType, true);
                    announceElapsedTime();
                    if (intervalType == 1) {
                        announceIntervalTime(0L);
                    }
                    announceDistance(unit, intervalType);
                    if (intervalType == 0 || intervalType == 2) {
                        announceIntervalDistance(unit);
                    }
                    announceRhythm(unit, intervalType);
                } else if (actualInterval.getRhythm() == 5) {
                    announceElapsedTime();
                    if (intervalType == 1) {
                        announceIntervalTime(0L);
                    }
                    announceDistance(unit, intervalType);
                    if (intervalType == 0 || intervalType == 2) {
                        announceIntervalDistance(unit);
                    }
                    announceCurrentState();
                    announceRhythm(unit, intervalType);
                    announceIntervalSpeed(unit, intervalType, false);
                    // The current state was already announced in this branch, so the general
                    // announcement later is skipped to avoid saying it twice.
                    showCurrentState = false;
                } else {
                    // Rhythm 6 without record notifications falls through to the plain
                    // announcements.
                    if (actualInterval.getRhythm() == 6 && notifyRecords) {

                        // used for maximum workout parameters
                        WorkoutRecords workoutRecord = appSettings.getRecords();

                        // Without record data, the plain elapsed time, distance and rhythm
                        // announcements are used instead.
                        if (workoutRecord != null) {

                            int recordType = actualInterval.getRecord();

                            switch (recordType) {
                                // distance record
                                case 0:
                                    announceDistance(unit, intervalType);
                                    // distance to max distance record
                                    float distanceToRecord = workoutRecord.getMaxDistance() - this.distance;
                                    // When the record is already passed, the gap is only logged.
                                    // The remaining announcements for this case are still spoken.
                                    if (distanceToRecord > 0) {
                                        if (unit == 0) {
                                            speakMessage(getString(R.string.distance_to_record,
                                                    TrackerUtils.formatDecimal(distanceToRecord / 1000.0, true) + " " + getString(R.string.kms)));
                                        } else {
                                            speakMessage(getString(R.string.distance_to_record,
                                                    TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(distanceToRecord), true) + " " + getString(R.string.mis)));
                                        }
                                    } else {
                                        Log.d(logTag, "record distanza superato: " + distanceToRecord);
                                    }
                                    announceElapsedTime();
                                    announceRhythm(unit, intervalType);
                                    break;
                                // time record
                                case 1:
                                    announceElapsedTime();
                                    // time to max time record
                                    long elapsedTime = (SystemClock.elapsedRealtime() - startTime) - appSettings.getRunningData().getPausedTime();
                                    long timeToRecord = workoutRecord.getMaxTime() - elapsedTime;
                                    if (timeToRecord > 0) {
                                        String announcement = "";
                                        long timeInSeconds = timeToRecord / 1000;
                                        // Example: 3725000 ms left gives 3725 s, which is 1 hour,
                                        // 2 minutes and 5 seconds, spoken with ", " between the
                                        // parts. Zero parts are left out.
                                        long hours = timeInSeconds / 3600;
                                        long minutes = (timeInSeconds % 3600) / 60;
                                        long seconds = timeInSeconds % 60;

                                        if (hours > 0) {
                                            announcement += getResources().getQuantityString(R.plurals.numberOfHours, (int) hours, (int) hours);
                                        }
                                        if (minutes > 0) {
                                            if (hours > 0) {
                                                announcement += ", ";
                                            }
                                            announcement += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) minutes, (int) minutes);
                                        }
                                        if (seconds > 0) {
                                            if (hours > 0 || minutes > 0) {
                                                announcement += ", ";
                                            }
                                            announcement += getResources().getQuantityString(R.plurals.numberOfSeconds, (int) seconds, (int) seconds);
                                        }

                                        speakMessage(getString(R.string.time_to_record, announcement));
                                    } else {
                                        Log.d(logTag, "record tempo superato: " + timeToRecord);
                                    }
                                    announceDistance(unit, intervalType);
                                    announceRhythm(unit, intervalType);
                                    break;
                                // calories record
                                case 2:
                                    // calories to max calories record
                                    int caloriesToRecord = workoutRecord.getMaxCalories() - (int) calories;
                                    if (caloriesToRecord > 0) {
                                        speakMessage(getString(R.string.calories_to_record, String.valueOf(caloriesToRecord)));
                                    } else {
                                        Log.d(logTag, "record calorie superato: " + caloriesToRecord);
                                    }
                                    announceElapsedTime();
                                    announceDistance(unit, intervalType);
                                    announceRhythm(unit, intervalType);
                                    break;
                                // average speed record
                                case 3:
                                    // average speed to max average speed record
                                    float speedToRecord = workoutRecord.getMaxAverageSpeed() - this.averageSpeed;
                                    // A positive difference means the record average speed is
                                    // still higher than the current average speed.
                                    if (speedToRecord > 0) {

                                        float actualPace, recordPace;

                                        // convert all speed values to pace
                                        if (unit == 0) {
                                            actualPace = TrackerUtils.paceSecPerKm(this.averageSpeed);
                                            recordPace = TrackerUtils.paceSecPerKm(workoutRecord.getMaxAverageSpeed());
                                        } else {
                                            actualPace = TrackerUtils.paceSecPerMile(this.averageSpeed);
                                            recordPace = TrackerUtils.paceSecPerMile(workoutRecord.getMaxAverageSpeed());
                                        }

                                        // lesser pace values are better...
                                        float paceToRecord = actualPace - recordPace;

                                        Log.d(logTag, "speedDiff: " + speedToRecord + " " +
                                                "averageSpeed: " + averageSpeed + " " +
                                                "record speed: " + workoutRecord.getMaxAverageSpeed() +
                                                " rate: " + actualPace +
                                                " recordRate: " + recordPace +
                                                " rateDiff: " + paceToRecord);

                                        // check if rate difference is ok
                                        if (paceToRecord > 0) {
                                            // The pace gap is spoken as per one kilometre or per
                                            // one mile, so the plural is fixed at 1.
                                            int quantity = 1;

                                            String pacePart1 = "";

                                            // The fraction is dropped, and the modulo below
                                            // discards whole hours. For example, 75.8 s becomes 1
                                            // minute 15 seconds.
                                            long timeInSeconds = (long) paceToRecord;
                                            long paceMinutes = (timeInSeconds % 3600) / 60;
                                            long paceSeconds = timeInSeconds % 60;

                                            if (paceMinutes > 0) {
                                                pacePart1 = getResources().getQuantityString(R.plurals.numberOfMinutes, (int) paceMinutes, (int) paceMinutes);
                                            }
                                            if (paceSeconds > 0) {
                                                pacePart1 += " " + getResources().getQuantityString(R.plurals.numberOfSeconds, (int) paceSeconds, (int) paceSeconds);
                                            }
                                            pacePart1 += " ";

                                            String pacePart2;

                                            if (unit == 0) {
                                                pacePart2 = getResources().getQuantityString(R.plurals.numberOfKilometers, quantity, quantity);
                                            } else {
                                                pacePart2 = getResources().getQuantityString(R.plurals.numberOfMiles, quantity, quantity);
                                            }

                                            speakMessage(getString(R.string.speed_to_record, pacePart1 + pacePart2));

                                        } else {
                                            Log.w(logTag, "rate inferiore o uguale a zero impossibile notificare record velocità");
                                        }
                                    } else {
                                        Log.d(logTag, "record velocita' superato: " + speedToRecord);
                                    }
                                    announceElapsedTime();
                                    announceDistance(unit, intervalType);
                                    announceRhythm(unit, intervalType);
                                    break;

                                // steps record
                                case 4:
                                    // Without step data (zero steps), the steps-to-record message
                                    // is skipped, but the other announcements still run.
                                    if (steps > 0) {
                                        // steps to max steps record
                                        int stepsToRecord = workoutRecord.getMaxSteps() - steps;
                                        if (stepsToRecord > 0) {
                                            speakMessage(getString(R.string.steps_to_record, String.valueOf(stepsToRecord)));
                                        } else {
                                            Log.d(logTag, "record passi superato: " + stepsToRecord);
                                        }
                                    }
                                    announceElapsedTime();
                                    announceDistance(unit, intervalType);
                                    announceRhythm(unit, intervalType);
                                    break;
                            }
                        } else {
                            Log.w(logTag, "workout record null, impossibile notificare quanto manca");
                            announceElapsedTime();
                            announceDistance(unit, intervalType);
                            announceRhythm(unit, intervalType);
                        }
                    } else {
                        announceElapsedTime();
                        announceDistance(unit, intervalType);
                        announceRhythm(unit, intervalType);
                    }
                }
            } else {
                announceElapsedTime();
                announceDistance(unit, intervalType);
                announceRhythm(unit, intervalType);
            }

            boolean notifySpeed = false;
            // Speed is announced only when isIndoorActivity() is false. Otherwise notifySpeed stays
            // false whatever the settings say.
            if (!appSettings.isIndoorActivity()) {
                notifySpeed = preferences.isNotifySpeed();
                // use per-plan settings
                if (activeProfile != null) {
                    notifySpeed = activeProfile.isNotifySpeed();
                }
            }

            // A zero average speed is never spoken. averageSpeed is converted as metres per
            // second; for example, 2.5 m/s is spoken as 9 km/h.
            if (notifySpeed && averageSpeed > 0) {
                String message = getString(R.string.vocal_announce_speed) + " ";

                if (unit == 0) {
                    // we are speaking kilometers for hour!
                    message = message + TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToKmh(averageSpeed), true);
                    message = message + " " + getString(R.string.km_for_hour);
                } else {
                    // we are speaking miles per hour
                    message = message + TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToMph(averageSpeed), true);
                    message = message + " " + getString(R.string.mi_for_hour);
                }

                speakMessage(message);
            }

            // voice notification for calories
            boolean doCalNotification = preferences.isNotifyCalories();
            // use per-plan settings
            if (activeProfile != null) {
                doCalNotification = activeProfile.isNotifyCalories();
            }

            if (doCalNotification) {
                // Nothing is spoken until some calories have been counted, and the value is spoken
                // truncated to a whole number.
                if (calories > 0) {
                    String message = getString(R.string.vocal_announce_calories) + " " + (int) calories;
                    speakMessage(message);
                }
            }

            if (showCurrentState) {
                announceCurrentState();
            }
            announceAltitude(unit);
            announceClock();
            announceSteps();
            announceStepsPace();

            // announce current and average cadence if required
            announceActualCadence();
            announceAverageCadence();

        }

        // ALWAYS CHECK IF USER IS DOING A WORKOUT RECORD !!!
        announceRecords(false, 0L, -1.0, -1.0f, -1);
    }

    /**
     * Warns the user when the heart rate is outside the current zone.
     */
    private void checkHeartRateZone(long currentTime) {

        // No heart rate warnings are given while location updates are inactive.
        if (!appSettings.isLocationUpdatesActive()) {
            return;
        }

        // The throttle timer is reset only when a warning is actually spoken, so readings inside
        // the zone never delay the next warning.
        if (currentTime - lastHeartRateAnnounce < 58000) {
            // do nothing if the last time we sent the notification was in less than 58 seconds !
            return;
        }

        // we're going to notify the user only if he is exceeding or being below heart rate thresholds

        // load extra settings for training
        if (extraSettings == null) {
            // The settings are reloaded here if missing. If the reload still leaves them null, the
            // check below skips all warnings.
            Log.w(logTag, "extra settings model risulta null e non dovrebbe esserlo, provo a ricaricarlo");
            loadExtraSettings();
        }

        if (preferences != null && extraSettings != null) {
            if (preferences.isVocalTrainerEnabled()) {
                boolean notifyHeartRate = preferences.isNotifyOutOfHeartZone();
                // An active plan's flag replaces the out-of-zone preference.
                if (activeProfile != null) {
                    notifyHeartRate = activeProfile.isNotifyOutOfHeartZone();
                }
                if (notifyHeartRate) {
                    // ignore implausible heart rate values
                    int currentHeartRate = heartRate.get();
                    // Only readings from 31 to 253 bpm inclusive are checked; anything outside is
                    // ignored without a warning.
                    if (currentHeartRate > 30 && currentHeartRate < 254) {
                        // check also if is within current interval, if available
                        TrainingInterval currentInterval = appSettings.getRunningData().getActualTrainingInterval();
                        // if we're doing an interval with HEART RATE MANTAINANCE (rhythm 5), use zone to check if heart rate is ok !
                        if (currentInterval != null && currentInterval.getRhythm() == 5) {
                            // Zone bounds chain together: zone 1 is easy max to fat-burning max,
                            // zone 2 is fat-burning max to aerobic max, zone 3 is aerobic max to
                            // anaerobic max, and zone 4 is anaerobic max to estimated max. A value
                            // equal to a bound counts as inside.
                            switch (currentInterval.getHeartRateZone()) {
                                // Zone 0 has only an upper bound, so a low rate is never reported
                                // here.
                                case 0:
                                    if (currentHeartRate > extraSettings.getHeartRateEasyMax()) {
                                        // do voice notification
                                        speakMessage(formatHeartRate(currentHeartRate));
                                        speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getHeartRateEasyMax())));
                                        lastHeartRateAnnounce = currentTime;
                                    }
                                    break;
                                case 1:
                                    if (currentHeartRate < extraSettings.getHeartRateEasyMax()
                                            || currentHeartRate > extraSettings.getFatBurningMax()) {
                                        if (currentHeartRate < extraSettings.getHeartRateEasyMax()) {
                                            // do voice notification
                                            speakMessage(formatHeartRate(currentHeartRate));
                                            speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getHeartRateEasyMax())));
                                            lastHeartRateAnnounce = currentTime;
                                        } else {
                                            // do voice notification
                                            speakMessage(formatHeartRate(currentHeartRate));
                                            speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getFatBurningMax())));
                                            lastHeartRateAnnounce = currentTime;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (currentHeartRate < extraSettings.getFatBurningMax()
                                            || currentHeartRate > extraSettings.getAerobicMax()) {

                                        if (currentHeartRate < extraSettings.getFatBurningMax()) {
                                            // do voice notification
                                            speakMessage(formatHeartRate(currentHeartRate));
                                            speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getFatBurningMax())));
                                            lastHeartRateAnnounce = currentTime;
                                        } else {
                                            // do voice notification
                                            speakMessage(formatHeartRate(currentHeartRate));
                                            speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getAerobicMax())));
                                            lastHeartRateAnnounce = currentTime;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (currentHeartRate < extraSettings.getAerobicMax()
                                            || currentHeartRate > extraSettings.getAnaerobicMax()) {

                                        if (currentHeartRate < extraSettings.getAerobicMax()) {
                                            // do voice notification
                                            speakMessage(formatHeartRate(currentHeartRate));
                                            speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getAerobicMax())));
                                            lastHeartRateAnnounce = currentTime;
                                        } else {
                                            // do voice notification
                                            speakMessage(formatHeartRate(currentHeartRate));
                                            speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getAnaerobicMax())));
                                            lastHeartRateAnnounce = currentTime;
                                        }
                                    }
                                    break;
                                case 4:

                                    // The low side is tested first, so a rate below the anaerobic
                                    // max is never also checked against the estimated max.
                                    if (currentHeartRate < extraSettings.getAnaerobicMax()) {
                                        // do voice notification
                                        speakMessage(formatHeartRate(currentHeartRate));
                                        speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getAnaerobicMax())));
                                        lastHeartRateAnnounce = currentTime;
                                    } else if (currentHeartRate > extraSettings.getEstimatedMaxHeartRate()) {
                                        // do voice notification
                                        speakMessage(formatHeartRate(currentHeartRate));
                                        speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getEstimatedMaxHeartRate())));
                                        lastHeartRateAnnounce = currentTime;
                                    }

                                    break;
                            }
                            // not during an interval
                        } else {
                            // Outside a rhythm 5 interval, only going above the estimated maximum
                            // is reported.
                            if (currentHeartRate > extraSettings.getEstimatedMaxHeartRate()) {
                                // do voice notification
                                speakMessage(formatHeartRate(currentHeartRate));
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getEstimatedMaxHeartRate())));
                                lastHeartRateAnnounce = currentTime;
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * The result is spoken as the first message of each heart rate warning.
     */
    private String formatHeartRate(int heartRate) {
        return getString(R.string.actual_heart_rate) + ": " + heartRate;
    }

    /**
     * Speaks feedback on a heart rate average; isAverage picks the averaged wording, otherwise
     * the "current" wording. When a training is active, its own vocal flags replace the preference
     * flags, so a training can mute or enable a message the preferences would not.
     */
    private void announceHeartRate(long currentAverage, int atIntervalEnd, boolean isAverage) {
        if (preferences == null) return;

        if (preferences.isVocalTrainerEnabled()) {
            if (isAverage) {
                boolean vocalAnnounce = preferences.isNotifyHeartbeat();
                if (activeProfile != null) vocalAnnounce = activeProfile.isNotifyHeartbeat();
                if (!vocalAnnounce) return;
            }

            if (!isAverage) {
                boolean vocalAnnounce = preferences.isNotifyActualHeartbeat();
                if (activeProfile != null) vocalAnnounce = activeProfile.isNotifyActualHeartbeat();
                if (!vocalAnnounce) return;
            }

            // Without the zone limits nothing is spoken, even if the announcement flags are on.
            if (extraSettings == null) return;

            TrainingInterval currentTrainingInterval = appSettings.getRunningData().getActualTrainingInterval();

            // Only type 5 intervals carry a target zone; every other case just names the zone the
            // average falls in.
            if (currentTrainingInterval != null && currentTrainingInterval.getType() == 5) {
                // recupero le zone di frequenza cardiaca del training interval
                int zoneTraining = currentTrainingInterval.getHeartRateZone();
                boolean inRangeHeartRate = false;
                // Zone 0 has no lower bound: any average at or below the first limit counts as on
                // target.
                if (zoneTraining == 0) {
                    if (currentAverage <= extraSettings.getHeartRateEasyMax()) {
                        inRangeHeartRate = true;
                    } else if (atIntervalEnd == 0) {
                        if (isAverage) {
                            speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getHeartRateEasyMax())));
                        } else {
                            speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getHeartRateEasyMax())));
                        }
                    } else {
                        // With a non-zero atIntervalEnd the message quotes the measured average;
                        // with zero it quotes the limit that was crossed.
                        speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                    }
                } else if (zoneTraining == 1) {
                    // Both ends are inclusive, so an average equal to a shared limit counts as on
                    // target for both neighbouring zones. Example with limits 120/140/160/175/190:
                    // 140 is in range for zone 1 and for zone 2.
                    if (currentAverage >= extraSettings.getHeartRateEasyMax() && currentAverage <= extraSettings.getFatBurningMax()) {
                        inRangeHeartRate = true;
                    } else if (currentAverage < extraSettings.getHeartRateEasyMax()) {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getHeartRateEasyMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getHeartRateEasyMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getFatBurningMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getFatBurningMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else if (zoneTraining == 2) {
                    // Example with limits 120/140/160/175/190 and target zone 2: an average of 165
                    // is above 160, so "too high" is spoken with 160 when atIntervalEnd is 0.
                    if (currentAverage >= extraSettings.getFatBurningMax() && currentAverage <= extraSettings.getAerobicMax()) {
                        inRangeHeartRate = true;
                    } else if (currentAverage < extraSettings.getFatBurningMax()) {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getFatBurningMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getFatBurningMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getAerobicMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getAerobicMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else if (zoneTraining == 3) {
                    if (currentAverage >= extraSettings.getAerobicMax() && currentAverage <= extraSettings.getAnaerobicMax()) {
                        inRangeHeartRate = true;
                    } else if (currentAverage < extraSettings.getAerobicMax()) {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getAerobicMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getAerobicMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getAnaerobicMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getAnaerobicMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else if (zoneTraining == 4) {
                    // The top zone is bounded by the fourth and fifth limits. Above the fifth
                    // limit, "too high" quotes that fifth limit.
                    if (currentAverage < extraSettings.getAnaerobicMax()) {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getAnaerobicMax())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getAnaerobicMax())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else if (currentAverage <= extraSettings.getEstimatedMaxHeartRate()) {
                        inRangeHeartRate = true;
                    } else {
                        if (atIntervalEnd == 0) {
                            if (isAverage) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getEstimatedMaxHeartRate())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getEstimatedMaxHeartRate())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else {
                    // An unknown zone value is never corrected; it gets the "heart rate ok"
                    // message.
                    inRangeHeartRate = true;
                }

                if (inRangeHeartRate) {
                    if (atIntervalEnd == 0) {
                        if (isAverage) {
                            speakMessage(getString(R.string.vocal_heart_rate_ok));
                        } else {
                            speakMessage(getString(R.string.vocal_current_heart_rate_ok));
                        }
                    } else {
                        speakMessage(getString(R.string.vocal_interval_heart_rate_ok, String.valueOf(currentAverage)));
                    }
                }
            } else {
                // Needs at least five entries, indexed 0 to 4, in the same order as the limits.
                String[] heartRateZones = getResources().getStringArray(R.array.heart_rate_zones_options);
                String heartRateZone = null;
                // If the array is shorter, the exception leaves heartRateZone null and the zone
                // message is skipped. The "above the last limit" warning below is still spoken.
                try {
                    // in base alle soglie ottengo la zona corrispondente al battito
                    if (currentAverage <= extraSettings.getHeartRateEasyMax()) {
                        heartRateZone = heartRateZones[0];
                    } else if (currentAverage <= extraSettings.getFatBurningMax()) {
                        heartRateZone = heartRateZones[1];
                    } else if (currentAverage <= extraSettings.getAerobicMax()) {
                        heartRateZone = heartRateZones[2];
                    } else if (currentAverage <= extraSettings.getAnaerobicMax()) {
                        heartRateZone = heartRateZones[3];
                    } else {
                        heartRateZone = heartRateZones[4];
                    }
                    Log.d(logTag, "zona cardiaca ottenuta: " + heartRateZone + " battito: " + currentAverage);
                } catch (Exception e) {
                    Log.w(logTag, "eccezione get zona cardiaca per battito: " + currentAverage);
                }

                if (!TextUtils.isEmpty(heartRateZone)) {
                    if (isAverage) {
                        speakMessage(getString(R.string.vocal_announce_average_heart_rate_zone, heartRateZone));
                    } else {
                        speakMessage(getString(R.string.vocal_announce_current_heart_rate_zone, heartRateZone));
                    }
                }

                if (currentAverage > extraSettings.getEstimatedMaxHeartRate()) {
                    if (isAverage) {
                        speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getEstimatedMaxHeartRate())));
                    } else {
                        speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getEstimatedMaxHeartRate())));
                    }
                }

            }
        }

    }


    /**
     * Compares the current workout with the stored records. Every beaten record gets a
     * notification; speech depends on the records setting. Zero or negative arguments fall back to
     * the service's running totals.
     */
    private void announceRecords(boolean activityEnded, long msFromStart, double currentCalories, float currentDistance, int currentSteps) {
        // Clears every record notification first, so after this call only the records beaten this
        // time are shown.
        notificationHelper.cancelNotification(3); //cancello eventuale notifica calorie vecchia
        notificationHelper.cancelNotification(2); //cancello eventuale notifica record distanza
        notificationHelper.cancelNotification(5); // record speed
        notificationHelper.cancelNotification(4); // record time
        notificationHelper.cancelNotification(12); // record steps
        long currentTime;

        int distanceUnit = preferences.getDistanceUnit();

        // A training's own flag takes precedence over the preference, but only while the vocal
        // trainer is on.
        boolean announceRecordsEnabled = false;
        if (preferences != null) {
            if (preferences.isVocalTrainerEnabled()) {
                announceRecordsEnabled = preferences.isNotifyRecords();
                if (activeProfile != null) {
                    announceRecordsEnabled = activeProfile.isNotifyRecords();
                }
            }
        }

        WorkoutRecords store = appSettings.getRecords();
        if (store == null) {
            return;
        }
        // Without an explicit time, the elapsed time is derived: last position time minus start
        // time minus time spent paused.
        if (msFromStart <= 0) {
            currentTime = lastPositionTime - startTime - appSettings.getRunningData().getPausedTime();
        } else {
            currentTime = msFromStart;
        }

        if (currentCalories <= 0) currentCalories = calories;
        if (currentDistance <= 0) currentDistance = distance;
        if (currentSteps <= 0) currentSteps = steps;
        float currentRate;

        // Meters per millisecond scaled by 1000 gives meters per second. Example: 5000 m in
        // 1,500,000 ms gives 3.33. It always uses msFromStart as passed, not the fallback
        // currentTime.
        currentRate = currentDistance * 1000 / msFromStart; // calcolo il "rate" semplice con il tempo passato come argomento

        // confronto i dati correnti con quelli dei record

        //record tempo
        if (currentTime > store.getMaxTime()) {
            long currentHour, currentMin, currentSec;
            final Resources resources = getResources();
            // Example: 3,725,000 ms is 3725 s, split as 1 h, 2 min, 5 s. Minutes are still spoken
            // when they are zero if there are hours, so the spoken sequence keeps its place
            // values.
            long elapsed = currentTime / 1000;
            currentHour = (elapsed / 3600);
            currentMin = elapsed % 3600 / 60;
            currentSec = elapsed % 60;
            String announceMessage = getString(R.string.vocal_announce_record_time);
            if (currentHour > 0)
                announceMessage += " " + resources.getQuantityString(R.plurals.numberOfHours, (int) currentHour, (int) currentHour);
            if (currentMin > 0 || currentHour > 0)
                announceMessage += ", " + resources.getQuantityString(R.plurals.numberOfMinutes, (int) currentMin, (int) currentMin);
            if (currentMin > 0 || currentHour > 0 || currentSec > 0)
                announceMessage += ", " + resources.getQuantityString(R.plurals.numberOfSeconds, (int) currentSec, (int) currentSec);
            if (announceRecordsEnabled) speakMessage(announceMessage);
            notifyRecord(4, getString(R.string.vocal_announce_time) + " " + TrackerUtils.formatElapsed(currentTime, false));

        }
        // record distanza
        if (currentDistance > store.getMaxDistance()) {
            String addedMessage = "";

            String announceMessage = getString(R.string.vocal_announce_record_distance) + " ";

            if (distanceUnit == 0) {
                addedMessage = TrackerUtils.formatDecimal(currentDistance / 1000.0, true) + " " + getString(R.string.kms);
            } else {
                addedMessage = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(currentDistance), true) + " " + getString(R.string.mis);
            }

            announceMessage += addedMessage;

            if (announceRecordsEnabled) speakMessage(announceMessage);
            notifyRecord(2, getString(R.string.vocal_announce_distance) + " " + addedMessage);
        }

        //calorie massime
        if (currentCalories > store.getMaxCalories()) {

            String addedMessage = "";
            String announceMessage = getString(R.string.vocal_announce_record_calories);

            addedMessage = " " + String.valueOf((int) currentCalories);

            announceMessage += addedMessage;

            if (announceRecordsEnabled) speakMessage(announceMessage);
            notifyRecord(3, getString(R.string.vocal_announce_calories) + " " + String.valueOf((int) currentCalories));
        }

        // passi
        if (currentSteps > 0 && currentSteps > store.getMaxSteps()) {
            String addedMessage = String.valueOf(currentSteps);
            String announceMessage = getString(R.string.vocal_announce_record_steps, addedMessage);
            if (announceRecordsEnabled) speakMessage(announceMessage);
            notifyRecord(12, getString(R.string.steps_desc, addedMessage));
        }


        // record velocita'
        if (currentRate > store.getMaxAverageSpeed()) {

            final Resources resources = getResources();
            String addedMessage = "";
            String addedTimeMessage = "";
            String announceMessage;

            float currentRateAnnounce = 0.0f;
            float rateAnnounce = 0.0f;

            // calcolo parziale messaggio base pace per visualizzare testo pace
            if (distanceUnit == 0) {
                // Paces are in seconds per unit, for the current rate and for the stored record,
                // so the two can be spoken side by side.
                currentRateAnnounce = TrackerUtils.paceSecPerKm(currentRate); // pace string
                rateAnnounce = TrackerUtils.paceSecPerKm(store.getMaxAverageSpeed()); // pace string
            } else {
                currentRateAnnounce = TrackerUtils.paceSecPerMile(currentRate); // pace string
                rateAnnounce = TrackerUtils.paceSecPerMile(store.getMaxAverageSpeed()); // pace string
            }


            // calcolo pace solo se valori rate sono "validi"
            if (currentRateAnnounce > 0 && rateAnnounce > 0) {
                // Hours are dropped from the pace. Example: 330 s per km gives 5 min 30 s.
                int announceMin = (int) ((long) currentRateAnnounce % 3600 / 60);
                int announceSec = (int) ((long) currentRateAnnounce % 60);

                if (announceMin > 0) addedTimeMessage += resources.getQuantityString(R.plurals.numberOfMinutes, announceMin, announceMin);
                if (announceSec > 0) addedTimeMessage += " " + resources.getQuantityString(R.plurals.numberOfSeconds, announceSec, announceSec);

                // calcolo parziale messaggio base velocita' per visualizzare testo velocita'
                addedTimeMessage += " ";

                if (distanceUnit == 0) {
                    addedTimeMessage += resources.getQuantityString(R.plurals.numberOfKilometers, 1, 1);
                } else {
                    addedTimeMessage += resources.getQuantityString(R.plurals.numberOfMiles, 1, 1);
                }

                // Only this path posts the speed notification. The other path speaks the new pace
                // together with the previous record pace.
                if (activityEnded) {
                    announceMessage = getString(R.string.vocal_announce_record_speed) + " " + addedTimeMessage;
                    notifyRecord(5, getString(R.string.vocal_announce_speed) + " " + addedTimeMessage);
                } else { // "speed not ended"
                    announceMin = (int) ((long) rateAnnounce % 3600 / 60);
                    announceSec = (int) ((long) rateAnnounce % 60);

                    if (announceMin > 0) addedMessage += resources.getQuantityString(R.plurals.numberOfMinutes, announceMin, announceMin);
                    if (announceSec > 0) addedMessage += " " + resources.getQuantityString(R.plurals.numberOfSeconds, announceSec, announceSec);

                    // calcolo parziale messaggio base velocita' per visualizzare testo velocita'
                    addedMessage += " ";

                    if (distanceUnit == 0) {
                        addedMessage += resources.getQuantityString(R.plurals.numberOfKilometers, 1, 1);
                    } else {
                        addedMessage += resources.getQuantityString(R.plurals.numberOfMiles, 1, 1);
                    }

                    announceMessage = getString(R.string.vocal_announce_record_speed_not_ended, addedTimeMessage, addedMessage);
                }
                if (announceRecordsEnabled) speakMessage(announceMessage);
            } else {
                Log.d(logTag, "rate o record rate 0 " + currentRateAnnounce + " " + rateAnnounce);
            }

        }

    }

    /**
     * Manual and automatic backups share id 9, so a new result of either kind replaces the
     * previous one; only the title differs.
     */
    private void notifyBackup(String result, boolean manual) {
        notificationHelper.cancelNotification(9); // cancello vecchie notifiche salvataggio

        final NotificationCompat.Builder builder;
        if (manual)
            builder = notificationHelper.createNotification(getString(R.string.pref_backup), result);
        else
            builder = notificationHelper.createNotification(getString(R.string.pref_backup_database_auto), result);
        notificationHelper.showNotification(9, builder);
    }

    /**
     * No cancel here: callers clear the record ids beforehand, and each record kind uses its own
     * id so several can be shown at once.
     */
    private void notifyRecord(int id, String notifyText) {
        final NotificationCompat.Builder builder = notificationHelper.createNotification(getString(R.string.new_record_notification_title), notifyText);
        notificationHelper.showNotification(id, builder);
    }

    private void notifyQueryError() {
        // mostro notifica
        notificationHelper.cancelNotification(11); // cancello il precedente
        final NotificationCompat.Builder builder = notificationHelper.createNotification(getString(R.string.generic_error_title), getString(R.string.notification_query_error));
        notificationHelper.showNotification(11, builder);
    }

    /**
     * The id comes from the caller, so each piece of equipment can keep its own notification.
     */
    private void notifyEquipmentUsage(int id, String notifyText) {
        // mostro notifica
        notificationHelper.cancelNotification(id);
        final NotificationCompat.Builder builder = notificationHelper.createNotification(getString(R.string.equipment_usage_notify_title), notifyText);
        notificationHelper.showNotification(id, builder);

        if (preferences.isVocalTrainerEnabled())
            speakMessage(notifyText);
    }

    private void notifyGoal(String notifyText) {
        notificationHelper.cancelNotification(10); // cancello il precedente
        final NotificationCompat.Builder builder = notificationHelper.createNotification(
                getString(R.string.goal_notification_title),
                notifyText);
        notificationHelper.showNotification(10, builder);


        if (preferences.isVocalTrainerEnabled())
            speakMessage(notifyText);
    }

    private void notifyActivityResumed() {
        // mostro notifica
        notificationHelper.cancelNotification(13); // cancello il precedente
        final NotificationCompat.Builder builder = notificationHelper.createNotification(
                getString(R.string.activity_resumed_title),
                getString(R.string.activity_recovered_message));
        notificationHelper.showNotification(13, builder);
    }


    /**
     * Returns true only when progress was actually spoken. The distance threshold is consumed even
     * when sayText is false, so a skipped announcement is not retried.
     */
    private boolean checkDistanceNotify(boolean sayText, float newDistance) {

        if (!appSettings.isLocationUpdatesActive()) return false;

        // controllo se abilitate notifiche vocali
        boolean hasAnnounced = false;
        if (preferences != null && preferences.isVocalTrainerEnabled()) {
            // provo ad ottenere il valore per la distanza di notifica
            float notifyDistanceTo = preferences.getDistanceNotifyValue();
            if (activeProfile != null) {
                notifyDistanceTo = TrackerUtils.intervalLengthMeters(activeProfile.getDistanceNotify(),
                        preferences.getDistanceUnit(), activeProfile.getCustomVocalDistance());
            }

            if (notifyDistanceTo > 0) {
                // Distances are in meters; lastDistanceNotify is the last threshold that was
                // passed.
                if (newDistance - lastDistanceNotify >= notifyDistanceTo) {
                    if (sayText) {
                        // elaboro le posizioni in coda, aggiorno i dati e annuncio l'avanzamento
                        processPositionQueue();
                        reinsertLastSavedData(false, true, 0L);
                        announceWorkoutProgress();
                        hasAnnounced = true;
                    } else {
                        Log.w(logTag, "non annuncio notifica per distanza");
                    }
                    // Advancing by the step, not jumping to newDistance, keeps announcements on
                    // multiples of the step. Example: step 1000, newDistance 1050, and the next
                    // threshold is 2000.
                    lastDistanceNotify += notifyDistanceTo; //  lastDistanceNotify sommato con la distanza per cui avvisare

                    // un'altro 'controllo' che mi assicura che il valore settato non sia troppo basso pena un avviso troppo ravvicinato
                    if (notifyDistanceTo + lastDistanceNotify < newDistance) {
                        Log.w(logTag, "last distance notify: " + lastDistanceNotify + " troppo basso, notify distance: " + notifyDistanceTo + " lo reimposto a distanza attuale: " + newDistance);
                        lastDistanceNotify = newDistance;
                    }
                    Log.d(logTag, "distanza di notifica impostata a: " + lastDistanceNotify);
                }
            }
        }

        return hasAnnounced;
    }

    /**
     * Same scheme as the distance check, but with time. lastTimeNotify is on the elapsedRealtime
     * clock and the paused time is subtracted, so pauses never bring an announcement forward.
     */
    private boolean checkTimeNotify(boolean sayText, long elapsed) {

        if (!appSettings.isLocationUpdatesActive()) return false;

        boolean hasAnnounced = false;

        if (preferences != null && preferences.isVocalTrainerEnabled()) {
            // provo ad ottenere il valore per il tempo di notifica
            long notifyTimeTo = preferences.getTimeNotifyValue();
            if (activeProfile != null) {
                // A training's notify time replaces the preference value.
                notifyTimeTo = TrackerUtils.rhythmIntervalMillis(activeProfile.getTimeNotify());
            }

            if (notifyTimeTo > 0) {
                long now = SystemClock.elapsedRealtime();
                long diff = now - lastTimeNotify - appSettings.getRunningData().getPausedTime();

                if (diff >= notifyTimeTo) {
                    if (sayText) {
                        // elaboro le posizioni in coda, aggiorno i dati e annuncio l'avanzamento
                        processPositionQueue();
                        reinsertLastSavedData(false, true, elapsed);
                        announceWorkoutProgress();
                        hasAnnounced = true;
                    } else {
                        Log.w(logTag, "non annuncio notifica per tempo");
                    }
                    // Moving the baseline by exactly one step keeps announcements on a fixed
                    // rhythm, even if this check runs late.
                    lastTimeNotify += notifyTimeTo;


                    // un'altro 'controllo' che mi assicura che il valore settato non sia troppo basso pena un avviso troppo ravvicinato
                    if (lastTimeNotify + notifyTimeTo + appSettings.getRunningData().getPausedTime() < now) {
                        Log.w(logTag, "last time notify: " + lastTimeNotify + " troppo basso, notify time: " + notifyTimeTo + " lo reimposto a now: " + now + " paused time: " + appSettings.getRunningData().getPausedTime());
                        lastTimeNotify = now - appSettings.getRunningData().getPausedTime();
                    }
                    Log.d(logTag, "tempo di notifica impostato a: " + lastTimeNotify + " diff: " + diff + " notify time: " + notifyTimeTo);
                }
            }
        }

        return hasAnnounced;
    }

    /**
     * No row gives default settings. An exception or a null cursor leaves extraSettings as it was,
     * possibly null, which silences heart rate announcements.
     */
    private void loadExtraSettings() {
        ContentResolver resolver = getContentResolver();
        String[] projection = {"settings"};
        Cursor cursor = resolver.query(RunGpsContentProvider.EXTRA_SETTINGS_URI, projection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // recupero le impostazioni salvate
                    String jsonSettings = cursor.getString(0);
                    extraSettings = new ExtraSettings(jsonSettings);
                    Log.d(logTag, "extra settings caricati dal db");
                } else {
                    Log.d(logTag, "extra settings non trovati nel db, uso valori di default");
                    extraSettings = new ExtraSettings();
                }
            } catch (Exception e) {
                Log.w(logTag, "eccezione caricamento extra settings: " + e.getMessage());
            } finally {
                // The cursor is closed even after a parse error.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

    }

    // velocita' media dell'intervallo corrente moltiplicata per (30 + extraSeconds) secondi
    private float getIntervalPaceDistance(int extraSeconds) {
        // Without a current interval there is no interval distance, so zero is returned.
        if (appSettings.getRunningData().getActualTrainingInterval() == null) return 0;

        long elapsedMs = appSettings.getRunningData().getIntervalElapsedTime(SystemClock.elapsedRealtime());
        long elapsedSec = elapsedMs / 1000;

        // Elapsed time is truncated to whole seconds, so under one second this returns zero
        // instead of dividing by zero. Example: 600 m in 200 s with extraSeconds 0 gives 3 m/s × 30 =
        // 90.
        if (elapsedSec == 0) {
            return 0.f;
        }
        return appSettings.getRunningData().getDistanceSinceIntervalStart(distance) / (elapsedSec * 1f) * (30 + extraSeconds);
    }

    //distanceUnit: 0 - km, 1 - miles
    public HashMap<String, Object> getRemainingInfo(int distanceUnit){
        HashMap<String, Object> result = new HashMap<>();
        String lap_remaining_info = null;
        boolean need_alert = false;

        TrainingInterval trainingInterval = appSettings.getTrainingInterval();

        if (appSettings.isLocationUpdatesActive() && trainingInterval != null) {
            int rhythm = trainingInterval.getRhythm();

            //rhythm 6: free workout measured against the stored records
            if ( rhythm == 6 ) {
                WorkoutRecords workoutRecords = appSettings.getRecords();

                if (workoutRecords != null) {
                    int workoutRecordField = trainingInterval.getRecord();
                    if (workoutRecordField == 1) {
                        //Get last record
                        long totalTimeMillis = SystemClock.elapsedRealtime() - startTime;
                        long totalPausedTime = appSettings.getRunningData().getPausedTime();
                        // Paused time is subtracted so the comparison with the record only counts
                        // active time.
                        totalTimeMillis = totalTimeMillis - totalPausedTime;

                        long maxWorkoutProgramTime = workoutRecords.getMaxTime();
                        long remainingTime = maxWorkoutProgramTime - totalTimeMillis;

                        if ( remainingTime >= 0){
                            lap_remaining_info = TrackerUtils.formatDuration(remainingTime);

                            // The alert threshold uses rounded seconds: 30499 ms rounds to 30 and
                            // alerts, 30500 ms rounds to 31 and does not.
                            long seconds = Math.round(remainingTime / 1000.0);
                            if ( seconds <= 30){
                                need_alert = true;
                            }
                        }
                        else {
                            Log.d(logTag, "tempo rimanente negativo, record superato: " + remainingTime);
                        }
                    }
                    else if (workoutRecordField == 0) {
                        float maxWorkoutProgramDistance = workoutRecords.getMaxDistance();
                        float remainingDistance = maxWorkoutProgramDistance - lastDistance;

                        if ( remainingDistance > 0 ){
                            // lastDistance is in meters, so this alerts within the last 100 m of
                            // the record.
                            need_alert = (remainingDistance <= 100);

                            String distanceToPrint;
                            if (distanceUnit == 0){
                                distanceToPrint = TrackerUtils.formatDecimal(remainingDistance / 1000.0d, false);
                            } else{
                                distanceToPrint = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(remainingDistance), false);
                            }

                            // A formatted value shorter than four characters gets one trailing
                            // zero, e.g. "1.5" becomes "1.50".
                            if (distanceToPrint.length() < 4){
                                distanceToPrint += "0";
                            }

                            if (distanceUnit == 0){
                                lap_remaining_info =  distanceToPrint + " " + getString(R.string.km_abbreviation);
                            } else{
                                lap_remaining_info =  distanceToPrint + " " + getString(R.string.mi_abbreviation);
                            }
                        }
                        else {
                            Log.d(logTag, "record distanza superato");
                        }
                    }
                    else if (workoutRecordField == 3) {
                        //no remaining value for this record
                    }
                    else if (workoutRecordField == 2) {
                        int maxWorkoutCalories = workoutRecords.getMaxCalories();
                        // The cast truncates, e.g. 249.9 kcal counts as 249.
                        int actual = (int)calories;
                        int remaining = maxWorkoutCalories - actual;

                        // With no calories burned yet, nothing is shown and the case is logged
                        // like a passed record.
                        if ( remaining > 0 && calories > 0 ){
                            lap_remaining_info = String.valueOf(remaining);
                            need_alert = (remaining <= 10);
                        }
                        else{
                            Log.d(logTag, "record calorie superato: " + remaining);
                        }
                    }
                    else if (workoutRecordField == 4) {
                        int maxWorkoutSteps = workoutRecords.getMaxSteps();
                        int remaining = maxWorkoutSteps - steps;

                        // Likewise, nothing is shown until at least one step is counted.
                        if ( remaining > 0 && steps > 0 ){
                            lap_remaining_info = String.valueOf(remaining);
                            need_alert = (remaining <= 50);
                        }
                        else{
                            Log.d(logTag, "record passi superato: " + remaining);
                        }
                    }

                    // Keys "Text" and "NeedAttention" are the same as in the fallthrough return at
                    // the end of the method.
                    result.put("Text", lap_remaining_info);
                    result.put("NeedAttention", need_alert);
                    return result;
                }
            }

            //without records the interval type decides: 1 - time, 0 and 2 - distance
            int intervalType = trainingInterval.getType();
            if (intervalType == 1) {
                long totalTimeMillis = appSettings.getRunningData().getIntervalElapsedTime(SystemClock.elapsedRealtime());

                // The multiplication is done as long so large interval lengths in seconds cannot
                // overflow int.
                long remainingTime = (trainingInterval.getTotalSeconds() * 1000L) - totalTimeMillis;
                if (remainingTime >= 0) {
                    lap_remaining_info = TrackerUtils.formatDuration(remainingTime);
                    long secondsRemaining = Math.round(remainingTime / 1000.0);
                    need_alert = (secondsRemaining <= 30);
                } else {
                    Log.w(logTag, "tempo rimanente negativo, lo ignoro: " + remainingTime);
                }
            } else if (intervalType == 0 || intervalType == 2) {

                float remaining;
                if (distanceUnit == 0){
                    // The interval distance is in km or miles depending on distanceUnit and is
                    // converted to meters before subtracting the meters covered in this interval.
                    remaining = (trainingInterval.getDistance() * 1000) - appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);
                }
                else{
                    remaining = TrackerUtils.milesToMeters(trainingInterval.getDistance()) - appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);
                }

                // Exactly zero remaining is still shown. Only a negative remainder is logged and
                // left without text.
                if ( remaining >= 0){
                    float paceDistance = getIntervalPaceDistance(0);
                    if (paceDistance > 0){
                        // The alert is compared directly against getIntervalPaceDistance(0) and is skipped
                        // while that value is not positive.
                        if ( remaining <= paceDistance){
                            need_alert = true;
                        }
                    }

                    double remainingDistanceInKm;
                    if (distanceUnit == 0){
                        remainingDistanceInKm = remaining / 1000d;
                        lap_remaining_info =  decimalFormat.format(remainingDistanceInKm) + " " + getString(R.string.km_abbreviation);
                    } else{
                        lap_remaining_info =  decimalFormat.format(TrackerUtils.metersToMiles(remaining)) + " " + getString(R.string.mi_abbreviation);
                    }
                }
                else {
                    Log.w(logTag, "distanza rimanente negativa, la ignoro: " + remaining + " actual distance: " + lastDistance + " interval start distance: " + appSettings.getRunningData().getIntervalStartDistance());
                }
            }
        }

        result.put("Text", lap_remaining_info);
        result.put("NeedAttention", need_alert);
        return result;
    }

    //distanceUnit: 0 - km, 1 - miles
    public HashMap<String, Object> getPaceInfo(int distanceUnit){
        //time,distance in miles or km
        HashMap<String, Object> result = new HashMap<>();

        String pace_info = null;
        boolean pace_info_is_ok = true;

        TrainingInterval trainingInterval = appSettings.getTrainingInterval();
        boolean workout_start_without_interval = false;

        if (appSettings.isLocationUpdatesActive() && trainingInterval != null) {

            int rhythm = trainingInterval.getRhythm();
            //rhythm 4: target pace, rhythm 6 with record 3: pace of the stored records
            if ( rhythm == 4 || (rhythm == 6 && trainingInterval.getRecord() == 3)) {
                float intervalDistance = appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);
                // Reads the interval elapsed at the stored currentTime, not at
                // SystemClock.elapsedRealtime() as getRemainingInfo does, so the pace only moves
                // when currentTime is updated.
                long intervalTime = appSettings.getRunningData().getIntervalElapsedTime(currentTime);
                float averageSpeed = 0;
                float averageTime = 0;
                int totalSeconds = 0;

                if ( rhythm == 6 ){
                    WorkoutRecords workoutRecords = appSettings.getRecords();
                    if ( workoutRecords != null ) {
                        if ( distanceUnit == 0 ){
                            totalSeconds = Math.round(TrackerUtils.paceSecPerKm(workoutRecords.getMaxAverageSpeed()));
                        }
                        else{
                            totalSeconds = Math.round(TrackerUtils.paceSecPerMile(workoutRecords.getMaxAverageSpeed()));
                        }
                    }
                }
                else{
                    totalSeconds = trainingInterval.getCustomRhythmTotalSeconds();
                }

                // Meters over milliseconds times 1000 gives meters per second, e.g. 500 m in
                // 150000 ms is 3.33 m/s. With no elapsed time the speed stays 0 instead of
                // dividing by zero.
                if (intervalTime > 0)
                    averageSpeed = (intervalDistance*1000)/intervalTime;

                String targetRhythmTime = TrackerUtils.formatDuration(totalSeconds * 1000L);

                String actualRhythmTime;

                String unit;
                if (distanceUnit == 0){
                    averageTime = TrackerUtils.paceSecPerKm(averageSpeed);
                    actualRhythmTime = TrackerUtils.formatDuration(Math.round(averageTime)*1000L);
                    unit = targetRhythmTime+" "+getString(R.string.minutes_abbreviation_km);
                }
                else{
                    averageTime = TrackerUtils.paceSecPerMile(averageSpeed);
                    actualRhythmTime = TrackerUtils.formatDuration(Math.round(averageTime)*1000L);
                    unit = targetRhythmTime+" "+getString(R.string.minutes_abbreviation_miles);
                }

                pace_info = getString(R.string.actual_pace_vs_target, actualRhythmTime, unit);
                // Pace is seconds per unit, so lower is faster: on target means a positive pace no
                // greater than the target. When no records exist, totalSeconds stays 0, so this is
                // always false.
                pace_info_is_ok = (averageTime > 0 && averageTime <= totalSeconds);
            } else if (rhythm == 5) {
                //rhythm 5: heart rate zone
                long averageBpm = appSettings.getRunningData().getAverageHeartRate();
                if (extraSettings != null && averageBpm > 0){
                    int heartRateZone = trainingInterval.getHeartRateZone();

                    // For an unknown zone the target stays empty and pace_info_is_ok keeps its
                    // default of true.
                    String targetRhythmTime = "";
                    if (heartRateZone == 0){
                        targetRhythmTime = "<= " + extraSettings.getHeartRateEasyMax();
                        pace_info_is_ok = (averageBpm <= extraSettings.getHeartRateEasyMax());
                    }
                    else if (heartRateZone == 1){
                        targetRhythmTime = String.format("%s <=> %s", String.valueOf(extraSettings.getHeartRateEasyMax()), String.valueOf(extraSettings.getFatBurningMax()));
                        // Zone bounds are inclusive on both sides, so a bpm equal to a shared
                        // bound counts as in range for both neighbouring zones.
                        pace_info_is_ok = (averageBpm >= extraSettings.getHeartRateEasyMax() && averageBpm <= extraSettings.getFatBurningMax());
                    }
                    else if (heartRateZone == 2){
                        targetRhythmTime = String.format("%s <=> %s", String.valueOf(extraSettings.getFatBurningMax()), String.valueOf(extraSettings.getAerobicMax()));
                        pace_info_is_ok = (averageBpm >= extraSettings.getFatBurningMax() && averageBpm <= extraSettings.getAerobicMax());
                    }
                    else if (heartRateZone == 3){
                        targetRhythmTime = String.format("%s <=> %s", String.valueOf(extraSettings.getAerobicMax()), String.valueOf(extraSettings.getAnaerobicMax()));
                        pace_info_is_ok = (averageBpm >= extraSettings.getAerobicMax() && averageBpm <= extraSettings.getAnaerobicMax());
                    }
                    else if (heartRateZone == 4){
                        targetRhythmTime = String.format(">= %s", String.valueOf(extraSettings.getAnaerobicMax()));
                        // The top zone is also capped at the estimated maximum, although the shown
                        // target only says ">=".
                        pace_info_is_ok = (averageBpm >= extraSettings.getAnaerobicMax() && averageBpm <= extraSettings.getEstimatedMaxHeartRate());
                    }

                    pace_info = getString(R.string.actual_bpm_vs_target, String.valueOf(averageBpm), targetRhythmTime);
                }
                else{
                    Log.w(logTag, "impossibile elaborare statistche intervallo per heartrate, dati o configurazione non disponibile, averageBmp: " + averageBpm);
                }
            }
            else if ( !appSettings.isIndoorActivity()) {
                workout_start_without_interval = true;
                float intervalDistance = appSettings.getRunningData().getDistanceSinceIntervalStart(lastDistance);
                long intervalTime = appSettings.getRunningData().getIntervalElapsedTime(currentTime);
                float averageSpeed = 0;
                float averageTime;

                if (intervalTime > 0)
                    averageSpeed = (intervalDistance*1000)/intervalTime;

                //Update log view
                if (averageSpeed > 0) {
                    String speedString;

                    if (distanceUnit == 0){
                        averageTime = TrackerUtils.paceSecPerKm(averageSpeed);
                        String actualRhythmTime = TrackerUtils.formatDuration(Math.round(averageTime)*1000L)+" "+getString(R.string.minutes_abbreviation_km);
                        speedString = TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToKmh(averageSpeed), false)+" "+getString(R.string.kmh);

                        pace_info = actualRhythmTime+" - "+speedString;
                    }
                    else{
                        averageTime = TrackerUtils.paceSecPerMile(averageSpeed);
                        String actualRhythmTime = TrackerUtils.formatDuration(Math.round(averageTime)*1000L)+" "+getString(R.string.minutes_abbreviation_miles);
                        speedString = TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToMph(averageSpeed), false)+" "+getString(R.string.mph);

                        pace_info = actualRhythmTime+" - "+speedString;
                    }
                }
                else{
                    // Empty string rather than null while not moving, so callers can tell "no
                    // speed yet" from "no pace info for this mode".
                    pace_info = "";
                }
            }
        }

        // "IsOk" defaults to true, so every mode that does not evaluate a target reports
        // on-target. "NoTarget" is true only for the no-interval-data branch.
        result.put("Text", pace_info);
        result.put("IsOk", pace_info_is_ok);
        result.put("NoTarget", workout_start_without_interval);
        return result;
    }

    /**
     * Starts an activity, or with realStart false only validates the selected training. Returns
     * false if updates are already active or a training interval cannot run in the current setup.
     * Returns true otherwise, including a dry run and a selected training whose details could not
     * be loaded.
     */
    public boolean startTraining(int type, boolean realStart)
    {
        // se già attiva esco senza fare nulla
        if (appSettings.isLocationUpdatesActive())
        {
            Log.w(logTag, "attività già in esecuzione, avvio non possibile, probabili click ravvicinati");
            return false;
        }
        else
            requestedActivityType = type;

        // The activity type in AppState and requestedActivityType are set before validation and stay set
        // if a later check returns false.
        appSettings.setActivityType(type);
        ContentResolver mContentResolver = getContentResolver();

        ContentValues values = new ContentValues();

        // Shadows the field of the same name. The field is assigned only in initTrainingState,
        // after a real start.
        long executedTrainingId = -1;
        TrainingDetails trainingDetails = null;

        // controllo se è stata selezionata una sessione di allenamento
        JSONObject trainingDetailsObj = appSettings.getTrainingPlanManager().getSelectedTraining();

        // Any failure here, such as a missing JSON key or a failed query, is logged and leaves
        // trainingDetails null. That then leads to the error path below when a training was
        // selected.
        try
        {
            if (trainingDetailsObj != null)
            {
                // IsTrainingSession false means ElementId refers to a training plan, whose next
                // session is resolved. True means it refers to a single training session.
                if (!trainingDetailsObj.getBoolean("IsTrainingSession"))
                {
                    String[] trainingDetailProjection = new String[]{"_id", "name", "details", "user_defined"};
                    Cursor cur = mContentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/" + trainingDetailsObj.getLong("ElementId")),
                            trainingDetailProjection, null, null, null);
                    try
                    {
                        if (cur != null && cur.moveToFirst())
                        {
                            String name = null;
                            long idTraining = cur.getLong(0);
                            name = cur.getString(1);
                            String descr = cur.getString(2);
                            int userDefined = cur.getInt(3);

                            TrainingPlan myTraining = new TrainingPlan(name, idTraining, descr, userDefined);

                            TrainingSession nextSession = myTraining.getNextSession(this);

                            if (nextSession != null)
                            {
                                executedTrainingId = nextSession.getLocalId();

                                // A local id of -1 means no executed training record exists yet.
                                // One is inserted only on a real start, so a dry run writes
                                // nothing and the id stays -1.
                                if (executedTrainingId == -1)
                                {
                                    if (realStart)
                                        executedTrainingId = AppUtils.insertTrainingSession(myTraining, 0, this);
                                    else
                                        Log.d(logTag, "realStart false, non inserisco executedTrainingId");
                                }
                                trainingDetails = nextSession.getDetails();
                                // executed_training_id is stored with the activity only when the
                                // session details are available.
                                if (trainingDetails != null)
                                {
                                    values.put("executed_training_id", executedTrainingId);
                                    values.put("training_session_name", nextSession.getPeriodName());
                                }
                                else
                                {
                                    Log.w(logTag, "impossibile ricavare training session details su avvio attivita' con piano di allenamento selezionato");
                                }
                            }
                            else
                            {
                                Log.w(logTag, "impossibile ricavare training session su avvio attivita' con piano di allenamento selezionato");
                            }
                        }
                        else
                        {
                            Log.w(logTag, "impossibile ottenere training plan su avvio allenamento");
                        }
                    }
                    finally
                    {
                        // Closed in finally, so the cursor is released even when reading a column
                        // throws.
                        if (cur != null && !cur.isClosed())
                            cur.close();
                    }
                }
                else
                {
                    String[] trainingDetailProjection = new String[]{"_id", "name", "details"};
                    Cursor cur = mContentResolver.query(Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions/" + trainingDetailsObj.getLong("ElementId")),
                            trainingDetailProjection, null, null, null);
                    try
                    {
                        if (cur != null && cur.moveToFirst())
                        {
                            String name = cur.getString(1);
                            String descr = cur.getString(2);
                            trainingDetails = new TrainingDetails(descr);
                            values.put("training_session_name", name);
                        }
                        else
                        {
                            Log.w(logTag, "impossibile ottenere training session su avvio allenamento");
                        }
                    }
                    finally
                    {
                        if (cur != null && !cur.isClosed())
                            cur.close();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(logTag, "eccezione get training details: " + ex.getMessage());
        }

        boolean containsManualLap = false;

        // prima di proseguire nel salvataggio dell'attività se presente un training controllo che tutti i contenuti siano eseguibili
        if (trainingDetails != null)
        {
            boolean indoorMode = false;
            if (preferences != null)
            {
                preferences.loadIndoorMode();
                indoorMode = preferences.isIndoorMode();
            }

            for (TrainingInterval trainingInterval : trainingDetails.getIntervals())
            {
                int trainingIntervalType = trainingInterval.getType();
                if (trainingIntervalType == 3)
                    containsManualLap = true;
                // Interval types 0 and 2 must end on condition 6 here. Indoor mode checks every
                // interval, but containsManualLap turns true only at the first type 3 interval, so
                // without indoor mode the intervals before it are not checked.
                if (indoorMode || containsManualLap)
                {
                    boolean mustAbort = false;
                    // in indoor mode gli intervalli di tipo 0 e 2 sono ammessi solo con condizione di fine 6
                    if ((trainingIntervalType == 0 || trainingIntervalType == 2) &&
                        trainingInterval.getType() != 6)
                    {
                        Log.d(logTag,"indoor mode richiede intervalli basati su tempo");
                        mustAbort = true;
                    }
                    if (mustAbort)
                    {
                        AppUtils.showToast(this, getString(R.string.not_allowed_for_indoor_mode), Toast.LENGTH_LONG);
                        return false;
                    }
                }

                // intervallo basato su cardiofrequenzimetro
                if (trainingInterval.getType() == 5)
                {
                    // se realStart è falso non sto realmente avviando l'attività
                    if (realStart && !TextUtils.isEmpty(heartRateAddress))
                    {
                        // On a real start with a configured heart rate address, the interval gets
                        // the loaded extra settings and no connection check is made. On a dry run,
                        // or with no address, the start is refused unless a heart rate sensor is
                        // connected.
                        loadExtraSettings();
                        Log.d(logTag,"imposto extra settings per intervallo con cardiofrequenzimetro");
                        trainingInterval.setExtraSettings(extraSettings);
                    }
                    else if (!isHeartRateConnected())
                    {
                        Log.d(logTag, "allenamento richiede un cardiofrequenzimetro connesso, impossibile avviarlo");
                        AppUtils.showToast(this, getString(R.string.workout_require_heart_rate_monitor), Toast.LENGTH_LONG);
                        return false;
                    }
                }
            }

            // prima di procedere con insert imposto data source
            trainingDetails.setWorkoutRecords(appSettings.getRecords());
            if (preferences != null)
            {
                preferences.loadDistanceUnit();
                trainingDetails.setUnityOfDistance(preferences.getDistanceUnit());
            }
            // Serialised after the data source and unit of measure are set, so both are included
            // in the stored JSON.
            String json = trainingDetails.toJsonString();
            values.put("training_session_details", json);
        }

        // A dry run ends here, after validation, without inserting an activity.
        if (!realStart)
            // non effettivamente avviato attività, esco
            return true;

        // A training was selected but its details could not be loaded. No activity is started, yet
        // true is returned. An executed training row inserted above is deleted, but only when its
        // id is positive.
        if (trainingDetailsObj != null && trainingDetails == null)
        {
            AppUtils.showToast(this, getString(R.string.activity_start_error), Toast.LENGTH_LONG);

            // tento di cancellare executed training record
            if (executedTrainingId > 0)
            {
                Log.d(logTag, "impossibile avviare activity provo a cancellare executed training con id: " + executedTrainingId);
                mContentResolver.delete(RunGpsContentProvider.EXECUTED_TRAININGS_URI, "_id=" + executedTrainingId, null);
            }

            return true;
        }

        // uso il tempo monotonico per future operazioni di controllo
        long currentTimeMonotonic = SystemClock.elapsedRealtime();
        // startTimestamp is wall-clock time for the stored record. The monotonic value (startTime)
        // drives elapsed-time checks, so changes to the device clock do not affect them.
        startTimestamp = System.currentTimeMillis();

        boolean indoorMode = false;
        if (preferences != null)
        {
            preferences.loadIndoorMode();
            preferences.loadSensorSettings();
            indoorMode = preferences.isIndoorMode();
        }

        // registro inizio attività
        values.put("type", type);
        values.put("start_datetime", startTimestamp);
        values.put("start_monotonic_time", currentTimeMonotonic);
        values.put("duration", 0);

        values.put("calories", 0);
        values.put("distance", 0);
        values.put("is_ended", 0);
        values.put("steps", 0);

        // Trainings with a manual lap interval are stored as indoor even outside indoor mode.
        if (indoorMode || containsManualLap)
            values.put("is_indoor", 1);
        else
            values.put("is_indoor", 0);

        Uri uri = mContentResolver.insert(RunGpsContentProvider.ACTIVITIES_URI, values);
        long activityId = TrackerUtils.parseIdFromUri(uri);
        Log.d(logTag, "nuova attivita' salvata, id: " + activityId + " giri manuali? " + containsManualLap);

        if (indoorMode)
        {
            // indoorMode can be true only when preferences is non-null, so this call is reached with
            // a loaded preferences object.
            appSettings.setRecordingIndoor(preferences.isIndoorMode());
        }

        if (containsManualLap)
        {
            appSettings.setRecordingIndoor(true);
        }

        // Updates must be marked active before initTrainingState, because scheduleBleCheck
        // schedules nothing while isLocationUpdatesActive is false. The same flag makes a second
        // startTraining call return false early.
        appSettings.setLocationUpdatesActive(true, this);

        initTrainingState(trainingDetails, activityId, type, currentTimeMonotonic, executedTrainingId);

        return true;
    }

    /**
     * Resets every per-activity counter and timer. All time markers take the same monotonic start
     * value, so the first interval and location deltas are measured from the start.
     */
    private void initTrainingState(TrainingDetails trainingDetails, long activityId, int type, long currentTimeMonotonic, long executedTrainingId)
    {
        if (preferences != null)
        {
            preferences.loadAutoPauseSettings();
            autoPauseActive = preferences.isAutoPauseActive();
            if (preferences.isMediaKeys())
            {
                updateMediaSessionState(1);
            }
        }
        else
        {
            Log.w(logTag, "impossibile caricare preferenze xml");
            autoPauseActive = false;
        }

        if (preferences != null && preferences.isVocalTrainerEnabled())
        {
            if (appSettings.isIndoorActivity())
            {
                if (trainingDetails != null && trainingDetails.isNoGpsTraining())
                    speakMessage(getString(R.string.vocal_no_gps_activity_start));
                else
                    speakMessage(getString(R.string.vocal_indoor_activity_start));
            }
            else
                speakMessage(getString(R.string.vocal_activity_start));
        }

        appSettings.resetActivityData();
        appSettings.getRunningData().reset();

        extraSettings = null;

        trainingSession = trainingDetails;

        distance = 0.0F;
        intervalEndAnnounced = false;
        steps = 0;
        calories = 0.0;
        startTime = currentTimeMonotonic;
        elapsedTime = 0L;
        appSettings.getRunningData().setPausedTime(0L);
        appSettings.getRunningData().setLastPauseTime(currentTimeMonotonic);
        intervalElapsed = 0;

        altitude.set(0);
        accumulatedDistance = 0;
        accumulatedTime = 0;
        lastDummyPositionTime = 0;
        // Heart rate announcements are timed from the activity start.
        lastHeartRateAnnounce = currentTimeMonotonic;

        appSettings.getRunningData().resetSamples();

        if (lastLocationCache == null)
            lastLocationCache = new LastLocationCache();
        lastLocationCache.clear();

        // svuoto in ogni caso current interval
        appSettings.setNextInterval(null, this);

        appSettings.setHeartRateMonitorConnected(!TextUtils.isEmpty(heartRateAddress));

        appSettings.setLastHeartRate(0);

        if (!TextUtils.isEmpty(heartRateAddress))
        {
            Log.d(logTag, "allenamento con cardiofrequenzimetro connesso, carico zone cardiache");
            loadExtraSettings();
        }

        if (trainingSession != null)
        {
            // se previsto inserisco l'intervallo di riscaldamento
            if (trainingSession.getWarmUp() > 0)
            {
                appSettings.getRunningData().setWarmUpActive(true);
                Log.d(logTag, "activity prevede warm up, minuti: " + trainingSession.getWarmUp());

                // Warm-up is a synthetic type 1 interval lasting the session's warm-up minutes.
                // The session's first interval, from nextInterval(null, false), becomes the
                // next one.
                TrainingInterval toStart = new TrainingInterval();
                toStart.setWarmUp(true);
                toStart.setMinutes(trainingSession.getWarmUp());
                toStart.setType(1);

                appSettings.setTrainingInterval(toStart, this);
                appSettings.setNextInterval(trainingSession.nextInterval(null, false), this);

                if (preferences != null && preferences.isVocalTrainerEnabled())
                {
                    String msg = getString(R.string.speech_warm_up, getResources().getQuantityString(R.plurals.numberOfMinutes, trainingSession.getWarmUp(), trainingSession.getWarmUp()));
                    speakMessage(msg);
                }
            }
            else
            {
                Log.d(logTag, "activity non prevede warm up, ricavo intervallo di allenamento successivo");
                // Passing null asks for the first interval. If there is none, both the current and
                // next intervals are cleared.
                TrainingInterval toStart = trainingSession.nextInterval(null, false);
                appSettings.setTrainingInterval(toStart, this);
                if (toStart != null)
                {
                    appSettings.setNextInterval(trainingSession.nextInterval(toStart, false), this);
                    if (preferences != null && preferences.isVocalTrainerEnabled())
                    {
                        speakMessage(toStart.speechText(this, false, preferences != null ? preferences.getDistanceUnit() : 0));
                    }
                }
                else
                {
                    Log.w(logTag, "impossibile ricavare intervallo su inizio activity");
                    appSettings.setNextInterval(null, this);
                }
            }
        }

        appSettings.getRunningData().setActivityId(activityId);

        lastLocationTime = currentTimeMonotonic;
        lastPositionTime = currentTimeMonotonic;
        currentTime = currentTimeMonotonic;
        lastTimeNotify = currentTimeMonotonic;
        activityType = type;
        this.executedTrainingId = executedTrainingId;

        lastDistance = 0;
        distance = 0;
        calories = 0;
        averageSpeed = 0;
        actualSpeed = 0;

        if (speedTracker == null)
            speedTracker = new SpeedTracker();

        speedTracker.resetSpeedData();

        speedTracker.setIdleTime(getLocationTimeout());
        // Without loaded preferences the training multiplier defaults to 1.0.
        float calibrationFactor = preferences != null ? preferences.getDistanceFactor() : 1.0f;
        speedTracker.setCalibration(calibrationFactor);

        globalHeartRateSum = 0;
        globalHeartRateNum = 0;
        maxHeartRate = 0;

        // azzero media cadenza
        appSettings.getRunningData().resetSamples();

        cadenceSum = 0;
        cadenceCount = 0;

        altitude.set(0);

        locations.clear();

        statisticsUpdated = false;

        activeProfile = appSettings.getProfileSettings(activityType);

        firstPositionSaved = false;
        lastDistanceNotify = 0;
        lastDistanceNotifyTime = currentTimeMonotonic;

        appSettings.getRunningData().markStarted();

        registerStepListener(true);

        Intent notifyStartIntent = new Intent("it.brivira.rungpstracker.StartFitnessActivity");
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyStartIntent);

        // Posted to the main handler 10 ms later instead of running inline.
        mainHandler.postDelayed(fitnessActivityRunnable, 10);

        // controllo se schedulare il check di riconnessione
        scheduleBleCheck();

        scheduleRunningDataUpdate();

        moveToForeground();
    }

    /**
     * Schedules the BLE check only when a sensor with a configured address reports ready state 1,
     * no check is pending, and location updates are active. bleCheckScheduled prevents posting
     * bleCheckRunnable twice. The delay is 1000 * 30 = 30,000 ms.
     */
    private void scheduleBleCheck() {
        if ((heartRateSensorType.get() == 1 && !TextUtils.isEmpty(heartRateAddress)
                || cadenceSensorType.get() == 1 && !TextUtils.isEmpty(cadenceAddress)) &&
             !bleCheckScheduled.get() &&
             appSettings.isLocationUpdatesActive())
        {
            // eseguo check periodico riavvio dispositivi bluetooth
            mainHandler.postDelayed(bleCheckRunnable, 1000 * 30);
            bleCheckScheduled.set(true);
            Log.d(logTag,"schedulato check periodico ble, threadId: " + Thread.currentThread().getId());
        }
        else
        {
            Log.d(logTag,"non necessario schedulare check periodico ble");
        }
    }

    /**
     * Throttled to one dummy position per 200 ms of elapsedRealtime. On the first call
     * lastDummyPositionTime is 0, so the elapsed value would be the whole device uptime (e.g.
     * 3,600,000 ms after an hour). Calories are therefore skipped on that call.
     */
    private void insertDummyPosition()
    {
        long elapsedTime = SystemClock.elapsedRealtime() - lastDummyPositionTime;

        if (elapsedTime > 200)
        {
            if (this.lastDummyPositionTime == 0)
                Log.w(logTag,"non aggiorno calorie su insert dummy indoor position, lastSavedHeartRate: " + this.lastDummyPositionTime);
            else
                calories += computeCalories((double) elapsedTime);

            // salvo posizione fittizia su db
            if (dbExecutor != null)
            {
                long currentTime = SystemClock.elapsedRealtime();
                Location tmpLocation = new Location("FAKE_PROVIDER");
                tmpLocation.setLatitude(0);
                tmpLocation.setLongitude(0);
                // The time passed is positive, so LocationUpdateTask subtracts the pause duration
                // from it. The dummy location is at latitude and longitude 0 with heart rate 0.0.
                dbExecutor.execute(new LocationUpdateTask(tmpLocation, 0.0, currentTime));
                lastDummyPositionTime = currentTime;
            }
        }
    }

    /**
     * Pauses only if not already paused. Queued positions are processed before the paused flag is
     * set, and indoor activities get a dummy position so calories cover time up to the pause. The
     * stats broadcast and media session update are sent even when already paused.
     */
    public void pauseActivity()
    {
        if (!appSettings.isActivityPaused())
        {
            processPositionQueue();

            if (appSettings.isIndoorActivity())
                insertDummyPosition();

            appSettings.setActivityPaused(true, getApplicationContext());

            // A manual pause clears the statistics-updated flag.
            statisticsUpdated = false;

            // Marks when the pause began, on the same monotonic clock as the start time.
            appSettings.getRunningData().setLastPauseTime(SystemClock.elapsedRealtime());
            if (speedTracker != null)
                speedTracker.clearPositions();
        }

        Intent resetStatsIntent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
        resetStatsIntent.putExtra("resetRunningLayout", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resetStatsIntent);

        if (preferences != null && preferences.isMediaKeys())
            updateMediaSessionState(2);
    }

    public void resumeActivity()
    {
        // Only a paused activity is resumed, but the layout-reset broadcast below is always sent.
        if(appSettings.isActivityPaused())
        {
            startLocationUpdates();

            // In indoor mode the calorie clock restarts at resume, so the paused span is not
            // counted toward calories.
            if(appSettings.isIndoorMode())
                lastCaloriesTime = SystemClock.elapsedRealtime();

            appSettings.setActivityPaused(false, getApplicationContext());

            if(speedTracker != null)
                speedTracker.resetSpeedData();

            Log.d(logTag, "resume, firstDistanceCalculated: " + firstDistanceCalculated);
        }

        Intent activityData = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
        activityData.putExtra("resetRunningLayout", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityData);

        // The media session is set to state 1 on resume and to 0 when stopping.
        if(preferences != null && preferences.isMediaKeys())
            updateMediaSessionState(1);
    }

    public void startLap(long eventTime)
    {
        // senza un tempo valido uso il tempo attuale
        if(eventTime == 0) eventTime = SystemClock.elapsedRealtime();

        if(appSettings.isRunning())
        {
            // ricavo il training interval su cui verra' inserito il lap
            TrainingInterval interval = appSettings.getRunningData().getActualTrainingInterval();

            // A lap is recorded only while running, not paused, and with both a current interval
            // and a session present.
            if((interval != null) & (trainingSession != null) && !appSettings.isActivityPaused())
            {
                if(interval.getType() == 3)
                {
                    // un giro di 3 secondi o meno viene ignorato (click ripetuti)
                    if(appSettings.getRunningData().getIntervalElapsedTime(eventTime) / 1000L <= 3L)
                    {
                        Log.w(logTag, "ignoro fine giro troppo breve, probabilmente click utente ripetuti");
                        return;
                    }

                    playTone(false);

                    // The lap end is kept on the pause-free clock. For example, an event at 500000
                    // with 20000 ms paused is stored as 480000.
                    long lastLapEnd = eventTime - appSettings.getRunningData().getPausedTime();
                    // This is the number of the repetition still in progress, one past those
                    // already executed.
                    int currentRepetition = trainingSession.getRepetitionIndex() + 1;
                    // The lap number is the count of laps already stored for this repetition plus
                    // one.
                    int currentLoopCount = interval.getLapsOfRepetition(currentRepetition).size() + 1;
                    long lapDuration = appSettings.getRunningData().getIntervalElapsedTime(eventTime);

                    LapInterval lapInterval = new LapInterval();
                    lapInterval.setRepetitionNumber(currentRepetition);
                    lapInterval.setLapEndDateTime(lastLapEnd);
                    lapInterval.setLapPausedTime(appSettings.getRunningData().getPausedTime());
                    lapInterval.setLapStartDateTime(appSettings.getRunningData().getIntervalStartTime());
                    lapInterval.setLapNumber(currentLoopCount);
                    lapInterval.setLapTime(lapDuration);

                    Log.d(logTag, "giro manuale terminato, numero di giri eseguiti: " + currentLoopCount + " numero di giri intervallo: " + interval.getLaps() + " ripetizione: " + currentRepetition + " lap time: " + lapDuration);

                    // annuncio il lap time
                    announceLapTime(lapDuration, true);

                    // The comparison uses >=, so an interval with a lap count of 0 or 1 ends on
                    // its first lap.
                    boolean intervalEnded = currentLoopCount >= interval.getLaps();
                    boolean dbTrainingUpdateNeeded = false;

                    // ricavo l'intervallo su cui inserire questo giro
                    for(TrainingInterval trainingInterval: trainingSession.getIntervals())
                    {
                        if(trainingInterval.matches(interval))
                        {
                            trainingInterval.addLap(lapInterval);
                            dbTrainingUpdateNeeded = true;
                            break;
                        }
                    }

                    // questo giro completa anche la ripetizione, quindi creo la ripetizione e la aggiungo al training interval
                    if(intervalEnded)
                    {
                        WorkoutRepetition workoutRepetition = new WorkoutRepetition();
                        workoutRepetition.setRepetitionEndDateTime(lastLapEnd);
                        workoutRepetition.setRepetitionNumber(currentRepetition);
                        workoutRepetition.setRepetitionPausedTime(appSettings.getRunningData().getPausedTime());

                        for(TrainingInterval trainingInterval: trainingSession.getIntervals())
                        {
                            if(trainingInterval.matches(interval)) {
                                trainingInterval.addRepetition(workoutRepetition);
                                dbTrainingUpdateNeeded = true;
                                break;
                            }
                        }
                    }

                    // aggiungo le calorie bruciate dall'ultimo calcolo
                    long timeSinceCaloriesCalculation = SystemClock.elapsedRealtime() - lastCaloriesTime;
                    // Calories are not added when less than 200 ms have passed. A lastCaloriesTime
                    // of 0 means no calorie calculation has run yet.
                    if(timeSinceCaloriesCalculation > 200L) {
                        if (lastCaloriesTime == 0L)
                            Log.w(logTag, "non aggiorno calorie su fine intervallo, lastSavedHeartRate: " + lastCaloriesTime);
                        else
                            this.calories += computeCalories((double) timeSinceCaloriesCalculation);
                    }

                    // reinserisco l'ultima posizione nel main thread, usando l'ultima posizione ricevuta
                    reinsertLastSavedData(false, true, eventTime);

                    if (dbTrainingUpdateNeeded)
                    {
                        ContentResolver resolver = getContentResolver();

                        Log.d(logTag, "imposto interval end per intervallo a: " + lastLapEnd + " executed repetitions: " + currentRepetition);

                        ContentValues values = new ContentValues();
                        values.put("training_session_details", trainingSession.toJsonString());
                        // The whole session JSON is rewritten for the current activity row, not
                        // just the new lap.
                        resolver.update(RunGpsContentProvider.ACTIVITIES_URI, values, "_id=" + appSettings.getRunningData().getActivityId(), null);
                    }

                    // Only for goal type 5 is the interval's average heart rate announced, and
                    // only when it is positive and extra settings are loaded.
                    if(interval.getType() == 5)
                    {
                        long avgHR = appSettings.getRunningData().getAverageHeartRate();
                        if(avgHR > 0L && extraSettings != null)
                        {
                            announceHeartRate(avgHR, 1, true);
                        }
                    }

                    // avanzo all'intervallo successivo
                    advanceInterval(eventTime);
                    // This return skips the warning below, which is meant only for intervals that
                    // are not of selected type 3.
                    return;
                }

                Log.w(logTag, "richiesto fine giro ma selected type non impostato a giro manuale");
            }
        } else
        {
            Log.w(logTag, "impossibile terminare giro, isRunning e' false");
        }
    }

    private void announceLapTime(long lapTime, boolean announceHundredths)
    {
        long seconds = lapTime / 1000L;
        // Hundredths are rounded from the leftover milliseconds and can reach 100. For example,
        // 59999 ms gives 59 s and round(99.9) = 100, so the carries below turn it into exactly 1
        // minute.
        long hundredSeconds = Math.round((lapTime % 1000L) / 10.0d);
        // Whole days are dropped by the modulo, so a lap of 25 hours is announced as 1 hour.
        long hours = (seconds % 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainingSeconds = seconds % 60L;

        // arrotondamento dei centesimi a 100
        if(hundredSeconds == 100) {
            remainingSeconds++;
            hundredSeconds = 0;
        }
        if(remainingSeconds == 60) {
            minutes++;
            remainingSeconds = 0;
        }

        if(minutes == 60) {
            hours++;
            minutes = 0;
        }

        String announcedText = "";

        if(hours > 0) {
            announcedText += getResources().getQuantityString(R.plurals.numberOfHours, (int) hours, (int) hours);
        }

        if(minutes > 0) {
            if (hours > 0) {
                announcedText += ", ";
            }
            announcedText += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) minutes, (int) minutes);
        }

        if(remainingSeconds > 0) {
            if (hours > 0 || minutes > 0) {
                announcedText += ", ";
            }
            announcedText += getResources().getQuantityString(R.plurals.numberOfSeconds, (int) remainingSeconds, (int) remainingSeconds);
        }

        // Hundredths are spoken only after some larger unit. A 450 ms lap builds no text and
        // nothing is announced.
        if(announceHundredths && hundredSeconds > 0 && !TextUtils.isEmpty(announcedText))
        {
            announcedText += ", ";
            announcedText += getResources().getQuantityString(R.plurals.hundredthsOfSeconds, (int) hundredSeconds, (int) hundredSeconds);
        }

        if(!TextUtils.isEmpty(announcedText)) {
            speakMessage(getString(R.string.vocal_lap_time, announcedText));
        }
    }

    private void advanceInterval(long eventTime)
    {
        TrainingInterval previousInterval;
        boolean lastRoutineInterval;
        TrainingInterval nextTrainingInterval;

        // During cool down there is no routine interval to continue from, so null is passed as the
        // previous interval.
        if(appSettings.getRunningData().isCoolDownActive())
        {
            previousInterval = null;
        } else {
            previousInterval = appSettings.getRunningData().getActualTrainingInterval();
        }

        // With a single interval, lastRoutineInterval stays false, so the completed-repetitions
        // message is never spoken for it.
        if(trainingSession.getIntervals().size() > 1)
        {
            lastRoutineInterval = trainingSession.isLastIntervalFinished(previousInterval);
            Log.d(logTag, "ultimo intervallo attivita'? " + lastRoutineInterval);
        } else
        {
            lastRoutineInterval = false;
        }

        nextTrainingInterval = trainingSession.nextInterval(previousInterval, true);

        appSettings.getRunningData().setExecutedRepetitions(trainingSession.getRepetitionIndex());

        if(nextTrainingInterval != null)
        {
            TrainingInterval followingInterval = trainingSession.nextInterval(nextTrainingInterval, false);

            // When the routine has no further interval but cool down minutes are set, a
            // one-repetition cool down interval is shown as the next one.
            if(followingInterval == null && trainingSession.getCoolDown() > 0)
            {
                // intervallo dedicato al cool down
                followingInterval = new TrainingInterval();
                followingInterval.setCoolDown(true);
                followingInterval.setMinutes(trainingSession.getCoolDown());
                followingInterval.setRepetitionCount(1);
            }

            appSettings.setNextInterval(followingInterval, getApplicationContext());

            // dati di inizio del nuovo intervallo
            appSettings.getRunningData().setIntervalStartDistance(distance);
            appSettings.getRunningData().setIntervalStartSteps(steps);
            appSettings.getRunningData().setIntervalStartTime(eventTime);
            appSettings.getRunningData().setIntervalPausedTime(0L);
            intervalFirstPositionReceived = false;
            appSettings.getRunningData().setIntervalStartCal(calories);

            Log.d(logTag, "interval start distance reimpostato a: " + appSettings.getRunningData().getIntervalStartDistance() + " interval start time reimpostato a: " + appSettings.getRunningData().getIntervalStartTime() +
                    " interval paused time reimpostato a zero, interval start calories: " + appSettings.getRunningData().getIntervalStartCal() + " interval start steps reimpostato a: " + appSettings.getRunningData().getIntervalStartSteps());

            appSettings.getRunningData().resetSamples();

            // Extra settings are loaded lazily, and only when a heart rate device address is set.
            if (!TextUtils.isEmpty(heartRateAddress) && extraSettings == null)
                loadExtraSettings();

            // leggo il nuovo intervallo
            if(preferences != null && preferences.isVocalTrainerEnabled())
            {
                speakMessage(nextTrainingInterval.speechText(this, false, preferences.getDistanceUnit()));

                // se ho completato le ripetizioni, lo comunico
                if(lastRoutineInterval && trainingSession.getRepetitionIndex() > 0) {
                    speakMessage(getString(R.string.vocal_completed_repetitions, String.valueOf(trainingSession.getRepetitionIndex())));
                }
            }

            // The new interval becomes current only after its description has been queued for
            // speech.
            appSettings.setTrainingInterval(nextTrainingInterval, getApplicationContext());
        } else if(trainingSession.getCoolDown() == 0)
        {
            // la routine e' finita e non c'e' cool down
            appSettings.setTrainingInterval(nextTrainingInterval, getApplicationContext());
            appSettings.setNextInterval(null, this);

            Log.d(logTag, "impossibile ricavare intervallo su fine training period, annuncio fine e termino");
            String ttsMessage = "";

            if (lastRoutineInterval && trainingSession.getRepetitionIndex() > 0) {
                ttsMessage = getString(R.string.vocal_completed_repetitions, String.valueOf(trainingSession.getRepetitionIndex()));
            }

            // se e' stato impostato di fermare sempre manualmente l'attivita'
            if (trainingSession.isManuallyStop()) {
                if (preferences != null && preferences.isVocalTrainerEnabled()) {
                    if (!TextUtils.isEmpty(ttsMessage))
                        speakMessage(ttsMessage);

                    speakMessage(getString(R.string.vocal_activity_end));
                    speakMessage(getString(R.string.vocal_activity_manually_stop));
                }
            } else {
                // calledFromExternal is passed as true, so stopActivity does not interrupt the
                // speech already queued here.
                stopActivity(ttsMessage, true);

                Intent activityData = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
                activityData.putExtra("activityEnded", 1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(activityData);
            }
        } else
        {
            // ripetizioni completate, attivo il cool down
            Log.d(logTag, "ripetizioni completate e cool down configurato, lo attivo");
            appSettings.getRunningData().setCoolDownActive(true);
            appSettings.getRunningData().setIntervalStartDistance(distance);
            appSettings.getRunningData().setIntervalStartSteps(steps);
            intervalFirstPositionReceived = false;
            appSettings.getRunningData().setIntervalStartTime(eventTime);
            appSettings.getRunningData().setIntervalStartCal(calories);
            appSettings.getRunningData().setIntervalPausedTime(0L);
            appSettings.getRunningData().resetSamples();

            TrainingInterval coolDownInterval = new TrainingInterval();
            coolDownInterval.setCoolDown(true);
            coolDownInterval.setMinutes(trainingSession.getCoolDown());
            coolDownInterval.setRepetitionCount(1);

            appSettings.setTrainingInterval(coolDownInterval, getApplicationContext());
            appSettings.setNextInterval(null, this);

            Log.d(logTag, "activity prevede cool down, minuti: " + trainingSession.getCoolDown());

            if (preferences != null && preferences.isVocalTrainerEnabled()) {
                if (trainingSession.getRepetitionIndex() > 0)
                    speakMessage(getString(R.string.vocal_completed_repetitions, String.valueOf(trainingSession.getRepetitionIndex())));
                speakMessage(getString(R.string.speech_cool_down, getResources().getQuantityString(R.plurals.numberOfMinutes, trainingSession.getCoolDown(), trainingSession.getCoolDown())));
            }

            // The cool down start is recorded with calories truncated to int.
            PrePostActivityInterval coolDownStart = new PrePostActivityInterval();
            coolDownStart.setStartTime(eventTime);
            coolDownStart.setStartCalories((int) calories);
            coolDownStart.setStartDistance(distance);
            trainingSession.setExecutedCoolDown(coolDownStart);
        }
    }

    public void addActivityImage(String imagePath)
    {
        appSettings.getRunningData().addImage(imagePath, getApplicationContext());
    }

    private void reinsertLastSavedData(boolean useExecutor, boolean useLastLocation, long eventTime)
    {
        // Indoor mode never reinserts positions; it saves indoor data instead.
        if(appSettings.isIndoorMode())
        {
            insertDummyPosition();
            return;
        }

        if(lastLocationCache != null)
        {
            try
            {
                HashMap<String, Object> data = lastLocationCache.toMap();
                // With useLastLocation, the location held by appSettings is preferred, and the
                // cached location is used only when that one is null.
                Location returnedLocation = useLastLocation && appSettings.getLastLocation() != null ? appSettings.getLastLocation() : (Location) data.get("last_location");
                Double lastSavedAltitude = (Double) data.get("last_altitude");

                // Data whose altitude equals -200000.0 is not reinserted.
                if(returnedLocation != null && lastSavedAltitude.doubleValue() != -200000.0)
                {
                    // The executor path timestamps the position with eventTime minus paused time.
                    // The direct path ignores eventTime and uses the current time minus paused
                    // time.
                    if(dbExecutor != null && useExecutor)
                    {
                        Log.d(logTag, "reinserisco ultima posizione da dbThreadExecutor");
                        dbExecutor.execute(new LocationUpdateTask(returnedLocation, lastSavedAltitude, eventTime));
                    } else
                    {
                        long posTime = SystemClock.elapsedRealtime() - appSettings.getRunningData().getPausedTime();

                        Log.d(logTag, "reinserisco ultima posizione in main thread, posTime: " + posTime);
                        savePosition(returnedLocation, posTime, lastSavedAltitude);
                    }
                } else
                {
                    Log.w(logTag, "lastSavedData non validi, impossibile reinserirli");
                }
            } catch(Exception e)
            {
                Log.w(logTag, "impossibile reinserire lastSavedData: " + e.getMessage());
            }
        } else
        {
            Log.w(logTag, "lastSavedData null o indoor mode, impossibile reinserire");
        }
    }

    public void stopActivity(String statsMsg, boolean calledFromExternal)
    {
        // These steps run while the activity is still marked as running; setRunning(false) comes
        // after them.
        updateMediaSessionState(0);
        processPositionQueue();
        unregisterStepListener();

        // The indoor flag is read once here because the activity state is cleared at the end of
        // this method.
        boolean isIndoor = appSettings.isIndoorActivity();

        appSettings.setRunning(false, this);

        ActivityRecord extraDatas = new ActivityRecord();
        boolean manualLapMode;

        if(trainingSession != null)
        {
            manualLapMode = trainingSession.hasWorkInterval();
        } else
        {
            manualLapMode = false;
        }

        // Speech is cut off only when not in manual lap mode and not called from external.
        if(!manualLapMode)
        {
            if(calledFromExternal) Log.d(logTag, "non interrmpo tts, richiesto dall'esterno");
            else
                appSettings.stopSpeech();
        } else
            Log.d(logTag, "non interrompo tts, modalita' giri manuali");

        if(preferences != null && preferences.isVocalTrainerEnabled())
        {
            if (!TextUtils.isEmpty(statsMsg))
                speakMessage(statsMsg);

            speakMessage(getString(R.string.vocal_activity_end));
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        // se l'ultima pausa e' stata impostata dopo l'ultima posizione, tolgo la differenza dal tempo in pausa
        if(!isIndoor && appSettings.getRunningData().getLastPauseTime() > lastPositionTime)
        {
            long differenceFromLastPosition = appSettings.getRunningData().getLastPauseTime() - lastPositionTime;

            Log.d(logTag, "aggiusto tempo in pausa in quanto ultima pausa impostata dopo ultima posizione, diff: " + differenceFromLastPosition + " paused time: " + appSettings.getRunningData().getPausedTime());

            long fixedPausedTime = appSettings.getRunningData().getPausedTime() - differenceFromLastPosition;
            if(fixedPausedTime < 0)
            {
                Log.w(logTag, "reimposto paused time a zero, in quanto negativo dopo sottrazione diff: " + fixedPausedTime);
                fixedPausedTime = 0;
            }

            appSettings.getRunningData().setPausedTime(fixedPausedTime);
        }

        long duration;

        // For an outdoor stop without a stats message, the duration ends at the last position, not
        // at "now". For example, start 10000, last position 610000 and paused time 60000 give
        // 540000 ms.
        if(TextUtils.isEmpty(statsMsg) && !isIndoor)
            duration = lastPositionTime - startTime - appSettings.getRunningData().getPausedTime();
        else if(trainingSession != null && trainingSession.hasOpenEndedInterval())
        {
            duration = 0;
            // sommo il tempo di tutti i giri manuali
            for(TrainingInterval trainingInterval: trainingSession.getIntervals())
            {
                for(LapInterval manualLap: trainingInterval.getExecutedLaps())
                {
                    duration += manualLap.getLapTime();
                }
            }

            Log.d(logTag, "tempo calcolato per attivit\u00e0 con giri non definiti: " + duration);

            if(duration == 0)
            {
                Log.w(logTag, "impossibile calcolare tempo per giri manuali non definiti, uso default");
                duration = SystemClock.elapsedRealtime() - startTime - appSettings.getRunningData().getPausedTime();
            }
        }
        else duration = SystemClock.elapsedRealtime() - startTime - appSettings.getRunningData().getPausedTime();

        Location lastLocation = appSettings.getLastLocation();
        if(lastLocation != null && !isIndoor)
        {
            // The final position is stamped duration + startTime, which is the end time with
            // paused time excluded.
            savePosition(lastLocation, duration + startTime, Double.valueOf(lastLocation.getAltitude()));
        }

        for(String tag: appSettings.getRunningData().getImages())
            extraDatas.addImagePath(tag);
        extraDatas.setPausedTime(appSettings.getRunningData().getPausedTime());

        if(globalHeartRateNum > 0) {
            // Float division rounded to the nearest integer. For example, a sum of 14500 over 100
            // samples gives 145.
            int avgHR = Math.round(globalHeartRateSum / (globalHeartRateNum * 1.0F));
            Log.d(logTag, "average heart rate per l'intera attivita': " + avgHR + " gloabl heart rate num: " + globalHeartRateNum + " global heart rate sum: " + globalHeartRateSum);
            extraDatas.setAverageHeartRate(avgHR);
            extraDatas.setHeartRateSum(globalHeartRateSum);
            extraDatas.setHeartRateNum(globalHeartRateNum);
            extraDatas.setHeartRateMax(maxHeartRate);
        }

        if(cadenceCount > 0) {
            int avgCadence = Math.round(cadenceSum / (cadenceCount * 1.0F));
            Log.d(logTag, "average cadence per l'intera attivit\u00e0: " + avgCadence + " global cadence num: " + cadenceCount + " global cadence sum: " + cadenceSum);
            extraDatas.setAverageCadence(avgCadence);
            extraDatas.setCadenceNum(cadenceCount);
            extraDatas.setCadenceSum(cadenceSum);
        }

        // in indoor mode senza dati utili cancello le posizioni dell'attivita'
        if(isIndoor) {
            // An indoor activity with no heart rate, no cadence and no manual laps has its
            // positions deleted. This happens only when an executor exists.
            if(extraDatas.getAverageHeartRate() <= 0 && !manualLapMode && extraDatas.getAverageCadence() <= 0) {
                if(dbExecutor != null)
                    dbExecutor.execute(new CancelActivityPositionsRunnable(appSettings.getRunningData().getActivityId()));
            } else
                insertDummyPosition();
        }

        ArrayList<Equipment> selectedEquipments;

        if(activeProfile == null)
            selectedEquipments = appSettings.getSelectedEquipment();
        else
            selectedEquipments = appSettings.getEquipmentByIds(activeProfile.getEquipmentIds());

        extraDatas.setEquipments(selectedEquipments);

        // The is_indoor values written are 0 for outdoor. Manual laps write 3 when average heart
        // rate is above 30, else 4. Other indoor activities write 2 when heart rate is at most 30
        // and there is no cadence, else 1.
        if(!isIndoor) {
            extraDatas.setExecutedLaps(appSettings.getRunningData().getExecutedRepetitions());
            values.put("distance", distance);
            values.put("is_indoor", 0);
        } else if(manualLapMode) {
            values.put("distance", (trainingSession != null ? trainingSession.getTotalWorkDistance() : 0.0F));

            if(extraDatas.getAverageHeartRate() > 30) {
                values.put("is_indoor", 3);
                extraDatas.setType(3);
            } else {
                values.put("is_indoor", 4);
                extraDatas.setType(4);
            }
        } else
        {
            values.put("distance", 0);
            extraDatas.setType(1);

            if(extraDatas.getAverageHeartRate() <= 30 && extraDatas.getAverageCadence() <= 0)
                values.put("is_indoor", 2);
            else
                values.put("is_indoor", 1);
        }

        values.put("duration", duration);
        // Calories are stored truncated to int.
        values.put("calories", (int) calories);
        values.put("steps", steps);
        values.put("is_ended", 1);
        values.put("extra_datas", extraDatas.toJsonString());

        resolver.update(RunGpsContentProvider.ACTIVITIES_URI, values, "_id=" + appSettings.getRunningData().getActivityId(), null);

        // aggiorno l'utilizzo dell'attrezzatura selezionata
        if(dbExecutor != null && selectedEquipments.size() > 0 && !isIndoor) {
            ArrayList<Long> equipmentIds = new ArrayList<>();

            for(Equipment currentEquipment: selectedEquipments) {
                equipmentIds.add(currentEquipment.getId());
            }

            updateEquipmentUsage(distance, equipmentIds, false);
        }

        if(isIndoor)
        {
            // faccio comparire la schermata di salvataggio dati
            Intent i = new Intent(this, AddWorkoutActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ElementId", appSettings.getRunningData().getActivityId());
            startActivity(i);
        }

        notifyTrainingPlanCompleted(executedTrainingId);

        if(!isIndoor) {
            WorkoutActivity workoutActivity = new WorkoutActivity();
            workoutActivity.setActivityId(appSettings.getRunningData().getActivityId());
            workoutActivity.setDuration(duration);
            workoutActivity.setStartDateTime(startTimestamp);
            workoutActivity.setActivityType(activityType);
            workoutActivity.setDistance(distance);
            workoutActivity.setCalories(calories);
            workoutActivity.setSteps(steps);
            // Only outdoor activities get an activity record and the end-of-activity tasks.
            updateGoals(workoutActivity, false, -1L, false);

            postRunActivities(appSettings.getRunningData().getActivityId(), duration, -1.0, -1.0F, isIndoor, -1);
        } else
        {
            Log.d(logTag, "indoor mode non eseguo task di fine activity");
            announceRecords(true, duration, -1.0, -1.0F, -1);

            // Without an executor, the activities cache is not updated for indoor activities.
            if(dbExecutor != null)
                dbExecutor.execute(activitiesCacheUpdater);
            else
            {
                Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache");
            }
        }

        // The activity state is reset only after all persistence above, because those steps read
        // the activity id, distance and session.
        trainingSession = null;

        appSettings.setNextInterval(null, this);
        appSettings.getRunningData().setActivityId(-1L);

        distance = 0;
        lastDistance = 0;
        lastPositionTime = 0;
        executedTrainingId = -1;

        if(speedTracker != null)
            speedTracker.resetSpeedData();

        clearActivityState();

        appSettings.clearActivityData();

        Intent activityData = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
        activityData.putExtra("activityEnded", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityData);
    }

  private void postRunActivities(long activityId, long timeDiff, double calories, float distance, boolean avoidShowJournal, int steps) {
    Log.d(logTag, "eseguo post run activities, id: " + String.valueOf(activityId) + " timeDiff: " + String.valueOf(timeDiff) + " calories: " + String.valueOf(calories) + " distance: " + String.valueOf(distance) + " steps: " + String.valueOf(steps));

    // With no preferences loaded the share screen opens by default and the journal does not.
    // Sharing wins over the journal when both are enabled.
    boolean share = true, showJournal = false;
    if (preferences != null) {
      // Controllo se abilitare navigazione automatica a journal detail o schermata condivisione
      preferences.reloadPreferences();
      share = preferences.isShareAtEnd();
      showJournal = preferences.isShowAtEnd();
    }

    if (activityId > 0) {
      if (share) {
        Intent intent = new Intent(this, ShareActivity.class);
        // NEW_TASK is needed because these activities are started from a Service context, not from
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ElementId", activityId);
        startActivity(intent);
      } else if (showJournal && !avoidShowJournal) {
        Intent intent = new Intent(this, JournalDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ElementId", activityId);
        startActivity(intent);
      }
    }

    // Annuncio record
    announceRecords(true, timeDiff, calories, distance, steps);

    // Delego l'aggiornamento dell'activity cache al thread che si occupa di database
    if (dbExecutor != null) {
      // Eseguo aggiornamento activities cache
      dbExecutor.execute(activitiesCacheUpdater);

      // Eventuale backup automatico del database
      if (preferences != null && preferences.isAutoBackupDatabaseEnabled()) {
        Log.d(logTag, "effettuo backup automatico del db");
        dbExecutor.execute(new DatabaseBackupTask());
      } else {
        Log.d(logTag, "non necessario effettuare backup automatico del db");
      }
    } else {
      Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache e verificare auto backup");
    }
  }

  public void updateGoals(WorkoutActivity record, boolean remove, long targetId, boolean silent) {
    if (dbExecutor != null) {
      dbExecutor.execute(new GoalUpdater(record, this, remove, targetId, silent));
    } else {
      Log.w(logTag, "impossibile aggiornare obiettivi, dbThreadExecutor null");
    }
  }

  private void notifyTrainingPlanCompleted(long planId) {
    // Plan ids of 0 or less are ignored. The completion check runs on the database executor, and
    // the notification and speech are posted back to the main thread.
    if (dbExecutor != null && planId > 0) {
      dbExecutor.execute(new Runnable() {
        @Override
        public void run() {
          if (TrainingPlanUtils.checkPlanCompleted(getApplicationContext(), planId)) {
            // The completed plan is no longer the active one.
            appSettings.getTrainingPlanManager().setTrainingPlan(-1L, null, false, getApplicationContext());
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  Log.d(logTag, "piano di allenamento completato");

                  Intent intent = new Intent(getApplicationContext(), ExecutedTrainingPlanActivity.class);
                  intent.putExtra("ElementId", planId);
                  TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                  stackBuilder.addParentStack(ExecutedTrainingPlanActivity.class);
                  stackBuilder.addNextIntent(intent);
                  PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                  // Mostro notifica
                  NotificationCompat.Builder builder = notificationHelper.createNotification(getString(R.string.workout_plan_completed), getString(R.string.workout_plan_completed_msg));
                  builder.setContentIntent(pendingIntent);
                  notificationHelper.showNotification(6, builder);

                  // Annuncia tts
                  if (preferences != null && preferences.isVocalTrainerEnabled()) {
                    speakMessage(getString(R.string.workout_plan_completed));
                  }
                }
              });
            }
          }

          // Runs whether or not the plan turned out to be complete.
          TaskIntentService.startWearUpdate(getApplicationContext(), 2);
        }
      });
    }
  }

  /**
   * Metodo chiamato per annullare un'attività in corso
   */
  public void deleteActivity() {

    // Interrompo eventuale speech
    this.appSettings.stopSpeech();

    updateMediaSessionState(0);

    // Cancello step listener se necessario
    this.unregisterStepListener();

    // Cancello in database la corsa corrente
    if (appSettings.getRunningData().getActivityId() > 0) {
      ContentResolver resolver = getContentResolver();
      // The activity row and its positions are deleted by the same id.
      String where = "_id=" + this.appSettings.getRunningData().getActivityId();
      resolver.delete(RunGpsContentProvider.ACTIVITIES_URI, where, null);
      resolver.delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + this.appSettings.getRunningData().getActivityId(), null);

      Log.d(logTag, "activity con id: " + this.appSettings.getRunningData().getActivityId() + " cancellata");
    } else {
      Log.w(logTag, "impossibile cancellare activity con id non valido: " + this.appSettings.getRunningData().getActivityId());
    }

    // Aggiorno settings dell'applicazione
    trainingSession = null;
    // Clears the in-memory state of the cancelled activity so that a new one starts from zero.
    this.appSettings.setNextInterval(null, this);
    this.appSettings.getRunningData().setActivityId(-1);
    distance = 0;
    lastPositionTime = 0;
    executedTrainingId = -1;
    moveToBackground();
    appSettings.resetActivity();
    if (speedTracker != null) {
      speedTracker.resetSpeedData();
    }

    // Notifico interfaccia
    Intent intent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
    intent.putExtra("activityEnded", 1);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void reloadTrainingPlanSessions() {
    appSettings.getTrainingPlanManager().refresh(getApplicationContext());
  }


  private NotificationCompat.Builder buildForegroundNotification() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = notificationHelper.createForegroundNotification();
    builder.setContentIntent(pendingIntent);
    return builder;
  }


  /**
   * Sposta il servizio in background
   */
  public void moveToBackground() {
    // Rifiuto di andare in background se un'attività è in corso
    if (this.appSettings.isActivityRunning() || appSettings.isActivityPending()) {
      Log.d(logTag, "attivita' in corso, rifiuto di andare in background");
      return;
    }

    // The inForeground flag keeps stopForeground and releaseWakeLock paired with the earlier
    // startForeground and acquireWakeLock.
    if (inForeground) {
      Log.d(logTag, "imposto servizio in background");

      stopForeground(true);
      inForeground = false;
      releaseWakeLock();
    } else {
      Log.d(logTag, "servizio gia' in background");
    }
  }

  /**
   * Sposta il servizio in primo piano
   */
  public void moveToForeground() {
    // Rifiuto di andare in foreground se non esiste nessuna attività corrente
    if (!this.appSettings.isActivityRunning() && !appSettings.isActivityPending()) {
      Log.d(logTag, "nessuna attivita' in corso, non necessario mettere il servizio in foreground");
      return;
    }

    if (!inForeground) {
      Log.d(logTag, "imposto servizio in foreground");
      startForeground(1, buildForegroundNotification().build());
      inForeground = true;

      // Acquired only on the transition to the foreground, so each foreground period takes the
      // lock once.
      acquireWakeLock();
    } else {
      Log.d(logTag, "servizio gia' in foreground");
    }

    // Called even when the service is already in the foreground.
    startLocationUpdates();
  }

  /**
   * Acquisisce il wake lock per evitare che la cpu si blocchi durante un'attività
   */
  private void acquireWakeLock() {
    Log.d(logTag, "Provo ad acquisire wake lock");
    try {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (wakeLock == null) {
        // A partial wake lock keeps the CPU running while the screen may turn off. The lock is
        // reused if one already exists.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock Tag");
      }
      // Acquired with no timeout, so it is held until releaseWakeLock.
      wakeLock.acquire();
      Log.d(logTag, "WakeLock acquisito");
    } catch (Exception ex) {
      Log.w(logTag, "Eccezione acquisizione wakeLock");
      ex.printStackTrace();
    }
  }

  /**
   * Rilascia il wake lock acquisito durante un'attività
   */
  private void releaseWakeLock() {
    Log.d(logTag, "Provo a rilasciare wake lock");
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
        Log.d(logTag, "WakeLock rilasciato");
      } else {
        Log.d(logTag, "Wake Lock non precedentemente acquisito, impossibile rilasciarlo");
      }
    } catch (Exception ex) {
      Log.w(logTag, "Eccezione rilascio wakeLock");
      ex.printStackTrace();
    }
    // Set to null even when releasing failed, so the next acquire creates a new lock.
    wakeLock = null;
  }

  private void speakMessage(String message) {
    this.appSettings.speak(message);
  }


  private void setLastSpeechTime(long time) {
    this.appSettings.setLastSpeechTime(time);
  }


  private void reinitTts() {
    this.appSettings.initSpeech(this);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public void startPairing() {
    // createBond is available only from KitKat.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return;
    }

    if (heartRateGatt == null) {
      Log.w(logTag, "bluetooth gatt null, impossibile effettuare pairing");
      return;
    }

    try {
      // Bonding is requested only when the device is not bonded and no bonding is in progress.
      if (this.heartRateGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
        boolean result = this.heartRateGatt.getDevice().createBond();
        Log.d(logTag, "risultato create bond: " + String.valueOf(result));
      }
    } catch (Exception e) {
      Log.w(logTag, "eccezione bond gatt device: " + e.getMessage());
    }
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public void pairCadenceSensor() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return;
    }

    if (cadenceGatt == null) {
      Log.w(logTag, "bluetooth gatt cadence null, impossibile effettuare pairing");
      return;
    }

    try {
      // Bonding is requested only when the device is not bonded and no bonding is in progress.
      if (this.cadenceGatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
        boolean result = this.cadenceGatt.getDevice().createBond();
        Log.d(logTag, "risultato create bond cadence: " + String.valueOf(result));
      }
    } catch (Exception e) {
      Log.w(logTag, "eccezione bond gatt cadence device: " + e.getMessage());
    }
  }

  private void sendBroadcastAction(final String action) {
    final Intent intent = new Intent(action);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void onCadenceCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (characteristic == null) {
      return;
    }

    if (!BleUuids.CADENCE_MEASUREMENT.equals(characteristic.getUuid())) {
      return;
    }

    byte[] bytes = characteristic.getValue();
    if (bytes != null && bytes.length != 0) {
      byte flags = bytes[0];
      // Se presenti i dati di velocita' (4 + 2 byte) i dati di cadenza seguono questi
      int pos = (flags & 1) != 0 ? 7 : 1;
      // cadence
      if ((flags & 2) != 0) {
        int crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos += 2;
        int crankEventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        // An unchanged crank event time means no new pedal stroke since the last packet. Cadence
        // stays as it was until 8.5 s pass without a new event, then drops to 0.
        if (lastCrankEventTime == crankEventTime) {
          if (SystemClock.elapsedRealtime() - lastCadenceUpdateTime > 8500)
            cadence.set(0);
          return;
        }
        // Refreshed only on a new crank event, so this is the reference time for the 8.5 s timeout
        // above.
        lastCadenceUpdateTime = SystemClock.elapsedRealtime();
        if (lastCrankRevolutions >= 0) {
          // Tempo dell'evento espresso in 1/1024 di secondo
          float timeDiff;
          // Both counters are 16-bit and wrap around, so a smaller new value is taken as a
          // rollover, not a negative difference.
          if (crankEventTime < lastCrankEventTime)
            timeDiff = (crankEventTime + 0xFFFF - lastCrankEventTime) / 1024.0f;
          else
            timeDiff = (crankEventTime - lastCrankEventTime) / 1024.0f;
          int spinDiff;
          if (crankRevolutions < lastCrankRevolutions)
            spinDiff = 0xFFFF + crankRevolutions - lastCrankRevolutions;
          else
            spinDiff = crankRevolutions - lastCrankRevolutions;
          // With no new revolutions the cadence is left unchanged. timeDiff cannot be zero here
          // because equal event times already returned above.
          if (spinDiff > 0) {
            // Revolutions per minute from revolutions over seconds. For example, revolutions going
            // from 100 to 102 while the event time goes from 2048 to 3072 gives 1024/1024 = 1.0 s,
            // so 2 * 60 / 1.0 = 120.
            cadence.set(Math.round(spinDiff * 60.0f / timeDiff));
            // The cadence is broadcast only when it differs from the last value sent;
            // resetLastCadence sets the last value to -1 to force a resend.
            if (appSettings.isCadenceMonitorActive() && lastSentCadence != cadence.get()) {
              Intent intent = new Intent("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE");
              intent.putExtra("it.brivira.rungpstracker.cadencemonitor.EXTRA_DATA", cadence.get());
              LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
              lastSentCadence = cadence.get();
            }
          }
        }
        // The current counters become the baseline for the next packet, even when spinDiff was 0.
        lastCrankEventTime = crankEventTime;
        lastCrankRevolutions = crankRevolutions;
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void onHeartRateCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (characteristic == null) {
      return;
    }

    if (!BleUuids.HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
      return;
    }

    byte[] packet = characteristic.getValue();
    if (packet == null || packet.length == 0) {
      return;
    }
    // Il primo bit dei flag indica se il valore e' a 16 o a 8 bit
    int format = (packet[0] & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;

    heartRate.set(characteristic.getIntValue(format, 1));
    // Records when a real reading last arrived; the ANT+ zero-detected case below leaves this
    // unchanged.
    lastHeartRateTime = SystemClock.elapsedRealtime();
    if (appSettings.isHeartRateMonitorActive() && lastSentHeartRate != heartRate.get()) {
      Intent intent = new Intent("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE");
      intent.putExtra("it.brivira.rungpstracker.heartratemonitor.EXTRA_DATA", heartRate.get());
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      lastSentHeartRate = heartRate.get();
    }
  }

  /**
   * -1 never matches a real reading, so the next heart rate is always broadcast again.
   */
  public void resetLastHeartRate() {
    // Resetto variabile per permettere di notificare di nuovo l'ultimo heart rate
    lastSentHeartRate = -1;
  }

  public void resetLastCadence() {
    // Resetto variabile per permettere di notificare di nuovo l'ultima cadenza
    lastSentCadence = -1;
  }

  private void subscribeCadenceEvents() {
    cadencePcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
      @Override
      public void onNewCalculatedCadence(final long estTimestamp,
                                         final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence) {
        cadence.set(calculatedCadence.intValue());
        lastCadenceUpdateTime = SystemClock.elapsedRealtime();
        if (appSettings.isCadenceMonitorActive() && lastSentCadence != cadence.get()) {
          Intent intent = new Intent("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE");
          intent.putExtra("it.brivira.rungpstracker.cadencemonitor.EXTRA_DATA", cadence.get());
          LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent);
          lastSentCadence = cadence.get();
        }
      }
    });
  }

  private void subscribeHeartRateEvents() {
    heartRatePcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
      @Override
      public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags,
                                     final int computedHeartRate, final long heartBeatCount,
                                     final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
        // When the strap reports that it detects no beat, the rate is shown as 0 but the time of
        // the last reading is kept.
        if (AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState)) {
          heartRate.set(0);
        } else {
          heartRate.set(computedHeartRate);
          lastHeartRateTime = SystemClock.elapsedRealtime();
        }

        if (appSettings.isHeartRateMonitorActive() && lastSentHeartRate != computedHeartRate) {
          Intent intent = new Intent("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE");
          intent.putExtra("it.brivira.rungpstracker.heartratemonitor.EXTRA_DATA", heartRate.get());
          LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent);
          lastSentHeartRate = heartRate.get();
        }
      }
    });

    heartRatePcc.subscribePage4AddtDataEvent(new AntPlusHeartRatePcc.IPage4AddtDataReceiver() {
      @Override
      public void onNewPage4AddtData(long estTimestamp, EnumSet<EventFlag> eventFlags, int previousHeartBeatElapsedTime, BigDecimal heartBeatCounter) {

      }
    });

    heartRatePcc.subscribeCalculatedRrIntervalEvent(new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver() {
      @Override
      public void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal rRInterval, final AntPlusHeartRatePcc.RrFlag rrFlag) {

      }
    });

    heartRatePcc.subscribeVersionAndModelEvent(new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {
      @Override
      public void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber) {

      }
    });
  }


  /**
   * Register sensor step listener if appropriate
   */
  private void registerStepListener(boolean forceReset) {
    // Returns before forceReset is applied when a listener is already registered, so the step
    // counts are kept.
    if (this.stepListenerRegistered.get()) {
      Log.w(logTag, "step listener precedentemente registrato");
      return;
    }

    if (forceReset) {
      steps = 0;
      lastAnnouncedSteps = 0;
      stepCounterStart = 0;
    }

    boolean trackSteps = false;
    boolean skipStepCounter = false;
    if (this.preferences != null && this.appSettings.isStepTrackingAvailable()) {
      trackSteps = preferences.isTrackSteps();
      // Indica se non usare lo step counter
      skipStepCounter = (this.appSettings.isStepCounterPreferenceEnabled()) ? !preferences.isUseStepDetector() : false;
    }

    // Eventuale forzatura del tracciamento passi: 0 disabilitato, 1 abilitato
    int stepTrackingMode = this.appSettings.getStepTrackingMode();
    // A forced mode of 0 or 1 overrides the user preference; any other value keeps the preference.
    if (stepTrackingMode == 0) {
      trackSteps = false;
    } else if (stepTrackingMode == 1) {
      trackSteps = true;
    }

    if (!trackSteps) {
      Log.d(logTag, "tracciamento passi non abilitato");
      return;
    }

    // The step counter is tried first. The step detector below is used only if the counter could
    // not be registered.
    if (appSettings.hasStepCounter() && !skipStepCounter) {
      Log.d(logTag, "provo abilitazione step counter");
      SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor != null && sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
          stepListenerRegistered.set(true);
          Log.d(logTag, "step counter listener impostato");
        }
      }
    }

    if (appSettings.hasStepDetector() && !this.stepListenerRegistered.get()) {
      Log.d(logTag, "provo abilitazione step detector");
      SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (sensor != null && sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
          stepListenerRegistered.set(true);
          Log.d(logTag, "step detector listener impostato");
        }
      }
    }

    // Logged only when the hardware reports a step sensor but registration failed.
    if (!this.stepListenerRegistered.get() && (this.appSettings.hasStepCounter() || this.appSettings.hasStepDetector())) {
      Log.w(logTag, "impossibile registrare step listener!");
    }
  }

  private void unregisterStepListener() {
    if (this.stepListenerRegistered.get()) {
      SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
        sensorManager.unregisterListener(this.sensorListener);

        // The flag is cleared only when the sensor manager was available to unregister the
        // listener.
        stepListenerRegistered.set(false);
        Log.d(logTag, "step listener unregistered");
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
                    if (!appSettings.isActivityPaused() && !paused) {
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

        appSettings.setCountdownRunning(false, RunGpsService.this);
        moveToBackground();
    }

    public void startCountdown(long interval) {

        // A second start while a countdown is already running is ignored; callers that want to
        // restart must stop first.
        if (appSettings.isCountdownRunning()) {
            Log.w(logTag, "countDown timer già attivo");
            return;
        }

        this.stopCountdown();

        // senza durata indicata si usa il conto alla rovescia predefinito
        long countdownMillis = interval == 0 ? 15350L : interval;

        if (preferences != null) {
            preferences.loadVocalTrainerEnabled();
        }

        Intent intent = new Intent("it.brivira.rungpstracker.UpdateCountdownTimer");
        intent.putExtra("TimerRemaining", Math.round(interval / 1000f));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Ticks arrive once per second; each tick stores the remaining time so addCountdownTime
        // can extend from it.
        countDownTimer = new RunCountdownTimer(countdownMillis, 1000L);
        countDownTimer.start();

        // The flag is set only after the timer has started, so a stop in between cannot leave it
        // set.
        appSettings.setCountdownRunning(true, RunGpsService.this);
        moveToForeground();
    }

    /*
     * Members the screens call on the service, and the small helpers the code above calls, that
     * none of the pieces held. They are written from their callers and from the fields above.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "on service create");
        preferences = new AppPreferences(this);
        preferences.loadAllPreferences();
        notificationHelper = new NotificationHelper(this);
        dbExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor = Executors.newSingleThreadExecutor();
        heartRateAddress = appSettings.getRunningData().getHeartRateAddress();
        heartRateSensorType.set(appSettings.getRunningData().getHeartRateType());
        cadenceAddress = appSettings.getRunningData().getCadenceSensorAddress();
        cadenceSensorType.set(appSettings.getRunningData().getCadenceSensorType());

        // Fixes come from the fused location client on the main looper; the request follows the
        // GPS time and distance preferences, as the GpsTime/GpsDistance intents update it.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(preferences.getGpsTime());
        locationRequest.setFastestInterval(preferences.getGpsTime());
        locationRequest.setSmallestDisplacement(preferences.getGpsDistance());
        needPositionInterpolation = TrackerUtils.exceedsSampleThreshold(preferences.getGpsTime(), preferences.getGpsDistance());
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    onLocationReceived(location);
                }
            }
        };

        localBroadcastReceiver = new LocalIntentReceiver();
        IntentFilter localFilter = new IntentFilter();
        for (String action : new String[]{"LocationUpdatesStatusIntent", "GoalProgressIntent", "DatabaseBackupIntent",
                "QueryErrorIntent", "UpdateEquipmentUsageIntent", "UpdateEquipmentsIntent", "UpdateGoalsIntent",
                "UpdatePlanExecutedTrainingsIntent", "ExecutePostRunTasksIntent", "SaveRunningDataIntent",
                "SampleTTSIntent", "GpsDistanceChangedIntent", "GpsTimeChangedIntent"}) {
            localFilter.addAction("it.brivira.rungpstracker." + action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, localFilter);
        localeReceiver = new LocaleChangeReceiver();
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        ttsReceiver = new TtsDataReceiver();
        registerReceiver(ttsReceiver, new IntentFilter(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
        reinitTts();
        bluetoothReceiver = new BluetoothStateReceiver();
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Bluetooth LE sensors: the adapter, the two GATT callbacks and the scan callback that
        // reconnects the saved heart-rate monitor or cadence sensor when it is found again.
        initBluetoothAdapter();
        // Step sensors the device has, read by step tracking as AppState.hasStepCounterSensor and
        // hasStepDetectorSensor (kept there in the step sensor flags).
        final SensorManager stepSensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        appSettings.setStepCounterSensorAvailable(stepSensors != null && stepSensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
        appSettings.setStepDetectorSensorAvailable(stepSensors != null && stepSensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null);
        heartRateGattCallback = new HeartRateGattCallback();
        cadenceGattCallback = new CadenceGattCallback();
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String address = device.getAddress();
                        String preferredHrm = preferences != null ? preferences.getBlePreferredHrm() : null;
                        String preferredCadence = preferences != null ? preferences.getBlePreferredCadenceSensor() : null;
                        if (heartRateConnectionState.get() == BluetoothProfile.STATE_DISCONNECTED
                                && (address.equals(heartRateAddress) && heartRateSensorType.get() == 1
                                || TextUtils.isEmpty(heartRateAddress) && address.equals(preferredHrm))) {
                            connect(device);
                        } else if (cadenceConnectionState.get() == BluetoothProfile.STATE_DISCONNECTED
                                && (address.equals(cadenceAddress) && cadenceSensorType.get() == 1
                                || TextUtils.isEmpty(cadenceAddress) && address.equals(preferredCadence))) {
                            connectCadenceSensor(device);
                        }
                    }
                });
            }
        };

        mediaSession = new MediaSessionCompat(this, logTag);
        mediaSession.setCallback(mediaButtonCallback);

        billingHelper = new BillingHelper(this, AppUtils.getEncodedKeyString());
        try {
            billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (result.isSuccess() && billingHelper != null) {
                        billingHelper.loadInventory(false, null, null, inventoryListener);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(logTag, "eccezione inizializzazione billing: " + e.getMessage());
        }

        loadExtraSettings();
        dbExecutor.execute(new ApplicationInitTask());
        dbExecutor.execute(new AppContextInitTask());
        dbExecutor.execute(new ControllerStartTask());
        dbExecutor.execute(new ReloadEquipmentTask());
        dbExecutor.execute(new ActiveTrainingPlanTask());
        dbExecutor.execute(new CleanExecutedTrainingsTask());
        dbExecutor.execute(new UnfinishedActivityRecoveryTask());
        dbExecutor.execute(activitiesCacheUpdater);
        backgroundExecutor.execute(new SdkInitTask());
        mainHandler.postDelayed(recurringTask, 60000L);
        mainHandler.postDelayed(preferredSensorCheckTask, 60000L);
    }

    /**
     * Drops the ANT+ heart-rate monitor after a failed access or a lost device and tells the
     * screens. With retry set, the periodic ANT+ check is scheduled while an activity runs, so the
     * saved monitor is searched for again.
     */
    private void handleAntHeartRateDisconnect(boolean retry) {
        final boolean wasConnected = heartRatePcc != null;
        releaseAntHeartRate(false);
        heartRate.set(0);
        appSettings.setAntPlusHeartRateStatus(0);
        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_DISCONNECTED");
        if (wasConnected && appSettings.isLocationUpdatesActive() && !appSettings.isHeartRateScreenActive()) {
            speakMessage(getString(R.string.vocal_heart_rate_disconnected));
        }
        if (retry && appSettings.isLocationUpdatesActive() && !antPlusCheckScheduled.get()) {
            mainHandler.postDelayed(antPlusCheckTask, 30000L);
            antPlusCheckScheduled.set(true);
        }
    }

    /**
     * The cadence counterpart of handleAntHeartRateDisconnect.
     */
    private void handleAntCadenceDisconnect(boolean retry) {
        final boolean wasConnected = cadencePcc != null;
        releaseAntCadence(false);
        cadence.set(0);
        appSettings.setAntPlusCadenceStatus(0);
        sendBroadcastAction("it.brivira.rungpstracker.antplus.ACTION_ANT_PLUS_CADENCE_DISCONNECTED");
        if (wasConnected && appSettings.isLocationUpdatesActive() && !appSettings.isSensorsScreenActive()) {
            speakMessage(getString(R.string.vocal_cadence_sensor_disconnected));
        }
        if (retry && appSettings.isLocationUpdatesActive() && !antPlusCheckScheduled.get()) {
            mainHandler.postDelayed(antPlusCheckTask, 30000L);
            antPlusCheckScheduled.set(true);
        }
    }

    /**
     * Closes the ANT+ heart-rate scan and connection. With disconnected set, the loss is handled
     * as a disconnect as well (status, screens, retry).
     */
    private void releaseAntHeartRate(boolean disconnected) {
        if (heartRateScanController != null) {
            try {
                heartRateScanController.closeScanController();
            } catch (Exception e) {
                Log.w(logTag, "eccezione chiusura scan controller ant plus: " + e.getMessage());
            }
            heartRateScanController = null;
        }
        if (heartRateReleaseHandle != null) {
            try {
                heartRateReleaseHandle.close();
            } catch (Exception e) {
                Log.w(logTag, "eccezione rilascio ant plus: " + e.getMessage());
            }
            heartRateReleaseHandle = null;
        }
        scanResults.clear();
        if (disconnected) {
            handleAntHeartRateDisconnect(true);
        }
        heartRatePcc = null;
    }

    /**
     * The cadence counterpart of releaseAntHeartRate.
     */
    private void releaseAntCadence(boolean disconnected) {
        if (cadenceScanController != null) {
            try {
                cadenceScanController.closeScanController();
            } catch (Exception e) {
                Log.w(logTag, "eccezione chiusura scan controller cadenza ant plus: " + e.getMessage());
            }
            cadenceScanController = null;
        }
        if (cadenceReleaseHandle != null) {
            try {
                cadenceReleaseHandle.close();
            } catch (Exception e) {
                Log.w(logTag, "eccezione rilascio cadenza ant plus: " + e.getMessage());
            }
            cadenceReleaseHandle = null;
        }
        cadenceScanResults.clear();
        if (disconnected) {
            handleAntCadenceDisconnect(true);
        }
        cadencePcc = null;
    }

    public ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> getAntPlusScanResults() {
        return scanResults;
    }

    public ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> getCadenceScanResults() {
        return cadenceScanResults;
    }

    /**
     * Brings the stored ANT+ heart-rate status in line with the connection before the screen
     * reads it: 2 while a monitor is connected, 0 when nothing is connected or being connected.
     */
    public void refreshAntPlusStatus() {
        if (heartRatePcc != null) {
            appSettings.setAntPlusHeartRateStatus(2);
        } else if (heartRateReleaseHandle == null) {
            appSettings.setAntPlusHeartRateStatus(0);
        }
    }

    public void refreshCadenceSensorState() {
        if (cadencePcc != null) {
            appSettings.setAntPlusCadenceStatus(2);
        } else if (cadenceReleaseHandle == null) {
            appSettings.setAntPlusCadenceStatus(0);
        }
    }

    /**
     * A heart-rate link without a GATT, or with Bluetooth off, counts as disconnected.
     */
    public void refreshState() {
        if (heartRateGatt == null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            heartRateConnectionState.set(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public void refreshCadenceSensor() {
        if (cadenceGatt == null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            cadenceConnectionState.set(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Called before a sensor screen scans: the service's own scan stops and a heart-rate link that
     * is not connected is closed, so the screen's scan and connection do not collide with them.
     */
    public void prepareForScan() {
        stopBleScan();
        if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            closeHeartRateGatt();
        }
    }

    public void prepareCadenceScan() {
        stopBleScan();
        if (getCadenceSensorState() != BluetoothProfile.STATE_CONNECTED) {
            closeCadenceGatt();
        }
    }

    public boolean isBleHeartRateConnected() {
        return heartRateConnectionState.get() == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isAntHeartRateConnected() {
        return heartRatePcc != null;
    }

    public boolean isHeartRateConnected() {
        return isBleHeartRateConnected() || isAntHeartRateConnected();
    }

    public boolean isBleCadenceConnected() {
        return cadenceConnectionState.get() == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isAntCadenceConnected() {
        return cadencePcc != null;
    }

    public boolean isCadenceConnected() {
        return isBleCadenceConnected() || isAntCadenceConnected();
    }

    /**
     * Media session playback state: 0 stopped, 1 running, 2 paused.
     */
    private void updateMediaSessionState(int state) {
        if (mediaSession == null) {
            return;
        }
        int playbackState = state == 1 ? PlaybackStateCompat.STATE_PLAYING
                : state == 2 ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
        mediaSession.setActive(state != 0);
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception e) {
                Log.w(logTag, "eccezione rilascio media session: " + e.getMessage());
            }
            mediaSession = null;
        }
    }

    private void releaseToneGenerator() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private void releaseBilling() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
                Log.w(logTag, "eccezione finalizzazione billing: " + e.getMessage());
            }
            billingHelper = null;
        }
    }

    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Run every 30 minutes by recurringTask.
     */
    private void executeRecurringTasks() {
        runDatabaseMaintenanceIfDue();
    }

    private void loadActiveTrainingPlan() {
        appSettings.getTrainingPlanManager().restoreLastTrainingPlan(getApplicationContext());
    }

    /**
     * Clears the totals of the activity that just ended, so the next one starts from zero.
     */
    private void clearActivityState() {
        calories = 0;
        steps = 0;
        averageSpeed = 0;
        actualSpeed = 0;
        accumulatedDistance = 0;
        accumulatedTime = 0;
        globalHeartRateSum = 0;
        globalHeartRateNum = 0;
        maxHeartRate = 0;
        cadenceSum = 0;
        cadenceCount = 0;
        lastDistanceNotify = 0;
        intervalEndAnnounced = false;
        statisticsUpdated = false;
        locations.clear();
    }

}
