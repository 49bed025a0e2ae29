package it.brivira.rungpstracker;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import it.brivira.rungpstracker.exception.BillingHelper;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Classe helper per gestire l'attivita' in esecuzione, posizioni, notifiche vocali e salvataggio su database
 */
public class RunGpsService extends Service
{
    /**
     * Log TAG
     */
    private static final String logTag;
    
    private static final Handler mainHandler;
    
    /**
     * Preferenze dell'applicazione
     */
    private AppPreferences activity;
    
    private BillingHelper billingHelper;
    
    /**
     * Indica gli step effettuati
     */
    private int steps;
    
    /**
     * Valore del contatore di passi del sensore all'inizio dell'attivita'
     */
    private int stepCounterStart;
    
    private com.google.android.gms.location.b_2 locationClient;
    
    private com.google.android.gms.location.d_2 locationCallback;
    
    /**
     * Binder per interagire col servizio
     */
    private final IBinder binder = new LocalBinder();
    
    /**
     * Riferimento al session state
     */
    private final AppState appSettings = AppState.getInstance();
    
    /**
     * Lock per evitare che lo smartphone vada in sleep mode
     */
    private PowerManager.WakeLock wakeLock = null;
    
    /**
     * Sessione di allenamento in corso
     */
    private TrainingDetails trainingSession = null;
    
    /**
     * Indica il momento in cui l'applicazione ha avviato l'attivita'
     */
    private long startTime = 0L;
    
    private long pauseTime = 0L;
    
    /**
     * Indica la distanza percorsa
     */
    private float distance = 0.0F;
    
    /**
     * Distanza percorsa comprensiva della coda delle posizioni
     */
    private float lastDistance = 0.0F;
    
    /**
     * Indica le calorie bruciate
     */
    private double calories = 0.0D;
    
    private final AtomicInteger heartRate = new AtomicInteger(0);
    
    private final AtomicInteger cadence = new AtomicInteger(0);
    
    private int lastDistanceNotifyIndex = -1;
    
    private int lastTimeNotifyIndex = -1;
    
    /**
     * Ultima velocita' media calcolata
     */
    private float averageSpeed = 0.0f;
    
    private float accumulatedElevation = 0.0f;
    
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
    private boolean countdownStarted = false;
    
    private int locationPriority = 1;
    
    private boolean recentLocationAvailable = false;
    
    /**
     * Lista delle ultime location salvate
     */
    private final ArrayList<Location> locations = new ArrayList<>();
    
    /**
     * Task per l'esecuzione delle query sul database
     */
    private ExecutorService dbExecutor = null;
    
    /**
     * This is read when auto-pause starts, to backdate the pause to the last stored position.
     */
    long lastPositionTime = 0L;
    
    /**
     * Tempo dell'ultima posizione ricevuta
     */
    long lastLocationTime = 0L;
    
    /**
     * This time base is used for the average speed, separate from the elapsedRealtime used for the
     * displayed time.
     */
    long currentTime = 0L;
    
    /**
     * Tempo dell'ultimo controllo sullo stato dei location updates
     */
    private long lastLocationCheckTime = 0L;
    
    private BluetoothAdapter bluetoothAdapter = null;
    
    /**
     * Stato della connessione al cardiofrequenzimetro ble
     */
    private final AtomicInteger gattStateCounter = new AtomicInteger(0);
    
    /**
     * L'indirizzo del cardiofrequenzimetro
     */
    private String heartRateAddress = null;
    
    /**
     * Stato della connessione al cadenzimetro ble
     */
    private final AtomicInteger cadenceStateCounter = new AtomicInteger(0);
    
    /**
     * L'indirizzo del cadenzimetro
     */
    private String cadenceAddress = null;
    
    /**
     * Oggetto per l'accesso al sensore di frequenza cardiaca
     */
    private AntPlusHeartRatePcc heartRatePcc = null;
    
    /**
     * Riferimento al release handle cardiofrequenzimetro
     */
    private PccReleaseHandle<AntPlusHeartRatePcc> heartRateReleaseHandle = null;
    
    /**
     * Riferimento al controller di scansione
     */
    private AsyncScanController<AntPlusHeartRatePcc> heartRateScanController = null;
    
