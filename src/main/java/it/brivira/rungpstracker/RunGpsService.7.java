package it.brivira.rungpstracker;

import android.app.Service;
import android.bluetooth.BluetoothGattCallback;
import android.content.ContentResolver;
import android.location.Location;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.LastLocationCache;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RunGpsService extends Service  {

    // Log tag
    private static final String logTag;

    private com.google.android.gms.location.d_2 locationCallback;

    // Local binder for getting same service instance in client activity
    private final IBinder binder = new LocalBinder();
    private final AppState appSettings = AppState.getInstance();

    private TrainingDetails trainingSession = null;
    private AppPreferences activity;

    private long startTime = 0;
    private float distance = 0;
    private double calories = 0;
    /**
     * Atomic, so the latest value is seen whichever thread sets it.
     */
    private final AtomicInteger heartRate = new AtomicInteger(0);
    private int steps;
    private int cadence;
    private int intervalCount;
    private float averageSpeed = 0;
    private final ArrayList<AsyncScanController.AsyncScanResultDeviceInfo> scanResultDevices = new ArrayList<>();
    /**
     * checkHeartRateZone loads this when it is needed and still null.
     */
    private ExtraSettings extraSettings = null;
    private boolean activityRunning = false;

    private boolean announceStepsEnabled = false;

    // GPS enabled
    private final boolean gpsEnabled;

    // Network enabled
    private final boolean networkEnabled;

    // Last location is stored here
    private Location lastLocation;

    private LastLocationCache intervalHelper;

    private com.google.android.gms.location.b_2 locationClient;

    private final DecimalFormat decimalFormat;
    private final AtomicBoolean antPlusCheckScheduled;
    private long cadenceConnectTime;
    /**
     * When non-null, this plan's vocal notification flags replace the matching user preferences.
     */
    private ProfileSettings activeTraining;
    private MediaSessionCompat mediaSession;
    // used to avoid spamming heart rate information, user will receive at most a notification every 58 seconds.
    private long lastHeartRateAnnounce;

    private BluetoothGattCallback cadenceGattCallback;


    /**
     * Removes the executed training plans through the content provider.
     */
    private class CleanExecutedTrainingsTask implements Runnable {

        @Override
        public void run() {
            ContentResolver contentResolver = getContentResolver();
            try {
                contentResolver.call(RunGpsContentProvider.CALL_URI,
                        "CLEAN_EXECUTED_TRAININGS", null, null);
            } catch (Exception e) {
                // A failure is only logged and not retried. The exception does not leave run().
                Log.w(logTag, "impossibile pulire piani di allenamento eseguiti: " + e.getMessage());
            }
        }
    }

    /**
     * Announces the distance left to the end of the current interval.
     */
    private void announceIntervalDistance(int distanceUnit) {
        // The distance left is announced only when there is a current interval and
        // isDataAvailable() is false.
        if (appSettings.getTrainingIntervalStore().getCurrentInterval() != null && !appSettings.isDataAvailable()) {
            if (activity == null) {
                return;
            }
            if (!activity.isVocalTrainerEnabled()) {
                return;
            }

            boolean notifyRemaining = activity.isRemainingInterval();
            // An active plan's setting replaces the preference read just above, so notifyRemaining
            // is used only when no plan is active.
            if (activeTraining != null ? activeTraining.hasVocalNotifyRemainingInterval() : notifyRemaining) {
                float diffToIntervalDistance = appSettings.getTrainingIntervalStore().getCurrentInterval().getDistanceInUnit(distanceUnit)
                        - appSettings.getTrainingIntervalStore().getDistanceSince(this.distance);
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
        if (activity == null) {
            return;
        }
        if (!activity.isVocalTrainerEnabled()) {
            return;
        }

        boolean notifyRemaining = activity.isRemainingInterval();
        // An active plan's setting replaces the preference read just above, so notifyRemaining is
        // used only when no plan is active.
        if (activeTraining != null ? activeTraining.hasVocalNotifyRemainingInterval() : notifyRemaining) {
            // A positive argument is spoken directly as seconds. Zero or a negative value makes
            // the time be computed from the current interval, which must then be non-null.
            if (secondsToEnd > 0) {
                int seconds = (int) secondsToEnd;
                speakMessage(getString(R.string.time_to_finish_interval,
                        getResources().getQuantityString(R.plurals.numberOfSeconds, seconds, seconds)));
            } else {
                // Elapsed time is measured on the monotonic elapsedRealtime clock, so wall-clock
                // changes don't affect it.
                long timeInSecondsSoFar = appSettings.getTrainingIntervalStore().getElapsedMillis(SystemClock.elapsedRealtime()) / 1000;
                long diffInSecondsToEndInterval = appSettings.getTrainingIntervalStore().getCurrentInterval().getTotalSeconds() - timeInSecondsSoFar;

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

        // Every later preference read in this method depends on activity being non-null, which
        // this return guarantees.
        if (activity == null) {
            return;
        }
        if (!activity.isVocalTrainerEnabled()) {
            return;
        }

        // which unit will be used ?
        int unit = activity.getDistanceUnit();
        // This only silences the periodic announcements. The record check at the end of the method
        // runs either way.
        boolean notifyMessage = true;
        TrainingInterval actualInterval = null;
        // This stays -1 when there is no current interval or no training session, and it is passed
        // on as-is to the announce methods.
        int intervalType = -1;

        // While the interval store is idle, no interval is considered, even if one is stored.
        if (!appSettings.getTrainingIntervalStore().isIdle()) {
            actualInterval = appSettings.getTrainingIntervalStore().getCurrentInterval();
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
                    float diffToIntervalDistance = actualInterval.getDistanceInUnit(unit) - appSettings.getTrainingIntervalStore().getDistanceSince(this.distance);

                    if (diffToIntervalDistance > 0 && !appSettings.isDataAvailable()) {
                        int voiceNotificationInterval = (activity != null && activity.isRemainingInterval()) ? 15 : 0;
                        float maxDistance = getAverageSpeed(voiceNotificationInterval);
                        // Periodic announcements are suppressed when the distance left in the
                        // interval is within the value returned by getAverageSpeed. The argument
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
                    long timeInSecondsSoFar = appSettings.getTrainingIntervalStore().getElapsedMillis(SystemClock.elapsedRealtime()) / 1000;
                    long diffInSecondsToEndInterval = actualInterval.getTotalSeconds() - timeInSecondsSoFar;

                    // if 30 seconds away from interval's end, don't notify anything!
                    // consider the remaining time interval setting if selected...
                    if (diffInSecondsToEndInterval > 0 && diffInSecondsToEndInterval <= ((activity != null && activity.isRemainingInterval()) ? 45 : 30)) {
                        // we don't want to notify
                        notifyMessage = false;
                        Log.d(logTag, "intervallo prossimo alla fine, tempo che manca in secondi: " + diffInSecondsToEndInterval + " non sintetizzo notifiche");
                    }
                    break;

            }
        }

        if (notifyMessage) {

            // activity is known to be non-null here because of the early return at the top.
            boolean notifyRecords = activity.isNotifyRecords();
            boolean showCurrentState = true;

            // When a plan is active, its flag replaces the preference value, even if the plan's
            // flag is false.
            if (activeTraining != null) {
                // per-plan settings override the preferences
                notifyRecords = activeTraining.hasVocalNotify7();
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
                        WorkoutRecords workoutRecord = appSettings.getDataSource();

                        // Without record data, the plain elapsed time, distance and rhythm
                        // announcements are used instead.
                        if (workoutRecord != null) {

                            int recordType = actualInterval.getRecord();

                            switch (recordType) {
                                // distance record
                                case 0:
                                    announceDistance(unit, intervalType);
                                    // distance to max distance record
                                    float difference = workoutRecord.getMaxDistance() - this.distance;
                                    // When the record is already passed, the gap is only logged.
                                    // The remaining announcements for this case are still spoken.
                                    if (difference > 0) {
                                        if (unit == 0) {
                                            speakMessage(getString(R.string.distance_to_record,
                                                    TrackerUtils.formatDecimal(difference / 1000.0, true) + " " + getString(R.string.kms)));
                                        } else {
                                            speakMessage(getString(R.string.distance_to_record,
                                                    TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(difference), true) + " " + getString(R.string.mis)));
                                        }
                                    } else {
                                        Log.d(logTag, "record distanza superato: " + difference);
                                    }
                                    announceElapsedTime();
                                    announceRhythm(unit, intervalType);
                                    break;
                                // time record
                                case 1:
                                    announceElapsedTime();
                                    // time to max time record
                                    long elapsedTime = (SystemClock.elapsedRealtime() - startTime) - appSettings.getTrainingIntervalStore().getPausedMillis();
                                    long difference2 = workoutRecord.getMaxTime() - elapsedTime;
                                    if (difference2 > 0) {
                                        String announcement = "";
                                        long timeInSeconds = difference2 / 1000;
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
                                        Log.d(logTag, "record tempo superato: " + difference2);
                                    }
                                    announceDistance(unit, intervalType);
                                    announceRhythm(unit, intervalType);
                                    break;
                                // calories record
                                case 2:
                                    // calories to max calories record
                                    int difference3 = workoutRecord.getMaxCalories() - (int) calories;
                                    if (difference3 > 0) {
                                        speakMessage(getString(R.string.calories_to_record, String.valueOf(difference3)));
                                    } else {
                                        Log.d(logTag, "record calorie superato: " + difference3);
                                    }
                                    announceElapsedTime();
                                    announceDistance(unit, intervalType);
                                    announceRhythm(unit, intervalType);
                                    break;
                                // average speed record
                                case 3:
                                    // average speed to max average speed record
                                    float difference4 = workoutRecord.getMaxAverageSpeed() - this.averageSpeed;
                                    // A positive difference means the record average speed is
                                    // still higher than the current average speed.
                                    if (difference4 > 0) {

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
                                        float difference5 = actualPace - recordPace;

                                        Log.d(logTag, "speedDiff: " + difference4 + " " +
                                                "averageSpeed: " + averageSpeed + " " +
                                                "record speed: " + workoutRecord.getMaxAverageSpeed() +
                                                " rate: " + actualPace +
                                                " recordRate: " + recordPace +
                                                " rateDiff: " + difference5);

                                        // check if rate difference is ok
                                        if (difference5 > 0) {
                                            // The pace gap is spoken as per one kilometre or per
                                            // one mile, so the plural is fixed at 1.
                                            int quantity = 1;

                                            String pacePart1 = "";

                                            // The fraction is dropped, and the modulo below
                                            // discards whole hours. For example, 75.8 s becomes 1
                                            // minute 15 seconds.
                                            long timeInSeconds = (long) difference5;
                                            long minutes2 = (timeInSeconds % 3600) / 60;
                                            long seconds2 = timeInSeconds % 60;

                                            if (minutes2 > 0) {
                                                pacePart1 = getResources().getQuantityString(R.plurals.numberOfMinutes, (int) minutes2, (int) minutes2);
                                            }
                                            if (seconds2 > 0) {
                                                pacePart1 += " " + getResources().getQuantityString(R.plurals.numberOfSeconds, (int) seconds2, (int) seconds2);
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
                                        Log.d(logTag, "record velocita' superato: " + difference4);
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
                                        int difference6 = workoutRecord.getMaxSteps() - steps;
                                        if (difference6 > 0) {
                                            speakMessage(getString(R.string.steps_to_record, String.valueOf(difference6)));
                                        } else {
                                            Log.d(logTag, "record passi superato: " + difference6);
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
            // Speed is announced only when isDataAvailable() is false. Otherwise notifySpeed stays
            // false whatever the settings say.
            if (!appSettings.isDataAvailable()) {
                notifySpeed = activity.isNotifySpeed();
                // use per-plan settings
                if (activeTraining != null) {
                    notifySpeed = activeTraining.hasVocalNotify3();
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
            boolean doCalNotification = activity.isNotifyCalories();
            // use per-plan settings
            if (activeTraining != null) {
                doCalNotification = activeTraining.hasVocalNotify4();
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

        if (activity != null && extraSettings != null) {
            if (activity.isVocalTrainerEnabled()) {
                boolean notifyHeartRate = activity.isNotifyOutOfHeartZone();
                // An active plan's flag replaces the out-of-zone preference.
                if (activeTraining != null) {
                    notifyHeartRate = activeTraining.hasVocalNotify17();
                }
                if (notifyHeartRate) {
                    // ignore implausible heart rate values
                    int currentHeartRate = heartRate.get();
                    // Only readings from 31 to 253 bpm inclusive are checked; anything outside is
                    // ignored without a warning.
                    if (currentHeartRate > 30 && currentHeartRate < 254) {
                        // check also if is within current interval, if available
                        TrainingInterval currentInterval = appSettings.getTrainingIntervalStore().getCurrentInterval();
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


}
