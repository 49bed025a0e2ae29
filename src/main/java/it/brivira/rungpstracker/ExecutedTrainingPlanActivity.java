package it.brivira.rungpstracker;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import it.brivira.rungpstracker.adapter.ExecutedPeriodAdapter;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.TrainingPlan;
import it.brivira.rungpstracker.model3.TrainingPeriod;

import java.util.ArrayList;

/**
 * Executed training plan opened from ExecutedPlansFragment with its ElementId: the plan's periods
 * with their days, and under each period the workouts recorded for it.
 */
public class ExecutedTrainingPlanActivity extends BaseRunGpsActivity {

    private static final String TAG = ExecutedTrainingPlanActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_session);
        setTitle(R.string.title_section_executed_workout_plans);

        long elementId = getIntent() != null ? getIntent().getLongExtra("ElementId", -1) : -1;
        if (elementId <= 0) {
            Log.w(TAG, "piano di allenamento eseguito non valido: " + elementId);
            finish();
            return;
        }

        String name = null;
        String dates = null;
        ArrayList<TrainingPeriod> periods = null;
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(RunGpsContentProvider.EXECUTED_TRAININGS_URI, elementId),
                new String[]{"name", "details", "start_date", "end_date", "is_ended"}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                periods = new TrainingPlan(name, elementId, cursor.getString(1), 0).getPeriods();
                String end = cursor.getInt(4) > 0 ? TrackerUtils.formatDateTimeLong(this, cursor.getLong(3)) : getString(R.string.in_progress);
                dates = String.format("%s - %s", TrackerUtils.formatDateTimeLong(this, cursor.getLong(2)), end);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (periods == null) {
            Log.w(TAG, "piano di allenamento eseguito non trovato: " + elementId);
            finish();
            return;
        }

        // the workouts of the plan, oldest first: the adapter hands them to the periods in order
        ArrayList<WorkoutActivity> workouts = new ArrayList<>();
        cursor = getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI,
                new String[]{"_id", "start_datetime", "duration", "distance"},
                "executed_training_id=?", new String[]{String.valueOf(elementId)}, "start_datetime ASC");
        try {
            while (cursor != null && cursor.moveToNext()) {
                WorkoutActivity workout = new WorkoutActivity();
                workout.setActivityId(cursor.getLong(0));
                workout.setStartDateTime(cursor.getLong(1));
                workout.setDuration(cursor.getLong(2));
                workout.setDistance(cursor.getFloat(3));
                workout.setExecutedTrainingId(elementId);
                workouts.add(workout);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        AppPreferences pref = new AppPreferences(this);
        pref.loadDistanceUnit();
        int unit = pref.getDistanceUnit();
        pref.release();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ExecutedPeriodAdapter(periods, name, dates, unit, workouts, this));
    }
}