    /**
     * Riferimento al sensore di cadenza
     */
    private AntPlusBikeCadencePcc cadencePcc = null;
    
    /**
     * Riferimento al controller di scansione cadenzimetro ant plus
     */
    private AsyncScanController<AntPlusBikeCadencePcc> cadenceScanController = null;
    
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> scanResults = new ArrayList<>();
    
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
    private int cadenceCount = 0;
    
    /**
     * Specifica alcune informazioni utente, come la frequenza cardiaca massima
     */
    private ExtraSettings extraSettings = null;
    
    /**
     * Auto-pause starts on a location timeout only when this is true.
     */
    private boolean autoPauseEnabled = false;
    
    /**
     * True se la posizione iniziale di un'attivita' indoor e' gia' stata salvata
     */
    private boolean indoorStartSaved = false;
    
    private final boolean gpsEnabled;
    
    private final boolean networkEnabled;
    
    /**
     * Ultima location ricevuta
     */
    private Location lastLocation;
    
    private long countdownRemaining;
    
    private CountDownTimer countDownTimer;
    
    private LastLocationCache intervalHelper;
    
    /**
     *  Formatter di decimali
     */
    private final DecimalFormat decimalFormat;
    
    /**
     * Tempo dell'ultimo salvataggio di posizione fittizia per attivita' indoor
     */
    private long lastIndoorSaveTime;
    
    /**
     * True se il controllo periodico dei sensori bluetooth è schedulato
     */
    private final AtomicBoolean bleCheckScheduled;
    
    /**
     * True se il controllo periodico dei sensori ant plus è schedulato
     */
    private final AtomicBoolean antPlusCheckScheduled;
    
    /**
     * Tipo di cardiofrequenzimetro (0 nessuno, 1 ble, 2 ant plus)
     */
    private final AtomicInteger heartRateSensorType;
    
    /**
     * Tipo di cadenzimetro (0 nessuno, 1 ble, 2 ant plus)
     */
    private final AtomicInteger cadenceSensorType;
    
    /**
     * Timestamp dell'ultimo update heart rate ant plus
     */
    private long lastHeartRateTime;
    
    /**
     * Timestamp dell'ultimo update cadenza ant plus
     */
    private long lastCadenceTime;
    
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
    private ProfileSettings activeTraining;
    
    /**
     * Riferimento al tone generator
     */
    private ToneGenerator toneGenerator;
    
    /**
     * Riferimento al media session per l'evento pressione pulsante
     */
    private MediaSessionCompat mediaSession;
    
    private AtomicBoolean altitudeCheckActive;
    
    private SpeedTracker activityHelper;
    
    private BluetoothGattCharacteristic heartRateCharacteristic;
    
    private BluetoothGattCharacteristic cadenceCharacteristic;
    
    /**
     * Flag per la scansione bluetooth
     */
    private AtomicBoolean bleScanning;
    
    private long lastBleUpdateTime;
    
    private int reconnectDeviceIndex;
    
    private int reconnectAttempts;
    
    private BluetoothAdapter.LeScanCallback leScanCallback;
    
    private BluetoothGattCallback heartRateGattCallback;
    
    private BluetoothGattCallback cadenceGattCallback;
    
    private final MediaSessionCompat.Callback mediaButtonCallback;
    
    private final BillingHelper.BillingInventoryListener inventoryListener;
    
    private final Runnable recurringTask;
    
    private final Runnable antPlusCheckTask;
    
    private final Runnable activitiesCacheUpdater;
    
    private final Runnable bleCheckRunnable;
    
    private final Runnable preferredSensorCheckTask;
    
    private final Runnable fitnessActivityRunnable;
    
    private final Runnable testLocationsTask;
    
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> bikeCadenceResultReceiver;
    
    private final AntPluginPcc.IDeviceStateChangeReceiver cadenceStateReceiver;
    
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateResultReceiver;
    
    private final AntPluginPcc.IDeviceStateChangeReceiver heartRateStateReceiver;
    
    private final SensorEventListener sensorListener;
    
    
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
    
