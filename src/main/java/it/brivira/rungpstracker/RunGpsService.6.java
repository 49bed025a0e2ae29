package it.brivira.rungpstracker;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import it.brivira.rungpstracker.model.SessionManager;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.RunningData;
import it.brivira.rungpstracker.model.data.TrackSummary;
import it.brivira.rungpstracker.model.data.Training;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.utils.NotificationHelper;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service that keeps the live run's totals, saves running data, runs periodic db maintenance and
 * speaks the vocal trainer announcements.
 */
public class RunGpsService extends Service {

    private static final String logTag;

	private int currentMode;

	private NotificationHelper notificationHelper;

	private com.google.android.gms.location.b_2 locationProvider;

	private final IBinder binder = new LocalBinder();

	private final AppSettings appSettings = AppSettings.getInstance();

	private long startTime = 0L;

	private long pauseStartTime = 0L;

	private float distance = 0.0F;

	private float lastDistance = 0.0F;

	private final AtomicInteger heartRate = new AtomicInteger(0);

	private final AtomicInteger cadence = new AtomicInteger(0);

	private float averageSpeed = 0.0F;

	private float currentSpeed = 0.0F;

	private boolean started = false;

	private ExecutorService dbExecutor = null;

	private ExtraSettings extraSettings = null;

	private boolean firstLocationReceived = false;

	private boolean locationReceived = false;

	private final boolean hasStepCounter;

	private final boolean hasBarometer;

	private Location lastLocation;

	private long lastLocationTime;

	private CountDownTimer countDownTimer;

	private TrackSummary trackSummary;

	private final AtomicBoolean stopping;

	private Training activeTraining;

	private SessionManager sessionManager;

	private BluetoothAdapter.LeScanCallback leScanCallback;

	private final Runnable updateRunnable;

	private final Runnable saveRunnable;

	private final Runnable gpsCheckRunnable;

	private final Runnable sensorCheckRunnable;

	private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver;
	
