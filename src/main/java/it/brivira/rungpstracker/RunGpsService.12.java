/*
 * Holds the state of a GPS tracking session (times, distance, collected positions) and defines
 * background Runnable tasks plus a broadcast receiver that work through the shared appSettings
 * preferences and logTag. The database task asks the content provider to VACUUM and then records
 * when it ran. Another task asks the provider to clean executed trainings, and another loads
 * profiles. The receiver reinitializes text to speech when new data arrives. LocationUpdateTask
 * turns a position's timestamp into time since the training interval started and passes it to
 * savePosition.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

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
  private AppPreferences activity;
  private StorageHelper storageHelper;
  private com.google.android.gms.location.b_2 locationClient; // Sessione corrente di allenamento
  private long startTime = 0;
  private long pauseTime = 0;
  private float distance = 0; // Ultima cadenza notificata
  private float accumulatedDistance = 0;
  private final ArrayList<Location> locations = new ArrayList<>();
  private long lastAltitudeNotify = 0;
  private long lastPositionTime = 0;
  private final AtomicInteger heartRateReadings = new AtomicInteger(0);
  private long executedTrainingId = -1;
  private long lastSampleTime;
  private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver;

  /**
   * Task eseguito in background per ottimizzare e consolidare il database
   */
  private class DatabaseMaintenanceTask implements Runnable {

    @Override
    public void run() {
      // The running flag is set before the provider call and cleared in finally, so it returns to
      // false even when the call throws.
      appSettings.setDbMaintenanceRunning(true, RunGpsService.this);
      try {
        ContentResolver resolver = getContentResolver();
        Log.d(logTag, "inizio vacuum rungps content provider");
        // The provider call is synchronous, so this thread blocks until the VACUUM finishes or
        // fails.
        resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
        Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
        // The timestamp is written only after the call returns normally; on an exception the catch
        // skips it and the previous maintenance time stays stored.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
        editor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
        editor.apply();
        Log.d(logTag, "setting aggiornato");
      } catch (Exception e) {
        // Failures are logged with their message only and not rethrown, so the task ends quietly.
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
        // A failed cleanup is only logged; nothing retries it here.
        resolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
      } catch (Exception e) {
        Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
      }
    }
  }

  private class ApplicationInitTask implements Runnable {
    @Override
    public void run() {
      // Profiles load with the application context rather than the service instance.
      appSettings.loadProfiles(getApplicationContext());
    }
  }

  private class TtsDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(logTag, "dati tts installati");

      // Installing TTS data triggers a reinit only when the speech settings ask for one; otherwise
      // the event is just logged.
      if (appSettings.getSpeechSettings().needsReinit()) {
        // All'installazione dei dati tts ri-inizializzo anche tts
        Log.d(logTag, "reinizializzo tts dopo installazione dati");
        reinitTts();
      } else {
        Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
      }
    }
  }


  private class LocationUpdateTask implements Runnable {
    private final Location location;
    private final Double altitude;
    private final long elapsedRealtime;

    /**
     * Takes a list of altitude samples and stores their average from TrackerUtils, so the run step
     * receives one value.
     */
    public LocationUpdateTask(Location location, ArrayList<Double> averageAltitude, long elapsedRealtime) {
      this.location = location;
      this.altitude = TrackerUtils.averageAltitude(averageAltitude, false);

      // A positive timestamp is used as given; zero or a negative value falls back to the current
      // clock. Both share the elapsedRealtime base, so a start of 10000 ms and a fix at 25000 ms
      // give 15000 ms.
      if (elapsedRealtime > 0) {
        this.elapsedRealtime = elapsedRealtime - appSettings.getTrainingIntervalStore().getStartElapsedTime();
      } else {
        // The fallback reads the clock when the task is built, not when it runs, so any queueing
        // delay does not shift the stored time.
        this.elapsedRealtime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getStartElapsedTime();
      }
    }

    /**
     * Same time logic as the list constructor, but the altitude is already computed and, being a
     * Double, may be null.
     */
    public LocationUpdateTask(Location location, Double altitude, long elapsedRealtime) {
      this.location = location;
      this.altitude = altitude;

      if (elapsedRealtime > 0) {
        this.elapsedRealtime = elapsedRealtime - appSettings.getTrainingIntervalStore().getStartElapsedTime();
      } else {
        this.elapsedRealtime = SystemClock.elapsedRealtime() - appSettings.getTrainingIntervalStore().getStartElapsedTime();
      }
    }

    @Override
    public void run() {
      // Saves the position with the elapsed time and altitude fixed at construction, so a later
      // run does not change them.
      savePosition(this.location, elapsedRealtime, this.altitude);
    }
  }
}
