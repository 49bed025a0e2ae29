/*
 * An Android Service that holds the state of a run in progress: distance, elevation, speed,
 * calories, heart-rate sum and timing values, along with the location client and Bluetooth
 * handles. Three inner classes act on this state through the enclosing instance. A Runnable saves
 * the run and turns any exception into a warning log. Two broadcast receivers respond to newly
 * installed speech data and to a locale change by reinitialising text-to-speech.
 */
package it.brivira.rungpstracker;
// Leftover of RunGpsService: repeats, in another form, of members RunGpsService.java holds. Out of the build.

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingInterval;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class RunGpsService extends Service {
	private static final String logTag;
	private static final Handler mainHandler;

	private boolean autoPauseEnabled;
	private AppPreferences activity;

	// provider data per google api
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;

	// play services api client
	private com.google.android.gms.common.api.f apiClient;

	// condizioni di running correnti
	private long startTime = 0;

	private float distance = 0;
	private float lastDistance = 0;
	private double calories = 0;

	private float averageSpeed = 0;
	private float accumulatedDistance = 0;
	private float accumulatedElevation = 0;

	/**
	 * Altitude is kept in an AtomicLong so that different threads can read and replace it without
	 * locking.
	 */
	private AtomicLong altitude = new AtomicLong(0);
	private float actualSpeed = 0;

	private long executedTrainingId = -1;

	private long globalHeartRateSum = 0;

	private long lastPositionTime = 0;
	private long currentTime = 0;

	private AtomicBoolean bleScanning;
	private BluetoothGattCallback cadenceGattCallback2;

	/**
	 * Wraps saveRunToDatabase for an executor. Catching every Exception stops a failed save from
	 * escaping run(). Only the exception message is logged, not the stack trace.
	 */
	private class RunningDataUpdateTask implements Runnable {
		@Override
		public void run() {
			try {
				saveRunToDatabase();
			} catch (Exception e) {
				Log.w(logTag, "eccezione aggiornamento running data: " + e.getMessage());
			}
		}
	}

	private class TtsDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(logTag, "dati tts installati");
			// Text-to-speech is reinitialised only when the speech settings report needsReinit().
			// Otherwise the engine is left alone and only a debug line is written.
			if (appSettings.getSpeechSettings().needsReinit()) {
				Log.d(logTag, "reinizializzo tts dopo installazione dati");
				reinitTts();
			}
			else
				Log.d(logTag, "dati tts ok, non necessario reinizializzare tts");
		}
	}

	/**
	 * Broadcast receiver per la rilevazione del cambio lingua nelle impostazioni.
	 *
	 * Su modifica del locale forza la reinizializzazione del tts e aggiorna delle cache con
	 * le traduzioni dinamiche (ad es. le attività).
	 */
	private class LocaleChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The new locale is read from the enclosing Service's resources, not from the received
			// intent.
			Log.d(logTag, "locale changed, nuovo locale: " + getResources().getConfiguration().locale.toString());
			// This runs before the appSettings null check, so text-to-speech is reinitialised even
			// when the settings are not loaded.
			reinitTts();

			if (appSettings != null) {
				// Interval types are reloaded, reset and then loaded again with the receiver's
				// context, always in this order.
				appSettings.reloadIntervalTypes(context);
				appSettings.resetIntervalTypes(context);
				appSettings.loadIntervalTypes(context);

				// The activities cache refresh is handed to dbExecutor instead of running in
				// onReceive. If the executor is null, the refresh is skipped with a warning, and
				// the cache stays as it was until a later update.
				if (dbExecutor != null)
					dbExecutor.execute(activitiesCacheUpdater);
				else
					Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache su modifica lingua");
			}
		}
	}
}
