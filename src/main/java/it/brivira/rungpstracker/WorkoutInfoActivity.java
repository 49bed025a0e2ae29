/*
 * Shows the steps of the workout selected in the training plan manager. It reads the selected
 * workout JSON and picks loader 1 for a training plan or 2 for a single session, then queries the
 * content provider for that row by id. When the cursor arrives, a plan yields the details of its
 * next session and a session yields its own. Those details are rendered as one row per interval,
 * followed by repetitions, warm-up, cool-down and manual-stop rows. A missing selection, an
 * unrecognised token, a missing session row or an exception ends the activity.
 */
package it.brivira.rungpstracker;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model3.TrainingPlan;

import org.json.JSONObject;

public class WorkoutInfoActivity extends BaseRunGpsActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String logTag = WorkoutInfoActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workout_info);

        // Base-class helper that shows or hides the ad banner for this layout.
        configureAds();

        loadWorkoutDetails();
    }

    /**
     * Expects a JSON object holding ElementId as a long and IsTrainingSession as a boolean. A
     * missing or mistyped key throws, which closes the activity.
     */
    private void loadWorkoutDetails() {
        // carico l'allenamento selezionato
        JSONObject selWorkout = settings.getTrainingPlanManager().getSelectedWorkoutJson();
        if (selWorkout == null) {
            Log.d(logTag, "nessun allenamento selezionato, impossibile visualizzare dettagli!");
            finish();
            return;
        }

        // The loading text stays visible until displayWorkoutDetails calls hideLoadingView after
        // all rows are added.
        showLoadingView();

        int loaderId;

        try {
            final long elementId = selWorkout.getLong("ElementId");
            final boolean isTrainingSession = selWorkout.getBoolean("IsTrainingSession");
            Bundle bundle = new Bundle();
            bundle.putLong("ElementId", elementId);
            if (isTrainingSession) {
                loaderId = 2;
            } else {
                loaderId = 1;
            }
            // initLoader reuses a loader that already has this id, for example after a
            // configuration change, instead of creating a new one.
            getSupportLoaderManager().initLoader(loaderId, bundle, this);
        } catch (Exception e) {
            Log.w(logTag, "eccezione caricamento dettagli allenamento! "
                    + e.getMessage());
            finish();
        }
    }

    private void showLoadingView() {
        final TextView loadingTextView = (TextView) findViewById(R.id.textViewLoading);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        loadingTextView.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }

    private void hideLoadingView() {
        final TextView loadingTextView = (TextView) findViewById(R.id.textViewLoading);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        loadingTextView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final long elementId;
        // Without an ElementId argument the id is -1, which makes the URI end in /-1.
        if (args != null && args.containsKey("ElementId")) {
            elementId = args.getLong("ElementId");
        } else {
            elementId = -1L;
        }

        Log.d(logTag, "creo loader id: " + id + " element id: " + elementId);

        CursorLoader loader = null;
        // The projection order matters: handleQueryResult reads columns by position. Any id other
        // than 1 or 2 returns null.
        if (id == 1) {
            // carico un piano di allenamento
            final String[] planProjection = {
                    "_id",
                    "name",
                    "details",
                    "user_defined",
            };
            loader = new CursorLoader(getApplicationContext(),
                    Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/trainings/"
                            + elementId),
                    planProjection,
                    null,
                    null,
                    null
            );
        } else if (id == 2) {
            // carico una sessione di allenamento
            final String[] sessionProjection = {
                    "_id",
                    "name",
                    "details",
            };
            loader = new CursorLoader(getApplicationContext(),
                    Uri.parse("content://it.brivira.rungpstracker.provider.RunGpsTrackerContentProvider/training_sessions/"
                            + elementId),
                    sessionProjection,
                    null,
                    null,
                    null
            );
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id doubles as the token that tells handleQueryResult which query produced the
        // cursor.
        final int loaderId = loader.getId();
        Log.d(logTag, "loader finished, id: " + loaderId);

        try {
            // Any exception while reading the cursor or building the views finishes the activity
            // instead of leaving the loading text on screen.
            handleQueryResult(loaderId, data);
        } catch (Exception e) {
            Log.w(logTag, "eccezione async query completed: " + e.getMessage());
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(logTag, "loader reset! id: " + loader.getId());
    }

    /**
     * Token 1 builds a TrainingPlan from the row and shows the details of its next session; token
     * 2 parses the session's details column directly. After a shown result the loader is
     * destroyed, which also releases its cursor.
     */
    private void handleQueryResult(int token, Cursor cursor) {
        Log.d(logTag, "async query completed, token: " + token);

        if (token == 1) {
            // abbiamo caricato i dettagli di un piano di allenamento
            if (cursor.moveToFirst()) {
                // carico la prossima sessione da svolgere e mostro i dettagli
                final long planId = cursor.getLong(0);
                final String name = cursor.getString(1);
                final String details = cursor.getString(2);
                final int isUserDefined = cursor.getInt(3);
                final TrainingPlan trainingPlan = new TrainingPlan(name, planId, details, isUserDefined);
                displayWorkoutDetails(trainingPlan.getNextSession(this).getDetails());
            } else {
                // relativo plan non trovato, chiudo l'attività e torno indietro
                Log.d(logTag, "training plan non trovato!");
                finish();
            }
        } else if (token == 2) {
            // mostro i dettagli di una sessione di allenamento
            if (cursor.moveToFirst()) {
                // leggo i dettagli della sessione e li mostro
                final String name = cursor.getString(1);
                // Only the details column is needed to build the session view.
                final String details = cursor.getString(2);
                displayWorkoutDetails(new TrainingDetails(details));
            } else {
                // sessione non trovata, chiudo l'attività e torno indietro
                Log.d(logTag, "training session non trovata!");
                finish();
                return;
            }
        } else {
            Log.w(logTag, "token non riconosciuto: " + token);
            finish();
            return;
        }

        getSupportLoaderManager().destroyLoader(token);
    }

    /**
     * Builds rows in a fixed order: each interval, then repetitions (only when more than 1),
     * warm-up and cool-down (only when positive), then manual stop. A row hides its divider only
     * when it is the last row, so each divider check tests whether any later row will be added.
     */
    private void displayWorkoutDetails(TrainingDetails trainingDetails) {
        // mostro i dettagli dell'allenamento andando a creare la vista dell'allenamento
        final LinearLayout workoutDetailsLayout =
                (LinearLayout) findViewById(R.id.linearLayoutWorkoutDetails);

        // The distance unit is loaded once and passed to every interval's statsText call.
        final AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.loadDistanceUnit();
        final int distanceUnit = appPreferences.getDistanceUnit();
        appPreferences.release();

        final int repetitions = trainingDetails.getRepetitions();

        int intervalIndex = 0;
        // mostro i dettagli degli intervalli
        for (TrainingInterval trainingInterval : trainingDetails.getIntervals()) {
            final View intervalView =
                    getLayoutInflater().inflate(R.layout.workout_interval_details, null);

            final TextView intervalTextView =
                    (TextView) intervalView.findViewById(R.id.textViewIntervalText);
            // The size is in scaled pixels, so it follows the user's font-size setting.
            float textSize = 18;
            intervalTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            intervalTextView.setText(trainingInterval.statsText(this, distanceUnit, true, false));
            intervalIndex = intervalIndex + 1;
            // Example: one repetition, three intervals, no warm-up, no cool-down and no manual
            // stop means only the third interval hides its divider. With repetitions 2 no interval
            // hides it, because the repetitions row follows.
            if (repetitions <= 1
                    && intervalIndex == trainingDetails.getIntervals().size()
                    && trainingDetails.getCoolDown() == 0
                    && trainingDetails.getWarmUp() == 0
                    && !trainingDetails.isManuallyStop()) {
                // disabilito il divisore
                intervalView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            workoutDetailsLayout.addView(intervalView);
        }

        // mostro le ripetizioni
        if (repetitions > 1) {
            final String repetitionsText = getString(R.string.training_repetitions) + ": " + repetitions;
            final View repetitionsView =
                    getLayoutInflater().inflate(R.layout.workout_interval_details, null);
            final TextView repetitionsTextView =
                    (TextView) repetitionsView.findViewById(R.id.textViewIntervalText);
            float textSize = 18;
            repetitionsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            repetitionsTextView.setText(repetitionsText);
            // The repetitions row is last only when no warm-up, cool-down or manual-stop row
            // follows.
            if (trainingDetails.getCoolDown() == 0
                    && trainingDetails.getWarmUp() == 0
                    && !trainingDetails.isManuallyStop()) {
                // disabilito il divisore
                repetitionsView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            workoutDetailsLayout.addView(repetitionsView);
        }

        // mostro il warm up
        if (trainingDetails.getWarmUp() > 0) {
            final View warmUpView =
                    getLayoutInflater().inflate(R.layout.workout_interval_details, null);
            final TextView warmUpTextView =
                    (TextView) warmUpView.findViewById(R.id.textViewIntervalText);
            // The warm-up value is inserted as a plain number into the formatted string resource.
            final String warmUpText = getString(R.string.stats_warm_up,
                    String.valueOf(trainingDetails.getWarmUp()));
            float textSize = 18;
            warmUpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            warmUpTextView.setText(warmUpText);
            // Only cool-down and manual-stop rows can follow warm-up, so those are the only two
            // checks.
            if (trainingDetails.getCoolDown() == 0 &&
                    !trainingDetails.isManuallyStop()) {
                warmUpView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            workoutDetailsLayout.addView(warmUpView);
        }

        // mostro il cool down
        if (trainingDetails.getCoolDown() > 0) {
            final View coolDownView =
                    getLayoutInflater().inflate(R.layout.workout_interval_details, null);
            final TextView coolDownTextView =
                    (TextView) coolDownView.findViewById(R.id.textViewIntervalText);
            final String coolDownText = getString(R.string.stats_cool_down,
                    String.valueOf(trainingDetails.getCoolDown()));
            float textSize = 18;
            coolDownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            coolDownTextView.setText(coolDownText);
            // Cool-down is followed only by the manual-stop row, if any.
            if (!trainingDetails.isManuallyStop()) {
                coolDownView.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            workoutDetailsLayout.addView(coolDownView);
        }

        if (trainingDetails.isManuallyStop()) {
            // impostato stop a fine allenamento
            final View manuallyStopView =
                    getLayoutInflater().inflate(R.layout.workout_interval_details, null);
            final TextView manuallyStopTextView =
                    (TextView) manuallyStopView.findViewById(R.id.textViewIntervalText);
            final String manuallyStopText = getString(R.string.continue_workout_at_end);
            float textSize = 18;
            manuallyStopTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            manuallyStopTextView.setText(manuallyStopText);
            // The manual-stop row is always last, so its divider is always hidden.
            manuallyStopView.findViewById(R.id.divider).setVisibility(View.GONE);
            workoutDetailsLayout.addView(manuallyStopView);
        }

        // The view is switched only after every row has been added, so the list never appears half
        // built.
        hideLoadingView();
    }

}
