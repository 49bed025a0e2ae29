package it.brivira.rungpstracker;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import it.brivira.rungpstracker.model.SpeedTracker;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LapInterval;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.PrePostActivityInterval;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model2.WorkoutRepetition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RunGpsService extends Service {
    private static final String logTag;
    private AppPreferences preferences;
    private int steps;
    private com.google.android.gms.location.d_2 locationCallback;
    private final AppSettings appSettings = AppSettings.getInstance();
    private TrainingDetails trainingSession = null;
    private long startTime = 0L;
    private long startTimestamp = 0L;
    private float distance = 0.0F;
    private float lastDistance = 0.0F;
    private double calories = 0.0;
    private boolean intervalFirstPositionReceived = false;
    private int activityType = 1;
    private boolean firstDistanceCalculated = false;
    private ExecutorService dbExecutor = null;
    private long lastPositionTime = 0L;
    private String heartRateAddress = null;
    private long executedTrainingId = -1L;
    private long globalHeartRateSum = 0L;
    private int globalHeartRateNum = 0;
    private int maxHeartRate = 0;
    private long cadenceSum = 0L;
    private int cadenceCount = 0;
    private ExtraSettings extraSettings = null;
    private LastLocationCache lastSavedData;
    private long lastCaloriesTime;
    private final AtomicBoolean processingFlag;
    private final AtomicInteger pendingTasks;
    private ProfileSettings activeTraining;
    private MediaSessionCompat mediaSession;
    private SpeedTracker speedTracker;
    private final Runnable activitiesCacheUpdater;

    public void resume()
    {
        // Only a paused activity is resumed, but the layout-reset broadcast below is always sent.
        if(appSettings.isPaused())
        {
            requestLocationUpdates();

            // In indoor mode the calorie clock restarts at resume, so the paused span is not
            // counted toward calories.
            if(appSettings.isIndoorMode())
                lastCaloriesTime = SystemClock.elapsedRealtime();

            appSettings.setPaused(false, getApplicationContext());

            if(speedTracker != null)
                speedTracker.resume();

            Log.d(logTag, "resume, firstDistanceCalculated: " + firstDistanceCalculated);
        }

        Intent activityData = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
        activityData.putExtra("resetRunningLayout", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityData);

        // The media session is set to state 1 on resume and to 0 when stopping.
        if(preferences != null && preferences.isMediaSessionEnabled())
            updateMediaSessionState(1);
    }

    public void endManualLap(long eventTime)
    {
        // senza un tempo valido uso il tempo attuale
        if(eventTime == 0) eventTime = SystemClock.elapsedRealtime();

        if(appSettings.isRunning())
        {
            // ricavo il training interval su cui verra' inserito il lap
            TrainingInterval interval = appSettings.getActivityState().getCurrentInterval();

            // A lap is recorded only while running, not paused, and with both a current interval
            // and a session present.
            if((interval != null) & (trainingSession != null) && !appSettings.isPaused())
            {
                if(interval.getSelectedType() == 3)
                {
                    // un giro di 3 secondi o meno viene ignorato (click ripetuti)
                    if(appSettings.getActivityState().getLapTime(eventTime) / 1000L <= 3L)
                    {
                        Log.w(logTag, "ignoro fine giro troppo breve, probabilmente click utente ripetuti");
                        return;
                    }

                    playTone(false);

                    // The lap end is kept on the pause-free clock. For example, an event at 500000
                    // with 20000 ms paused is stored as 480000.
                    long lastLapEnd = eventTime - appSettings.getActivityState().getPausedTime();
                    // This is the number of the repetition still in progress, one past those
                    // already executed.
                    int currentRepetition = trainingSession.getExecutedRepetitions() + 1;
                    // The lap number is the count of laps already stored for this repetition plus
                    // one.
                    int currentLoopCount = interval.getRepetitionLaps(currentRepetition).size() + 1;
                    long lapDuration = appSettings.getActivityState().getLapTime(eventTime);

                    LapInterval lapInterval = new LapInterval();
                    lapInterval.setRepetition(currentRepetition);
                    lapInterval.setEndTime(lastLapEnd);
                    lapInterval.setPausedTime(appSettings.getActivityState().getPausedTime());
                    lapInterval.setStartTime(appSettings.getActivityState().getIntervalStartTime());
                    lapInterval.setLapNumber(currentLoopCount);
                    lapInterval.setDuration(lapDuration);

                    Log.d(logTag, "giro manuale terminato, numero di giri eseguiti: " + currentLoopCount + " numero di giri intervallo: " + interval.getLapCount() + " ripetizione: " + currentRepetition + " lap time: " + lapDuration);

                    // annuncio il lap time
                    announceLapTime(lapDuration, true);

                    // The comparison uses >=, so an interval with a lap count of 0 or 1 ends on
                    // its first lap.
                    boolean intervalEnded = currentLoopCount >= interval.getLapCount();
                    boolean dbTrainingUpdateNeeded = false;

                    // ricavo l'intervallo su cui inserire questo giro
                    for(TrainingInterval trainingInterval: trainingSession.getIntervals())
                    {
                        if(trainingInterval.isSame(interval))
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
                        workoutRepetition.setEndTime(lastLapEnd);
                        workoutRepetition.setNumber(currentRepetition);
                        workoutRepetition.setPausedTime(appSettings.getActivityState().getPausedTime());

                        for(TrainingInterval trainingInterval: trainingSession.getIntervals())
                        {
                            if(trainingInterval.isSame(interval)) {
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
                        values.put("training_session_details", trainingSession.toJson());
                        // The whole session JSON is rewritten for the current activity row, not
                        // just the new lap.
                        resolver.update(RunGpsContentProvider.ACTIVITIES_URI, values, "_id=" + appSettings.getActivityState().getActivityId(), null);
                    }

                    // Only for goal type 5 is the interval's average heart rate announced, and
                    // only when it is positive and extra settings are loaded.
                    if(interval.getGoalType() == 5)
                    {
                        long avgHR = appSettings.getActivityState().getIntervalAverageHeartRate();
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
        if(appSettings.getActivityState().isCoolDown())
        {
            previousInterval = null;
        } else {
            previousInterval = appSettings.getActivityState().getCurrentInterval();
        }

        // With a single interval, lastRoutineInterval stays false, so the completed-repetitions
        // message is never spoken for it.
        if(trainingSession.getIntervalCount() > 1)
        {
            lastRoutineInterval = trainingSession.isLastInterval(previousInterval);
            Log.d(logTag, "ultimo intervallo attivita'? " + lastRoutineInterval);
        } else
        {
            lastRoutineInterval = false;
        }

        nextTrainingInterval = trainingSession.getNextInterval(previousInterval, true);

        appSettings.getActivityState().setExecutedRepetitions(trainingSession.getExecutedRepetitions());

        if(nextTrainingInterval != null)
        {
            TrainingInterval followingInterval = trainingSession.getNextInterval(nextTrainingInterval, false);

            // When the routine has no further interval but cool down minutes are set, a
            // one-repetition cool down interval is shown as the next one.
            if(followingInterval == null && trainingSession.getCoolDownMinutes() > 0)
            {
                // intervallo dedicato al cool down
                followingInterval = new TrainingInterval();
                followingInterval.setCoolDown(true);
                followingInterval.setDurationMinutes(trainingSession.getCoolDownMinutes());
                followingInterval.setRepetitions(1);
            }

            appSettings.setNextInterval(followingInterval, getApplicationContext());

            // dati di inizio del nuovo intervallo
            appSettings.getActivityState().setIntervalStartDistance(distance);
            appSettings.getActivityState().setIntervalStartSteps(steps);
            appSettings.getActivityState().setIntervalStartTime(eventTime);
            appSettings.getActivityState().setIntervalPausedTime(0L);
            intervalFirstPositionReceived = false;
            appSettings.getActivityState().setIntervalStartCalories(calories);

            Log.d(logTag, "interval start distance reimpostato a: " + appSettings.getActivityState().getIntervalStartDistance() + " interval start time reimpostato a: " + appSettings.getActivityState().getIntervalStartTime() +
                    " interval paused time reimpostato a zero, interval start calories: " + appSettings.getActivityState().getIntervalStartCalories() + " interval start steps reimpostato a: " + appSettings.getActivityState().getIntervalStartSteps());

            appSettings.getActivityState().resetIntervalData();

            // Extra settings are loaded lazily, and only when a heart rate device address is set.
            if (!TextUtils.isEmpty(heartRateAddress) && extraSettings == null)
                loadExtraSettings();

            // leggo il nuovo intervallo
            if(preferences != null && preferences.isVoiceEnabled())
            {
                speakMessage(nextTrainingInterval.getDescription(this, false, preferences.getSpeechOptions()));

                // se ho completato le ripetizioni, lo comunico
                if(lastRoutineInterval && trainingSession.getExecutedRepetitions() > 0) {
                    speakMessage(getString(R.string.vocal_completed_repetitions, String.valueOf(trainingSession.getExecutedRepetitions())));
                }
            }

            // The new interval becomes current only after its description has been queued for
            // speech.
            appSettings.setCurrentInterval(nextTrainingInterval, getApplicationContext());
        } else if(trainingSession.getCoolDownMinutes() == 0)
        {
            // la routine e' finita e non c'e' cool down
            appSettings.setCurrentInterval(nextTrainingInterval, getApplicationContext());
            appSettings.setNextInterval((TrainingInterval) null, (Context) this);

            Log.d(logTag, "impossibile ricavare intervallo su fine training period, annuncio fine e termino");
            String ttsMessage = "";

            if (lastRoutineInterval && trainingSession.getExecutedRepetitions() > 0) {
                ttsMessage = getString(R.string.vocal_completed_repetitions, String.valueOf(trainingSession.getExecutedRepetitions()));
            }

            // se e' stato impostato di fermare sempre manualmente l'attivita'
            if (trainingSession.isManualStop()) {
                if (preferences != null && preferences.isVoiceEnabled()) {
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
            appSettings.getActivityState().setCoolDown(true);
            appSettings.getActivityState().setIntervalStartDistance(distance);
            appSettings.getActivityState().setIntervalStartSteps(steps);
            intervalFirstPositionReceived = false;
            appSettings.getActivityState().setIntervalStartTime(eventTime);
            appSettings.getActivityState().setIntervalStartCalories(calories);
            appSettings.getActivityState().setIntervalPausedTime(0L);
            appSettings.getActivityState().resetIntervalData();

            TrainingInterval coolDownInterval = new TrainingInterval();
            coolDownInterval.setCoolDown(true);
            coolDownInterval.setDurationMinutes(trainingSession.getCoolDownMinutes());
            coolDownInterval.setRepetitions(1);

            appSettings.setCurrentInterval(coolDownInterval, getApplicationContext());
            appSettings.setNextInterval((TrainingInterval) null, (Context) this);

            Log.d(logTag, "activity prevede cool down, minuti: " + trainingSession.getCoolDownMinutes());

            if (preferences != null && preferences.isVoiceEnabled()) {
                if (trainingSession.getExecutedRepetitions() > 0)
                    speakMessage(getString(R.string.vocal_completed_repetitions, String.valueOf(trainingSession.getExecutedRepetitions())));
                speakMessage(getString(R.string.speech_cool_down, getResources().getQuantityString(R.plurals.numberOfMinutes, trainingSession.getCoolDownMinutes(), trainingSession.getCoolDownMinutes())));
            }

            // The cool down start is recorded with calories truncated to int.
            PrePostActivityInterval coolDownStart = new PrePostActivityInterval();
            coolDownStart.setTime(eventTime);
            coolDownStart.setCalories((int) calories);
            coolDownStart.setDistance(distance);
            trainingSession.addPrePostInterval(coolDownStart);
        }
    }

    public void setActivityNote(String note)
    {
        appSettings.getActivityState().setNote(note, getApplicationContext());
    }

    private void reinsertLastSavedData(boolean useExecutor, boolean useLastLocation, long eventTime)
    {
        // Indoor mode never reinserts positions; it saves indoor data instead.
        if(appSettings.isIndoorMode())
        {
            saveIndoorData();
            return;
        }

        if(lastSavedData != null)
        {
            try
            {
                HashMap<String, Object> data = lastSavedData.getData();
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
                        long posTime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getPausedTime();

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
        boolean isIndoor = appSettings.isIndoorMode();

        appSettings.setRunning(false, this);

        WorkoutActivity workoutActivity = new WorkoutActivity();
        boolean manualLapMode;

        if(trainingSession != null)
        {
            manualLapMode = trainingSession.isManualLapMode();
            workoutActivity.setTrainingPlanId(trainingSession.getTrainingPlanId());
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

        if(preferences != null && preferences.isVoiceEnabled())
        {
            if (!TextUtils.isEmpty(statsMsg))
                speakMessage(statsMsg);

            speakMessage(getString(R.string.vocal_activity_end));
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        // se l'ultima pausa e' stata impostata dopo l'ultima posizione, tolgo la differenza dal tempo in pausa
        if(!isIndoor && appSettings.getActivityState().getLastPauseTime() > lastPositionTime)
        {
            long differenceFromLastPosition = appSettings.getActivityState().getLastPauseTime() - lastPositionTime;

            Log.d(logTag, "aggiusto tempo in pausa in quanto ultima pausa impostata dopo ultima posizione, diff: " + differenceFromLastPosition + " paused time: " + appSettings.getActivityState().getPausedTime());

            long fixedPausedTime = appSettings.getActivityState().getPausedTime() - differenceFromLastPosition;
            if(fixedPausedTime < 0)
            {
                Log.w(logTag, "reimposto paused time a zero, in quanto negativo dopo sottrazione diff: " + fixedPausedTime);
                fixedPausedTime = 0;
            }

            appSettings.getActivityState().setPausedTime(fixedPausedTime);
        }

        long duration;

        // For an outdoor stop without a stats message, the duration ends at the last position, not
        // at "now". For example, start 10000, last position 610000 and paused time 60000 give
        // 540000 ms.
        if(TextUtils.isEmpty(statsMsg) && !isIndoor)
            duration = lastPositionTime - startTime - appSettings.getActivityState().getPausedTime();
        else if(trainingSession != null && trainingSession.hasUndefinedLaps())
        {
            duration = 0;
            // sommo il tempo di tutti i giri manuali
            for(TrainingInterval trainingInterval: trainingSession.getIntervals())
            {
                for(LapInterval manualLap: trainingInterval.getLaps())
                {
                    duration += manualLap.getDuration();
                }
            }

            Log.d(logTag, "tempo calcolato per attivit\u00e0 con giri non definiti: " + duration);

            if(duration == 0)
            {
                Log.w(logTag, "impossibile calcolare tempo per giri manuali non definiti, uso default");
                duration = SystemClock.elapsedRealtime() - startTime - appSettings.getActivityState().getPausedTime();
            }
        }
        else duration = SystemClock.elapsedRealtime() - startTime - appSettings.getActivityState().getPausedTime();

        Location lastLocation = appSettings.getLastLocation();
        if(lastLocation != null && !isIndoor)
        {
            // The final position is stamped duration + startTime, which is the end time with
            // paused time excluded.
            savePosition(lastLocation, duration + startTime, Double.valueOf(lastLocation.getAltitude()));
        }

        for(String tag: appSettings.getActivityState().getTags())
            workoutActivity.addTag(tag);
        workoutActivity.setPausedTime(appSettings.getActivityState().getPausedTime());

        if(globalHeartRateNum > 0) {
            // Float division rounded to the nearest integer. For example, a sum of 14500 over 100
            // samples gives 145.
            int avgHR = Math.round(globalHeartRateSum / (globalHeartRateNum * 1.0F));
            Log.d(logTag, "average heart rate per l'intera attivita': " + avgHR + " gloabl heart rate num: " + globalHeartRateNum + " global heart rate sum: " + globalHeartRateSum);
            workoutActivity.setAverageHeartRate(avgHR);
            workoutActivity.setHeartRateSum(globalHeartRateSum);
            workoutActivity.setHeartRateCount(globalHeartRateNum);
            workoutActivity.setMaxHeartRate(maxHeartRate);
        }

        if(cadenceCount > 0) {
            int avgCadence = Math.round(cadenceSum / (cadenceCount * 1.0F));
            Log.d(logTag, "average cadence per l'intera attivit\u00e0: " + avgCadence + " global cadence num: " + cadenceCount + " global cadence sum: " + cadenceSum);
            workoutActivity.setAverageCadence(avgCadence);
            workoutActivity.setCadenceCount(cadenceCount);
            workoutActivity.setCadenceSum(cadenceSum);
        }

        // in indoor mode senza dati utili cancello le posizioni dell'attivita'
        if(isIndoor) {
            // An indoor activity with no heart rate, no cadence and no manual laps has its
            // positions deleted. This happens only when an executor exists.
            if(workoutActivity.getAverageHeartRate() <= 0 && !manualLapMode && workoutActivity.getAverageCadence() <= 0) {
                if(dbExecutor != null)
                    dbExecutor.execute(new CancelActivityPositionsRunnable(appSettings.getActivityState().getActivityId()));
            } else
                saveIndoorData();
        }

        workoutActivity.setDataVersion(1);

        ArrayList<Equipment> selectedEquipments;

        if(activeTraining == null)
            selectedEquipments = appSettings.getSelectedEquipment();
        else
            selectedEquipments = appSettings.getEquipmentByIds(activeTraining.getEquipmentIds());

        workoutActivity.setEquipments(selectedEquipments);

        // The is_indoor values written are 0 for outdoor. Manual laps write 3 when average heart
        // rate is above 30, else 4. Other indoor activities write 2 when heart rate is at most 30
        // and there is no cadence, else 1.
        if(!isIndoor) {
            workoutActivity.setSegments(appSettings.getActivityState().getSegments());
            values.put("distance", distance);
            values.put("is_indoor", 0);
        } else if(manualLapMode) {
            workoutActivity.setManualLaps(true);

            values.put("distance", (trainingSession != null ? trainingSession.getDistance() : 0.0F));

            if(workoutActivity.getAverageHeartRate() > 30) {
                values.put("is_indoor", 3);
                workoutActivity.setIndoorType(3);
            } else {
                values.put("is_indoor", 4);
                workoutActivity.setIndoorType(4);
            }
        } else
        {
            values.put("distance", 0);
            workoutActivity.setIndoorType(1);

            if(workoutActivity.getAverageHeartRate() <= 30 && workoutActivity.getAverageCadence() <= 0)
                values.put("is_indoor", 2);
            else
                values.put("is_indoor", 1);
        }

        values.put("duration", duration);
        // Calories are stored truncated to int.
        values.put("calories", (int) calories);
        values.put("steps", steps);
        values.put("is_ended", 1);
        values.put("extra_datas", workoutActivity.toJson());

        resolver.update(RunGpsContentProvider.ACTIVITIES_URI, values, "_id=" + appSettings.getActivityState().getActivityId(), null);

        // aggiorno l'utilizzo dell'attrezzatura selezionata
        if(dbExecutor != null && selectedEquipments.size() > 0 && !isIndoor) {
            ArrayList<Long> equipmentIds = new ArrayList<>();

            for(Equipment currentEquipment: selectedEquipments) {
                equipmentIds.add(currentEquipment.getId());
            }

            saveRunningData(distance, equipmentIds, false);
        }

        if(isIndoor)
        {
            // faccio comparire la schermata di salvataggio dati
            Intent i = new Intent(this, AddWorkoutActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ElementId", appSettings.getActivityState().getActivityId());
            startActivity(i);
        }

        notifyTrainingPlanCompleted(executedTrainingId);

        if(!isIndoor) {
            ActivityRecord activityRecord = new ActivityRecord();
            activityRecord.setActivityId(appSettings.getActivityState().getActivityId());
            activityRecord.setDuration(duration);
            activityRecord.setStartTime(startTimestamp);
            activityRecord.setActivityType(activityType);
            activityRecord.setDistance(distance);
            activityRecord.setCalories(calories);
            activityRecord.setSteps(steps);
            // Only outdoor activities get an activity record and the end-of-activity tasks.
            processEndedActivity(activityRecord, false, -1L, false);

            runEndActivityTasks(appSettings.getActivityState().getActivityId(), duration, -1.0, -1.0F, isIndoor, -1);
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

        appSettings.setCurrentInterval((TrainingInterval) null, (Context) null);
        appSettings.getActivityState().setActivityId(-1L);

        distance = 0;
        lastDistance = 0;
        lastPositionTime = 0;
        executedTrainingId = -1;

        if(speedTracker != null)
            speedTracker.reset();

        clearActivityState();

        appSettings.clearActivityData();

        Intent activityData = new Intent("it.brivira.rungpstracker.UpdateActivityStats");
        activityData.putExtra("activityEnded", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(activityData);
    }

    /**
     * The activity id is captured at construction because stopActivity sets it to -1 before this
     * task may run.
     */
    private class CancelActivityPositionsRunnable implements Runnable
    {
        private final long activityId;

        public CancelActivityPositionsRunnable(long activity)
        {
            this.activityId = activity;
        }

        @Override
        public void run()
        {
            Log.d(logTag, "cancello tutte le posizioni per activity indoor con id: " + activityId + " threadId: " + Thread.currentThread().getId());
            // This deletes every position row of that activity.
            getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + activityId, null);
        }
    }

    private class DatabaseMaintenanceTask implements Runnable
    {
        @Override
        public void run()
        {
            // The maintenance flag is cleared in finally even when the call fails. The timestamp
            // preference is written only on success.
            appSettings.setDbMaintenanceRunning(true, RunGpsService.this);

            try
            {
                ContentResolver resolver = getContentResolver();
                Log.d(logTag, "inizio vacuum rungps content provider");
                resolver.call(RunGpsContentProvider.CALL_URI, "VACUUM", null, null);
                Log.d(logTag, "fine vacuum rungps content provider, aggiorno setting");
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(RunGpsService.this).edit();
                prefsEditor.putLong("pref_last_database_maintenance", System.currentTimeMillis());
                prefsEditor.apply();
                Log.d(logTag, "setting aggiornato");
            } catch (Exception e)
            {
                Log.w(logTag, "eccezione manuetenzione db: " + e.getMessage());
            } finally
            {
                appSettings.setDbMaintenanceRunning(false, RunGpsService.this);
            }
        }
    }

    private class LocationUpdateTask implements Runnable
    {
        private final Location location;
        private final Double averageAltitude;
        private final long eventTime;

        /**
         * The altitude is the average of the given samples. The event time is moved to the
         * pause-free clock using the paused time at construction, and a non-positive value means
         * "now".
         */
        public LocationUpdateTask(Location location, ArrayList<Double> positionAltitudes, long eventTime)
        {
            this.location = location;
            this.averageAltitude = TrackerUtils.averageAltitude(positionAltitudes, false);

            if(eventTime > 0)
                this.eventTime = eventTime - appSettings.getActivityState().getPausedTime();
            else
                this.eventTime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getPausedTime();
        }

        /**
         * The event time follows the same conversion as the other constructor: a positive event
         * time minus paused time, otherwise "now" minus paused time.
         */
        public LocationUpdateTask(Location location, Double averageAltitude, long eventTime)
        {
            this.location = location;
            this.averageAltitude = averageAltitude;

            if(eventTime > 0)
                this.eventTime = eventTime - appSettings.getActivityState().getPausedTime();
            else
                this.eventTime = SystemClock.elapsedRealtime() - appSettings.getActivityState().getPausedTime();
        }

        @Override
        public void run()
        {
            savePosition(location, eventTime, averageAltitude);
        }
    }

    private class AppContextInitTask implements Runnable {
        @Override
        public void run() {
            appSettings.loadActiveTrack(getApplicationContext());
        }
    }

    private class CleanExecutedTrainingsTask implements Runnable
    {
        @Override
        public void run()
        {
            ContentResolver resolver = getContentResolver();

            try
            {
                // A failure is only logged, and nothing is retried.
                resolver.call(RunGpsContentProvider.CALL_URI, "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch(Exception e)
            {
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }
}
