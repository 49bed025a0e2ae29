package it.brivira.rungpstracker;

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

	private final IBinder binder = new LocalBinder();

	private boolean autoPauseEnabled;

	private final AppState appSettings = AppState.getInstance();
	private AppPreferences activity;

	private PowerManager.WakeLock wakeLock = null;

	// notifiche locali da modalita' gestori al service
	private LocalIntentReceiver localBroadcastReceiver;

	private LocaleChangeReceiver localeReceiver;

	private TtsDataReceiver ttsReceiver;

	private BluetoothStateReceiver bluetoothReceiver;

	// provider data per google api
	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;

	// play services api client
	private com.google.android.gms.common.api.f apiClient;

	// condizioni di running correnti
	private long startTime = 0;

	private float distance = 0;
	private float lastDistance = 0;
	private double calories = 0;

	private final AtomicInteger heartRate = new AtomicInteger(0);

	private float averageSpeed = 0;
	private float accumulatedDistance = 0;
	private float accumulatedElevation = 0;

	private AtomicLong altitude = new AtomicLong(0);
	private float actualSpeed = 0;

	private boolean countdownStarted = false;

	private int activityType = 1;

	private boolean autoPaused = false;

	private long executedTrainingId = -1;

	private long globalHeartRateSum = 0;
	private int globalHeartRateNum = 0;

	private int maxHeartRate = 0;
	private Location lastLocation;

	private final ArrayList<Location> locations = new ArrayList<Location>();
	private ExecutorService dbExecutor = null;
	private ExecutorService backgroundExecutor = null;

	private float lastDistanceNotify = 0;

	private long lastStartTime = 0;

	private long lastPositionTime = 0;
	private long lastLocationTime = 0;
	private long currentTime = 0;

	private BluetoothAdapter bluetoothAdapter = null;

	private BluetoothGatt heartRateGatt = null;
	private String heartRateAddress = null;

	private BluetoothGatt cadenceGatt = null;

	private AntPlusBikeCadencePcc cadencePcc = null;
	private PccReleaseHandle<AntPlusBikeCadencePcc> cadenceReleaseHandle = null;
	private AsyncScanController<AntPlusBikeCadencePcc> cadenceScanController = null;
	private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> cadenceScanResults = new ArrayList<>();

	private AtomicBoolean bleScanning;

	private BluetoothAdapter.LeScanCallback leScanCallback;
	private BluetoothGattCallback cadenceGattCallback;
	private BluetoothGattCallback cadenceGattCallback2;

	private SpeedTracker activityHelper;

	private MediaSessionCompat mediaSession;

	private ToneGenerator toneGenerator;

	private final AtomicBoolean checkServiceScheduled;
	private final AtomicBoolean heartRateScheduled;
	private final AtomicBoolean destroying;
	private ExecutorService sensorExecutor = null;

	private ProfileSettings activeTraining;

	private void playTone(boolean mute) {
		try {
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(8, ToneGenerator.MAX_VOLUME);
			}

			if (!mute && toneGenerator != null) {
				toneGenerator.startTone(44, 500);
				// startTone returns immediately, so the 600 ms sleep keeps the caller waiting past
				// the 500 ms tone.
				sleepMillis(600L);
			}
		} catch (Exception e) {
			Log.w(logTag, "impossibile riprodurre suono: " + e.getMessage());
		}
	}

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

	private class AppContextInitTask implements Runnable {
		@Override
		public void run() {
			appSettings.loadActiveTrack(getApplicationContext());
		}
	}

	private class TtsDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(logTag, "dati tts installati");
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
			Log.d(logTag, "locale changed, nuovo locale: " + getResources().getConfiguration().locale.toString());
			reinitTts();

			if (appSettings != null) {
				appSettings.reloadIntervalTypes(context);
				appSettings.resetIntervalTypes(context);
				appSettings.loadIntervalTypes(context);

				// The cache update runs on the db executor. It is skipped if the executor is
				// already gone.
				if (dbExecutor != null)
					dbExecutor.execute(activitiesCacheUpdater);
				else
					Log.w(logTag, "dbThreadExecutor null, impossibile aggiornare activities cache su modifica lingua");
			}
		}
	}

	/**
	 * Binder generator per il service
	 */
	public class LocalBinder extends Binder {
		RunGpsService getService() {
			return RunGpsService.this;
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
			cadenceGattCallback = null;
			cadenceGattCallback2 = null;
			leScanCallback = null;
		} catch (Exception e) {
			Log.w(logTag, "eccezione annullamento ble callbacks: " + e.getMessage());
		}

		if (activity != null) {
			activity.release();
			activity = null;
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
		checkServiceScheduled.set(false);
		heartRateScheduled.set(false);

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
				if ((apiClient.d() || apiClient.e()))
					apiClient.c();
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
		if (!appSettings.isLocationUpdatesActive() && !appSettings.isLocationRequested() && !appSettings.isLocationStarted()) {
			Log.w(logTag, "condizioni di attivazione location updates non soddisfatte");
			return;
		}

		if (appSettings.isDataAvailable()) {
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
			if (!appSettings.isIntervalTypesLoaded() && SystemClock.elapsedRealtime() - lastLocationTime > 10 * 60 * 1000) {
				appSettings.setLastLocation((Location)null);
			}

			// Location callbacks go to the calling thread's looper. The success and failure
			// listeners run on dbExecutor and set the flag that stopLocationUpdates checks.
			locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
				.addOnSuccessListener(dbExecutor, new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						Log.d(logTag, "location updates avviato, threadId: " + Thread.currentThread().getId());
						appSettings.setIntervalTypesLoaded(true);
					}})
				.addOnFailureListener(dbExecutor, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.w(logTag, "location updates start failure: " + e.getMessage());
						appSettings.setIntervalTypesLoaded(false);
					}});
		} catch (Exception e) {
			Log.w(logTag, "eccezione avvio location updates: " + e.getMessage());
		}
	}

	void stopLocationUpdates() {
		if (appSettings.isIntervalTypesLoaded()) {
			// Updates stay on while an activity, a request or the map still needs them, except in
			// indoor mode or during destroy.
			if ((appSettings.isLocationUpdatesActive() || appSettings.isLocationRequested() || appSettings.isLocationStarted()) && !appSettings.isDataAvailable() && !destroying.get()) {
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
		appSettings.setIntervalTypesLoaded(false);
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
		if (appSettings.isDataAvailable()) // primo controllo veloce
			return;

		if (appSettings.getTrainingIntervalStore().isCompleted())
			return;

		TrainingInterval interval = appSettings.getTrainingIntervalStore().getCurrentInterval();
		// No pace announcement for intervals of type 3.
		if (interval.getType() == 3)
			return;

		if (activity == null) // niente da controllare, interrompo controlli
			return;

		if (!activity.isVocalTrainerEnabled()) // annunci voce disabilitati
			return;

		float partialLength = appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance);

		long current = SystemClock.elapsedRealtime();
		long partialTime = appSettings.getTrainingIntervalStore().getIntervalTime(current);

		// All three must be nonzero, and partialTime is a divisor just below.
		if (partialTime != 0 && partialLength != 0 && appSettings.getTrainingIntervalStore().getIntervalDistance(distance) != 0) {
			int targetSeconds = interval.getTargetPace();

			// 500 m over 150000 ms gives a rate of 3.33 per second before conversion to seconds
			// per mile or km.
			float rate = 1000 * partialLength / partialTime;
			boolean imperial = (activity != null && activity.getDistanceUnit() == 1);
			float actualRate = imperial ? TrackerUtils.paceSecPerMile(rate) : TrackerUtils.paceSecPerKm(rate);

			// in ogni caso usa per la differenza la versione del valore in secondi
			int diffValue = Math.abs(targetSeconds - (int) actualRate);

			Log.d(logTag, "rate: " + actualRate + " diffRate: " + diffValue + " targetSeconds: " + targetSeconds);

			// These hold minutes and seconds of a value in seconds, despite the names. For
			// example, 330 s gives 5 minutes and 30 seconds. Values of 3600 s or more wrap around.
			long diffHours = diffValue % 3600 / 60;
			long diffMin = diffValue % 60;

			long actualHours = (long) actualRate % 3600 / 60;
			long actualMin = (long) actualRate % 60;

			String preambleRate = "";
			if (actualHours > 0)
				preambleRate += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) actualHours, (int) actualHours);

			if (actualMin > 0) {
				if (actualHours > 0)
					preambleRate += " ";

				preambleRate += getResources().getQuantityString(R.plurals.numberOfSeconds, (int) actualMin, (int) actualMin);
			}

			String diffRate = "";
			if (diffHours > 0)
				diffRate += getResources().getQuantityString(R.plurals.numberOfMinutes, (int) diffHours, (int) diffHours);

			if (diffMin > 0) {
				if (diffHours > 0)
					diffRate += " ";

				diffRate += getResources().getQuantityString(R.plurals.numberOfSeconds, (int) diffMin, (int) diffMin);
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

			if(activity != null && activity.isVocalTrainerEnabled())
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
			if (toBeFinishedSec <= 30 && !countdownStarted) {
				countdownStarted = true;

				announceIntervalTime(toBeFinishedSec);
				announceLap();
			} else if (toBeFinishedSec <= 5) {
				if (activity == null) // niente da controllare
					return;

				if (!activity.isVocalTrainerEnabled()) // annunci disabilitati
					return;

				boolean vocalNotify10 = activity.isRemainingInterval();
				// The training's setting overrides the preference when a training is active.
				if (activeTraining != null)
					vocalNotify10 = activeTraining.hasVocalNotify10();

				if (vocalNotify10)
					speakMessage(String.valueOf(toBeFinishedSec));
			}
		}
	}

	/**
	 * Timeout della coda di posizioni: 1,5 volte il tempo gps, minimo 8,5 secondi.
	 */
	private long getLocationTimeout() {
		if (activity != null) {
			// With a GPS time of 10000 ms the timeout is 15000 ms. With 5000 ms it would be 7500,
			// so the 8500 minimum applies.
			long timeout = 15 * activity.getGpsTime() / 10;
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
		if (activity != null) {
			float weight = activity.getPersonalWeightInUnit();
			float age = activity.getAgeYears();
			int gender = activity.getPersonalGender();

			float trainingWeight = weight;
			if (activeTraining != null) {
				trainingWeight += activeTraining.getExtraWeight(activity.getWeightUnit());
			}

			float kcalFactor = (activity != null ? activity.getKcalFactor() : 1);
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

		float distanceFactor = (activity != null ? activity.getDistanceFactor() : 1);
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
		autoPaused = true;
		double deltaTime;
		float contrib;
		// Straight first-to-last distance is used when the batch is not precise and either auto
		// pause is off or the span is at most 50 m. Otherwise the path is summed hop by hop below,
		// which follows curves but skips jitter.
		if (!precision && (!autoPauseEnabled || !(locations.get(0).distanceTo(locations.get(j)) > 50))) {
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
					double deltaTime2 = (curLocation.getElapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000.0;
					contrib += distFromLast * distanceFactor;
					deltaTime += deltaTime2;
					lastLocation = curLocation;
				}
			}
		}

		// Timestamps are nanoseconds, so deltaTime is in milliseconds. Here accumulatedElevation
		// holds summed milliseconds, not height.
		if (deltaTime > 0) {
			accumulatedElevation += deltaTime;
			accumulatedDistance += contrib;

			// oltre 70 metri accumulati aggiorno la velocita' massima
			if (accumulatedDistance > 70) {
				// Metres per millisecond times 1000 gives m/s. For example, 80 m over 20000 ms
				// gives 4 m/s. Waiting for more than 70 m keeps short noisy spans from setting the
				// maximum.
				float newSpeed = 1000 * accumulatedDistance / accumulatedElevation;

				float maxSpeed = appSettings.getTrainingIntervalStore().getMaxSpeed();
				if(newSpeed > maxSpeed) {
					Log.d(logTag, "max speed " + maxSpeed + "inferiore a actual speed: " + newSpeed + " distance: " + accumulatedDistance + " time: " + accumulatedElevation);

					// limito alla velocita' massima calcolata da activity helper
					if(activityHelper != null) {
						float speed2 = activityHelper.getMaxSpeed();
						if(newSpeed > speed2) {
							Log.w(logTag, "actual speed " + newSpeed + " superiore a max location speed, reimpostato a: " + speed2);

							newSpeed = speed2;
						}
					}

					// Checked again because the clamp above can bring newSpeed back under the
					// stored maximum.
					if (newSpeed > maxSpeed) {
						appSettings.getTrainingIntervalStore().setMaxSpeed(newSpeed);
						Log.d(logTag, "max speed impostato a: " + appSettings.getTrainingIntervalStore().getMaxSpeed());
					}
				}

				accumulatedElevation = 0;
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
		totalTime -= appSettings.getTrainingIntervalStore().getPauseDuration();

		if (totalTime > 0)
			averageSpeed = (float) (1000 * distance / totalTime);
		else
			averageSpeed = 0;

		// Used only when there are no preferences. With age 0 the branch below never takes the
		// heart-rate formula.
		float weight = 80;
		float age = 0;

		int gender = 0;
		if (activity != null) {
			// preferenze
			weight = activity.getPersonalWeightInUnit();

			if (activeTraining != null)
				weight += activeTraining.getExtraWeight(activity.getWeightUnit());

			age = activity.getAgeYears();
			gender = activity.getPersonalGender();
		} else
			Log.w(logTag, "impossibile ricavare peso impostato da preferenze");

		float kcalFactor = (activity != null ? activity.getKcalFactor() : 1);

		double deltaCalories;
		// The heart-rate formula needs a pulse of at least 30, a known age and elapsed time.
		// Otherwise calories come from activity type and speed, or are 0 in indoor mode.
		if (heartRate.get() < 30 || age == 0 || deltaTime == 0) {
			if (appSettings.isDataAvailable()) {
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
}
