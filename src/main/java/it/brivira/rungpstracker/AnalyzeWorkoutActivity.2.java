/*
 * Turns one recorded run into a list of per-period summaries that follow the planned workout: an
 * optional warm-up, then every planned interval for each repetition, then an optional cool-down
 * and an optional extra-workout tail. Track points hold running totals, so each period's time,
 * distance, calories and steps are the closing point's totals minus baseline values that move
 * forward after every closed period. One index, counter, is shared by the phases, so each phase
 * continues from where the previous one stopped, and the phases must run in this fixed order.
 * Heart rate and cadence are averaged over a period's points, speeds are kept as maxima, and the
 * finished list goes to chartView.setPeriods.
 */
package it.brivira.rungpstracker;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import it.brivira.rungpstracker.adapter.WorkoutAnalysisAdapter;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.LapInterval;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.common.model.TrainingRecurrencyDetails;
import it.brivira.rungpstracker.model3.MapMarker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that analyses one recorded workout; buildWorkoutStatistics reads the plan from chartView
 * and the samples from trackPoints, so both must be set before it runs whenever the adapter has a
 * workout.
 */
public class AnalyzeWorkoutActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = AnalyzeWorkoutActivity.class.getSimpleName();

    private long activityId = -1L;

    /**
     * Gives the planned workout through getWorkout and receives the computed periods through
     * setPeriods at the end of buildWorkoutStatistics.
     */
    private WorkoutAnalysisAdapter chartView;

    private int activityType2;

    /**
     * One JSONObject per sample, read by index; each needs time, distance, heart_rate, calories,
     * actual_speed, steps and cadence, with average_speed optional, because the getters throw on a
     * missing key and the point then falls into the catch blocks below. Values are running totals.
     */
    private JSONArray trackPoints = null;

    /**
     * 0 makes planned interval distances count as kilometres multiplied by 1000 to get metres; any
     * other value converts them from miles with TrackerUtils.milesToMeters.
     */
    private int unitSystem = 0;

    /**
     * Subtracted from the recorded warm-up, lap, repetition and cool-down end datetimes so those
     * ends land on the same scale as the point time values they are compared with.
     */
    private long startTime = 0L;
    private float totalDistance = 0.0F;

    private int distanceIndex;
    private int intervalIndex;

    /**
     * Produces the marker list in phase order and always finishes with setPeriods, passing an
     * empty list when there is no workout. With an empty trackPoints no warm-up marker is built,
     * every interval and an enabled cool-down get zero-valued placeholder markers, and the extra
     * workout is skipped.
     */
    private void buildWorkoutStatistics(){

        // Receives one MapMarker per closed period or placeholder, in the order the phases run.
        ArrayList<MapMarker> vwActualSplitTimes = new ArrayList<>();
        // Hold the readings of the current period only; they are cleared at the start of each
        // interval, the cool-down and the extra workout so averages never mix periods.
        ArrayList<Integer> vwHeartRates = new ArrayList<>();
        ArrayList<Integer> vwCadences = new ArrayList<>();
        TrainingDetails workoutSession = chartView.getWorkout();

        if(workoutSession != null){
            int repetitions = workoutSession.getRepetitions();
            // A plan with zero or negative repetitions still runs its interval list once.
            if(repetitions<1){
                repetitions = 1;
            }
            Log.d(TAG, "aggiungo statistiche per workout session, ripetizioni: "+repetitions);

            // Totals at the start of the current period; each period reports the closing point's
            // totals minus these, and after it closes each baseline is moved forward by the delta
            // just reported.
            long previousTime = 0;
            float previousDistance = 0;
            int previousCalories = 0;
            int previousSteps = 0;
            // Index of the first point not yet given to a period; the warm-up sets it one past its
            // closing point and each closed interval advances it past its own closing point.
            int counter = 0;
            // Highest actual_speed and average_speed since the last period closed; both go back to
            // 0 after each closed period.
            double maxSpeed = 0;
            double maxAverageSpeed = 0;

            //ultimo punto letto, usato per i periodi senza dati
            long lastTime = 0;
            float lastDistance = 0;

            // Passed into computeAltitudeStats and replaced by its LastAltitude after each closed
            // period, so climb and descent of the next period continue from there; -200000 is the
            // value in use before any period has closed.
            double totalAltitude = -200000;

            //e controllo se da aggiungere warm up
            if(workoutSession.getWarmUp() != null && workoutSession.getWarmUp().isEnabled() && workoutSession.getWarmUpMinutes() > 0
            || workoutSession.getWarmUp() == null && workoutSession.getWarmUpMinutes() > 0){
                //minuti del warm up in millisecondi
                long warmUpInterval = workoutSession.getWarmUpMinutes() * 60000L;
                // Starts as the planned length; with a recorded warm-up it becomes the measured
                // length, and because intervalEnded tests both, the period closes on whichever is
                // reached first. Example: 10 planned minutes give 600000 ms, a warm-up of 650000
                // ms with 20000 ms paused gives 630000, so the period closes once deltaTime
                // reaches 600000.
                long warmUpDuration = warmUpInterval;

                // The title shows the planned minutes, not the measured length.
                String warmUpDescription = getString(R.string.stats_warm_up, String.valueOf(workoutSession.getWarmUpMinutes()));

                // Without a recorded warm-up object only the planned minutes decide when the
                // period closes.
                if(workoutSession.getWarmUp() != null) {

                    long activityFirstDateTime = workoutSession.getWarmUp().getStartDateTime();

                    if (activityFirstDateTime != startTime){
                        // A recorded start within 1000 ms of startTime is snapped to it, so a
                        // small clock offset does not change the measured length. Example:
                        // startTime 1000000 and a warm-up start of 1000400 differ by 400, so
                        // 1000000 is used; a larger gap keeps the recorded start.
                        if(Math.abs(activityFirstDateTime - startTime) < 1000) {
                            activityFirstDateTime = startTime;
                            Log.d(TAG, "reimposto first datetime a: "+activityFirstDateTime+" valore del warmup: "+workoutSession.getWarmUp().getStartDateTime());
                        }
                        else{
                            Log.d(TAG, "impossibile reimpostare first datetime a: "+activityFirstDateTime+" valore del warmup usato: "+workoutSession.getWarmUp().getStartDateTime());
                        }
                    }

                    long warmUpEndDateTime = workoutSession.getWarmUp().getEndDateTime();
                    long warmUpPauseTime = workoutSession.getWarmUp().getPausedTime();

                    //se minore il risultato e' negativo e forza fine warm up
                    warmUpDuration = warmUpEndDateTime - activityFirstDateTime - warmUpPauseTime;
                }

                // The warm-up always starts scanning at index 0 and stops at the first point that
                // closes it.
                for(int i=0; i<trackPoints.length(); i++) {
                    // A point whose read throws is logged and the scan moves on to the next point.
                    try {
                        JSONObject data = trackPoints.getJSONObject(i);
                        long actualTime = data.getLong("time");
                        lastTime = actualTime;
                        float totalDistanceValue = (float) data.getDouble("distance");
                        lastDistance = totalDistanceValue;
                        int heartRate = data.getInt("heart_rate");
                        int calories = data.getInt("calories");
                        // Readings of 30 or below do not count toward the average heart rate.
                        if (heartRate > 30) {
                            vwHeartRates.add(heartRate);
                        }
                        double actualSpeed = data.getDouble("actual_speed");

                        // Only points that carry average_speed take part in that maximum.
                        if (data.has("average_speed")) {
                            double avgSpeed = data.getDouble("average_speed");
                            if (avgSpeed > maxAverageSpeed) {
                                maxAverageSpeed = avgSpeed;
                            }
                        }
                        if (actualSpeed > maxSpeed) {
                            maxSpeed = actualSpeed;
                        }
                        int steps = data.getInt("steps");
                        int cadence = data.getInt("cadence");
                        // Zero cadence is left out of the average cadence.
                        if (cadence > 0) {
                            vwCadences.add(cadence);
                        }

                        // For the warm-up the baselines are all 0, so these deltas equal the
                        // point's own totals.
                        int deltaCalories = calories - previousCalories;
                        long deltaTime = actualTime - previousTime;
                        float totatDistanceDelta = totalDistanceValue - previousDistance;
                        int deltaSteps = steps - previousSteps;
                        boolean intervalEnded = deltaTime >= warmUpInterval || deltaTime >= warmUpDuration;

                        // The last point also closes the period, so a recording shorter than the
                        // warm-up still yields one marker, built with intervalEnded false.
                        if (intervalEnded || i == trackPoints.length() - 1) {
                            Log.d(TAG, "warmup terminato, diffDistance: " + totatDistanceDelta + " diffTime: " + deltaTime +
                                    " diff calorie: " + deltaCalories + " start period distance: " + previousDistance +
                                    " start period time: " + previousTime + " max speed: " + maxSpeed + " max average speed: " + maxAverageSpeed +
                                    " time interval: " + warmUpInterval + " duration: " + warmUpDuration + " steps: " + steps
                                    + " start period steps: " + previousSteps);
                            // The intervals start at the point after the one that closed the
                            // warm-up.
                            counter = i + 1;
                            int avgHeartRate = 0;
                            if (vwHeartRates.size() > 0) {
                                long sumHR = 0;
                                for (int hr : vwHeartRates) {
                                    sumHR += hr;
                                }
                                // Rounded mean of the kept readings. Example: 140 and 141 give 281
                                // / 2 = 140.5, which Math.round turns into 141.
                                avgHeartRate = Math.round(sumHR / (float) vwHeartRates.size());
                            }
                            int avgCadence = 0;
                            if (vwCadences.size() > 0) {
                                long sumCadence = 0;
                                for (int cadence1 : vwCadences) {
                                    sumCadence += cadence1;
                                }
                                avgCadence = Math.round(sumCadence / (float) vwCadences.size());
                            }

                            // A period cut short by the end of the data still counts as ended when
                            // the warm-up has a recorded end time, so the marker receives false in
                            // its !intervalEnded slot.
                            if (!intervalEnded) {
                                if (workoutSession.getWarmUp() != null && workoutSession.getWarmUp().getEndDateTime() > 0) {
                                    Log.w(TAG, "annunciato fine warmup, reimposto interval ended a true");
                                    intervalEnded = true;
                                }
                            }

                            // Given the distance range of this period and the altitude carried
                            // from the previous one; its map is read by the keys DropUp, DropDown
                            // and LastAltitude.
                            HashMap<String, Double> altitudes = computeAltitudeStats(previousDistance, totalDistanceValue, totalAltitude);
                            double periodDropUp = altitudes.get("DropUp");
                            double periodDropDown = altitudes.get("DropDown");
                            // The warm-up marker carries a null interval, while interval markers
                            // below pass their TrainingInterval.
                            MapMarker markSignal = new MapMarker(warmUpDescription, deltaTime, totatDistanceDelta,
                                    periodDropUp, periodDropDown, (deltaCalories),
                                    avgHeartRate, true, true, true, !intervalEnded, null,
                                    (float) maxSpeed, (float) maxAverageSpeed, deltaSteps, avgCadence,
                                    actualTime, totalDistanceValue);
                            vwActualSplitTimes.add(markSignal);
                            totalAltitude = altitudes.get("LastAltitude");
                            Log.d(TAG, "warmup ended, diffTime: " + deltaTime + " distance: " + totatDistanceDelta + " calories: " + deltaCalories);
                            // With a recorded warm-up end, the next time baseline is that end as
                            // an offset from startTime minus paused time, not the closing point's
                            // time. Example: end at startTime plus 650000 with 20000 paused gives
                            // previousTime 630000 even if the closing point sat at 600500; the log
                            // shows the 29500 gap.
                            if (workoutSession.getWarmUp() != null && workoutSession.getWarmUp().getEndDateTime() > 0) {
                                long startPeriodTime = (previousTime + deltaTime);
                                previousTime = workoutSession.getWarmUp().getEndDateTime() - startTime - workoutSession.getWarmUp().getPausedTime();
                                long timeDiff = previousTime - startPeriodTime;
                                Log.d(TAG, "startPeriodTime, impostato a: " + previousTime + " in base a valore annunciato, valore effettivo: " + startPeriodTime + " differenza: " + timeDiff + " warmup end dateTime: " + workoutSession.getWarmUp().getEndDateTime() + " pausedTime: " + workoutSession.getWarmUp().getPausedTime() + " activityFirstDateTime: " + startTime);
                            } else {

                                //cambio previousTime
                                previousTime = previousTime + deltaTime;
                            }
                            //cambio previous Distance
                            previousDistance += totatDistanceDelta;
                            // Calories and steps baselines move by their deltas, so they equal the
                            // closing point's totals.
                            previousCalories += deltaCalories;
                            previousSteps += deltaSteps;
                            // Maxima restart so the next period reports only its own speeds.
                            maxAverageSpeed = 0;
                            maxSpeed = 0;
                            Log.d(TAG, "valori impostati a fine warmup, startTime: " + previousTime + " startDistance: " + previousDistance + " startCalories: " + previousCalories + " max speed: " + maxSpeed + " startSteps: " + previousSteps);
                            // Ends the warm-up scan; the intervals continue from counter.
                            break;
                        }
                    } catch (Exception ex1) {
                        Log.w(TAG, "eccezione popolamento warm up: " + ex1.getMessage());
                    }
                }
            }

            // Set when an interval scan hits a failing point; it stops every remaining interval of
            // every repetition, while the cool-down and extra workout still run from counter.
            boolean abort = false;
            // Each repetition walks the whole interval list, so 3 intervals with 2 repetitions
            // give up to 6 interval markers.
            for(int i=0; i<repetitions; i++){

                if(abort){
                    break;
                }

            for(TrainingInterval interval : workoutSession.getIntervals()){
                if(abort){
                    break;
                }
                // Readings left over from the previous period are dropped, but maxSpeed and
                // maxAverageSpeed were already reset when that period closed.
                vwHeartRates.clear();
                vwCadences.clear();

                String intervalTitle;
                int trainingIntervalType = interval.getType();
                // The interval type selects which one of intervalTime, intervalRange or
                // intervalDateTime gets a value; types outside 0 to 3 leave all three at 0.
                long intervalTime = 0;
                float intervalRange = 0;
                long intervalDateTime = 0;
                LapInterval executedLap = null;

                switch (trainingIntervalType){
                    //intervalli a distanza
                    case 0:
                    // Types 0 and 2 end once enough distance has been covered.
                    case 2:{

                        if(unitSystem == 0)
                        {
                            // Example: a 0.4 km interval gives intervalRange 400 metres.
                            intervalRange = interval.getDistance()*1000.0F;
                        }
                        else{
                            intervalRange = TrackerUtils.milesToMeters(interval.getDistance());
                        }

                        if(trainingIntervalType == 2){
                            // Type 2 also looks up the lap actually run for this repetition, by
                            // lap number and repetition i+1, to decide completion and the next
                            // time baseline.
                            executedLap = interval.getExecutedLap(interval.getLapNumber(), (i + 1));
                        }

                        break;
                    }
                    //intervallo a tempo
                    case 1:{
                        // Duration times 1000, on the millisecond scale of the point times and of
                        // the 60000-per-minute warm-up values.
                        intervalTime = interval.getDuration() * 1000L;
                        break;
                    }
                    //intervallo a giro
                    case 3:{

                        // Type 3 ends at the recorded end of the lap run for this repetition.
                        executedLap = interval.getExecutedLap(interval.getLapNumber(), (i+1));

                        if(executedLap != null){
                            // The lap end becomes an offset from startTime minus paused time, the
                            // scale the point times are compared on. Without a recorded lap all
                            // three limits stay 0 and the interval runs to the last point.
                            intervalDateTime = executedLap.getEndDateTime() - startTime - executedLap.getPausedTime();
                        }
                        else{
                            Log.w(TAG, "impossibile ottenere executed lap, ripetizione: "+(i+1)+" giro: "+interval.getLapNumber());
                        }

                    }
                }

                // With more than one repetition the title also carries the repetition number i+1.
                if(repetitions > 1) {
                    intervalTitle = getString(R.string.workout_repetition, interval.getTitle(AnalyzeWorkoutActivity.this, unitSystem, true, true),
                            String.valueOf(i + 1));
                }
                else{
                    intervalTitle = interval.getTitle(AnalyzeWorkoutActivity.this, unitSystem, true, true);
                }

                // Picks the details whose repetition equals i+1; if several match, the last one
                // wins because the loop does not stop at the first match.
                TrainingRecurrencyDetails repetitionDetails = null;
                if(interval.getRepetitionDetails() != null){
                    for(TrainingRecurrencyDetails recurrencyDetails: interval.getRepetitionDetails()){
                        if(recurrencyDetails.getRepetition() == i+1){
                            repetitionDetails = recurrencyDetails;
                        }
                    }
                }

                Log.d(TAG, "popolo statistiche per training interval: "+intervalTitle+" distance interval: "+
                        intervalRange+" time interval: "+intervalTime+" counter: "+counter+" activity data size: "+trackPoints.length()
                        +" lapEndDateTime: "+intervalDateTime);

                // With points left, scan for the point that closes this interval; otherwise a
                // zero-valued placeholder marker is added.
                if(counter < trackPoints.length())
                {
                    // First point of this interval, restored by the catch block when the interval
                    // fails before it is closed.
                    int tempCounter = counter;
                    while (counter < trackPoints.length()) {
                        boolean counterUpdated = false;
                        try {
                            JSONObject data = trackPoints.getJSONObject(counter);
                            long actualTime = data.getLong("time");
                            lastTime = actualTime;
                            float totalDistanceValue = (float) data.getDouble("distance");
                            lastDistance = totalDistanceValue;
                            int heartRate = data.getInt("heart_rate");
                            int calories = data.getInt("calories");
                            int steps = data.getInt("steps");
                            int cadence = data.getInt("cadence");
                            if (heartRate > 30) {
                                vwHeartRates.add(heartRate);
                            }
                            if (cadence > 0) {
                                vwCadences.add(cadence);
                            }
                            double actualSpeed = data.getDouble("actual_speed");
                            if (data.has("average_speed")) {
                                double avgSpeed = data.getDouble("average_speed");
                                if (avgSpeed > maxAverageSpeed) {
                                    maxAverageSpeed = avgSpeed;
                                }
                            }
                            if (actualSpeed > maxSpeed) {
                                maxSpeed = actualSpeed;
                            }
                            int deltaCalories = calories - previousCalories;
                            float totatDistanceDelta = totalDistanceValue - previousDistance;
                            long deltaTime = actualTime - previousTime;
                            boolean intervalEnded;
                            // A lap end time wins over distance, and distance over time. Example:
                            // previousDistance 1200 and intervalRange 400, a point at 1605 m gives
                            // a delta of 405 and closes the interval.
                            if (intervalDateTime > 0) {
                                intervalEnded = actualTime >= intervalDateTime;
                            } else if (intervalRange > 0) {
                                intervalEnded = totatDistanceDelta >= intervalRange;
                            } else {
                                // When intervalTime is 0 too, no point meets the limit and only
                                // the last point closes the interval.
                                intervalEnded = intervalTime > 0 && deltaTime >= intervalTime;
                            }

                            // Points before the closing one only feed the averages and maxima.
                            if (!intervalEnded && counter != trackPoints.length() - 1) {
                                counter++;
                                continue;
                            }

                            Log.d(TAG, "intervallo terminato, diffDistance: " + totatDistanceDelta + " diffTime: " + deltaTime +
                                    " diff calorie: " + deltaCalories + " start period distance: " + previousDistance
                                    + " start period time: " + previousTime + " lapEndTime: " + intervalDateTime +
                                    " steps: " + steps + " start period steps: " + previousSteps);
                            // counter moves past the closing point, and counterUpdated tells the
                            // catch block to keep that position.
                            counter++;
                            counterUpdated = true;
                            int deltaSteps = steps - previousSteps;

                            int avgHeartRate = 0;
                            if (vwHeartRates.size() > 0) {
                                long sumHR = 0;
                                for (int hr : vwHeartRates) {
                                    sumHR += hr;
                                }
                                avgHeartRate = Math.round(sumHR / (float) vwHeartRates.size());
                            }
                            int avgCadence = 0;
                            if (vwCadences.size() > 0) {
                                long sumCadence = 0;
                                for (int cadence1 : vwCadences) {
                                    sumCadence += cadence1;
                                }
                                avgCadence = Math.round(sumCadence / (float) vwCadences.size());
                            }

                            // An interval closed only by the end of the data counts as ended when
                            // its recorded lap (types 2 and 3) or its repetition details (other
                            // types) carry an end time.
                            if (!intervalEnded) {
                                if (trainingIntervalType == 2 || trainingIntervalType == 3) {
                                    if (executedLap != null
                                            && executedLap.getEndDateTime() > 0) {
                                        Log.w(TAG, "annunciato fine giro, reimposto interval ended a true");
                                        intervalEnded = true;
                                    }
                                } else if (repetitionDetails != null
                                        && repetitionDetails.getEndDateTime() > 0) {
                                    Log.w(TAG, "annunciato fine intervallo, reimposto interval ended a true");
                                    intervalEnded = true;
                                }
                            }

                            // For lap intervals a positive lapTime replaces the difference of
                            // point times, both in the marker and in the time baseline below.
                            if (trainingIntervalType == 3
                                    && executedLap != null) {
                                if (executedLap.getLapTime() > 0) {
                                    Log.d(TAG, "reimposto diffTime: " + deltaTime + " in base a lapTime: " + executedLap.getLapTime());
                                    deltaTime = executedLap.getLapTime();
                                }
                            }

                            // Same altitude carry-over as the warm-up: this period's distance
                            // range plus the altitude left by the previous one.
                            HashMap<String, Double> altitudes = computeAltitudeStats(previousDistance, totalDistanceValue, totalAltitude);
                            double periodDropUp = altitudes.get("DropUp");
                            double periodDropDown = altitudes.get("DropDown");

                            // Interval markers carry their TrainingInterval and the totals of the
                            // closing point.
                            MapMarker marker = new MapMarker(intervalTitle, deltaTime, totatDistanceDelta,
                                    periodDropUp, periodDropDown, deltaCalories,
                                    avgHeartRate, true, true, true, !intervalEnded, interval, (float) maxSpeed, (float) maxAverageSpeed, deltaSteps, avgCadence,
                                    actualTime, totalDistanceValue);
                            vwActualSplitTimes.add(marker);
                            totalAltitude = altitudes.get("LastAltitude");
                            Log.d(TAG, "interval ended, diffTime: " + deltaTime + " distance: " + totatDistanceDelta + " calories: " + deltaCalories);
                            // Next time baseline: for type 2 with a recorded lap end it is that
                            // end minus startTime, type 3 adds the reported duration, other types
                            // with a recorded repetition end use that end minus startTime, and the
                            // rest add deltaTime.
                            if (trainingIntervalType == 2) {
                                if (executedLap != null && executedLap.getEndDateTime() > 0) {
                                    long startPeriodTime = (previousTime + deltaTime);
                                    previousTime = executedLap.getEndDateTime() - startTime;
                                    Log.d(TAG, "startPeriodTime per giro eseguito, impostato a: " + previousTime + " in base a valore annunciato, valore effettivo: " + startPeriodTime + " differenza: " + (previousTime - startPeriodTime));
                                } else {

                                    //cambio previousTime
                                    previousTime = previousTime + deltaTime;
                                }
                            } else if (trainingIntervalType == 3) {
                                previousTime += deltaTime;
                            } else if (repetitionDetails != null && repetitionDetails.getEndDateTime() > 0) {
                                long startPeriodTime = (previousTime + deltaTime);
                                previousTime = (repetitionDetails.getEndDateTime() - startTime);

                                Log.d(TAG, "startPeriodTime, impostato a: " + previousTime + " in base a valore annunciato, valore effettivo: " + startPeriodTime + " differenza: " + (previousTime - startPeriodTime));
                            } else {
                                previousTime += deltaTime;
                            }
                            //cambio previous Distance
                            previousDistance += totatDistanceDelta;
                            // As in the warm-up, the calorie and step baselines end up equal to
                            // the closing point's totals.
                            previousCalories += deltaCalories;
                            previousSteps += deltaSteps;
                            maxAverageSpeed = 0;
                            maxSpeed = 0;
                            Log.d(TAG, "valori impostati a fine periodo, startTime: " + previousTime + " startDistance: " + previousDistance + " startCalories: " + previousCalories + " max speed: " + maxSpeed + " startSteps: " + previousSteps);
                            // Only one period per interval; the next interval resumes from the
                            // advanced counter.
                            break;
                        } catch (Exception ex) {
                            Log.w(TAG, "eccezione popolamento dettagli per workout: " + ex.getMessage());
                            //se il periodo non e' stato chiuso riparto dal primo punto dell'intervallo
                            if (!counterUpdated) {
                                counter = tempCounter;
                            }
                            // abort also ends both outer loops, so the remaining intervals get no
                            // markers, not even placeholders.
                            abort = true;
                            break;
                        }
                    }
                }
                else{
                    // No points remain: the marker carries zeros, the last time and distance read
                    // by the warm-up or interval scans, and true in the slot that otherwise takes
                    // !intervalEnded.
                    HashMap<String, Double> altitudes = computeAltitudeStats(0, 0, totalAltitude);
                    double periodDropUp = altitudes.get("DropUp");
                    double periodDropDown = altitudes.get("DropDown");

                    //generico segnale senza kilometraggi
                    MapMarker markSignal = new MapMarker(intervalTitle, 0, 0, periodDropUp,
                            periodDropDown, 0, 0,
                            intervalRange > 0, intervalTime > 0, true, true,
                            interval, 0, 0, 0, 0,
                            lastTime, lastDistance);
                    vwActualSplitTimes.add(markSignal);
                }
            }
            }

            //scrivi post cool down
            if(workoutSession.getCoolDown() != null && workoutSession.getCoolDown().isEnabled() && workoutSession.getCoolDownMinutes() > 0) {

                // Reached only for an enabled recorded cool-down with positive minutes; unlike the
                // warm-up there is no branch for a plan without a cool-down object.
                vwHeartRates.clear();
                vwCadences.clear();

                // The title shows the planned minutes.
                String warmDownDescription = getString(R.string.stats_cool_down, String.valueOf(workoutSession.getCoolDownMinutes()));

                long intervalTime = workoutSession.getCoolDownMinutes() * 60000L;
                // The period closes on the shorter of the planned minutes and the recorded length
                // end minus start minus paused; a recorded end earlier than start plus pause gives
                // a negative length, which closes the period at the first point scanned.
                long warmDownDuration = workoutSession.getCoolDown().getEndDateTime() - workoutSession.getCoolDown().getStartDateTime() - workoutSession.getCoolDown().getPausedTime();

                // Nothing left to scan, so a zero-valued placeholder is added using the last
                // position read by earlier phases.
                if (counter >= trackPoints.length()) {
                    HashMap<String, Double> altitudes = computeAltitudeStats(0, 0, totalAltitude);
                    double periodDropUp = altitudes.get("DropUp");
                    double periodDropDown = altitudes.get("DropDown");
                    MapMarker markSignal = new MapMarker(warmDownDescription, 0, 0, periodDropUp,
                            periodDropDown, 0, 0, false, true, true,
                            true, null, 0, 0, 0, 0,
                            lastTime, lastDistance);
                    vwActualSplitTimes.add(markSignal);
                } else {
                    // Scans with its own index h starting at counter and leaves counter unchanged,
                    // so the extra-workout check below sees the same starting index.
                    for (int h = counter; h < trackPoints.length(); h++) {
                        try {
                            JSONObject data = trackPoints.getJSONObject(h);
                            long actualTime = data.getLong("time");
                            float totalDistanceValue = (float) data.getDouble("distance");
                            int heartRate = data.getInt("heart_rate");
                            int calories = data.getInt("calories");

                            int steps = data.getInt("steps");

                            if (heartRate > 30) {
                                vwHeartRates.add(heartRate);
                            }
                            int cadence = data.getInt("cadence");
                            if (cadence > 0) {
                                vwCadences.add(cadence);
                            }

                            double actualSpeed = data.getDouble("actual_speed");

                            if (data.has("average_speed")) {
                                double avgSpeed = data.getDouble("average_speed");
                                if (avgSpeed > maxAverageSpeed) {
                                    maxAverageSpeed = avgSpeed;
                                }
                            }
                            if (actualSpeed > maxSpeed) {
                                maxSpeed = actualSpeed;
                            }

                            int deltaCalories = calories - previousCalories;
                            long deltaTime = actualTime - previousTime;
                            float deltaDistance = totalDistanceValue - previousDistance;

                            // Either limit closes the period; the last point closes it too.
                            boolean intervalEnded = deltaTime >= intervalTime || deltaTime >= warmDownDuration;


                            if (intervalEnded || h == trackPoints.length() - 1) {
                                Log.d(TAG, "cool down terminato, diffDistance: " + deltaDistance + " diffTime: " + deltaTime +
                                        " diff calorie: " + deltaCalories + " start period distance: " + previousDistance
                                        + " start period time: " + previousTime + " steps: " + steps +
                                        " start period steps: " + previousSteps);
                                // Steps are only taken as a delta once the period closes.
                                int deltaSteps = steps - previousSteps;
                                int avgHeartRate = 0;
                                if (vwHeartRates.size() > 0) {
                                    long sumHR = 0;
                                    for (int hr : vwHeartRates) {
                                        sumHR += hr;
                                    }
                                    avgHeartRate = Math.round(sumHR / (float) vwHeartRates.size());
                                }

                                int avgCadence = 0;
                                if (vwCadences.size() > 0) {
                                    long sumCadence = 0;
                                    for (int cadence1 : vwCadences) {
                                        sumCadence += cadence1;
                                    }
                                    avgCadence = Math.round(sumCadence / (float) vwCadences.size());
                                }

                                // A cool-down cut short by the end of the data counts as ended
                                // when it has a recorded end time.
                                if (!intervalEnded) {
                                    if (workoutSession.getCoolDown() != null && workoutSession.getCoolDown().getEndDateTime() > 0) {
                                        Log.w(TAG, "annunciato fine cool down, reimposto interval ended a true");
                                        intervalEnded = true;
                                    }
                                }

                                HashMap<String, Double> altitudes = computeAltitudeStats(previousDistance, totalDistanceValue, totalAltitude);
                                double periodDropUp = altitudes.get("DropUp");
                                double periodDropDown = altitudes.get("DropDown");
                                // Cool-down markers carry a null interval like the warm-up.
                                MapMarker markSignal = new MapMarker(warmDownDescription, deltaTime, deltaDistance,
                                        periodDropUp, periodDropDown, (deltaCalories),
                                        avgHeartRate, true, true, true, !intervalEnded, null
                                        , (float) maxSpeed, (float) maxAverageSpeed, deltaSteps, avgCadence,
                                        actualTime, totalDistanceValue);
                                vwActualSplitTimes.add(markSignal);
                                totalAltitude = altitudes.get("LastAltitude");

                                Log.d(TAG, "cool down ended, diffTime: " + deltaTime + " distance: " + deltaDistance + " calories: " + deltaCalories + " steps: " + deltaSteps);

                                // With a recorded end, previousTime becomes that end minus
                                // startTime; the extra workout below measures its time from this
                                // value.
                                if (workoutSession.getCoolDown() != null && workoutSession.getCoolDown().getEndDateTime() > 0) {
                                    long startPeriodTime = (previousTime + deltaTime);
                                    previousTime = workoutSession.getCoolDown().getEndDateTime() - startTime;
                                    long timeDiff = previousTime - startPeriodTime;
                                    Log.d(TAG, "startPeriodTime cool down, impostato a: " + previousTime + " in base a valore annunciato, valore effettivo: " + startPeriodTime + " differenza: " + timeDiff);
                                } else {
                                    previousTime += deltaTime;
                                }

                                //cambio previous Distance
                                previousDistance += deltaDistance;
                                // Calorie and step baselines move as in the other phases.
                                previousCalories += deltaCalories;
                                previousSteps += deltaSteps;
                                maxAverageSpeed = 0;
                                maxSpeed = 0;
                                Log.d(TAG, "valori impostati a fine cool down, startTime: " + previousTime + " startDistance: " + previousDistance + " startCalories: " + previousCalories + " startSteps: " + previousSteps);
                                // Only one cool-down period is built.
                                break;
                            }

                        } catch (Exception ex1) {
                            Log.w(TAG, "eccezione popolamento cool down: " + ex1.getMessage());
                        }
                    }
                }
            }

            // The extra workout is a single period from counter to the last point.
            if(workoutSession.hasExtraWorkout()){
                vwHeartRates.clear();
                vwCadences.clear();
                String extraWorkoutTitle = getString(R.string.extra_workout);

                // Needs at least three points left: with 100 points, counter 97 leaves 3 and
                // qualifies, counter 98 leaves 2 and does not. The second test already implies the
                // first.
                if(counter < trackPoints.length() && trackPoints.length() - counter > 2) {
                    // Every point feeds the averages and maxima; only the final index builds the
                    // marker.
                    for (int h = counter; h < trackPoints.length(); h++) {
                        try {
                            JSONObject data = trackPoints.getJSONObject(h);
                            long actualTime = data.getLong("time");
                            float totalDistanceValue = (float) data.getDouble("distance");
                            int heartRate = data.getInt("heart_rate");
                            int calories = data.getInt("calories");

                            int steps = data.getInt("steps");

                            if (heartRate > 30) {
                                vwHeartRates.add(heartRate);
                            }
                            int cadence = data.getInt("cadence");
                            if (cadence > 0) {
                                vwCadences.add(cadence);
                            }

                            double actualSpeed = data.getDouble("actual_speed");

                            if (data.has("average_speed")) {
                                double avgSpeed = data.getDouble("average_speed");
                                if (avgSpeed > maxAverageSpeed) {
                                    maxAverageSpeed = avgSpeed;
                                }
                            }
                            if (actualSpeed > maxSpeed) {
                                maxSpeed = actualSpeed;
                            }

                            // Deltas against the baselines left by the last closed period.
                            int deltaCalories = calories - previousCalories;
                            long deltaTime = actualTime - previousTime;
                            float deltaDistance = totalDistanceValue - previousDistance;

                            // Only the final point closes the period, so one throwing final point
                            // means no extra-workout marker.
                            if(h == trackPoints.length() -1){
                                Log.d(TAG, "extra workout terminato, diffDistance: " + deltaDistance
                                        + " diffTime: " + deltaTime +
                                        " diff calorie: " + deltaCalories + " start period distance: "
                                        + previousDistance
                                        + " start period time: " + previousTime + " steps: " + steps
                                        + " start period steps: " + previousSteps);

                                int deltaSteps = steps - previousSteps;

                                int avgHeartRate = 0;
                                if (vwHeartRates.size() > 0) {
                                    long sumHR = 0;
                                    for (int hr : vwHeartRates) {
                                        sumHR += hr;
                                    }
                                    avgHeartRate = Math.round(sumHR / (float) vwHeartRates.size());
                                }

                                int avgCadence = 0;
                                if (vwCadences.size() > 0) {
                                    long sumCadence = 0;
                                    for (int cadence1 : vwCadences) {
                                        sumCadence += cadence1;
                                    }
                                    avgCadence = Math.round(sumCadence / (float) vwCadences.size());
                                }


                                HashMap<String, Double> altitudes = computeAltitudeStats(previousDistance, totalDistanceValue, totalAltitude);
                                double periodDropUp = altitudes.get("DropUp");
                                double periodDropDown = altitudes.get("DropDown");
                                // Always passes false in the !intervalEnded slot and a null
                                // interval.
                                MapMarker markSignal = new MapMarker(extraWorkoutTitle, deltaTime, deltaDistance,
                                        periodDropUp, periodDropDown, deltaCalories,
                                        avgHeartRate, true, true, true, false, null
                                        , (float) maxSpeed, (float) maxAverageSpeed, deltaSteps, avgCadence,
                                        actualTime, totalDistanceValue);
                                vwActualSplitTimes.add(markSignal);
                                totalAltitude = altitudes.get("LastAltitude");

                                // previousTime is not moved here because nothing after this point
                                // reads it.
                                previousDistance += deltaDistance;
                                previousCalories += deltaCalories;
                                previousSteps += deltaSteps;
                                maxAverageSpeed = 0;
                                maxSpeed = 0;
                                Log.d(TAG, "cool down ended, diffTime: " + deltaTime + " distance: " + deltaDistance + " calories: " + deltaCalories + " steps: " + deltaSteps);
                            }
                        } catch (Exception ex1) {
                            Log.w(TAG, "eccezione popolamento cool down: " + ex1.getMessage());
                        }
                    }
                }
                else{
                    Log.d(TAG, "non aggiungo extra workout, processedCounter: "+counter+" data length: "+trackPoints.length());
                }
            }
        }
        // Also reached when getWorkout returned null, in which case the list is empty.
        chartView.setPeriods(vwActualSplitTimes);
    }

}
