package it.brivira.rungpstracker;

import android.app.Service;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.ab;
import android.text.TextUtils;
import android.util.Log;
import it.brivira.rungpstracker.exception.BillingHelper;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import it.brivira.rungpstracker.utils.NotificationHelper;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

public class RunGpsService extends Service {

    private static final String logTag;

    private final IBinder binder = new LocalBinder();

    private NotificationHelper helperUtils;
    private final AppState appSettings = AppState.getInstance();
    private BillingHelper billingHelper;

    private long startTime = 0;
    private float distance = 0;
    private double calories = 0;
    private float lastDistanceNotify = 0;
    private long lastStartTime = 0;
    private long lastPositionTime = 0;
    private long executedTrainingId = -1;
    private int globalHeartRateNum = 0;
    private ExtraSettings extraSettings = null;

    private final DecimalFormat decimalFormat;

    private long lastAnnounceTime;
    private AppPreferences activity;

    private com.google.android.gms.location.d_2 locationClient;
    private final AtomicBoolean bleCheckScheduled;

    private int steps;

    private final AtomicBoolean antPlusCheckScheduled;

    private ProfileSettings activeTraining;

    /**
     * Speaks feedback on a heart rate average; isInterval picks the averaged wording, otherwise
     * the "current" wording. When a training is active, its own vocal flags replace the preference
     * flags, so a training can mute or enable a message the preferences would not.
     */
    private void announceHeartRate(long currentAverage, int currentInterval, boolean isInterval) {
        if (activity == null) return;

        if (activity.isVocalTrainerEnabled()) {
            if (isInterval) {
                boolean shouldAnnounce;
                boolean votiveAnnounce = activity.isNotifyHeartbeat();
                if (activeTraining != null) votiveAnnounce = activeTraining.hasVocalNotify5();
                shouldAnnounce = votiveAnnounce;
                if (!shouldAnnounce) return;
            }

            if (!isInterval) {
                boolean shouldAnnounce;
                boolean votiveAnnounce = activity.isNotifyActualHeartbeat();
                if (activeTraining != null) votiveAnnounce = activeTraining.hasVocalNotify6();
                shouldAnnounce = votiveAnnounce;
                if (!shouldAnnounce) return;
            }

            // Without the zone limits nothing is spoken, even if the announcement flags are on.
            if (extraSettings == null) return;

            TrainingInterval currentTrainingInterval = appSettings.getTrainingIntervalStore().getCurrentInterval();

            // Only type 5 intervals carry a target zone; every other case just names the zone the
            // average falls in.
            if (currentTrainingInterval != null && currentTrainingInterval.getType() == 5) {
                // recupero le zone di frequenza cardiaca del training interval
                int zoneTraining = currentTrainingInterval.getHeartRateZone();
                boolean inRangeHeartRate = false;
                // Zone 0 has no lower bound: any average at or below the first limit counts as on
                // target.
                if (zoneTraining == 0) {
                    if (currentAverage <= extraSettings.getZone1Limit()) {
                        inRangeHeartRate = true;
                    } else if (currentInterval == 0) {
                        if (isInterval) {
                            speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getZone1Limit())));
                        } else {
                            speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getZone1Limit())));
                        }
                    } else {
                        // With a non-zero currentInterval the message quotes the measured average;
                        // with zero it quotes the limit that was crossed.
                        speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                    }
                } else if (zoneTraining == 1) {
                    // Both ends are inclusive, so an average equal to a shared limit counts as on
                    // target for both neighbouring zones. Example with limits 120/140/160/175/190:
                    // 140 is in range for zone 1 and for zone 2.
                    if (currentAverage >= extraSettings.getZone1Limit() && currentAverage <= extraSettings.getZone2Limit()) {
                        inRangeHeartRate = true;
                    } else if (currentAverage < extraSettings.getZone1Limit()) {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getZone1Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getZone1Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getZone2Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getZone2Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else if (zoneTraining == 2) {
                    // Example with limits 120/140/160/175/190 and target zone 2: an average of 165
                    // is above 160, so "too high" is spoken with 160 when currentInterval is 0.
                    if (currentAverage >= extraSettings.getZone2Limit() && currentAverage <= extraSettings.getZone3Limit()) {
                        inRangeHeartRate = true;
                    } else if (currentAverage < extraSettings.getZone2Limit()) {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getZone2Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getZone2Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getZone3Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getZone3Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else if (zoneTraining == 3) {
                    if (currentAverage >= extraSettings.getZone3Limit() && currentAverage <= extraSettings.getZone4Limit()) {
                        inRangeHeartRate = true;
                    } else if (currentAverage < extraSettings.getZone3Limit()) {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getZone3Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getZone3Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getZone4Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getZone4Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else if (zoneTraining == 4) {
                    // The top zone is bounded by the fourth and fifth limits. Above the fifth
                    // limit, "too high" quotes that fifth limit.
                    if (currentAverage < extraSettings.getZone4Limit()) {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_low, String.valueOf(extraSettings.getZone4Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_low, String.valueOf(extraSettings.getZone4Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_low, String.valueOf(currentAverage)));
                        }
                    } else if (currentAverage <= extraSettings.getZone5Limit()) {
                        inRangeHeartRate = true;
                    } else {
                        if (currentInterval == 0) {
                            if (isInterval) {
                                speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getZone5Limit())));
                            } else {
                                speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getZone5Limit())));
                            }
                        } else {
                            speakMessage(getString(R.string.vocal_interval_heart_rate_too_high, String.valueOf(currentAverage)));
                        }

                    }
                } else {
                    // An unknown zone value is never corrected; it gets the "heart rate ok"
                    // message.
                    inRangeHeartRate = true;
                }

                if (inRangeHeartRate) {
                    if (currentInterval == 0) {
                        if (isInterval) {
                            speakMessage(getString(R.string.vocal_heart_rate_ok));
                        } else {
                            speakMessage(getString(R.string.vocal_current_heart_rate_ok));
                        }
                    } else {
                        speakMessage(getString(R.string.vocal_interval_heart_rate_ok, String.valueOf(currentAverage)));
                    }
                }
            } else {
                // Needs at least five entries, indexed 0 to 4, in the same order as the limits.
                String[] heartRateZones = getResources().getStringArray(R.array.heart_rate_zones_options);
                String heartRateZone = null;
                // If the array is shorter, the exception leaves heartRateZone null and the zone
                // message is skipped. The "above the last limit" warning below is still spoken.
                try {
                    // in base alle soglie ottengo la zona corrispondente al battito
                    if (currentAverage <= extraSettings.getZone1Limit()) {
                        heartRateZone = heartRateZones[0];
                    } else if (currentAverage <= extraSettings.getZone2Limit()) {
                        heartRateZone = heartRateZones[1];
                    } else if (currentAverage <= extraSettings.getZone3Limit()) {
                        heartRateZone = heartRateZones[2];
                    } else if (currentAverage <= extraSettings.getZone4Limit()) {
                        heartRateZone = heartRateZones[3];
                    } else {
                        heartRateZone = heartRateZones[4];
                    }
                    Log.d(logTag, "zona cardiaca ottenuta: " + heartRateZone + " battito: " + currentAverage);
                } catch (Exception e) {
                    Log.w(logTag, "eccezione get zona cardiaca per battito: " + currentAverage);
                }

                if (!TextUtils.isEmpty(heartRateZone)) {
                    if (isInterval) {
                        speakMessage(getString(R.string.vocal_announce_average_heart_rate_zone, heartRateZone));
                    } else {
                        speakMessage(getString(R.string.vocal_announce_current_heart_rate_zone, heartRateZone));
                    }
                }

                if (currentAverage > extraSettings.getZone5Limit()) {
                    if (isInterval) {
                        speakMessage(getString(R.string.vocal_heart_rate_too_high, String.valueOf(extraSettings.getZone5Limit())));
                    } else {
                        speakMessage(getString(R.string.vocal_current_heart_rate_too_high, String.valueOf(extraSettings.getZone5Limit())));
                    }
                }

            }
        }

    }


    /**
     * Compares the current workout with the stored records. Every beaten record gets a
     * notification; speech depends on the records setting. Zero or negative arguments fall back to
     * the service's running totals.
     */
    private void announceRecords(boolean forParsedPositionsOnly, long msFromStart, double currentCalories, float currentDistance, int currentSteps) {
        // Clears every record notification first, so after this call only the records beaten this
        // time are shown.
        helperUtils.cancelNotification(3); //cancello eventuale notifica calorie vecchia
        helperUtils.cancelNotification(2); //cancello eventuale notifica record distanza
        helperUtils.cancelNotification(5); // record speed
        helperUtils.cancelNotification(4); // record time
        helperUtils.cancelNotification(12); // record steps
        long currentTime;

        int distanceUnit = activity.getDistanceUnit();

        // A training's own flag takes precedence over the preference, but only while the vocal
        // trainer is on.
        boolean announceRecordVotive = false;
        if (activity != null) {
            if (activity.isVocalTrainerEnabled()) {
                announceRecordVotive = activity.isNotifyRecords();
                if (activeTraining != null) {
                    announceRecordVotive = activeTraining.hasVocalNotify7();
                }
            }
        }

        WorkoutRecords store = appSettings.getDataSource();
        if (store == null) {
            return;
        }
        // Without an explicit time, the elapsed time is derived: last position time minus start
        // time minus time spent paused.
        if (msFromStart <= 0) {
            currentTime = lastPositionTime - startTime - appSettings.getTrainingIntervalStore().getPausedTime();
        } else {
            currentTime = msFromStart;
        }

        if (currentCalories <= 0) currentCalories = calories;
        if (currentDistance <= 0) currentDistance = distance;
        if (currentSteps <= 0) currentSteps = steps;
        float currentRate;

        // Meters per millisecond scaled by 1000 gives meters per second. Example: 5000 m in
        // 1,500,000 ms gives 3.33. It always uses msFromStart as passed, not the fallback
        // currentTime.
        currentRate = currentDistance * 1000 / msFromStart; // calcolo il "rate" semplice con il tempo passato come argomento

        // confronto i dati correnti con quelli dei record

        //record tempo
        if (currentTime > store.getRecordTime()) {
            long currentHour, currentMin, currentSec;
            final Resources resources = getResources();
            // Example: 3,725,000 ms is 3725 s, split as 1 h, 2 min, 5 s. Minutes are still spoken
            // when they are zero if there are hours, so the spoken sequence keeps its place
            // values.
            long elapsed = currentTime / 1000;
            currentHour = (elapsed / 3600);
            currentMin = elapsed % 3600 / 60;
            currentSec = elapsed % 60;
            String announceMessage = getString(R.string.vocal_announce_record_time);
            if (currentHour > 0)
                announceMessage += " " + resources.getQuantityString(R.plurals.numberOfHours, (int) currentHour, (int) currentHour);
            if (currentMin > 0 || currentHour > 0)
                announceMessage += ", " + resources.getQuantityString(R.plurals.numberOfMinutes, (int) currentMin, (int) currentMin);
            if (currentMin > 0 || currentHour > 0 || currentSec > 0)
                announceMessage += ", " + resources.getQuantityString(R.plurals.numberOfSeconds, (int) currentSec, (int) currentSec);
            if (announceRecordVotive) speakMessage(announceMessage);
            notifyRecord(4, getString(R.string.vocal_announce_time) + " " + TrackerUtils.formatElapsed(currentTime, false));

        }
        // record distanza
        if (currentDistance > store.getRecordDistance()) {
            String addedMessage = "";

            String announceMessage = getString(R.string.vocal_announce_record_distance) + " ";

            if (distanceUnit == 0) {
                addedMessage = TrackerUtils.formatDecimal(currentDistance / 1000.0, true) + " " + getString(R.string.kms);
            } else {
                addedMessage = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(currentDistance), true) + " " + getString(R.string.mis);
            }

            announceMessage += addedMessage;

            if (announceRecordVotive) speakMessage(announceMessage);
            notifyRecord(2, getString(R.string.vocal_announce_distance) + " " + addedMessage);
        }

        //calorie massime
        if (currentCalories > store.getRecordCalories()) {

            String addedMessage = "";
            String announceMessage = getString(R.string.vocal_announce_record_calories);

            addedMessage = " " + String.valueOf((int) currentCalories);

            announceMessage += addedMessage;

            if (announceRecordVotive) speakMessage(announceMessage);
            notifyRecord(3, getString(R.string.vocal_announce_calories) + " " + String.valueOf((int) currentCalories));
        }

        // passi
        if (currentSteps > 0 && currentSteps > store.getRecordSteps()) {
            String addedMessage = String.valueOf(currentSteps);
            String announceMessage = getString(R.string.vocal_announce_record_steps, addedMessage);
            if (announceRecordVotive) speakMessage(announceMessage);
            notifyRecord(12, getString(R.string.steps_desc, addedMessage));
        }


        // record velocita'
        if (currentRate > store.getRecordRate()) {

            final Resources resources = getResources();
            String addedMessage = "";
            String addedTimeMessage = "";
            String announceMessage;

            float currentRateAnnounce = 0.0f;
            float rateAnnounce = 0.0f;

            // calcolo parziale messaggio base pace per visualizzare testo pace
            if (distanceUnit == 0) {
                // Paces are in seconds per unit, for the current rate and for the stored record,
                // so the two can be spoken side by side.
                currentRateAnnounce = TrackerUtils.paceSecPerKm(currentRate); // pace string
                rateAnnounce = TrackerUtils.paceSecPerKm(store.getRecordRate()); // pace string
            } else {
                currentRateAnnounce = TrackerUtils.paceSecPerMile(currentRate); // pace string
                rateAnnounce = TrackerUtils.paceSecPerMile(store.getRecordRate()); // pace string
            }


            // calcolo pace solo se valori rate sono "validi"
            if (currentRateAnnounce > 0 && rateAnnounce > 0) {
                // Hours are dropped from the pace. Example: 330 s per km gives 5 min 30 s.
                int announceMin = (int) ((long) currentRateAnnounce % 3600 / 60);
                int announceSec = (int) ((long) currentRateAnnounce % 60);

                if (announceMin > 0) addedTimeMessage += resources.getQuantityString(R.plurals.numberOfMinutes, announceMin, announceMin);
                if (announceSec > 0) addedTimeMessage += " " + resources.getQuantityString(R.plurals.numberOfSeconds, announceSec, announceSec);

                // calcolo parziale messaggio base velocita' per visualizzare testo velocita'
                addedTimeMessage += " ";

                if (distanceUnit == 0) {
                    addedTimeMessage += resources.getQuantityString(R.plurals.numberOfKilometers, 1, 1);
                } else {
                    addedTimeMessage += resources.getQuantityString(R.plurals.numberOfMiles, 1, 1);
                }

                // Only this path posts the speed notification. The other path speaks the new pace
                // together with the previous record pace.
                if (forParsedPositionsOnly) {
                    announceMessage = getString(R.string.vocal_announce_record_speed) + " " + addedTimeMessage;
                    notifyRecord(5, getString(R.string.vocal_announce_speed) + " " + addedTimeMessage);
                } else { // "speed not ended"
                    announceMin = (int) ((long) rateAnnounce % 3600 / 60);
                    announceSec = (int) ((long) rateAnnounce % 60);

                    if (announceMin > 0) addedMessage += resources.getQuantityString(R.plurals.numberOfMinutes, announceMin, announceMin);
                    if (announceSec > 0) addedMessage += " " + resources.getQuantityString(R.plurals.numberOfSeconds, announceSec, announceSec);

                    // calcolo parziale messaggio base velocita' per visualizzare testo velocita'
                    addedMessage += " ";

                    if (distanceUnit == 0) {
                        addedMessage += resources.getQuantityString(R.plurals.numberOfKilometers, 1, 1);
                    } else {
                        addedMessage += resources.getQuantityString(R.plurals.numberOfMiles, 1, 1);
                    }

                    announceMessage = getString(R.string.vocal_announce_record_speed_not_ended, addedTimeMessage, addedMessage);
                }
                if (announceRecordVotive) speakMessage(announceMessage);
            } else {
                Log.d(logTag, "rate o record rate 0 " + currentRateAnnounce + " " + rateAnnounce);
            }

        }

    }

    /**
     * Manual and automatic backups share id 9, so a new result of either kind replaces the
     * previous one; only the title differs.
     */
    private void notifyBackup(String result, boolean backup) {
        helperUtils.cancelNotification(9); // cancello vecchie notifiche salvataggio

        final ab.c_2 builder;
        if (backup)
            builder = helperUtils.createNotification(getString(R.string.pref_backup), result);
        else
            builder = helperUtils.createNotification(getString(R.string.pref_backup_database_auto), result);
        helperUtils.showNotification(9, builder);
    }

    /**
     * No cancel here: callers clear the record ids beforehand, and each record kind uses its own
     * id so several can be shown at once.
     */
    private void notifyRecord(int id, String notifyText) {
        final ab.c_2 builder = helperUtils.createNotification(getString(R.string.new_record_notification_title), notifyText);
        helperUtils.showNotification(id, builder);
    }

    private void notifyQueryError() {
        // mostro notifica
        helperUtils.cancelNotification(11); // cancello il precedente
        final ab.c_2 builder = helperUtils.createNotification(getString(R.string.generic_error_title), getString(R.string.notification_query_error));
        helperUtils.showNotification(11, builder);
    }

    /**
     * The id comes from the caller, so each piece of equipment can keep its own notification.
     */
    private void notifyEquipmentUsage(int newId, String notifyText) {
        // mostro notifica
        helperUtils.cancelNotification(newId);
        final ab.c_2 builder = helperUtils.createNotification(getString(R.string.equipment_usage_notify_title), notifyText);
        helperUtils.showNotification(newId, builder);

        if (activity.isVocalTrainerEnabled())
            speakMessage(notifyText);
    }

    private void notifyGoal(String notifyText) {
        helperUtils.cancelNotification(10); // cancello il precedente
        final ab.c_2 builder = helperUtils.createNotification(
                getString(R.string.goal_notification_title),
                notifyText);
        helperUtils.showNotification(10, builder);


        if (activity.isVocalTrainerEnabled())
            speakMessage(notifyText);
    }

    private void notifyActivityResumed() {
        // mostro notifica
        helperUtils.cancelNotification(13); // cancello il precedente
        final ab.c_2 builder = helperUtils.createNotification(
                getString(R.string.activity_resumed_title),
                getString(R.string.activity_recovered_message));
        helperUtils.showNotification(13, builder);
    }


    /**
     * Returns true only when progress was actually spoken. The distance threshold is consumed even
     * when sayText is false, so a skipped announcement is not retried.
     */
    private boolean checkDistanceNotify(boolean sayText, float newDistance) {

        if (!appSettings.isLocationUpdatesActive()) return false;

        // controllo se abilitate notifiche vocali
        boolean hasAnnounced = false;
        if (activity != null && activity.isVocalTrainerEnabled()) {
            // provo ad ottenere il valore per la distanza di notifica
            float notifyDistanceTo = activity.getDistanceNotifyValue();
            if (activeTraining != null) {
                notifyDistanceTo = TrackerUtils.intervalLengthMeters(activeTraining.getDistanceNotify(),
                        activity.getDistanceUnit(), activeTraining.getCustomVocalDistance());
            }

            if (notifyDistanceTo > 0) {
                // Distances are in meters; lastDistanceNotify is the last threshold that was
                // passed.
                if (newDistance - lastDistanceNotify >= notifyDistanceTo) {
                    if (sayText) {
                        // elaboro le posizioni in coda, aggiorno i dati e annuncio l'avanzamento
                        processPositionQueue();
                        reinsertLastSavedData(false, true, 0L);
                        announceWorkoutProgress();
                        hasAnnounced = true;
                    } else {
                        Log.w(logTag, "non annuncio notifica per distanza");
                    }
                    // Advancing by the step, not jumping to newDistance, keeps announcements on
                    // multiples of the step. Example: step 1000, newDistance 1050, and the next
                    // threshold is 2000.
                    lastDistanceNotify += notifyDistanceTo; //  lastDistanceNotify sommato con la distanza per cui avvisare

                    // un'altro 'controllo' che mi assicura che il valore settato non sia troppo basso pena un avviso troppo ravvicinato
                    if (notifyDistanceTo + lastDistanceNotify < newDistance) {
                        Log.w(logTag, "last distance notify: " + lastDistanceNotify + " troppo basso, notify distance: " + notifyDistanceTo + " lo reimposto a distanza attuale: " + newDistance);
                        lastDistanceNotify = newDistance;
                    }
                    Log.d(logTag, "distanza di notifica impostata a: " + lastDistanceNotify);
                }
            }
        }

        return hasAnnounced;
    }

    /**
     * Same scheme as the distance check, but with time. lastStartTime is on the elapsedRealtime
     * clock and the paused time is subtracted, so pauses never bring an announcement forward.
     */
    private boolean checkTimeNotify(boolean sayText, long elapsed) {

        if (!appSettings.isLocationUpdatesActive()) return false;

        boolean hasAnnounced = false;

        if (activity != null && activity.isVocalTrainerEnabled()) {
            // provo ad ottenere il valore per il tempo di notifica
            long notifyTimeTo = activity.getTimeNotifyValue();
            if (activeTraining != null) {
                // A training's notify time replaces the preference value.
                notifyTimeTo = TrackerUtils.formatDuration(activeTraining.getTimeNotify());
            }

            if (notifyTimeTo > 0) {
                long nextMost = SystemClock.elapsedRealtime();
                long diff = nextMost - lastStartTime - appSettings.getTrainingIntervalStore().getPausedTime();

                if (diff >= notifyTimeTo) {
                    if (sayText) {
                        // elaboro le posizioni in coda, aggiorno i dati e annuncio l'avanzamento
                        processPositionQueue();
                        reinsertLastSavedData(false, true, elapsed);
                        announceWorkoutProgress();
                        hasAnnounced = true;
                    } else {
                        Log.w(logTag, "non annuncio notifica per tempo");
                    }
                    // Moving the baseline by exactly one step keeps announcements on a fixed
                    // rhythm, even if this check runs late.
                    lastStartTime += notifyTimeTo;


                    // un'altro 'controllo' che mi assicura che il valore settato non sia troppo basso pena un avviso troppo ravvicinato
                    if (lastStartTime + notifyTimeTo + appSettings.getTrainingIntervalStore().getPausedTime() < nextMost) {
                        Log.w(logTag, "last time notify: " + lastStartTime + " troppo basso, notify time: " + notifyTimeTo + " lo reimposto a now: " + nextMost + " paused time: " + appSettings.getTrainingIntervalStore().getPausedTime());
                        lastStartTime = nextMost - appSettings.getTrainingIntervalStore().getPausedTime();
                    }
                    Log.d(logTag, "tempo di notifica impostato a: " + lastStartTime + " diff: " + diff + " notify time: " + notifyTimeTo);
                }
            }
        }

        return hasAnnounced;
    }

    /**
     * No row gives default settings. An exception or a null cursor leaves extraSettings as it was,
     * possibly null, which silences heart rate announcements.
     */
    private void loadExtraSettings() {
        ContentResolver resolver = getContentResolver();
        String[] projection = {"settings"};
        Cursor cursor = resolver.query(RunGpsContentProvider.EXTRA_SETTINGS_URI, projection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // recupero le impostazioni salvate
                    String jsonSettings = cursor.getString(0);
                    extraSettings = new ExtraSettings(jsonSettings);
                    Log.d(logTag, "extra settings caricati dal db");
                } else {
                    Log.d(logTag, "extra settings non trovati nel db, uso valori di default");
                    extraSettings = new ExtraSettings();
                }
            } catch (Exception e) {
                Log.w(logTag, "eccezione caricamento extra settings: " + e.getMessage());
            } finally {
                // The cursor is closed even after a parse error.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

    }

    // velocita' media dell'intervallo corrente moltiplicata per (30 + smooth) secondi
    private float getAverageSpeed(int smooth) {
        // Without a current interval there is no interval distance, so zero is returned.
        if (appSettings.getTrainingIntervalStore().getCurrentInterval() == null) return 0;

        long elapsedMs = appSettings.getTrainingIntervalStore().getElapsedTime(SystemClock.elapsedRealtime());
        long elapsedSec = elapsedMs / 1000;

        // Elapsed time is truncated to whole seconds, so under one second this returns zero
        // instead of dividing by zero. Example: 600 m in 200 s with smooth 0 gives 3 m/s × 30 =
        // 90.
        if (elapsedSec == 0) {
            return 0.f;
        }
        return appSettings.getTrainingIntervalStore().getIntervalDistance(distance) / (elapsedSec * 1f) * (30 + smooth);
    }

}
