package it.brivira.rungpstracker;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import it.brivira.rungpstracker.model.HeartRateGattAttributes;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model.data.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.storage.StorageHelper;
import it.brivira.rungpstracker.utils.CadenceGattAttributes;
import it.brivira.rungpstracker.utils.GoalsUpdateTask;
import it.brivira.rungpstracker.utils.NotificationHelper;
import it.brivira.rungpstracker.utils.TrainingPlanUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Servizio che gestisce le posizioni GPS, i sensori e le attività in corso
 */
public class RunGpsService extends Service {

  private static final String logTag; // Tag utilizzato per stampare messaggi su logcat
  private static final Handler mainHandler;
  private final IBinder binder = new LocalBinder();
  private final AppState appSettings = AppState.getInstance();
  private boolean inForeground = false;
  private AppPreferences activity;
  private StorageHelper storageHelper;
  private com.google.android.gms.location.b_2 locationClient;
  private PowerManager.WakeLock wakeLock = null;
  private NotificationHelper helperUtils; // Helper con funzioni comuni per le notifiche
  private TrainingDetails trainingSession = null; // Sessione corrente di allenamento
  private long startTime = 0;
  private long pauseTime = 0;
  private float distance = 0; // Distanza dell'attività in corso
  private final AtomicInteger heartRate = new AtomicInteger(0);
  private final AtomicInteger cadence = new AtomicInteger(0);
  private int heartRateLastState = -1; // Ultima frequenza cardiaca notificata
  private int cadenceLastState = -1; // Ultima cadenza notificata
  private float accumulatedDistance = 0;
  private final ArrayList<Location> locations = new ArrayList<>();
  private ExecutorService dbExecutor = null;
  private ExecutorService backgroundExecutor = null;
  private float lastDistanceNotify = 0;
  private long lastAltitudeNotify = 0;
  private long lastPositionTime = 0;
  private BluetoothGatt heartRateGatt = null;
  private BluetoothGatt cadenceGatt = null;
  private final AtomicInteger heartRateReadings = new AtomicInteger(0);
  private int lastCrankRevolutions;
  private int lastCrankEventTime;
  private AntPlusBikeCadencePcc cadencePcc = null;
  private long lastHeartRateTime;
  private long cadenceConnectTime;
  private long executedTrainingId = -1;
  private ToneGenerator toneGenerator;
  private MediaSessionCompat mediaSession;
  private final AtomicBoolean destroying;
  private long lastSampleTime;
  private SpeedTracker activityHelper;
  private final Runnable activitiesCacheUpdater;
  private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver;

  private void postRunActivities(long activityId, long timeDiff, double calories, float distance, boolean avoidShowJournal, int steps) {
    Log.d(logTag, "eseguo post run activities, id: " + String.valueOf(activityId) + " timeDiff: " + String.valueOf(timeDiff) + " calories: " + String.valueOf(calories) + " distance: " + String.valueOf(distance) + " steps: " + String.valueOf(steps));

    // With no preferences loaded the share screen opens by default and the journal does not.
    // Sharing wins over the journal when both are enabled.
    boolean share = true, showJournal = false;
    if (activity != null) {
      activity.clearActivityCache();
      activity.clearIntervalCache();

      // Controllo se abilitare navigazione automatica a journal detail o schermata condivisione
      activity.refresh();
      share = activity.isAutoShareEnabled();
      showJournal = activity.isAutoJournalEnabled();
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
        // With startup mode 1, the journal detail opens only on Android O and later.
        if (this.appSettings.getStartupMode(this) != 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Intent intent = new Intent(this, JournalDetailActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("ElementId", activityId);
          startActivity(intent);
        }
      }
    }

    // Annuncio record
    announceRecords(true, timeDiff, calories, distance, steps);

    // Delego l'aggiornamento dell'activity cache al thread che si occupa di database
    if (dbExecutor != null) {
      // Eseguo aggiornamento activities cache
      dbExecutor.execute(activitiesCacheUpdater);

      // Eventuale backup automatico del database
      if (activity != null && activity.isAutoBackupEnabled()) {
        Log.d(logTag, "effettuo backup automatico del db");
        dbExecutor.execute(new DatabaseBackupTask());
      } else {
        Log.d(logTag, "non necessario effettuare backup automatico del db");
      }
    } else {
      Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache e verificare auto backup");
    }
  }

