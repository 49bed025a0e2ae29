/*
 * Lets the user create, edit or delete one training period and hands the result back to the
 * calling screen as JSON. The period arrives as JSON in the "PeriodName" extra, or is created
 * fresh, and is held in the trainingPeriod field. Every UI change writes straight into that field:
 * the weekly-count dialog calls selectTrainingsForWeek, and each day row launches a session picker
 * with request code 1005, whose reply onActivityResult stores into the matching day slot.
 * refreshTrainingDays rebuilds the day rows from the field after each change. Save validates the
 * form and returns ObjId plus the period JSON, while delete returns the period flagged as deleted.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.TrainingSession;
import it.brivira.rungpstracker.model3.TrainingPeriod;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.RangeInputFilter;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ManageTrainingPeriodActivity extends BaseRunGpsActivity {
    private static final String LOG_TAG = ManageTrainingPeriodActivity.class.getCanonicalName();
    /**
     * Maps a zero-based weekly offset to the label shown for it. The loop in onCreate fills it,
     * and the dialog lists its values in insertion order, so a dialog item index equals the offset
     * key.
     */
    private final LinkedHashMap<Integer, String> trainingsForWeekLabels = new LinkedHashMap<>();
    /**
     * The period being edited. It is null only until onCreate chooses between the intent's JSON
     * and a new instance, and it is replaced when saved state is restored.
     */
    private TrainingPeriod trainingPeriod = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the user interface for this Activity
        setContentView(R.layout.activity_manage_training_period);

        configureAds();

        // Worked example: j=2 puts 0→"2" and j=5 puts 3→"5", which gives four choices for offsets
        // 0 to 3.
        for (int j = 2; j < 6; j++) {
            trainingsForWeekLabels.put(j - 2, String.valueOf(j));
        }

        //ottengo extra passati a activity (PeriodName obj json)
        Bundle extras = null;

        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
        } else {
            Log.w(LOG_TAG, "intent null, impossibile ottenere extra");
        }
        // If the JSON fails to parse, the error is only logged. trainingPeriod stays null, the
        // check below falls back to a new period, and the name field stays empty.
        if (extras != null && extras.containsKey("PeriodName")) {
            try {
                trainingPeriod = new TrainingPeriod(extras.getString("PeriodName"));

                //inizializzo text period name
                final EditText textTrainingPeriodName = (EditText) findViewById(R.id.editTextTrainingPeriodName);
                textTrainingPeriodName.setText(trainingPeriod.getPeriodName());
            } catch (Exception e) {
                Log.w(LOG_TAG, "eccezione serializzazione json period passato da intent: " + e.getMessage());
            }
        }

        // After this block trainingPeriod is never null. The following selectTrainingsForWeek call
        // writes the offset back to the period, sets the label and also renders the day rows, so
        // the period must exist before it.
        if (trainingPeriod == null) {
            //new Training Period
            trainingPeriod = new TrainingPeriod();
        }

        //inizializzo text training for week
        selectTrainingsForWeek(trainingPeriod.getWeeklyTrainingsOffset());

        RelativeLayout relativeLayoutSelectTrainingsForWeek = (RelativeLayout) findViewById(R.id.selectTrainingsForWeekLayout);

        relativeLayoutSelectTrainingsForWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reaches back to this activity through getActivity(), so it must be
                // shown from here. Its item click ends in selectTrainingsForWeek.
                DialogFragment trainingsForWeekDialog = new TrainingsForWeekDialog();

                AppUtils.showDialogSafely(trainingsForWeekDialog, ManageTrainingPeriodActivity.this.getString(R.string.trainings_for_week), ManageTrainingPeriodActivity.this);
            }
        });

        //numero di settimane
        final EditText editNumWeeks = (EditText) findViewById(R.id.editTextNumberOfWeeks);

        // Installs a RangeInputFilter built with bounds 1 and 52 on the weeks field, then shows
        // the period's stored week count.
        editNumWeeks.setFilters(new InputFilter[]{new RangeInputFilter(1, 52)});
        editNumWeeks.setText(String.valueOf(trainingPeriod.getWeekNumber()));

        // refreshTrainingDays clears its container before drawing, so calling it again here
        // redraws the rows instead of appending a second set.
        refreshTrainingDays();

        //imposto testo button
        final Button savePeriodButton = (Button) findViewById(R.id.button_save_period);
        // A positive ObjId marks a period that was already saved, and zero or negative marks a new
        // one. The same test decides whether the delete button is visible below.
        if (trainingPeriod.getObjId() > 0) {
            //modifica
            savePeriodButton.setText(R.string.update_training_period);
        } else {
            //inserimento
            savePeriodButton.setText(R.string.add_training_period);
        }

        //inizializzo button
        savePeriodButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "add period click");

                // Every check runs even after one fails, so each field shows its own error in a
                // single pass. hasError only gates the save.
                boolean hasError = false;
                final EditText textTrainingPeriodName = (EditText) findViewById(R.id.editTextTrainingPeriodName);
                final String periodName = textTrainingPeriodName.getText().toString().trim();

                if (TextUtils.isEmpty(periodName)) {
                    hasError = true;
                    textTrainingPeriodName.setError(ManageTrainingPeriodActivity.this.getString(R.string.mandatory_field));
                } else {
                    //nomi ok
                    textTrainingPeriodName.setError(null);
                }

                final EditText editNumWeeks = (EditText) findViewById(R.id.editTextNumberOfWeeks);

                int numberOfWeeks = 0;

                try {
                    // Empty or non-numeric text throws here and is flagged on the field. A parsed
                    // 0 or negative value passes this step and is rejected by the check below, but
                    // without a field error.
                    numberOfWeeks = Integer.valueOf(editNumWeeks.getText().toString().trim());
                    editNumWeeks.setError(null);
                } catch (Exception e) {
                    hasError = true;
                    editNumWeeks.setError(ManageTrainingPeriodActivity.this.getString(R.string.mandatory_field));
                }

                if (numberOfWeeks <= 0) {
                    hasError = true;
                }

                // A false result from hasEnoughTrainingDays blocks saving, and the toast is the
                // only feedback for it.
                if (!trainingPeriod.hasEnoughTrainingDays()) {
                    hasError = true;
                }

                int trainingPerWeeks = trainingPeriod.getTrainingsPerWeek();

                //verifico se ogni giorni settimana ha assegnato allenamenti

                try {
                    // Days 1 and 2 must always hold a session. hasRequiredTrainingDays then checks
                    // days 3 to 7, but only when no earlier error was found.
                    if (trainingPeriod.getDayAssociation().getDay1Session() == null || trainingPeriod.getDayAssociation().getDay2Session() == null) {
                        Log.w(LOG_TAG, "giorni di allenamento 1 e 2 non specificati");
                        hasError = true;
                    }

                    if (!hasError) {
                        if (!hasRequiredTrainingDays(trainingPerWeeks)) {
                            hasError = true;
                        }
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione serializzazione giorni di allenamento: " + e.getMessage());
                }

                // The name and week count are written into the period only on success, so a
                // rejected attempt leaves those two values untouched.
                if (!hasError) {
                    //salvo periodo
                    trainingPeriod.setPeriodName(periodName);
                    trainingPeriod.setWeekNumber(numberOfWeeks);

                    // The caller receives ObjId and the full period JSON, under the same
                    // "PeriodName" key that was used on input.
                    Intent returnIntent = new Intent();
                    //ritorno intent con periodName e periodId new or updated
                    returnIntent.putExtra("ObjId", trainingPeriod.getObjId());
                    returnIntent.putExtra("PeriodName", trainingPeriod.toJsonString());

                    setResult(RESULT_OK, returnIntent);
                    
                    finish();
                } else {
                    // The screen stays open on failure. The toast is the only hint for errors that
                    // set no field error, such as a missing day session.
                    AppUtils.showToast(ManageTrainingPeriodActivity.this, ManageTrainingPeriodActivity.this.getString(R.string.invalid_training_period), Toast.LENGTH_LONG);
                }
            }
        });

        // Delete is shown only for a saved period with a positive ObjId, and a new period hides
        // it.
        final Button deletePeriodButton = (Button) findViewById(R.id.button_delete_period);
        //se nuovo periodo nascondo pulsante cancella
        if (trainingPeriod.getObjId() > 0) {
            deletePeriodButton.setVisibility(View.VISIBLE);
        } else {
            deletePeriodButton.setVisibility(View.GONE);
        }
        //inizializzo button
        deletePeriodButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "delete period click");

                boolean hasError = false;

                Intent returnIntent = new Intent();
                // Guard for a period that was never saved: it returns RESULT_CANCELED with an
                // empty intent and skips the deletion.
                if (trainingPeriod.getObjId() <= 0) {
                    //azione non valida cancellare un periodo mai salvato (non esiste), cancel
                    setResult(RESULT_CANCELED, returnIntent);
                    //qualcosa non torna
                    hasError = true;

                }

                if (!hasError) {
                    // Deletion only sets the isDeleted flag and returns the period JSON with
                    // RESULT_OK, and the caller acts on it. A serialization failure falls back to
                    // RESULT_CANCELED.
                    try {
                        Log.d(LOG_TAG, "rimuovo periodo da training plan");
                        //aggiorno
                        trainingPeriod.setIsDeleted(true);
                        //ritorno intent con periodName updated
                        returnIntent.putExtra("PeriodName", trainingPeriod.toJsonString());

                        setResult(RESULT_OK, returnIntent);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "errore serializzazione json: " + e.getMessage());
                        setResult(RESULT_CANCELED, returnIntent);
                    }
                }

                // finish runs on every path, so the screen closes whether or not the deletion
                // succeeded.
                finish();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(LOG_TAG, "salvo instance state");
        //salvo stato

        //numero di settimane
        final EditText editNumWeeks = (EditText) findViewById(R.id.editTextNumberOfWeeks);

        // Saves the whole period as JSON, including day sessions and the weekly offset. The raw
        // weeks text is saved as typed, so an unsaved or even invalid edit survives recreation.
        outState.putString("PeriodName", trainingPeriod.toJsonString());
        outState.putString("NumberOfWeek", editNumWeeks.getText().toString());

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored period replaces the one read from the launching
        // intent.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance

        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "restore saved instance");
            //inizializzo period
            trainingPeriod = new TrainingPeriod(savedInstanceState.getString("PeriodName"));
            //inizializzo numero di settimane
            final EditText editNumWeeks = (EditText) findViewById(R.id.editTextNumberOfWeeks);
            // The weeks field gets back the raw text rather than the period's week number. The
            // label and the day rows are then rebuilt from the restored period.
            editNumWeeks.setText(savedInstanceState.getString("NumberOfWeek"));
            //inizializzo text Period for Weeks
            selectTrainingsForWeek(trainingPeriod.getWeeklyTrainingsOffset());
            refreshTrainingDays();
        } else {
            Log.w(LOG_TAG, "impossibile ripristinare instance state, saved instance null");
        }

    }

    /**
     * Handles the reply from TrainingSessionListActivity, which a day row launches with request
     * code 1005. The reply carries the chosen session as JSON under "PeriodName" and a "DayId"
     * matching the view id that the row sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Check which request we're responding to
        if (requestCode == 1005) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Log.d(LOG_TAG, "result OK per select training period");
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    //serializzo
                    TrainingSession trainingSession = null;
                    if (extras.containsKey("PeriodName")) {
                        try {
                            trainingSession = new TrainingSession(extras.getString("PeriodName"));
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "eccezione deserializzazione trainingPeriod: " + e.getMessage());
                        }
                    }

                    //dayId
                    int dayId = -1;

                    if (extras.containsKey("DayId")) {
                        dayId = extras.getInt("DayId");
                    }

                    // Both a parsed session and a day id are required, otherwise nothing is
                    // stored. The LayoutDayNId view ids set in refreshTrainingDays map the id back
                    // to a day slot, so an unknown id changes nothing.
                    if (dayId != -1 && trainingSession != null) {
                        Log.d(LOG_TAG, "training id selezionato per training dayId: " + dayId);
                        //inizializzare giorni

                        if (dayId == R.id.LayoutDay1Id) {
                            trainingPeriod.getDayAssociation().setDay1Session(trainingSession);
                        } else if (dayId == R.id.LayoutDay2Id) {
                            trainingPeriod.getDayAssociation().setDay2Session(trainingSession);
                        } else if (dayId == R.id.LayoutDay3Id) {
                            trainingPeriod.getDayAssociation().setDay3Session(trainingSession);
                        } else if (dayId == R.id.LayoutDay4Id) {
                            trainingPeriod.getDayAssociation().setDay4Session(trainingSession);
                        } else if (dayId == R.id.LayoutDay5Id) {
                            trainingPeriod.getDayAssociation().setDay5Session(trainingSession);
                        } else if (dayId == R.id.LayoutDay6Id) {
                            trainingPeriod.getDayAssociation().setDay6Session(trainingSession);
                        } else if (dayId == R.id.LayoutDay7Id) {
                            trainingPeriod.getDayAssociation().setDay7Session(trainingSession);
                        }
                    } else {
                        Log.w(LOG_TAG, "impossibile aggiungere training period");
                    }

                    // Redraws the rows even when nothing was stored, so the list always reflects
                    // the current period.
                    refreshTrainingDays();
                }

            }
        }
    }

    /**
     * Rebuilds the day list from scratch, with one inflated row for each weekly training in day
     * order. Each row is tagged with a fixed LayoutDayNId view id, which later identifies the day
     * in onActivityResult. A row with a session lists its intervals, then repetitions, warm-up,
     * cool-down and manual-stop lines, and an empty row shows a prompt instead.
     */
    private void refreshTrainingDays() {
        //update view
        //giorni settimana
        final LinearLayout LinearLayoutTrainingDays = (LinearLayout) findViewById(R.id.linearLayoutTrainingDays);

        //cancello tutto
        LinearLayoutTrainingDays.removeAllViews();

        // Reads the distance unit once per refresh and releases the preferences before the loop.
        // The unit is passed to each interval's statsText.
        AppPreferences appPreferences = new AppPreferences(this);
        appPreferences.loadDistanceUnit();
        int distanceUnit = appPreferences.getDistanceUnit();
        appPreferences.release();

        //ora aggiungo giorni settimanali
        for (int i = 0; i < trainingPeriod.getTrainingsPerWeek(); i++) {
            final TrainingSession trainingSession;
            //carico layout giorno
            View trainingDayLayout = getLayoutInflater().inflate(R.layout.training_period_day, null);
            final TextView textViewTrainingDay = (TextView) trainingDayLayout.findViewById(R.id.textViewDayNumber);
            final TextView textViewSelectedTraining = (TextView) trainingDayLayout.findViewById(R.id.textViewDayTraining);
            final LinearLayout linearLayoutWorkoutDetail = (LinearLayout) trainingDayLayout.findViewById(R.id.linearLayoutWorkoutDetails);

            // Indices 0 to 5 map to days 1 to 6, and every index from 6 upward falls into the day
            // 7 branch.
            if (i == 0) {
                trainingDayLayout.setId(R.id.LayoutDay1Id);
                textViewTrainingDay.setText(R.string.training_day1);
                trainingSession = trainingPeriod.getDayAssociation().getDay1Session();
            } else if (i == 1) {
                trainingDayLayout.setId(R.id.LayoutDay2Id);
                textViewTrainingDay.setText(R.string.training_day2);
                trainingSession = trainingPeriod.getDayAssociation().getDay2Session();
            } else if (i == 2) {
                trainingDayLayout.setId(R.id.LayoutDay3Id);
                textViewTrainingDay.setText(R.string.training_day3);
                trainingSession = trainingPeriod.getDayAssociation().getDay3Session();
            } else if (i == 3) {
                trainingDayLayout.setId(R.id.LayoutDay4Id);
                textViewTrainingDay.setText(R.string.training_day4);
                trainingSession = trainingPeriod.getDayAssociation().getDay4Session();
            } else if (i == 4) {
                trainingDayLayout.setId(R.id.LayoutDay5Id);
                textViewTrainingDay.setText(R.string.training_day5);
                trainingSession = trainingPeriod.getDayAssociation().getDay5Session();
            } else if (i == 5) {
                trainingDayLayout.setId(R.id.LayoutDay6Id);
                textViewTrainingDay.setText(R.string.training_day6);
                trainingSession = trainingPeriod.getDayAssociation().getDay6Session();
            } else {
                trainingDayLayout.setId(R.id.LayoutDay7Id);
                textViewTrainingDay.setText(R.string.training_day7);
                trainingSession = trainingPeriod.getDayAssociation().getDay7Session();
            }

            if (trainingSession != null) {
                //allenamento per giorno selezionato

                //inizializzo text view
                textViewSelectedTraining.setText(getString(R.string.workout_session) + ": \"" + trainingSession.getPeriodName() + "\"");

                //Root TrainingDetails from training period
                final TrainingDetails details = trainingSession.getDetails();

                //serie
                int numSerie = details.getRepetitions();
                int counter = 0;

                for (TrainingInterval trainingInterval : details.getIntervals()) {
                    //update ui

                    View IntervalLayout = getLayoutInflater().inflate(R.layout.workout_interval_details, null);
                    final TextView textViewInterval = (TextView) IntervalLayout.findViewById(R.id.textViewIntervalText);
                    //imposto contenuto
                    textViewInterval.setText(trainingInterval.statsText(this, distanceUnit, true/*bold*/, false));

                    counter++;

                    // Hides the divider under the last interval when no further row follows it.
                    // Worked example: 1 repetition, 3 intervals, no warm-up or cool-down and no
                    // manual stop, so only the third interval loses its divider.
                    if (numSerie <= 1 && counter == details.getIntervals().size()
                            && details.getCoolDown() == 0 && details.getWarmUp() == 0
                            && !details.isManuallyStop())
                        IntervalLayout.findViewById(R.id.divider).setVisibility(View.GONE);

                    linearLayoutWorkoutDetail.addView(IntervalLayout);
                }

                // The repetitions line appears only for more than one series. It keeps its divider
                // when a warm-up, cool-down or manual-stop line will follow.
                if (numSerie > 1) {
                    final String serieString = getString(R.string.training_repetitions) + ": " + numSerie;

                    //update ui

                    View IntervalLayout = getLayoutInflater().inflate(R.layout.workout_interval_details, null);
                    final TextView textViewInterval = (TextView) IntervalLayout.findViewById(R.id.textViewIntervalText);
                    //imposto contenuto
                    textViewInterval.setText(serieString);

                    if (details.getCoolDown() == 0 && details.getWarmUp() == 0
                            && !details.isManuallyStop())
                        IntervalLayout.findViewById(R.id.divider).setVisibility(View.GONE);

                    linearLayoutWorkoutDetail.addView(IntervalLayout);
                }

                // Later rows apply the same rule: a row's divider is hidden when none of the
                // optional rows after it will be added.
                if (details.getWarmUp() > 0) {

                    //update ui

                    View IntervalLayout = getLayoutInflater().inflate(R.layout.workout_interval_details, null);
                    final TextView textViewInterval = (TextView) IntervalLayout.findViewById(R.id.textViewIntervalText);
                    //imposto contenuto
                    textViewInterval.setText(getString(R.string.stats_warm_up, String.valueOf(details.getWarmUp())));

                    if (details.getCoolDown() == 0 && !details.isManuallyStop())
                        IntervalLayout.findViewById(R.id.divider).setVisibility(View.GONE);

                    linearLayoutWorkoutDetail.addView(IntervalLayout);
                }

                if (details.getCoolDown() > 0) {

                    //update ui

                    View IntervalLayout = getLayoutInflater().inflate(R.layout.workout_interval_details, null);
                    final TextView textViewInterval = (TextView) IntervalLayout.findViewById(R.id.textViewIntervalText);
                    //imposto contenuto
                    textViewInterval.setText(getString(R.string.stats_cool_down, String.valueOf(details.getCoolDown())));

                    if (!details.isManuallyStop())
                        IntervalLayout.findViewById(R.id.divider).setVisibility(View.GONE);

                    linearLayoutWorkoutDetail.addView(IntervalLayout);
                }

                // The manual-stop line is always the last row, so its divider is always hidden.
                if (details.isManuallyStop()) {

                    //update ui

                    View IntervalLayout = getLayoutInflater().inflate(R.layout.workout_interval_details, null);
                    final TextView textViewInterval = (TextView) IntervalLayout.findViewById(R.id.textViewIntervalText);
                    //imposto contenuto
                    textViewInterval.setText(getString(R.string.continue_workout_at_end));

                    //disabilito
                    IntervalLayout.findViewById(R.id.divider).setVisibility(View.GONE);

                    linearLayoutWorkoutDetail.addView(IntervalLayout);
                }

            } else {
                // An empty day shows the prompt in the normal typeface.
                textViewSelectedTraining.setTypeface(null, Typeface.NORMAL);

                textViewSelectedTraining.setText(R.string.select_training_session_for_a_day);
            }

            //aggiungo item
            LinearLayoutTrainingDays.addView(trainingDayLayout);

            //gestisco click item
            trainingDayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "click id: " + v.getId() + " id day1: " + R.id.LayoutDay1Id + " " + R.id.LayoutDay2Id + " " + R.id.LayoutDay3Id + " " + R.id.LayoutDay4Id + " " + R.id.LayoutDay5Id);

                    // Opens the session list in read-only mode and passes this row's view id as
                    // DayId, so the chosen session can be assigned to the right day on return.
                    Intent intent = new Intent(ManageTrainingPeriodActivity.this, TrainingSessionListActivity.class);
                    //manda id
                    intent.putExtra("DayId", v.getId());
                    //manda read only mode
                    intent.putExtra("ReadOnlyMode", true);

                    startActivityForResult(intent, 1005);
                }
            });
        }

    }

    /**
     * Checks days 3 to 7 against the weekly count: day N is required when trainingPerWeeks is at
     * least N. Worked example: 4 per week requires days 3 and 4, and days 5 to 7 may stay empty.
     * Every missing day is logged, not just the first one.
     */
    private boolean hasRequiredTrainingDays(int trainingPerWeeks) {
        boolean hasRequiredDays = true;
        //controllare giorni selezionati
        if (trainingPerWeeks > 2 && trainingPeriod.getDayAssociation().getDay3Session() == null) {
            Log.w(LOG_TAG, "giorno di allenamento 3 non specificato, training per weeks: " + trainingPerWeeks);
            hasRequiredDays = false;
        }

        if (trainingPerWeeks > 3 && trainingPeriod.getDayAssociation().getDay4Session() == null) {
            Log.w(LOG_TAG, "giorno di allenamento 4 non specificato, training per weeks: " + trainingPerWeeks);
            hasRequiredDays = false;
        }

        if (trainingPerWeeks > 4 && trainingPeriod.getDayAssociation().getDay5Session() == null) {
            Log.w(LOG_TAG, "giorno di allenamento 5 non specificato, training per weeks: " + trainingPerWeeks);
            hasRequiredDays = false;
        }

        if (trainingPerWeeks > 5 && trainingPeriod.getDayAssociation().getDay6Session() == null) {
            Log.w(LOG_TAG, "giorno di allenamento 6 non specificato, training per weeks: " + trainingPerWeeks);
            hasRequiredDays = false;
        }

        if (trainingPerWeeks > 6 && trainingPeriod.getDayAssociation().getDay7Session() == null) {
            Log.w(LOG_TAG, "giorno di allenamento 7 non specificato, training per weeks: " + trainingPerWeeks);
            hasRequiredDays = false;
        }
        return hasRequiredDays;
    }

    /**
     * Returns the map's values in offset order, and the dialog uses them as its item list.
     */
    private Collection<String> getTrainingsForWeekLabels() {
        //imposto lista per dialog show
        return trainingsForWeekLabels.values();
    }

    /**
     * Stores the chosen offset in the period, shows the label for it and redraws the day rows so
     * they match the updated period.
     */
    private void selectTrainingsForWeek(int which) {
        trainingPeriod.setWeeklyTrainingsOffset(which);

        final TextView txtTrainingForWeek = (TextView) findViewById(R.id.textViewSelectedTrainingForWeek);

        try {
            txtTrainingForWeek.setText(trainingsForWeekLabels.get(trainingPeriod.getWeeklyTrainingsOffset()));
        } catch (Exception e) {
            Log.d(LOG_TAG, "eccezione get trainingsForWeek " + trainingPeriod.getWeeklyTrainingsOffset() + " " + e.getMessage());

            // The fallback offset is 1 when the map holds more than one label, otherwise 0.
            if (trainingsForWeekLabels.size() > 1) {
                trainingPeriod.setWeeklyTrainingsOffset(1);
            } else {
                trainingPeriod.setWeeklyTrainingsOffset(0);
            }

            txtTrainingForWeek.setText(trainingsForWeekLabels.get(trainingPeriod.getWeeklyTrainingsOffset()));
        }

        refreshTrainingDays();
    }

    /**
     * Shows the weekly-count labels as a list. It must be hosted by ManageTrainingPeriodActivity,
     * because getActivity() is cast to that class both when the dialog is built and on click.
     */
    public static class TrainingsForWeekDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final ManageTrainingPeriodActivity callingActivity = (ManageTrainingPeriodActivity) getActivity();
            //sistemo lista
            Collection<String> trainingsForWeekList = callingActivity.getTrainingsForWeekLabels();

            // Set the dialog title
            builder.setTitle(R.string.trainings_for_week)
                    .setItems(trainingsForWeekList.toArray(new CharSequence[trainingsForWeekList.size()]), new DialogInterface.OnClickListener() {
                        // which is the item index, and it equals the offset key because the labels
                        // are listed in insertion order.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(LOG_TAG, "numero di allenamenti a settimana scelti: " + which);
                            ((ManageTrainingPeriodActivity) getActivity()).selectTrainingsForWeek(which);
                        }
                    });


            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
