/*
 * Updates the active goal rows in the targets provider for one workout. It reads every row with
 * is_active=1 and decides whether the workout applies to that goal. It then adds the workout to,
 * or removes it from, the JSON list stored in extra_data, trims weekly or monthly goals to the
 * current period, and writes the list and the active flag back. When the list changed, it builds
 * an ActivityTarget from the row to compute progress and, unless silent, sends a local broadcast
 * with a progress or completion message. The whole pass runs on the caller's thread, whether
 * started through run() or updateGoals().
 */
package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.ActivityList;
import it.brivira.rungpstracker.model3.ActivityTarget;

import java.util.Calendar;

/**
 * utility classe per aggiornare gli obiettivi
 *
 */


public class GoalUpdater implements Runnable {

    /**
     * The workout being applied; its activity type selects the matching goals and its start time
     * decides whether it falls inside a goal's date range.
     */
    private final WorkoutActivity activity;
    private final Context context;
    /**
     * When greater than zero, only the goal row with this _id is changed; -1 from the short
     * constructor, or any value of zero or less, lets every active goal be processed.
     */
    private final long targetId;
    /**
     * When true, progress is still computed and logged, but no broadcast is sent.
     */
    private final boolean silent;
    /**
     * When true, the workout is removed from each matching goal's list instead of being added.
     */
    private final boolean remove;

    private static final String TAG = GoalUpdater.class.getCanonicalName();

    /**
     * Default mode: add the workout to every matching active goal and broadcast progress.
     */
    public GoalUpdater(WorkoutActivity activity, Context context) {
        super();

        this.activity = activity;
        this.context = context;
        remove = false;
        targetId = -1;
        silent = false;
    }

    public GoalUpdater(WorkoutActivity activity, Context context,
                       boolean remove, long targetId, boolean silent) {
        super();

        this.activity = activity;
        this.context = context;
        this.remove = remove;
        this.targetId = targetId;
        this.silent = silent;
    }


    @Override
    public void run() {
        updateGoals();
    }