  public void updateGoals(ActivityRecord record, boolean recalculate, long activityId, boolean notifyUser) {
    if (dbExecutor != null) {
      dbExecutor.execute(new GoalsUpdateTask(record, this, recalculate, activityId, notifyUser));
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
            appSettings.getActivePlanManager().setActivePlan(-1L, null, false, getApplicationContext());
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
                  NotificationCompat.Builder builder = helperUtils.buildNotification(getString(R.string.workout_plan_completed), getString(R.string.workout_plan_completed_msg));
                  builder.setContentIntent(pendingIntent);
                  helperUtils.show(6, builder);

                  // Annuncia tts
                  if (activity != null && activity.isWorkoutPlanVoiceEnabled()) {
                    speakMessage(getString(R.string.workout_plan_completed));
                  }
                }
              });
            }
          }

          // Runs whether or not the plan turned out to be complete.
          TaskIntentService.startTask(getApplicationContext(), 2);
        }
      });
    }
  }

  /**
   * Metodo chiamato per annullare un'attività in corso
   */
  public void cancelActivity() {

    // Interrompo eventuale speech
    this.appSettings.stopSpeech();

    updateMediaSessionState(0);

    // Cancello step listener se necessario
    this.unregisterStepListener();

    // Cancello in database la corsa corrente
    if (appSettings.getActivityState().getActivityId() > 0) {
      ContentResolver resolver = getContentResolver();
      // The activity row and its positions are deleted by the same id.
      String where = "_id=" + this.appSettings.getActivityState().getActivityId();
      resolver.delete(RunGpsContentProvider.ACTIVITIES_URI, where, null);
      resolver.delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + this.appSettings.getActivityState().getActivityId(), null);

      Log.d(logTag, "activity con id: " + this.appSettings.getActivityState().getActivityId() + " cancellata");
    } else {
      Log.w(logTag, "impossibile cancellare activity con id non valido: " + this.appSettings.getActivityState().getActivityId());
    }

    // Aggiorno settings dell'applicazione
    trainingSession = null;
    // Clears the in-memory state of the cancelled activity so that a new one starts from zero.
    this.appSettings.setCurrentInterval((TrainingInterval) null, (Context) null);
    this.appSettings.getActivityState().setActivityId(-1);
    distance = 0;
    lastPositionTime = 0;
    executedTrainingId = -1;
    moveToBackground();
    appSettings.resetActivity();
    if (activityHelper != null) {
      activityHelper.reset();
    }

    // Notifico interfaccia
    Intent intent = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
    intent.putExtra("activityEnded", 1);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void refreshActivityCache() {
    appSettings.getActivePlanManager().reload(getApplicationContext());
  }


  private NotificationCompat.Builder buildForegroundNotification() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = helperUtils.buildRecordingNotification();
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


  private void setCurrentActivityId(long activityId) {
    this.appSettings.setSpeechPosition(activityId);
  }


  private void reinitTts() {
    this.appSettings.initSpeech(this);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public void pairHeartRateDevice() {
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
  public void pairCadenceDevice() {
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

    if (!CadenceGattAttributes.CSC_MEASUREMENT.equals(characteristic.getUuid())) {
      return;
    }

    byte[] bytes = characteristic.getValue();
    if (bytes != null && bytes.length != 0) {
      byte flags = bytes[0];
      // Se presenti i dati di velocita' (4 + 2 byte) i dati di cadenza seguono questi
      int pos = (flags & 1) != 0 ? 7 : 1;
      // cadence
      if ((flags & 2) != 0) {
        int val2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        pos += 2;
        int val3 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, pos);
        // An unchanged crank event time means no new pedal stroke since the last packet. Cadence
        // stays as it was until 8.5 s pass without a new event, then drops to 0.
        if (lastCrankEventTime == val3) {
          if (SystemClock.elapsedRealtime() - cadenceConnectTime > 8500)
            cadence.set(0);
          return;
        }
        // Refreshed only on a new crank event, so this is the reference time for the 8.5 s timeout
        // above.
        cadenceConnectTime = SystemClock.elapsedRealtime();
        if (lastCrankRevolutions >= 0) {
          // Tempo dell'evento espresso in 1/1024 di secondo
          float timeDiff;
          // Both counters are 16-bit and wrap around, so a smaller new value is taken as a
          // rollover, not a negative difference.
          if (val3 < lastCrankEventTime)
            timeDiff = (val3 + 0xFFFF - lastCrankEventTime) / 1024.0f;
          else
            timeDiff = (val3 - lastCrankEventTime) / 1024.0f;
          int spinDiff;
          if (val2 < lastCrankRevolutions)
            spinDiff = 0xFFFF + val2 - lastCrankRevolutions;
          else
            spinDiff = val2 - lastCrankRevolutions;
          // With no new revolutions the cadence is left unchanged. timeDiff cannot be zero here
          // because equal event times already returned above.
          if (spinDiff > 0) {
            // Revolutions per minute from revolutions over seconds. For example, revolutions going
            // from 100 to 102 while the event time goes from 2048 to 3072 gives 1024/1024 = 1.0 s,
            // so 2 * 60 / 1.0 = 120.
            cadence.set(Math.round(spinDiff * 60.0f / timeDiff));
            // The cadence is broadcast only when it differs from the last value sent;
            // resetLastCadence sets the last value to -1 to force a resend.
            if (appSettings.isCadenceMonitorActive() && cadenceLastState != cadence.get()) {
              Intent intent = new Intent("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE");
              intent.putExtra("it.brivira.rungpstracker.cadencemonitor.EXTRA_DATA", cadence.get());
              LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
              cadenceLastState = cadence.get();
            }
          }
        }
        // The current counters become the baseline for the next packet, even when spinDiff was 0.
        lastCrankEventTime = val3;
        lastCrankRevolutions = val2;
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void onHeartRateCharacteristic(BluetoothGattCharacteristic characteristic) {
    if (characteristic == null) {
      return;
    }

    if (!HeartRateGattAttributes.HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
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
    if (appSettings.isHeartRateMonitorActive() && heartRateLastState != heartRate.get()) {
      Intent intent = new Intent("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE");
      intent.putExtra("it.brivira.rungpstracker.heartratemonitor.EXTRA_DATA", heartRate.get());
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
      heartRateLastState = heartRate.get();
    }
  }

  /**
   * -1 never matches a real reading, so the next heart rate is always broadcast again.
   */
  public void resetLastHeartRate() {
    // Resetto variabile per permettere di notificare di nuovo l'ultimo heart rate
    heartRateLastState = -1;
  }

  public void resetLastCadence() {
    // Resetto variabile per permettere di notificare di nuovo l'ultima cadenza
    cadenceLastState = -1;
  }

  private void subscribeCadenceEvents() {
    cadencePcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {
      @Override
      public void onNewCalculatedCadence(final long estTimestamp,
                                         final EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence) {
        cadence.set(calculatedCadence.intValue());
        cadenceConnectTime = SystemClock.elapsedRealtime();
        if (appSettings.isCadenceMonitorActive() && cadenceLastState != cadence.get()) {
          Intent intent = new Intent("it.brivira.rungpstracker.cadencemonitor.ACTION_CADENCE_DATA_AVAILABLE");
          intent.putExtra("it.brivira.rungpstracker.cadencemonitor.EXTRA_DATA", cadence.get());
          LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent);
          cadenceLastState = cadence.get();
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

        if (appSettings.isHeartRateMonitorActive() && heartRateLastState != computedHeartRate) {
          Intent intent = new Intent("it.brivira.rungpstracker.heartratemonitor.ACTION_HEART_RATE_DATA_AVAILABLE");
          intent.putExtra("it.brivira.rungpstracker.heartratemonitor.EXTRA_DATA", heartRate.get());
          LocalBroadcastManager.getInstance(RunGpsService.this).sendBroadcast(intent);
          heartRateLastState = heartRate.get();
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
    }

    boolean hasOS19 = false;
    boolean noRegisterStepDetector = false;
    if (this.activity != null && this.appSettings.isStepTrackingAvailable()) {
      hasOS19 = activity.isStepTrackingEnabled();
      // Indica se non usare lo step counter
      noRegisterStepDetector = (this.appSettings.isStepCounterPreferenceEnabled()) ? activity.isStepCounterDisabled() : false;
    }

    // Eventuale forzatura del tracciamento passi: 0 disabilitato, 1 abilitato
    int result = this.appSettings.getStepTrackingMode();
    // A forced mode of 0 or 1 overrides the user preference; any other value keeps the preference.
    if (result == 0) {
      hasOS19 = false;
    } else if (result == 1) {
      hasOS19 = true;
    }

    if (!hasOS19) {
      Log.d(logTag, "tracciamento passi non abilitato");
      return;
    }

    // The step counter is tried first. The step detector below is used only if the counter could
    // not be registered.
    if (appSettings.hasStepCounter() && !noRegisterStepDetector) {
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

  public class LocalBinder extends Binder {
    RunGpsService getService() {
      // Restituisce questa istanza del servizio per permettere ai client di chiamarne i metodi pubblici
      return RunGpsService.this;
    }
  }

  private class LocationUpdateTask implements Runnable {
    private final Location location;
    private final Double altitude;
    private final long elapsedRealtime;

    /**
     * Altitude is averaged over the collected samples before the position is saved.
     */
    public LocationUpdateTask(Location location, ArrayList<Double> averageAltitude, long elapsedRealtime) {
      this.location = location;
      this.altitude = TrackerUtils.averageAltitude(averageAltitude, false);

      // A positive timestamp is the fix's own elapsed-realtime time; otherwise the current time is
      // used. In both cases the stored time is relative to the activity start.
      if (elapsedRealtime > 0) {
        this.elapsedRealtime = elapsedRealtime - appSettings.getActivityState().getStartElapsedTime();
      } else {
        this.elapsedRealtime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getStartElapsedTime();
      }
    }

    public LocationUpdateTask(Location location, Double altitude, long elapsedRealtime) {
      this.location = location;
      this.altitude = altitude;

      if (elapsedRealtime > 0) {
        this.elapsedRealtime = elapsedRealtime - appSettings.getActivityState().getStartElapsedTime();
      } else {
        this.elapsedRealtime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getStartElapsedTime();
      }
    }

    @Override
    public void run() {
      savePosition(this.location, elapsedRealtime, this.altitude);
    }
  }

  /**
   * Task eseguito in background per ottimizzare e consolidare il database
   */
  private class DatabaseMaintenanceTask implements Runnable {

    @Override
    public void run() {
      // The flag is cleared in finally, so it is cleared even when the vacuum fails. The
      // maintenance time is saved only when the vacuum succeeds.
      appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
      try {
        ContentResolver resolver = getContentResolver();
        Log.d(logTag, "inizio vacuum rungps content provider");
        resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
        Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
        editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
        editor.apply();
        Log.d(logTag, "setting aggiornato");
      } catch (Exception e) {
        Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
      } finally {
        appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
      }
    }

  }

  private class CleanExecutedTrainingsTask implements Runnable {
    @Override
    public void run() {
      ContentResolver resolver = getContentResolver();
      try {
        // Failures are only logged, so the caller is not interrupted.
        resolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
      } catch (Exception e) {
        Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
      }
    }
  }

  private class ApplicationInitTask implements Runnable {
    @Override
    public void run() {
      appSettings.loadProfiles(getApplicationContext());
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

  private class TtsDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(logTag, "dati tts installati");

      // Speech is reinitialised only when the speech settings report that it is needed.
      if (appSettings.getSpeechSettings().needsReinit()) {
        // All'installazione dei dati tts ri-inizializzo anche tts
        Log.d(logTag, "reinizializzo tts dopo installazione dati");
        reinitTts();
      } else {
        Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
      }
    }
  }

}
