package it.brivira.rungpstracker;

import android.app.Service;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import java.text.DecimalFormat;
import java.util.HashMap;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;

/**
 * Service that builds the live "remaining" and "pace" display values for the active training
 * interval. Both getters return maps keyed by strings, whose Text entry may be null.
 */
public class RunGpsService extends Service{

    private static final String logTag;
    private int steps;
    private com.google.android.gms.location.d_2 locationClient;
    private final IBinder binder = new LocalBinder();
    private final AppSettings appSettings = AppSettings.getInstance();
    private long startTime = 0L;
    /**
     * Total distance of the workout in meters, as the /1000 conversions to km show.
     */
    private float lastDistance = 0.0F;
    private double calories = 0.0;
    private long currentTime = 0L;
    private ExtraSettings extraSettings = null;
    private final DecimalFormat decimalFormat;

    /**
     * Syncs the shared AppSettings using the application context.
     */
    private class SettingsSyncTask implements Runnable {
        @Override
        public void run() {
            RunGpsService.this.appSettings.sync(RunGpsService.this.getApplicationContext());
        }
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
                WorkoutRecords workoutRecords = appSettings.getDataSource();

                if (workoutRecords != null) {
                    int workoutRecordField = trainingInterval.getRecord();
                    if (workoutRecordField == 1) {
                        //Get last record
                        long totalTimeMillis = SystemClock.elapsedRealtime() - startTime;
                        long totalPausedTime = appSettings.getTrainingIntervalStore().getPausedTime();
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
                long totalTimeMillis = appSettings.getTrainingIntervalStore().getIntervalElapsed(SystemClock.elapsedRealtime());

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
                    remaining = (trainingInterval.getDistance() * 1000) - appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance);
                }
                else{
                    remaining = TrackerUtils.milesToMeters(trainingInterval.getDistance()) - appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance);
                }

                // Exactly zero remaining is still shown. Only a negative remainder is logged and
                // left without text.
                if ( remaining >= 0){
                    float averageSpeed = getAverageSpeed(0);
                    if (averageSpeed > 0){
                        // The alert is compared directly against getAverageSpeed(0) and is skipped
                        // while that value is not positive.
                        if ( remaining <= averageSpeed){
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
                    Log.w(logTag, "distanza rimanente negativa, la ignoro: " + remaining + " actual distance: " + lastDistance + " interval start distance: " + appSettings.getTrainingIntervalStore().getIntervalStartDistance());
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
                float intervalDistance = appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance);
                // Reads the interval elapsed at the stored currentTime, not at
                // SystemClock.elapsedRealtime() as getRemainingInfo does, so the pace only moves
                // when currentTime is updated.
                long intervalTime = appSettings.getTrainingIntervalStore().getIntervalElapsed(currentTime);
                float averageSpeed = 0;
                float averageTime = 0;
                int totalSeconds = 0;

                if ( rhythm == 6 ){
                    WorkoutRecords workoutRecords = appSettings.getDataSource();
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
                long averageBpm = appSettings.getTrainingIntervalStore().getAverageHeartRate();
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
            else if ( !appSettings.isDataAvailable()) {
                workout_start_without_interval = true;
                float intervalDistance = appSettings.getTrainingIntervalStore().getIntervalDistance(lastDistance);
                long intervalTime = appSettings.getTrainingIntervalStore().getIntervalElapsed(currentTime);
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
}
