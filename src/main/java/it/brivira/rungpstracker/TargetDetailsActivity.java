/*
 * Displays one stored goal and lets the user delete it. onCreate reads the ElementId extra and
 * starts a CursorLoader on the targets provider URI, filtered by that id. The activity finishes at
 * once if no id was passed, and again in onLoadFinished if no row could be bound. bindTarget turns
 * the first cursor row into an ActivityTarget and fills the title, date line and donut progress.
 * updateStats then totals the target's recorded workouts that fall inside the current period. The
 * end-goal button opens a confirmation dialog whose positive button calls deleteTarget on this
 * activity, which deletes the row and finishes on success.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.ActivityList;
import it.brivira.rungpstracker.model3.ActivityTarget;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.DonutProgress;

public class TargetDetailsActivity extends BaseRunGpsActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = TargetDetailsActivity.class.getName();

    //DB columns
    private final String[] columns = new String[]{"_id", "activity", "typology",
            "schedule", "start_date",
            "end_date", "distance",
            "number_of_workouts", "time",
            "is_active", "extra_data",
            "steps", "calories"};

    //local state
    private ActivityTarget target;
    /**
     * -1 is the sentinel for "no id supplied". The loader's WHERE clause embeds this value
     * directly.
     */
    private long elementId;
    //distance unit preference
    private int distanceUnit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_target_details);

        configureAds();

        //init UI
        TextView numberOfWorkouts = (TextView) findViewById(R.id.textViewNumberOfWorkouts);

        // An empty typology array is skipped, leaving the label as defined in the layout.
        String[] typologyOptions = getResources().getStringArray(R.array.goals_typology_options);
        if (typologyOptions.length > 0){
            numberOfWorkouts.setText(typologyOptions[0]);
        }

        //get preferences
        AppPreferences appPrefs = new AppPreferences(this);
        // The unit is copied into a field before release() so the preferences object can be let go
        // immediately. In updateStats, 0 selects kilometres and any other value selects miles.
        appPrefs.loadDistanceUnit();
        distanceUnit = appPrefs.getDistanceUnit();
        appPrefs.release();


        //Get Intent
        Intent thisIntent = getIntent();
        Bundle bundle = null;
        if (thisIntent != null) {
            bundle = thisIntent.getExtras();
        } else {
            Log.w(TAG, "intent null, impossibile ottenere extra");
        }

        // Reset before reading the extras, so a missing bundle or a missing key leaves the -1
        // sentinel in place.
        elementId = -1;
        target = null;

        final TextView loadingTextView = (TextView) findViewById(R.id.textViewLoading);
        final ScrollView mainView = (ScrollView) findViewById(R.id.scrollView);

        // The loading text stays up and the details stay hidden until bindTarget finds a row.
        loadingTextView.setVisibility(View.VISIBLE);
        mainView.setVisibility(View.GONE);


        //get target id from intent
        if ((bundle != null) && bundle.containsKey("ElementId")){
            elementId = bundle.getLong("ElementId");
            // The id 1 is arbitrary because onCreateLoader ignores it. initLoader reconnects to an
            // existing loader with that id instead of starting a new one.
            getSupportLoaderManager().initLoader(1, null, this);
        }


        // An extra that is present but holds -1 also ends here. finish() does not return from
        // onCreate, so the button wiring below still runs.
        if (elementId == -1){
            //no target id passed in intent, cannot continue
            Log.w(TAG, "elementId non passato, termino activity");
            finish();
        }

        //ui buttons handling
        Button btnEndGoal = (Button) findViewById(R.id.button_end_goal);
        btnEndGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "end goal clicked");
                DeleteConfirmDialogFragment endGoalDialog = new DeleteConfirmDialogFragment();
                endGoalDialog.setCancelable(true);
                AppUtils.showDialogSafely(endGoalDialog, "Confirm target deletion", TargetDetailsActivity.this);
            }
        });
    }

    /**
     * periodStartDate is a millisecond timestamp used as the lower bound for counting workouts.
     * Every value is first reset to "---", so a figure appears only when its total is positive,
     * and the start-date row is hidden unless the target repeats.
     */
    private void updateStats(final long periodStartDate){
        TextView caloriesText = (TextView) findViewById(R.id.textViewCaloriesDetails);
        TextView timeText = (TextView) findViewById(R.id.textViewTimeDetails);
        TextView distanceText = (TextView) findViewById(R.id.textViewDistanceDetails);
        TextView workoutsText = (TextView) findViewById(R.id.textViewWorkouts);
        View startDateDivider = findViewById(R.id.dividerStartDate);
        TextView startDateLabelText = (TextView) findViewById(R.id.textViewStartDate);
        TextView startDateText = (TextView) findViewById(R.id.textViewStartDateDetails);
        View stepsDivider = findViewById(R.id.dividerSteps);
        TextView stepsLabelText = (TextView) findViewById(R.id.textViewSteps);
        TextView stepsText = (TextView) findViewById(R.id.textViewStepsDetails);

        caloriesText.setText("---");
        timeText.setText("---");
        distanceText.setText("---");
        workoutsText.setText("---");
        stepsText.setText("---");

        //hide the start date
        startDateDivider.setVisibility(View.GONE);
        startDateLabelText.setVisibility(View.GONE);
        startDateText.setVisibility(View.GONE);


        // Without a target or extra data, the placeholders stay and the steps row keeps its layout
        // visibility.
        if (target != null && target.getExtraData() != null) {
            //num workouts
            int activities = 0;

            //total distance
            float distance = 0.0f;

            //steps
            int steps = 0;

            //time
            long elapsed = 0;

            //calories
            int calories = 0;

            ArrayList<WorkoutActivity> activitiesList = target.getExtraData().getActivities();

            for (WorkoutActivity a : activitiesList) {
                // A workout counts only if it starts at or after the period start. A non-repeating
                // target (schedule 0 or less) also requires a start no later than the end date. A
                // target type of -1 accepts every activity type. Example: with period start 1000
                // and end 5000, a workout at 6000 is excluded when schedule is 0 but counted when
                // schedule is 1.
                long startWorkoutTimestamp = a.getStartDateTime().getTime();

                //logic to select which activities should be counted
                //start should be greater than schedule start date
                if (startWorkoutTimestamp >= periodStartDate) {
                    //end date check is performed for target without a repeat schedule
                    if ((target.getSchedule() > 0) ||
                            (startWorkoutTimestamp <= target.getEndDate())) {
                        if (target.getActivityType() == -1 ||
                                (a.getActivityType() == target.getActivityType())) {
                            //activity is within time boundary and with correct activity type
                            distance += a.getDistance();
                            elapsed += a.getDuration();
                            // Calories are truncated per workout before summing, so two workouts
                            // of 2.7 give 4, not 5.
                            calories += (int) a.getCalories();
                            steps += a.getSteps();
                            activities++;
                        }
                    }
                }
            }

            //show calories
            if (calories > 0) {
                caloriesText.setText(String.valueOf(calories));
            }

            //show time
            if (elapsed > 0){
                timeText.setText(TrackerUtils.formatElapsed(elapsed, false));
            }

            //show steps
            if (steps > 0){
                stepsText.setText(String.valueOf(steps));
            }

            //show workouts
            if (activities > 0){
                workoutsText.setText(String.valueOf(activities));
            }

            //show distance
            if (distance > 0){
                String distanceValue;
                if (distanceUnit == 0) {
                    // Distance is summed in metres. For example, 5230 m becomes 5.23 before
                    // formatting, followed by the km label.
                    distanceValue =  TrackerUtils.formatDecimal(distance/1000.0f, false) + " " + getString(R.string.km_abbreviation);
                }
                else{
                    //convert to imperial units
                    distanceValue = TrackerUtils.formatDecimal(TrackerUtils.metersToMiles(distance), false) + " " + getString(R.string.mi_abbreviation);
                }
                distanceText.setText(distanceValue);
            }

            //set the start date for repeated target
            if (target.getSchedule() > 0){
                startDateDivider.setVisibility(View.VISIBLE);
                startDateLabelText.setVisibility(View.VISIBLE);
                startDateText.setVisibility(View.VISIBLE);
                startDateText.setText(AppUtils.formatDate(this, target.getStartDate()));
            }

            //identify if the steps should be displayed
            //display for typology 3 or when steps were recorded
            if (target.getTypology() == 3 || steps > 0){
                stepsDivider.setVisibility(View.VISIBLE);
                stepsLabelText.setVisibility(View.VISIBLE);
                stepsText.setVisibility(View.VISIBLE);
            }
            else{
                stepsDivider.setVisibility(View.GONE);
                stepsLabelText.setVisibility(View.GONE);
                stepsText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "creo loader id: " + id);
        // With only a default branch, every loader id produces the same single-row query.
        // elementId is a long, so concatenating it needs no quoting.
        switch(id){
            default:
                return new CursorLoader(
                        getApplicationContext(),
                        RunGpsContentProvider.TARGETS_URI,
                        columns,
                        "_id=" + elementId,
                        null,
                        null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        Log.d(TAG, "loader finished, id: " + loaderId);
        try{
            // Any exception while binding resets target to null, and the check below turns that
            // into finish().
            bindTarget(loaderId, cursor);
        }
        catch (Exception e){
            Log.w(TAG, "eccezione async query completed: " + e.getMessage());
            target = null;
        }

        // On the first load, a null or empty cursor also leaves target null, because onCreate
        // cleared it and bindTarget sets it only when moveToFirst succeeds.
        if (target == null){
            Log.w(TAG, "impossibile ricavare target model, termino activity");
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
        Log.d(TAG, "loader reset! id: " + loader.getId());
    }

    /**
     * token is only logged. Columns are read by position, so the indexes must follow the order of
     * the columns array. Index 9, is_active, is never read.
     */
    private void bindTarget(int token, Cursor result){
        Log.d(TAG, "async query completed, token: " + token);
        if (result != null && result.moveToFirst()) {
            final TextView loadingTextView = (TextView) findViewById(R.id.textViewLoading);
            final ScrollView mainView = (ScrollView) findViewById(R.id.scrollView);

            loadingTextView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);

            TextView titleText = (TextView) findViewById(R.id.textViewTitle);
            TextView detailsText = (TextView) findViewById(R.id.textViewDetails);
            DonutProgress progressBar = (DonutProgress) findViewById(R.id.progressBar);

            //get object from cursor
            long id = result.getLong(0);
            int activityTypeId = result.getInt(1);
            int typology = result.getInt(2);
            int schedule = result.getInt(3);
            long startDate = result.getLong(4);
            long endDate = result.getLong(5);
            float distance = result.getFloat(6);
            int numWorkouts = result.getInt(7);
            long tgtTime = result.getLong(8);
            ActivityList list = new ActivityList(result.getString(10));
            int numSteps = 0;
            // steps and calories may be NULL in the row; both default to 0.
            if (!result.isNull(11)) {
                numSteps = result.getInt(11);
            }
            int numCalories = 0;
            if (!result.isNull(12)) {
                numCalories = result.getInt(12);
            }

            target = new ActivityTarget();
            target.setTargetId(id);
            target.setActivityType(activityTypeId);
            target.setTypology(typology);
            target.setSchedule(schedule);
            target.setStartDate(startDate);
            target.setEndDate(endDate);
            target.setTargetDistance(distance);
            target.setTargetWorkouts(numWorkouts);
            target.setTargetTime(tgtTime);
            target.setTargetSteps(numSteps);
            target.setTargetCalories(numCalories);
            target.setExtraData(list);

            //prepare target data
            String tgtStatus = target.buildTitle(distanceUnit, this, false);
            int targetProgressPercent = target.getProgressPercent();
            long actualStartDate = target.getPeriodStart();
            //prepare target dates
            String detailsStatus;
            // A one-off target shows its start and end range. A repeating one shows only the start
            // of its current period.
            if (schedule == 0) {
                detailsStatus = getString(R.string.target_detail_start_end, AppUtils.formatDate(this, startDate), AppUtils.formatDate(this, endDate));
            } else {
                detailsStatus = getString(R.string.target_detail_start, AppUtils.formatDate(this, actualStartDate));
            }


            int progressMax = 0;
            // The ring's maximum grows past 100 so an exceeded goal draws full. For example, 150%
            // sets max 150 and progress 150, while 80% keeps max 100.
            if (targetProgressPercent > 100) {
                progressMax = targetProgressPercent;
            } else {
                progressMax = 100;
            }
            progressBar.setMax(progressMax);
            progressBar.setProgress(targetProgressPercent);


            //assign everything to UI
            titleText.setText(tgtStatus);
            detailsText.setText(detailsStatus);


            // The stats use the same period start as the details line, so both describe the same
            // window.
            updateStats(actualStartDate);
        }
    }

    /**
     * The row is deleted by the target's id. Zero affected rows shows the generic error and keeps
     * the screen open; exceptions propagate to the dialog's catch.
     */
    private void deleteTarget(){
        ContentResolver cr = getContentResolver();
        String where = "_id=" + target.getTargetId();
        int rows = cr.delete(RunGpsContentProvider.TARGETS_URI, where, null);
        if (rows > 0){
            //target deleted
            AppUtils.showToast(this, getString(R.string.target_deleted), Toast.LENGTH_SHORT);
            finish();
        }
        else{
            AppUtils.showToast(this, getString(R.string.generic_delete_error), Toast.LENGTH_LONG);
        }
    }

    //dialogs
    public static class DeleteConfirmDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmation_required);
            builder.setMessage(R.string.confirm_target_deletion);
            // The host is cast to TargetDetailsActivity. A failed cast or any exception from
            // deleteTarget is logged and shown as a toast, but only while the fragment still has
            // an activity.
            builder.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(TAG, "confermata cancellazione");
                    try {
                        //delete the target through the activity
                        ((TargetDetailsActivity) getActivity()).deleteTarget();
                    } catch (Exception ex) {
                        Log.w(TAG, "eccezione cancellazione target: " + ex.getMessage());
                        //show error toast
                        if (getActivity() != null){
                            AppUtils.showToast(getActivity(), getString(R.string.target_delete_error), Toast.LENGTH_LONG);
                        }
                    }
                }
            });
            // A null listener means the negative button just dismisses the dialog.
            builder.setNegativeButton(R.string.confirm_ko, null);
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