    /**
     * Any exception inside the loop is caught once at the bottom, so it stops processing of the
     * remaining rows; the cursor is always closed in finally.
     */
    public void updateGoals() {
        ContentResolver cr = context.getContentResolver();
        // Columns are read by position below (0 _id up to 11 calories), so this order must match
        // every getter index in the loop.
        String[] columns = {
                "_id",
                "activity",
                "typology",
                "schedule",
                "start_date",
                "end_date",
                "extra_data",
                "distance",
                "time",
                "number_of_workouts",
                "steps",
                "calories"
        };
        // Only active goals are read, so a goal deactivated in an earlier pass is never touched
        // again here.
        Cursor cur = cr.query(RunGpsContentProvider.TARGETS_URI, columns, "is_active=1", null, null);

        // The distance unit is loaded once before the loop and is used only to build the goal
        // title in the notification text.
        AppPreferences prefs = new AppPreferences(context);
        prefs.loadDistanceUnit();
        int distanceUnit = prefs.getDistanceUnit();
        prefs.release();

        try {
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        long id = cur.getLong(0);
                        int activityType = cur.getInt(1);
                        int typology = cur.getInt(2);
                        int schedule = cur.getInt(3);
                        long startDate = cur.getLong(4);
                        long endDate = cur.getLong(5);

                        // extra_data holds the JSON list of workouts already counted for this
                        // goal; the same list is serialised back into that column further down.
                        ActivityList activityList = new ActivityList(cur.getString(6));

                        // Steps and calories may be null in the table; null is read as 0 so
                        // ActivityTarget always gets a defined value.
                        int targetSteps = 0;
                        if (!cur.isNull(10)) {
                            targetSteps = cur.getInt(10);
                        }
                        int targetCalories = 0;
                        if (!cur.isNull(11)) {
                            targetCalories = cur.getInt(11);
                        }
                        boolean activityAdded = false;
                        boolean activityRemoved;

                        boolean valid = false;
                        // A goal with activity type -1 accepts any kind of workout.
                        if (activityType == -1 || activityType == activity.getActivityType()) {
                            valid = true;
                        }
                        // The single-target filter is checked before the type match, so with
                        // targetId set, every other row is skipped even when its type would match.
                        if (targetId > 0 && targetId != id) {
                            Log.d(TAG, "non modifico obiettivo con id: " + id + " richiesta modifica per il solo target: " + targetId);
                            continue;
                        }
                        if (!valid) {
                            Log.d(TAG, "non modifico attività che non corrisponde, activityType: " + activityType + " tipo di attività effettuato: " + activity.getActivityType() + " targetId: " + id);
                            continue;
                        }
                        // A workout is added only if its start time lies within startDate to
                        // endDate, and endDate 0 means no end. With startDate 1000, endDate 0 and
                        // a workout at 5000, it is added; with endDate 4000 it is skipped, but the
                        // row is still rewritten below.
                        if (!remove && valid) {
                            long activityDate = activity.getStartDateTime().getTime();
                            if (activityDate >= startDate && (endDate == 0 || activityDate <= endDate)) {
                                activityList.addActivity(activity);
                                activityAdded = true;
                                Log.d(TAG, "aggiunta activity per targetId: " + id);
                            }
                        }
                        // Removal ignores the date range; activityRemoved tells whether the list
                        // actually held the workout.
                        if (remove) {
                            activityRemoved = activityList.removeActivity(activity);
                            Log.d(TAG, "esito rimozione activity id: " + activity.getActivityId() + " " + activityRemoved);
                        } else {
                            activityRemoved = false;
                        }
                        // se lo schedule è settimanale o mensile
                        // controllo date
                        if (schedule > 0) {
                            // For periodic goals, schedule 1 is weekly and any other positive
                            // value is monthly. The window is computed from the current time, not
                            // from the workout date, so workouts from earlier periods are dropped
                            // from the list.
                            long firstDate;
                            long lastDate;
                            Calendar calendar = Calendar.getInstance();
                            if (schedule == 1) {
                                // The calendar is set to midnight and moved to the locale's first
                                // day of the week. lastDate adds 7 × 86,400,000 = 604,800,000 ms
                                // minus 1, which is the last millisecond of that week counted as
                                // fixed 24-hour days.
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.clear(Calendar.MINUTE);
                                calendar.clear(Calendar.SECOND);
                                calendar.clear(Calendar.MILLISECOND);
                                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                                lastDate = calendar.getTimeInMillis() + 604800000L - 1;
                                // If the goal started after the period began, the window starts at
                                // the goal's own start date.
                                if (calendar.getTimeInMillis() < startDate) {
                                    firstDate = startDate;
                                } else {
                                    firstDate = calendar.getTimeInMillis();
                                }
                            } else {
                                // schedule mensile
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.clear(Calendar.MINUTE);
                                calendar.clear(Calendar.SECOND);
                                calendar.clear(Calendar.MILLISECOND);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                if (calendar.getTimeInMillis() < startDate) {
                                    firstDate = startDate;
                                } else {
                                    firstDate = calendar.getTimeInMillis();
                                }
                                // The month length comes from the calendar. For a 30-day month,
                                // lastDate is the first of the month plus 30 × 86,400,000 ms minus
                                // 1.
                                long numberOfDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                Log.d(TAG, "ultimo giorno del mese: " + numberOfDays);
                                lastDate = calendar.getTimeInMillis() + (numberOfDays * 86400000L) - 1;
                            }
                            Log.d(TAG, "pulisco activities con data non valida, first: " + firstDate + " last: " + lastDate + " activityDate: " + activity.getStartDateTime().getTime());
                            // Drops every stored workout outside firstDate to lastDate, so the
                            // list keeps only the current period.
                            activityList.removeActivitiesOutsideRange(firstDate, lastDate);
                        }

                        // The row is written on every pass, even when nothing was added or
                        // removed, so period trimming and expiry are stored too.
                        ContentValues cv = new ContentValues();
                        cv.put("extra_data", activityList.toJsonString());
                        boolean isActive = true;
                        // One-off goals (schedule 0) become inactive once the current time passes
                        // endDate; periodic goals stay active.
                        if (schedule == 0) {
                            long currentMillis = System.currentTimeMillis();
                            if (currentMillis > endDate) {
                                isActive = false;
                            }
                        }
                        cv.put("is_active", isActive ? 1 : 0);
                        cr.update(RunGpsContentProvider.TARGETS_URI, cv, "_id=" + id, null);

                        Log.d(TAG, "obiettivo aggiornato, id: " + id + " aggiunto: " + activityAdded + " rimosso: " + activityRemoved);

                        // A notification is built only when the workout list actually changed.
                        if (activityRemoved || activityAdded) {
                            // notifica di aggiornamento obiettivi
                            ActivityTarget target = new ActivityTarget();
                            target.setTargetId(id);
                            target.setActivityType(activityType);
                            target.setTypology(typology);
                            target.setSchedule(schedule);
                            target.setStartDate(startDate);
                            target.setEndDate(endDate);
                            target.setExtraData(activityList);
                            // The target distance, time and workout count are read from the cursor
                            // only here, because they are needed just for computing progress.
                            target.setTargetDistance(cur.getFloat(7));
                            target.setTargetTime(cur.getLong(8));
                            target.setTargetWorkouts(cur.getInt(9));
                            target.setTargetSteps(targetSteps);
                            target.setTargetCalories(targetCalories);

                            // At 100 percent or more the completion message is used; below that,
                            // the progress message includes the percent.
                            int traveledPercent = target.getProgressPercent();
                            String msg;
                            if (traveledPercent < 100) {
                                msg = context.getString(R.string.vocal_notify_goal_progress, target.buildTitle(distanceUnit, context, true), String.valueOf(traveledPercent));
                            } else {
                                msg = context.getString(R.string.vocal_notify_goal_completed, target.buildTitle(distanceUnit, context, true));
                            }
                            if (!silent) {
                                // The broadcast is local to this app; receivers read the text from
                                // the "GoalMessage" extra.
                                Intent intent = new Intent("it.brivira.rungpstracker.GoalProgressIntent");
                                intent.putExtra("GoalMessage", msg);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                Log.d(TAG, "silent impostato non notifico avanzamento obiettivo");
                            }
                        }
                    } while (cur.moveToNext());
                }
            } else {
                Log.w(TAG, "cursor null, impossibile aggiornare obiettivi");
            }
        } catch(Exception e) {
            // Only the message is logged; the goals not yet processed in this pass stay unchanged.
            Log.w(TAG, "eccezione aggiornamento obiettivi: " + e.getMessage());
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }

    }


}