    private class RunningDataUpdateTask implements Runnable
    {
        @Override
        public void run()
        {
            // An exception is logged by message only and not rethrown, so it never reaches the
            // thread that runs this task.
            try
            {
                RunGpsService.this.updateRunningData();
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
    
    
    public RunGpsService()
    {
        gpsEnabled = false;
        networkEnabled = false;
        lastLocation = null;
        countdownRemaining = 0L;
        countDownTimer = null;
        intervalHelper = null;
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
        activeTraining = null;
        toneGenerator = null;
        mediaSession = null;
        altitudeCheckActive = new AtomicBoolean(false);
        activityHelper = null;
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
                                if (activity != null && !appSettings.isIndoorActivity())
                                {
                                    autoPauseRunning = activity.isAutoPauseActive();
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
                                    endManualLap(0L);
                                }
                                else if (appSettings.isActivityPaused())
                                {
                                    // While auto-pause is active, the button does not resume or
                                    // pause. Manual and automatic pause therefore never fight over
                                    // the state.
                                    if (!autoPauseRunning)
                                    {
                                        resumeActivity();
                                        if (activity != null && activity.isVocalTrainerEnabled())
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
                                        if (activity != null && activity.isVocalTrainerEnabled())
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
            public void onInventoryReceived(final BillingResult result, final Inventory inventory)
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
                    appSettings.setNoAdsPurchase(purchase.getState(), getApplicationContext(), false);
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
                                                        connectHeartRateAnt(asyncScanResultDeviceInfo);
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
                                                        connectCadenceAnt(asyncScanResultDeviceInfo);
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
                    // A scan starts only when a wanted sensor's connection counter is 0, no sensor
                    // screen is open and the adapter is present and enabled.
                    if (hrmBleSensorConnectionNeeded && gattStateCounter.get() == 0 &&
                            bluetoothAdapter != null && !appSettings.isHeartRateScreenActive() &&
                            !appSettings.isSensorsScreenActive() && bluetoothAdapter.isEnabled())
                    {
                        start = true;
                    }
                    if (cadenceBleSensorConnectionNeeded && cadenceStateCounter.get() == 0 &&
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
                    if (activity != null)
                    {
                        // ricarico le preferenze configurate sul dispositivo
                        activity.loadBlePreferredHrm();
                        activity.loadAntPlusPreferredHrm();
                        activity.loadBlePreferredCadenceSensor();
                        activity.loadAntPlusPreferredCadenceSensor();
                        final String blePreferredHrm = activity.getBlePreferredHrm();
                        final String antPlusPreferredHrm = activity.getAntPlusPreferredHrm();
                        final String blePreferredCadence = activity.getBlePreferredCadenceSensor();
                        final String antPlusPreferredCadence = activity.getAntPlusPreferredCadenceSensor();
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
                                                                if (activity != null)
                                                                {
                                                                    final String preferredHrm = activity.getAntPlusPreferredHrm();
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
                                                                        connectHeartRateAnt(asyncScanResultDeviceInfo);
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
                                                                if (activity != null)
                                                                {
                                                                    final String preferredCadence = activity.getAntPlusPreferredCadenceSensor();
                                                                    if (!TextUtils.isEmpty(preferredCadence) &&
                                                                            !appSettings.isLocationUpdatesActive() && appSettings.getAntPlusCadenceStatus() == 0 &&
                                                                            !appSettings.isSensorsScreenActive() &&
                                                                            preferredCadence.equals(String.valueOf(asyncScanResultDeviceInfo.getAntDeviceNumber())))
                                                                    {
                                                                        Log.d(logTag, "provo riconnessione a cadenzimetro ant plus preferito, id: "
                                                                                + asyncScanResultDeviceInfo.getAntDeviceNumber());
                                                                        connectCadenceAnt(asyncScanResultDeviceInfo);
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
                            // is set with counter 0, provided the adapter is present.
                            if ((!TextUtils.isEmpty(blePreferredHrm) && gattStateCounter.get() == 0 ||
                                    !TextUtils.isEmpty(blePreferredCadence) && cadenceStateCounter.get() == 0)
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
                                        gattStateCounter.get() + " stato cadenzimetro: " +
                                        cadenceStateCounter.get());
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
                        final long pauseStartTime = appSettings.getTrainingIntervalStore().getPauseStartTime();
                        // The time since pauseStartTime is added first, and then pauseStartTime is
                        // moved to now. Each tick therefore adds only its own slice and pause time
                        // is never counted twice. Example: pauseStartTime 4000 and now 5000 add
                        // 1000 and set the start to 5000.
                        appSettings.getTrainingIntervalStore().addPausedTime(elapsedRealtime - pauseStartTime);
                        appSettings.getTrainingIntervalStore().setPauseStartTime(elapsedRealtime);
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
                        if (!appSettings.isActivityPaused() && autoPauseEnabled)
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
                            appSettings.getTrainingIntervalStore().addPausedTime(elapsedRealtime - lastPositionTime);
                            if (activity != null && activity.isVocalTrainerEnabled())
                            {
                                speakMessage(getString(R.string.vocal_announce_activity_paused));
                            }
                            Log.d(logTag, "attivo auto pausa, pausedTime: " + appSettings.getTrainingIntervalStore().getPausedTime()
                                    + " interval paused time: " + appSettings.getTrainingIntervalStore().getIntervalPausedTime() +
                                    " lastLocationTime: " + lastLocationTime + " diff: " + sinceLastLocation);
                            // This moves the pause start to now, after the backdated slice was
                            // added above. The next tick's pause accounting then counts only from
                            // this point, so the gap is never added twice.
                            appSettings.getTrainingIntervalStore().setPauseStartTime(elapsedRealtime);
                            autoPauseStarted = true;
                        }
                        else
                        {
                            autoPauseStarted = false;
                        }
                        actualSpeed = 0.0F;
                        if (activityHelper != null)
                        {
                            activityHelper.clearPositions();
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
                    final long elapsed = elapsedRealtime - startTime - appSettings.getTrainingIntervalStore().getPausedTime();
                    // Average speed uses realElapsed, which is based on currentTime, while the
                    // broadcast time uses elapsedRealtime. Both subtract the same total paused
                    // time.
                    final long realElapsed = currentTime - startTime - appSettings.getTrainingIntervalStore().getPausedTime();
                    
                    lastDistance = distance;
                    if (activityHelper != null)
                    {
                        actualSpeed = activityHelper.getSpeed();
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
                            final float distanceFactor = activity != null ? activity.getDistanceFactor() : defaultFactor;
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
                    final long intervalAverageHeartRate = appSettings.getTrainingIntervalStore().getIntervalAverageHeartRate();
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
                    final long intervalAverageCadence = appSettings.getTrainingIntervalStore().getIntervalAverageCadence();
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
                    if (appSettings.getCurrentTrainingInterval() != null && appSettings.getCurrentTrainingInterval().isLapBased())
                    {
                        lapTime = appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime);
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
                        if (activity != null)
                        {
                            Log.d(logTag, "ricarico preferenze notifiche vocali");
                            activity.loadAllPreferences();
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
                    final TrainingInterval currentInterval = appSettings.getTrainingIntervalStore().getCurrentInterval();
                    // Intervals are checked only when both the activity and the interval store are
                    // running. Intervals with rhythm 6 never end here.
                    if (currentInterval != null && trainingSession != null && !appSettings.isActivityPaused()
                            && !appSettings.getTrainingIntervalStore().isPaused() && currentInterval.getRhythm() != 6)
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
                                final long elapsedSeconds = appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime) / 1000L;
                                // The comparison uses whole seconds, because integer division
                                // truncates. Example: 59,999 ms counts as 59 seconds and does not
                                // yet end a 60-second interval.
                                if (elapsedSeconds < currentInterval.getTotalSeconds())
                                {
                                    final long intervalElapsed = appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime);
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
                                        elapsedRealtime = appSettings.getTrainingIntervalStore().getIntervalStartTime() +
                                                appSettings.getTrainingIntervalStore().getIntervalPausedTime() +
                                                currentInterval.getTotalSeconds() * 1000L;
                                        Log.d(logTag, "elapsedRealTime reimpostato a: " + elapsedRealtime + " diff: " +
                                                elapsedSeconds + " interval start time: " + appSettings.getTrainingIntervalStore().getIntervalStartTime());
                                    }
                                    intervalEnded = true;
                                    queueSaved = true;
                                }
                            }
                        }
                        else if (activity == null)
                        {
                            Log.w(logTag, "xmlpreference null, impossibile calcolare fine intervallo basato su distanza");
                            intervalEnded = false;
                            queueSaved = false;
                        }
                        else
                        {
                            // fine intervallo basato su distanza
                            final float intervalDistanceDone = appSettings.getTrainingIntervalStore().getIntervalDistance(distance);
                            final float intervalDistance = currentInterval.getDistanceInUnit(activity.getDistanceUnit());
                            // The first test uses distance without the queue. If that alone
                            // reaches the target, the queue is left for the save step and
                            // queueSaved stays false.
                            if (intervalDistanceDone >= intervalDistance)
                            {
                                Log.d(logTag, "intervallo basato su distanza terminato, diff: " + intervalDistanceDone + " interval distance: " + intervalDistance);
                                intervalEnded = true;
                                queueSaved = false;
                            }
                            else if (!(appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance) >= intervalDistance))
                            {
                                // annuncio una sola volta l'avvicinarsi della fine dell'intervallo
                                final float distanceLeft = intervalDistance - intervalDistanceDone;
                                // The approaching-end announcement is made once per interval, when
                                // the distance left is positive and no larger than
                                // getAverageSpeed(0). countdownStarted blocks any repeat.
                                if (distanceLeft > 0.0F && !countdownStarted && distanceLeft <= getAverageSpeed(0))
                                {
                                    countdownStarted = true;
                                    announceIntervalDistance(activity.getDistanceUnit());
                                    announceLap();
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
                                        appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance) + " interval distance: " + intervalDistance);
                                intervalEnded = true;
                                queueSaved = true;
                            }
                        }
                        
                        if (intervalEnded)
                        {
                            releaseToneGenerator(false);
                            // The end time leaves out all paused time of the activity. It shares
                            // its time base with the lap and repetition records below.
                            final long intervalEnd = elapsedRealtime - appSettings.getTrainingIntervalStore().getPausedTime();
                            // The index is 0-based, so the number recorded is one higher. Example:
                            // index 0 is stored as repetition 1.
                            final int repetitionNumber = trainingSession.getRepetitionIndex() + 1;
                            boolean lapsCompleted;
                            boolean detailsChanged;
                            if (intervalType == 2)
                            {
                                // intervallo a giri: registro il giro terminato
                                final int laps = currentInterval.getLapsOfType(repetitionNumber).size() + 1;
                                // The new lap number is the count of laps already recorded for
                                // this repetition plus one. Example: 2 stored laps make this lap
                                // 3.
                                final long lapElapsed = appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime);
                                final LapInterval lapInterval = new LapInterval();
                                lapInterval.setRepetitionNumber(repetitionNumber);
                                lapInterval.setLapEndDateTime(intervalEnd);
                                lapInterval.setLapPausedTime(appSettings.getTrainingIntervalStore().getPausedTime());
                                lapInterval.setLapStartDateTime(appSettings.getTrainingIntervalStore().getIntervalStartTime());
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
                                repetition.setRepetitionPausedTime(appSettings.getTrainingIntervalStore().getPausedTime());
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
                                        "_id=" + appSettings.getTrainingIntervalStore().getActivityId(), null);
                            }
                            
                            final int rhythm = currentInterval.getRhythm();
                            // Rhythm 4 updates and announces the interval speed only outdoors and
                            // for types other than 3. Rhythm 5 adds the interval heart rate, and
                            // rhythms up to 3 announce the speed only.
                            if (rhythm == 4)
                            {
                                if (!indoor && intervalType != 3)
                                {
                                    updateIntervalSpeed();
                                    if (activity != null)
                                    {
                                        announceIntervalSpeed(activity.getDistanceUnit(), intervalType, true);
                                    }
                                }
                            }
                            else if (rhythm == 5)
                            {
                                if (activity != null)
                                {
                                    announceIntervalSpeed(activity.getDistanceUnit(), intervalType, false);
                                }
                                final long intervalHeartRate = appSettings.getTrainingIntervalStore().getIntervalAverageHeartRate();
                                if (intervalHeartRate > 0L && extraSettings != null)
                                {
                                    announceHeartRate(intervalHeartRate, 1, true);
                                }
                            }
                            else if (rhythm <= 3 && activity != null)
                            {
                                announceIntervalSpeed(activity.getDistanceUnit(), intervalType, false);
                            }
                            // The next interval starts after the announcements, using the possibly
                            // snapped end time. That way no time is lost or gained between
                            // intervals.
                            advanceInterval(elapsedRealtime);
                        }
                    }
                    
                    // cool down: se scaduto termino l'allenamento, altrimenti aggiorno il tempo rimanente
                    if (appSettings.getTrainingIntervalStore().isCoolDownActive() && trainingSession != null && !appSettings.isActivityPaused())
                    {
                        final long elapsedSeconds = appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime) / 1000L;
                        // The cool-down length is stored in minutes, so it is converted to seconds
                        // here. Example: 5 becomes 300.
                        final long coolDownSeconds = trainingSession.getCoolDown() * 60L;
                        if (elapsedSeconds >= coolDownSeconds)
                        {
                            final String averageSpeedSpeech = announceAverageSpeed(activity.getDistanceUnit(), true);
                            appSettings.getTrainingIntervalStore().setCoolDownActive(false);
                            Log.d(logTag, "cool down terminato, diff: " + elapsedSeconds + " cool down seconds: " + coolDownSeconds);
                            if (trainingSession.getExecutedCoolDown() != null)
                            {
                                trainingSession.getExecutedCoolDown().setEndTime(elapsedRealtime);
                                trainingSession.getExecutedCoolDown().setPausedTime(appSettings.getTrainingIntervalStore().getIntervalPausedTime());
                                trainingSession.getExecutedCoolDown().setEndCalories((int) calories);
                                trainingSession.getExecutedCoolDown().setEndDistance(distance);
                                trainingSession.getExecutedCoolDown().setHeartRateSum(appSettings.getTrainingIntervalStore().getIntervalHeartRateSum());
                                trainingSession.getExecutedCoolDown().setHeartRateCount(appSettings.getTrainingIntervalStore().getIntervalHeartRateCount());
                                trainingSession.getExecutedCoolDown().setCadenceSum(appSettings.getTrainingIntervalStore().getIntervalCadenceSum());
                                trainingSession.getExecutedCoolDown().setCadenceCount(appSettings.getTrainingIntervalStore().getIntervalCadenceCount());
                                trainingSession.getExecutedCoolDown().setEndSteps(steps);
                            }
                            else
                            {
                                Log.w(logTag, "executed cool down null, lo reimposto adesso");
                                final PrePostActivityInterval executedCoolDown = new PrePostActivityInterval();
                                executedCoolDown.setPausedTime(appSettings.getTrainingIntervalStore().getIntervalPausedTime());
                                executedCoolDown.setEndTime(elapsedRealtime);
                                executedCoolDown.setStartTime(appSettings.getTrainingIntervalStore().getIntervalStartTime());
                                executedCoolDown.setStartCalories((int) appSettings.getTrainingIntervalStore().getIntervalStartCalories());
                                executedCoolDown.setStartDistance(appSettings.getTrainingIntervalStore().getIntervalStartDistance());
                                executedCoolDown.setStartSteps(appSettings.getTrainingIntervalStore().getIntervalStartSteps());
                                executedCoolDown.setEndCalories((int) calories);
                                executedCoolDown.setEndDistance(distance);
                                executedCoolDown.setEndSteps(steps);
                                executedCoolDown.setHeartRateSum(appSettings.getTrainingIntervalStore().getIntervalHeartRateSum());
                                executedCoolDown.setHeartRateCount(appSettings.getTrainingIntervalStore().getIntervalHeartRateCount());
                                executedCoolDown.setCadenceCount(appSettings.getTrainingIntervalStore().getIntervalCadenceCount());
                                executedCoolDown.setCadenceSum(appSettings.getTrainingIntervalStore().getIntervalCadenceSum());
                                trainingSession.setExecutedCoolDown(executedCoolDown);
                            }
                            Log.d(logTag, "salvo nel db il cool down eseguito");
                            final ContentValues coolDownValues = new ContentValues();
                            coolDownValues.put("training_session_details", trainingSession.toJsonString());
                            getContentResolver().update(RunGpsContentProvider.ACTIVITIES_URI, coolDownValues,
                                    "_id=" + appSettings.getTrainingIntervalStore().getActivityId(), null);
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
                                appSettings.setCurrentTrainingInterval((TrainingInterval) null, getApplicationContext());
                                if (activity != null && activity.isVocalTrainerEnabled())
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
                                if (activity != null && activity.isVocalTrainerEnabled())
                                {
                                    final boolean notify = activity.isRemainingInterval();
                                    // When a training is active, its setting overrides the general
                                    // preference.
                                    if (activeTraining != null ? activeTraining.isRemainingInterval() : notify)
                                    {
                                        Log.d(logTag, "annuncio tempo rimanente alla fine del cool-down, minuti: " + minutes + " diff: " + elapsedSeconds);
                                        final String speech = getString(R.string.speech_cool_down_end,
                                                getResources().getQuantityString(R.plurals.numberOfMinutes, minutes,
                                                        Integer.valueOf(minutes)));
                                        speakMessage(speech);
                                    }
                                }
                            }
                            final long timeRemaining = coolDownSeconds * 1000L - appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime);
                            announceRemainingTime(timeRemaining);
                        }
                    }
                    
