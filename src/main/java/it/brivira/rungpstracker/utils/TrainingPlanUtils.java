package it.brivira.rungpstracker.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import it.brivira.rungpstracker.RunGpsContentProvider;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.model3.TrainingPlan;

/**
 * Completion check of an executed training plan (a row of executed_trainings, whose details hold
 * the plan's periods as insertTrainingSession wrote them).
 */
public class TrainingPlanUtils {

    private static final String TAG = TrainingPlanUtils.class.getName();

    /**
     * Recounts the sessions done for the execution and stores the count. When it reaches the
     * sessions the periods require (trainings per week times weeks, summed), the execution is
     * closed and true is returned. An execution already closed, or not found, gives false.
     */
    public static boolean checkPlanCompleted(Context context, long executedTrainingId) {
        ContentResolver resolver = context.getContentResolver();
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(executedTrainingId)};
        TrainingPlan plan = null;
        Cursor cursor = resolver.query(RunGpsContentProvider.EXECUTED_TRAININGS_URI,
                new String[]{"name", "training_id", "details"}, where + " AND is_ended=0", whereArgs, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                plan = new TrainingPlan(cursor.getString(0), cursor.getLong(1), cursor.getString(2), 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (plan == null) {
            return false;
        }
        int executedSessions = AppUtils.countExecutedSessions(context, executedTrainingId);
        if (executedSessions < 0) {
            return false;
        }
        int requiredSessions = 0;
        for (TrainingPeriod period : plan.getPeriods()) {
            requiredSessions += period.getTrainingsPerWeek() * period.getWeekNumber();
        }
        ContentValues values = new ContentValues();
        values.put("session_number", executedSessions);
        boolean completed = requiredSessions > 0 && executedSessions >= requiredSessions;
        if (completed) {
            values.put("is_ended", 1);
            values.put("end_date", System.currentTimeMillis());
        }
        resolver.update(RunGpsContentProvider.EXECUTED_TRAININGS_URI, values, where, whereArgs);
        Log.d(TAG, "piano eseguito " + executedTrainingId + ": sessioni " + executedSessions + " su " + requiredSessions);
        return completed;
    }
}