	public float getTotalDistance() {
		return distance;
	}

	
	public long getElapsedTime() {		
		// Realtime since start, minus the total paused time. For example, started 600000 ms ago
		// with 60000 ms paused gives 540000 ms.
		return SystemClock.elapsedRealtime() - startTime - appSettings.getTrainingIntervalStore().getPausedTime(); 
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
	
	/**
	 * Task che inizializza i dati lato applicazione
	 * (es traccia attiva)
	 */
	private class AppContextInitTask implements Runnable {
		
		@Override
		public void run() {
						
			//carica la traccia attiva
			appSettings.loadActiveTrack(getApplicationContext());			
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
	
	
	
	/**
	 * Writes a snapshot of the current running data through the content provider.
	 */
	private void saveRunToDatabase() {
		
		//salva il running data nel db solo se c'e' un'attivita' in esecuzione
		if (appSettings.isLocationUpdatesActive()) {
		
			Log.d(logTag, "inizio salvataggio running data nel db, threadId: " + Thread.currentThread().getId());
			
			RunningData runningData = appSettings.getTrainingIntervalStore();
			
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

	private AppPreferences activity;
	
	private boolean announceLap() {
		
		if (activity == null) return false;
		
		//annuncia i lap 
		boolean announceLaps = activity.isNotifyNextInterval();
		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {			
			announceLaps = activeTraining.hasVocalNotify9();
		}
		
		if (announceLaps) {
			
			TrainingInterval currentTrainingInterval = appSettings.getCurrentTrainingInterval();
			
			if (currentTrainingInterval != null) {
				speakMessage(currentTrainingInterval.speechText(RunGpsService.this, true, activity.getDistanceUnit()));
				
				// true is returned only when a lap message was actually spoken.
				return true;
			}
			
		}
				
		return false;
	}
	
	private AtomicLong altitude  = new AtomicLong(0L);
	
	private void announceAltitude(int distanceUnit) {
		
		// An altitude of 0 is treated as no reading and is not announced.
		if (activity == null || altitude.get() == 0L) return;
		
		boolean announceAltitude = activity.isNotifyAltitude();
		
		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {			
			announceAltitude = activeTraining.hasVocalNotify12();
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
	
	private int steps;
	
	private void announceSteps() {
		
		// A step count of 0 is treated as no data and is not announced.
		if (activity == null || steps == 0) return;
		
		
		boolean announceSteps = activity.isNotifySteps();		
		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {			
			announceSteps = activeTraining.hasVocalNotify11();
		}
		
		if (announceSteps) {
			
			speakMessage(getString(R.string.steps_desc, String.valueOf(steps)));
								
		}
				
	}
	
	private void announceStepsPace() {
		
		if (steps == 0) return;
				
		if(activity == null || !activity.isVocalTrainerEnabled()) return;
		
		// The step-count preference is always required. A training only replaces the rhythm part
		// of the condition.
		boolean announcePace = activity.isNotifySteps() && activity.isNotifyRhythm();
		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {
						
			announcePace = activity.isNotifySteps() && activeTraining.hasVocalNotify2();
			
		}			
				
		
		
		if (announcePace) {
			
			long elapsedRealtime = SystemClock.elapsedRealtime();
			
			long elapsedTime = elapsedRealtime - startTime - appSettings.getTrainingIntervalStore().getPausedTime();
			
			// Steps per minute over the elapsed time, excluding pauses.
			String paceDesc = TrackerUtils.formatRatePerMinute(steps, elapsedTime);			
								
			speakMessage(getString(R.string.vocal_announce_steps_pace, paceDesc));
		}
				
	}
	
	private void announceClock() {
		
		if (activity == null) return;
		
		boolean vocalAnnounce = activity.isNotifyClock();
		
		if (activeTraining != null) {
			vocalAnnounce = activeTraining.hasVocalNotify8();
		}
		
		if (vocalAnnounce) {
			
			//recuper data/ora corrente in formato stringa
			String currentDateString = TrackerUtils.currentTimeString(RunGpsService.this);
							
			speakMessage(getString(R.string.vocal_announce_clock, currentDateString));
		}
		
	}
	
	private void announceDistance(int distanceUnit, int currentState) {
		
		if (activity == null) return;

        //verificare se la tts e' abilitata
		boolean vocalTrainerEnabled = activity.isVocalTrainerEnabled();
		
		if (!vocalTrainerEnabled) return;
		
		// Nothing is announced while appSettings reports data available.
		if (appSettings.isDataAvailable()) return;
			
		// State 3 suppresses this announcement, as it does for the interval and rhythm ones.
		if (currentState == 3) return;
		
		boolean vocalAnnounce = activity.isNotifyDistance();

		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {
						
			vocalAnnounce = activeTraining.hasVocalNotify0();
			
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
			
		if (activity == null || !activity.isVocalTrainerEnabled()) return;
			
		boolean announceTimeDesc = activity.isNotifyTime();
		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {
						
			announceTimeDesc = activeTraining.hasVocalNotify1();
			
		}
		
		if (announceTimeDesc) {
			
			long elapsedRealtime = SystemClock.elapsedRealtime();
			
			long elapsedTime = elapsedRealtime - startTime - appSettings.getTrainingIntervalStore().getPausedTime();
			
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
		if (!appSettings.getTrainingIntervalStore().isInWarmUpOrCoolDown()) {
			//niente da fare non siamo in modalita' warm up o cool down
			return warmCoolSpeed; 
		}
		
		if (activity == null || !activity.isVocalTrainerEnabled()) {
			
			return warmCoolSpeed;
			
		}
		
		if (appSettings.isDataAvailable()) {
			return warmCoolSpeed;
		}
		
		//leggo dai setting di default dell'activity
		boolean announceWarmCoolRhythm = activity.isNotifyWarnCoolRhythm();
		boolean announceWarmCoolSpeed = activity.isNotifyWarnCoolSpeed();
		
		//se c'e' un training attivo leggo i setting del training
		if (activeTraining != null) {
			
			announceWarmCoolRhythm = activeTraining.hasVocalNotify15();
			announceWarmCoolSpeed = activeTraining.hasVocalNotify16();
		}
		
		if (!announceWarmCoolRhythm && !announceWarmCoolSpeed) {
			
			//niente da fare
			return warmCoolSpeed;
			
		}
				
		
		
		float startDelta = appSettings.getTrainingIntervalStore().getDistanceSinceIntervalStart(lastDistance);
		
		// Average speed over the current warm up or cool down. For example, 500 m in 150000 ms
		// gives 500 × 1000 / 150000 ≈ 3.33 m/s.
		long elapsedRealtime = SystemClock.elapsedRealtime();
		
		long mills = appSettings.getTrainingIntervalStore().getIntervalElapsedTime(elapsedRealtime);
		
		float meterPerSecond = 0;		
		
		// Speed stays 0, and nothing is announced, unless the elapsed time and the distances from
		// both lastDistance and distance since the interval start are positive.
		if (mills > 0 && startDelta > 0 && appSettings.getTrainingIntervalStore().getDistanceSinceIntervalStart(distance) > 0)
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
					
					if (appSettings.getTrainingIntervalStore().isWarmUpActive()) {
						
						message = getString(R.string.vocal_announce_warm_up_rhythm, paceDesc);
						
						if (!dontSpeak) {
						
							speakMessage(message);
							
						} else {
							
							warmCoolSpeed = message;
						}
						
					} else if (appSettings.getTrainingIntervalStore().isCoolDownActive()) {
						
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
				
				if (appSettings.getTrainingIntervalStore().isWarmUpActive()) {
					
					message = getString(R.string.vocal_announce_warm_up_speed, speedText);
					
					if (!dontSpeak) {
					
						speakMessage(message);
						
					} else {
						
						// In dontSpeak mode the rhythm text, if any, goes before the speed text.
						if (!TextUtils.isEmpty(warmCoolSpeed))
						
							message = warmCoolSpeed + " " + message;
					}
					
					
				} else if (appSettings.getTrainingIntervalStore().isCoolDownActive()) {
					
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
	private void announceIntervalSpeed(int distanceUnit, int currentState, boolean dontSpeak) {
		
		if (currentState == 3) return;
		
		if (activity == null || !activity.isVocalTrainerEnabled()) {
			
			return;
			
		}
		
		if (appSettings.isDataAvailable()) {
			return;
		}
		
		//leggo dai setting di default dell'activity
		boolean announceIntervalRhythm = activity.isNotifyIntervalRhythm();
		boolean announceIntervalSpeed = activity.isNotifyIntervalSpeed();
		
		//se c'e' un training attivo leggo i setting del training
		if (activeTraining != null) {
			
			announceIntervalRhythm = activeTraining.hasVocalNotify13();
			announceIntervalSpeed = activeTraining.hasVocalNotify14();
		}
		
		//con dontSpeak il ritmo non viene annunciato
		if (dontSpeak && announceIntervalRhythm) {			
			
			announceIntervalRhythm = false;			
		}
		
		
		if (!announceIntervalRhythm && !announceIntervalSpeed ) {
			return;
		}
				
		
		long elapsedRealtime = SystemClock.elapsedRealtime();
		
		//distanza coperta nell'intervallo corrente
		float intervalCurrentDistance = appSettings.getTrainingIntervalStore().getDistanceSinceIntervalStart(lastDistance);
		
		//durata intervallo corrente
		long intervalCurrentElapsedTime = appSettings.getTrainingIntervalStore().getIntervalElapsedTime(elapsedRealtime);
		
		//calcola - velocita' media intervallo
		float meterPerSecond = 0;		
		
		// Needs positive time, and a positive distance since the interval start from both
		// lastDistance and distance. For example, 1000 m in 240000 ms gives 1000 × 1000 / 240000 ≈
		// 4.17 m/s.
		if (intervalCurrentElapsedTime > 0 && intervalCurrentDistance > 0 && appSettings.getTrainingIntervalStore().getDistanceSinceIntervalStart(distance) > 0) {
			
			Log.d(logTag, "calcolo velocità media intervallo, distance diff: " + intervalCurrentDistance + 
					" interval start: " + appSettings.getTrainingIntervalStore().getIntervalStartDistance() + " time diff: " + intervalCurrentElapsedTime);
			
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
	private void announceRhythm(int distanceUnit, int currentState) {
		
		if (currentState == 3) return;
				
		if (activity == null || !activity.isVocalTrainerEnabled()) return;
		
		if (appSettings.isDataAvailable()) return;
		
		boolean announceRhythm = activity.isNotifyRhythm();
		
		//verifica se c'e' un allenamento attivo
		if (activeTraining != null) {
						
			announceRhythm = activeTraining.hasVocalNotify2();
			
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
		announceHeartbeat();
		
		
	}


	/**
	 * Annuncia la media corrente del battito cardiaco piu percentuale su frequenza cardiaca max
	 */
	private void announceHeartbeat() {
		
		if (activity == null) return;

		if(!activity.isVocalTrainerEnabled()) return;
		
		//battito cardiaco
		boolean vocalHR = activity.isNotifyHeartbeat();
		
		if (activeTraining != null) {
			
			vocalHR = activeTraining.hasVocalNotify5();
		}
		
		//battito cardiaco / fc max
		boolean vocalHRMax = activity.isNotifyHeartbeatHrMax();
		
		if (activeTraining != null) {
			
			vocalHRMax = activeTraining.hasVocalNotify20();
		}
		
		if (vocalHR || vocalHRMax) {
			
			//battito medio
			long hr = appSettings.getTrainingIntervalStore().getAverageHeartRate();
		
			if (hr > 0) {
								
				if (vocalHR) {
						
					String heartDesc = null;
					
					//intervallo di training in corso
					if (appSettings.getTrainingIntervalStore().getActualTrainingInterval() != null && !appSettings.getTrainingIntervalStore().isInWarmUpOrCoolDown()) {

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
					if (appSettings.getTrainingIntervalStore().getActualTrainingInterval() != null && !appSettings.getTrainingIntervalStore().isInWarmUpOrCoolDown()) {

						heartDesc = getString(R.string.vocal_announce_heartbeat_interval_hr_max, String.valueOf(percentagePoints));
						
					} else {											
						
						heartDesc = getString(R.string.vocal_announce_heartbeat_hr_max, String.valueOf(percentagePoints));
					}
					
					speakMessage(heartDesc);
					
				}
				
				// Called whenever the average is positive, even if only the HR-max part was
				// enabled.
				results(hr, 0, true);
				
			}
			
		}
		
	}
		
	/**
	 * Annuncia il battito cardiaco attuale + percentuale su frequenza cardiaca max
	 */
	private void announceActualHeartRate() {
		
		if (activity == null) return;
		
		if(!activity.isVocalTrainerEnabled()) return;
		
		//battito cardiaco
		boolean vocalHR = activity.isNotifyActualHeartbeat();
		
		if (activeTraining != null) {
			
			vocalHR = activeTraining.hasVocalNotify6();
		}
		
		//battito cardiaco / fc max
		boolean vocalHRMax = activity.isNotifyActualHeartbeatHrMax();
		
		if (activeTraining != null) {
			
			vocalHRMax = activeTraining.hasVocalNotify21();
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
								
				results((long)hr, 0, false);
				
			}
			
		}
		
	}
	
	private void announceAverageCadence() {
		
		if (activity == null) return;
		
		if(!activity.isVocalTrainerEnabled()) return;
		
		
		boolean vocalCadence = activity.isNotifyCadence();
		
		if (activeTraining != null) {
			
			vocalCadence =activeTraining.hasVocalNotify18();
		}
		
		if (vocalCadence) {
			
			// Only a positive average cadence is announced, with interval wording inside a
			// training interval.
			long ftb = appSettings.getTrainingIntervalStore().getAverageCadence();		

			if (ftb > 0) {
						
				if (appSettings.getTrainingIntervalStore().getActualTrainingInterval() != null && !appSettings.getTrainingIntervalStore().isInWarmUpOrCoolDown()) {
					
					speakMessage(getString(R.string.vocal_announce_interval_average_cadence, String.valueOf(ftb)));
					
				} else {
				
					speakMessage(getString(R.string.vocal_announce_average_cadence, String.valueOf(ftb)));
					
				}
						
			}
			
		}
		
		
	}
	
	private void announceActualCadence() {
		
		if (activity == null) return;
		
		if(!activity.isVocalTrainerEnabled()) return;
		
		
		int currentCadence = cadence.get();
		
		// A cadence of 0 is treated as no reading and is not announced.
		if (currentCadence == 0) return;
		
		boolean vocalCadence = activity.isNotifyActualCadence();
		
		if (activeTraining != null) {
			
			vocalCadence = activeTraining.hasVocalNotify19();
		}
		
		if (vocalCadence) {

			//annuncia
			speakMessage(getString(R.string.vocal_announce_actual_cadence, String.valueOf(currentCadence)));
		}
		
	}
	
	
	
}