                    // warm-up: se scaduto passo al primo intervallo, altrimenti aggiorno il tempo rimanente
                    if (appSettings.getTrainingIntervalStore().isWarmUpActive() && trainingSession != null && !appSettings.isActivityPaused())
                    {
                        final long elapsedSeconds = appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime) / 1000L;
                        final long warmUpSeconds = trainingSession.getWarmUp() * 60L;
                        if (elapsedSeconds >= warmUpSeconds)
                        {
                            Log.d(logTag, "warm-up terminato, diff: " + elapsedSeconds + " warm-up seconds: " + warmUpSeconds + " elapsedRealTime: " + elapsedRealtime);
                            releaseToneGenerator(false);
                            announceAverageSpeed(activity.getDistanceUnit(), false);
                            appSettings.getTrainingIntervalStore().setWarmUpActive(false);
                            // se il warm-up e' terminato con al massimo 2 secondi di ritardo
                            // reimposto il tempo alla durata esatta del warm-up
                            if (elapsedSeconds - warmUpSeconds <= 2L)
                            {
                                // As for intervals, a warm-up that ended at most 2 seconds late is
                                // stamped at its exact planned end. Its record and the start of
                                // the first interval then line up.
                                elapsedRealtime = appSettings.getTrainingIntervalStore().getIntervalStartTime() +
                                        appSettings.getTrainingIntervalStore().getIntervalPausedTime() +
                                        warmUpSeconds * 1000L;
                                Log.d(logTag, "elapsedRealTime reimpostato a: " + elapsedRealtime + " diff: " + elapsedSeconds
                                        + " interval start time: " + appSettings.getTrainingIntervalStore().getIntervalStartTime());
                            }
                            
                            final PrePostActivityInterval executedWarmUp = new PrePostActivityInterval();
                            executedWarmUp.setEndTime(elapsedRealtime);
                            executedWarmUp.setPausedTime(appSettings.getTrainingIntervalStore().getIntervalPausedTime());
                            executedWarmUp.setStartTime(appSettings.getTrainingIntervalStore().getIntervalStartTime());
                            executedWarmUp.setStartDistance(appSettings.getTrainingIntervalStore().getIntervalStartDistance());
                            executedWarmUp.setStartSteps(appSettings.getTrainingIntervalStore().getIntervalStartSteps());
                            executedWarmUp.setEndDistance(distance);
                            executedWarmUp.setStartCalories((int) appSettings.getTrainingIntervalStore().getIntervalStartCalories());
                            executedWarmUp.setEndCalories((int) calories);
                            executedWarmUp.setEndSteps(steps);
                            executedWarmUp.setHeartRateSum(appSettings.getTrainingIntervalStore().getIntervalHeartRateSum());
                            executedWarmUp.setHeartRateCount(appSettings.getTrainingIntervalStore().getIntervalHeartRateCount());
                            executedWarmUp.setCadenceSum(appSettings.getTrainingIntervalStore().getIntervalCadenceSum());
                            executedWarmUp.setCadenceCount(appSettings.getTrainingIntervalStore().getIntervalCadenceCount());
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
                                    "_id=" + appSettings.getTrainingIntervalStore().getActivityId(), null);
                            
                            // il prossimo intervallo diventa quello corrente
                            final TrainingInterval nextInterval = trainingSession.nextInterval(null, false);
                            // With null as the argument, the session is asked for its first
                            // interval. The interval counters are reset only when one exists.
                            if (nextInterval != null)
                            {
                                if (activity != null && activity.isVocalTrainerEnabled())
                                {
                                    speakMessage(nextInterval.speechText(RunGpsService.this, false, activity.getDistanceUnit()));
                                }
                                appSettings.getTrainingIntervalStore().setIntervalStartDistance(distance);
                                appSettings.getTrainingIntervalStore().setIntervalStartSteps(steps);
                                appSettings.getTrainingIntervalStore().setIntervalStartTime(elapsedRealtime);
                                appSettings.getTrainingIntervalStore().setIntervalPausedTime(0L);
                                countdownStarted = false;
                                appSettings.getTrainingIntervalStore().setIntervalStartCalories(calories);
                                Log.d(logTag, "interval start distance reimpostato a: " + appSettings.getTrainingIntervalStore().getIntervalStartDistance() +
                                        " interval start time reimpostato a: " + appSettings.getTrainingIntervalStore().getIntervalStartTime() +
                                        " interval paused time reimpostato a zero, interval start calories: " +
                                        appSettings.getTrainingIntervalStore().getIntervalStartCalories() +
                                        " interval start steps: " + appSettings.getTrainingIntervalStore().getIntervalStartSteps());
                                appSettings.getTrainingIntervalStore().resetInterval();
                            }
                            else
                            {
                                Log.w(logTag, "impossibile ricavare intervallo su fine warmup");
                            }
                            // The current interval is set even when it is null. The one after it
                            // is also computed from it.
                            appSettings.setCurrentTrainingInterval(nextInterval, getApplicationContext());
                            appSettings.setNextTrainingInterval(trainingSession.nextInterval(nextInterval, false), RunGpsService.this);
                        }
                        else
                        {
                            // ogni minuto annuncio il tempo rimanente
                            if (elapsedSeconds % 60L == 0L && elapsedSeconds > 0L)
                            {
                                final int minutes = (int) ((warmUpSeconds - elapsedSeconds) / 60L);
                                if (activity != null && activity.isVocalTrainerEnabled())
                                {
                                    final boolean notify = activity.isRemainingInterval();
                                    if (activeTraining != null ? activeTraining.isRemainingInterval() : notify)
                                    {
                                        Log.d(logTag, "annuncio tempo rimanente alla fine del warm-up, minuti: " + minutes + " diff: " + elapsedSeconds);
                                        final String speech = getString(R.string.speech_warm_up_end,
                                                getResources().getQuantityString(R.plurals.numberOfMinutes, minutes,
                                                        Integer.valueOf(minutes)));
                                        speakMessage(speech);
                                    }
                                }
                            }
                            final long timeRemaining = warmUpSeconds * 1000L - appSettings.getTrainingIntervalStore().getIntervalElapsed(elapsedRealtime);
                            announceRemainingTime(timeRemaining);
                        }
                    }
                    
                    // notifiche vocali, segnalando se il segnale gps manca da piu' di 8 secondi
                    if (SystemClock.elapsedRealtime() - appSettings.getLastLocationTime() > 8000L
                            && !appSettings.getTrainingIntervalStore().isPaused())
                    {
                        // When GPS has been silent for over 8 seconds and the interval store is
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
                                && !appSettings.getTrainingIntervalStore().isPaused())
                        {
                            checkDistanceNotify(true, lastDistance);
                        }
                        else
                        {
                            checkDistanceNotify(false, lastDistance);
                        }
                    }
                    checkHeartRateNotify(elapsedRealtime);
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
                            appSettings.getTrainingIntervalStore().setStepCounterStart(stepCounterStart, getApplicationContext());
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
                            if (appSettings.getTrainingIntervalStore().getStepCounterStart() != stepCounterStart)
                            {
                                appSettings.getTrainingIntervalStore().setStepCounterStart(stepCounterStart, getApplicationContext());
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
}
