/*
 * Builds a goal on an ActivityTarget model from five parts: an activity, a typology, a schedule, a
 * date range and one numeric target, then checks it and hands it to TaskIntentService to be
 * inserted. Each row of the screen opens a DialogFragment that gets the current value through its
 * arguments Bundle. When the user confirms, the fragment calls a private setter on the hosting
 * activity, which updates targetModel and redraws only the affected views. targetModel is the one
 * shared state: it is written to JSON in onSaveInstanceState and rebuilt in
 * onRestoreInstanceState. The insert result comes back as a local broadcast to
 * InsertTargetReceiver, which is registered only between onResume and onPause and closes the
 * screen on success.
 */
package it.brivira.rungpstracker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.ActivityTarget;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.RangeInputFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every nested dialog fragment casts getActivity() to this class to reach its private setters, so
 * those fragments only work when this activity hosts them.
 */
public class AddTargetActivity extends BaseRunGpsActivity {
    
    /**
     * The static nested fragments also log under this tag, so all the screen's output appears
     * under one name.
     */
    private final static String TAG = AddTargetActivity.class.getCanonicalName();
    /**
     * Activity labels keyed by activity value. Insertion order matters: it is both the order of
     * the dialog list and the order setActivityChoice walks to turn a list position back into a
     * key. Key -1 is the "any" entry. The keys from TrackerUtils.activityOptionValue must differ
     * from each other and from -1. Otherwise a later put replaces a value in place, and the map
     * holds fewer entries than the resource arrays.
     */
    private final LinkedHashMap<Integer,String> activityChoices = new LinkedHashMap<Integer, String>();
    /**
     * Keys are the positions 0..n-1 in goals_typology_options, so a typology index doubles as its
     * key, and size() > index is the range check used by refreshTypology and setTypologyChoice.
     */
    private final LinkedHashMap<Integer,String> typologyChoices = new LinkedHashMap<Integer, String>();
    /**
     * Built like typologyChoices from goals_schedule_options. The schedule index is its key, and
     * refreshSchedule and setScheduleChoice check range against size().
     */
    private final LinkedHashMap<Integer,String> scheduleChoices = new LinkedHashMap<Integer, String>();
    /**
     * Non-null only between onResume and onPause, when it is registered with
     * LocalBroadcastManager.
     */
    private InsertTargetReceiver insertReceiver;
    /**
     * The goal being edited. onCreate creates it empty. onRestoreInstanceState replaces the whole
     * object, and every setter and the save handler read and change it in place.
     */
    private ActivityTarget targetModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three choice maps and the empty model are filled before refreshViews,
        // which reads all of them to fill every field.
        setContentView(R.layout.activity_add_target);

        configureAds();

        //carico le attivita' disponibili
        activityChoices.clear();
        // "any" goes in first, so it is position 0 in the activity dialog. The activity at array
        // index i then ends up at list position i+1.
        activityChoices.put(-1, getString(R.string.any));
        final String[] activities = getResources().getStringArray(R.array.activities_options);
        final String[] activitiesValues = getResources().getStringArray(R.array.activities_values);
        // activities_options and activities_values are read by the same index, so the label for
        // position i comes from the first array and its key from the second.
        for (int i=0;i<activities.length;i++) {
            activityChoices.put(TrackerUtils.activityOptionValue(activitiesValues, i), activities[i]);
        }

        //carico le tipologie previste
        typologyChoices.clear();
        final String[] typology = getResources().getStringArray(R.array.goals_typology_options);
        for (int i=0;i<typology.length;i++) {
            typologyChoices.put(i, typology[i]);
        }

        //schedulazione
        scheduleChoices.clear();
        final String[] schedule = getResources().getStringArray(R.array.goals_schedule_options);
        for (int i=0;i<schedule.length;i++) {
            scheduleChoices.put(i, schedule[i]);
        }

        //modello dati
        targetModel = new ActivityTarget();
        
        //aggiorno le view
        refreshViews();

        //attivita'
        final LinearLayout activityTypeLayout = (LinearLayout) findViewById(R.id.linearLayoutActivity);
        // Each row layout is the click target for its field. The value text views inside them are
        // filled by the refresh methods further down.
        final LinearLayout typologyLayout = (LinearLayout) findViewById(R.id.linearLayoutTypology);
        final LinearLayout scheduleLayout = (LinearLayout) findViewById(R.id.linearLayoutSchedule);
        final LinearLayout startLayout = (LinearLayout) findViewById(R.id.linearLayoutStartDate);
        final LinearLayout endLayout = (LinearLayout) findViewById(R.id.linearLayoutEndDate);
        final LinearLayout distanceLayout = (LinearLayout) findViewById(R.id.linearLayoutDistance);
        final LinearLayout timeLayout = (LinearLayout) findViewById(R.id.linearLayoutTime);
        final LinearLayout workoutsLayout = (LinearLayout) findViewById(R.id.linearLayoutWorkouts);
        final LinearLayout stepsLayout = (LinearLayout) findViewById(R.id.linearLayoutSteps);
        final LinearLayout calLayout = (LinearLayout) findViewById(R.id.linearLayoutCalories);
        final Button saveButton = (Button) findViewById(R.id.button_save_target);

        // Copies the labels out of activityChoices in map order and passes them as "choices".
        // Dialog position i is therefore the i-th map entry, which is how setActivityChoice finds
        // the key.
        activityTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "activity clicked");

                //costruisco il fragment
                final DialogFragment dialog = new ActivityDialogFragment();

                final Bundle args = new Bundle();
                final ArrayList<String> acts = new ArrayList<String>();
                for (Map.Entry<Integer,String> entry : activityChoices.entrySet()) {
                    final String value = entry.getValue();
                    acts.add(value);
                }
                // The sized array makes toArray return a CharSequence[] that putCharSequenceArray
                // accepts.
                final CharSequence[] choices = acts.toArray(new CharSequence[acts.size()]);
                args.putCharSequenceArray("choices", choices);
                dialog.setArguments(args);

                //avvio la dialog
                final String title = getString(R.string.choose_activity);
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        // This dialog lists goals_typology_options straight from resources instead of
        // typologyChoices. Both come from the same array, so a tapped position is a valid typology
        // index.
        typologyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "typology clicked");

                //costruisco il fragment
                final DialogFragment dialog = new TypologyDialogFragment();

                //avvio la dialog
                final String title = getString(R.string.choose_type);
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        // The schedule dialog also lists its resource array directly. Positions match
        // scheduleChoices keys for the same reason as the typology dialog.
        scheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "schedule clicked");

                //costruisco il fragment
                final DialogFragment dialog = new ScheduleDialogFragment();

                //avvio la dialog
                final String title = getString(R.string.choose_schedule);
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        // Start-date row: the picker opens on the stored start date, or on today when nothing is
        // set yet.
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //generazione fragment
                final DialogFragment dialog = new DatePickerFragment();
                final Bundle dialogArgs = new Bundle();

                //recupero la data attualmente impostata, se non ne e' presente una utilizzo quella attuale
                final Calendar cal = Calendar.getInstance();
                // A start date of 0 means "not chosen". The save handler uses the same rule to
                // reject a missing start date.
                if (targetModel.getStartDate() == 0) {
                    cal.setTime(new Date(System.currentTimeMillis()));
                } else {
                    cal.setTime(new Date(targetModel.getStartDate()));
                }
                dialogArgs.putInt("year", cal.get(Calendar.YEAR));
                dialogArgs.putInt("month", cal.get(Calendar.MONTH));
                dialogArgs.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
                // DateType 0 makes DatePickerFragment.onDateSet call setStartDate. Any other value
                // goes to setEndDate.
                dialogArgs.putInt("DateType", 0);
                dialog.setArguments(dialogArgs);

                //visualizzo la dialog
                final String title = "Date picker start";
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        // End-date row: opens on the stored end date. If none is set, it proposes a default one
        // week past today or one week past the start.
        endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //generazione fragment
                final DialogFragment dialog = new DatePickerFragment();
                final Bundle dialogArgs = new Bundle();

                //recupero la data attualmente impostata, se non ne e' presente una utilizzo quella attuale
                final Calendar cal = Calendar.getInstance();
                if (targetModel.getEndDate() == 0) {
                    // Example: with the start set ten days ahead, now plus one week is not after
                    // the start, so the default becomes start plus one week, seventeen days ahead.
                    // With no start date (0), the check below is false and the default stays at
                    // now plus one week.
                    long chosenEndTime = System.currentTimeMillis() + (DateUtils.WEEK_IN_MILLIS);
                    if (targetModel.getStartDate() >= chosenEndTime) {
                        //se l'utente ha selezionato una data iniziale successiva alla data seguente
                        //a quella attuale aggiungo una settimana per la data finale di default
                        chosenEndTime = targetModel.getStartDate() + DateUtils.WEEK_IN_MILLIS;
                    }
                    cal.setTime(new Date(chosenEndTime));
                } else {
                    cal.setTime(new Date(targetModel.getEndDate()));
                }
                dialogArgs.putInt("year", cal.get(Calendar.YEAR));
                dialogArgs.putInt("month", cal.get(Calendar.MONTH));
                dialogArgs.putInt("day", cal.get(Calendar.DAY_OF_MONTH));
                // Routes the picked date to setEndDate.
                dialogArgs.putInt("DateType", 1);
                dialog.setArguments(dialogArgs);

                //visualizzo la dialog
                final String title = "Date picker end";
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        // The model stores distance in meters. Conversion to the user's unit for display happens
        // inside DistanceDialogFragment, and conversion back happens in setDistance.
        distanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogFragment dialog = new DistanceDialogFragment();
                final Bundle dialogArgs = new Bundle();
                dialogArgs.putFloat("distance", targetModel.getTargetDistance());
                dialog.setArguments(dialogArgs);

                final String title = "Distance dialog";
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogFragment dialog = new DurationDialogFragment();
                final Bundle dialogArgs = new Bundle();
                // Any stored duration above zero is prefilled. Otherwise the dialog opens on one
                // hour (3600000 ms), which it shows as 1 h 0 min 0 s.
                if (targetModel.getTargetTime() > 0) {
                    dialogArgs.putLong("millis", targetModel.getTargetTime());
                } else {
                    //un'ora di default
                    dialogArgs.putLong("millis", 3600000L);
                }
                dialog.setArguments(dialogArgs);
                final String title = "Duration dialog";
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        workoutsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogFragment dialog = new WorkoutsDialogFragment();
                final Bundle dialogArgs = new Bundle();
                // The key "TargetWorkouts" must match what WorkoutsDialogFragment reads. When it
                // is missing, that fragment falls back to 1.
                dialogArgs.putInt("TargetWorkouts", targetModel.getTargetWorkouts());
                dialog.setArguments(dialogArgs);
                final String title = getString(R.string.target_to_reach);
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        stepsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "steps clicked");

                final DialogFragment dialog = new StepsDialogFragment();
                final Bundle dialogArgs = new Bundle();
                // The stored step count is passed as is. StepsDialogFragment prefills the field
                // only when it is above zero.
                dialogArgs.putInt("steps", targetModel.getTargetSteps());
                dialog.setArguments(dialogArgs);
                final String title = "Steps dialog";
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        calLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "calories clicked");

                final DialogFragment dialog = new CaloriesDialogFragment();
                final Bundle dialogArgs = new Bundle();
                // Calories follow the same pattern as steps: the field is prefilled only for a
                // positive value.
                dialogArgs.putInt("calories", targetModel.getTargetCalories());
                dialog.setArguments(dialogArgs);
                final String title = "Calories dialog";
                AppUtils.showDialogSafely(dialog, title, AddTargetActivity.this);
            }
        });

        // Save: clears earlier error marks, zeroes the targets the chosen typology does not use,
        // checks the required target and the dates, and starts the insert only if nothing failed.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //salvataggio
                boolean invalid = false;

                //controlli di validità
                final TextView chosenDistance = (TextView) findViewById(R.id.textViewChosenDistance);
                final TextView chosenTime = (TextView) findViewById(R.id.textViewChosenTime);
                final TextView chosenSteps = (TextView) findViewById(R.id.textViewChosenSteps);
                final TextView chosenCal = (TextView) findViewById(R.id.textViewChosenCalories);
                chosenDistance.setError(null);
                chosenTime.setError(null);
                chosenSteps.setError(null);
                chosenCal.setError(null);
                final TextView chosenStart = (TextView) findViewById(R.id.textViewStartDate);
                final TextView chosenEnd = (TextView) findViewById(R.id.textViewEndDate);
                chosenStart.setError(null);
                chosenEnd.setError(null);

                //valori dei componenti
                final int typology = targetModel.getTypology();
                final int schedule = targetModel.getSchedule();

                // Typology 0 has no numeric target: all four values are reset and only the
                // workouts count (kept as set) goes with the goal. No branch here checks or resets
                // workouts.
                if (typology == 0) {
                    //in caso di nessun goal imposto tutti i valori ad un valore di default
                    targetModel.setTargetTime(0L);
                    targetModel.setTargetDistance(0.0f);
                    targetModel.setTargetSteps(0);
                    targetModel.setTargetCalories(0);
                } else if (typology == 1) {
                    targetModel.setTargetTime(0L);
                    targetModel.setTargetSteps(0);
                    targetModel.setTargetCalories(0);
                    //provo a controllare i valori di distanza impostati
                    if (targetModel.getTargetDistance() == 0.0f) {
                        chosenDistance.setError(getString(R.string.activity_distance_error));
                        AppUtils.showToast(AddTargetActivity.this, getString(R.string.activity_distance_error), Toast.LENGTH_LONG);
                        invalid = true;
                    }
                } else if (typology == 2) {
                    targetModel.setTargetDistance(0.0f);
                    targetModel.setTargetSteps(0);
                    targetModel.setTargetCalories(0);
                    //provo a controllare i valori di tempo impostati
                    if (targetModel.getTargetTime() == 0) {
                        chosenTime.setError(getString(R.string.activity_duration_error));
                        AppUtils.showToast(AddTargetActivity.this, getString(R.string.activity_duration_error), Toast.LENGTH_LONG);
                        invalid = true;
                    }
                } else if (typology == 3) {
                    targetModel.setTargetTime(0L);
                    targetModel.setTargetDistance(0.0f);
                    targetModel.setTargetCalories(0);
                    //provo a controllare i valori dei passi impostati
                    if (targetModel.getTargetSteps() == 0) {
                        chosenSteps.setError(getString(R.string.activity_steps_error));
                        invalid = true;
                    }
                } else if (typology == 4) {
                    targetModel.setTargetTime(0L);
                    targetModel.setTargetDistance(0.0f);
                    targetModel.setTargetSteps(0);
                    //controllo calorie
                    if (targetModel.getTargetCalories() == 0) {
                        chosenCal.setError(getString(R.string.activity_calories_error));
                        invalid = true;
                    }
                }

                // Every schedule needs a start date. This check runs even when the typology check
                // already failed, so several fields can be marked in one attempt.
                if (targetModel.getStartDate() == 0) {
                    chosenStart.setError(getString(R.string.invalid_date_error));
                    AppUtils.showToast(AddTargetActivity.this, getString(R.string.invalid_date_error), Toast.LENGTH_LONG);
                    invalid = true;
                }
                // Schedule 0 is the only schedule whose end-date row refreshSchedule shows, so
                // only it needs an end date. The end must also fall strictly after the start.
                if (schedule == 0) {
                    if (targetModel.getEndDate() == 0) {
                        chosenEnd.setError(getString(R.string.invalid_date_error));
                        AppUtils.showToast(AddTargetActivity.this, getString(R.string.invalid_date_error), Toast.LENGTH_LONG);
                        invalid = true;
                    }
                    //controllo che la data finale sia successiva a quella iniziale
                    if (!invalid && (targetModel.getEndDate() <= targetModel.getStartDate())) {
                        chosenEnd.setError(getString(R.string.date_before_error));
                        AppUtils.showToast(AddTargetActivity.this, getString(R.string.date_before_error), Toast.LENGTH_LONG);
                        invalid = true;
                    }
                }
                // Returning here skips the insert, but the unused targets were already zeroed in
                // the model above. Those resets stay even when the save is refused.
                if (invalid) {
                    return;
                }

                //salvo
                TaskIntentService.startInsertTarget(AddTargetActivity.this, targetModel);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * A new receiver is registered on each resume and dropped on pause. A result broadcast sent
     * while the screen is paused therefore does not reach it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //quando resumo l'activity registro il receiver e mi sottoscrivo al broadcast
        final IntentFilter broadcastFilter = new IntentFilter();
        // This action string must match both the one the insert sender broadcasts and the one
        // InsertTargetReceiver compares against.
        broadcastFilter.addAction("it.brivira.rungpstracker.NotifyInsertTarget");
        insertReceiver = new InsertTargetReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(insertReceiver, broadcastFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //dismetto il receiver
        if (insertReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(insertReceiver);
        insertReceiver = null;
    }

    /**
     * Only the model is saved. The choice maps are rebuilt from resources in every onCreate, so
     * they need no saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "salvo instance state");

        //salvataggi vari
        outState.putString("TargetModel", targetModel.toJsonString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //ripristino lo stato.. se e' necessario
        if (savedInstanceState != null) {
            Log.d(TAG, "restore saved instance state");

            // The framework calls this after onCreate, so the empty model created there is
            // replaced by the saved JSON, and every field is redrawn from it.
            targetModel = new ActivityTarget(savedInstanceState.getString("TargetModel"));
            
            //ripristino le view
            refreshViews();
        }
    }
    
    /**
     * Redraws every field from targetModel. The distance unit is read once here and passed to
     * refreshDistanceText so the preferences are opened only once.
     */
    private void refreshViews() {
        //recupero l'unita' di misura attuale
        final AppPreferences appPrefs = new AppPreferences(this);
        // Same order as in setDistance and DistanceDialogFragment: load the unit, read it, then
        // release the preferences object.
        appPrefs.loadDistanceUnit();
        final int unit = appPrefs.getDistanceUnit();
        appPrefs.release();

        // Typology runs first because it decides which value rows are visible. refreshSchedule
        // also redraws the end date when schedule is 0, so that text may be set twice, with the
        // same result.
        refreshTypology();
        refreshActivityText();
        refreshSchedule();
        refreshStartDateText();
        refreshEndDateText();
        refreshDistanceText(unit);
        refreshTimeText();
        refreshWorkoutsText();
        refreshStepsText();
        refreshCaloriesText();
    }

    /**
     * Looks the label up by activity key, not by position. A key not in activityChoices shows
     * empty text instead of failing.
     */
    private void refreshActivityText() {
        final TextView chosenActivity = (TextView) findViewById(R.id.textViewChosenActivity);
        if (activityChoices.containsKey(targetModel.getActivityType())) {
            chosenActivity.setText(activityChoices.get(targetModel.getActivityType()).toString());
        } else {
            chosenActivity.setText("");
        }
    }
    
    /**
     * Shows the typology label, then makes only that typology's value row and its divider visible:
     * 0 shows workouts, 1 distance, 2 time, 3 steps, 4 calories. Any other value leaves the
     * visibility as it was.
     */
    private void refreshTypology() {
        final TextView chosenType = (TextView) findViewById(R.id.textViewChosenTypology);
        final int type = targetModel.getTypology();
        // The index is used directly as the map key, which works because keys are positions
        // 0..n-1. An index at or beyond the size shows empty text.
        if (typologyChoices.size() > type) {
            chosenType.setText(typologyChoices.get(type).toString());
        } else {
            chosenType.setText("");
        }
        //distanza
        final LinearLayout distanceLayout = (LinearLayout) findViewById(R.id.linearLayoutDistance);
        //tempo
        final LinearLayout timeLayout = (LinearLayout) findViewById(R.id.linearLayoutTime);
        //workouts
        final LinearLayout workoutsLayout = (LinearLayout) findViewById(R.id.linearLayoutWorkouts);
        //passi
        final LinearLayout stepsLayout = (LinearLayout) findViewById(R.id.linearLayoutSteps);
        //calorie
        final LinearLayout calorieLayout = (LinearLayout) findViewById(R.id.linearLayoutCalories);
        //decido quali campi visualizzare in base alla tipologia
        final View divDistance = findViewById(R.id.dividerDistance);
        final View divTime = findViewById(R.id.dividerTime);
        final View divWorkouts = findViewById(R.id.dividerWorkouts);
        final View divSteps = findViewById(R.id.dividerSteps);
        final View divCalories = findViewById(R.id.dividerCalories);
        // With no numeric target, the workouts row is the only value row left visible.
        if (type == 0) {
            //non ci sono dati da inserire
            distanceLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            divDistance.setVisibility(View.GONE);
            divTime.setVisibility(View.GONE);
            //faccio apparire i workouts
            workoutsLayout.setVisibility(View.VISIBLE);
            divWorkouts.setVisibility(View.VISIBLE);
            stepsLayout.setVisibility(View.GONE);
            divSteps.setVisibility(View.GONE);
            calorieLayout.setVisibility(View.GONE);
            divCalories.setVisibility(View.GONE);
        } else if (type == 1) {
            //solo distanza
            distanceLayout.setVisibility(View.VISIBLE);
            timeLayout.setVisibility(View.GONE);
            divDistance.setVisibility(View.VISIBLE);
            divTime.setVisibility(View.GONE);
            workoutsLayout.setVisibility(View.GONE);
            divWorkouts.setVisibility(View.GONE);
            stepsLayout.setVisibility(View.GONE);
            divSteps.setVisibility(View.GONE);
            calorieLayout.setVisibility(View.GONE);
            divCalories.setVisibility(View.GONE);
        } else if (type == 2) {
            //solo tempo
            distanceLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.VISIBLE);
            divDistance.setVisibility(View.GONE);
            divTime.setVisibility(View.VISIBLE);
            workoutsLayout.setVisibility(View.GONE);
            divWorkouts.setVisibility(View.GONE);
            stepsLayout.setVisibility(View.GONE);
            divSteps.setVisibility(View.GONE);
            calorieLayout.setVisibility(View.GONE);
            divCalories.setVisibility(View.GONE);
        } else if (type == 3) {
            //solo passi
            distanceLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            divDistance.setVisibility(View.GONE);
            divTime.setVisibility(View.GONE);
            workoutsLayout.setVisibility(View.GONE);
            divWorkouts.setVisibility(View.GONE);
            stepsLayout.setVisibility(View.VISIBLE);
            divSteps.setVisibility(View.VISIBLE);
            calorieLayout.setVisibility(View.GONE);
            divCalories.setVisibility(View.GONE);
        } else if (type == 4) {
            //solo calorie
            distanceLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            divDistance.setVisibility(View.GONE);
            divTime.setVisibility(View.GONE);
            workoutsLayout.setVisibility(View.GONE);
            divWorkouts.setVisibility(View.GONE);
            stepsLayout.setVisibility(View.GONE);
            divSteps.setVisibility(View.GONE);
            calorieLayout.setVisibility(View.VISIBLE);
            divCalories.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the schedule label and shows the end-date row only for schedule 0, matching the save
     * handler, which requires an end date only then.
     */
    private void refreshSchedule() {
        final TextView chosenSched =
                (TextView) findViewById(R.id.textViewChosenSchedule);
        if (scheduleChoices.size() > targetModel.getSchedule()) {
            chosenSched.setText(scheduleChoices.
                    get(targetModel.getSchedule()).toString());
        } else {
            chosenSched.setText("");
        }
        final LinearLayout endDateLayout = (LinearLayout) findViewById(R.id.linearLayoutEndDate);
        final View endDateDiv = findViewById(R.id.dividerEndDate);
        // The end-date text is refreshed when the row reappears, so it shows the current model
        // value and not a stale one.
        if (targetModel.getSchedule() == 0) {
            endDateLayout.setVisibility(View.VISIBLE);
            endDateDiv.setVisibility(View.VISIBLE);
            refreshEndDateText();
        } else {
            endDateLayout.setVisibility(View.GONE);
            endDateDiv.setVisibility(View.GONE);
        }
    }
    
    /**
     * Refreshing also clears any error set by the save handler, so picking a date removes the
     * mark. An unset (0) date shows "---".
     */
    private void refreshStartDateText() {
        //start date
        final TextView startDate = (TextView) findViewById(R.id.textViewStartDate);
        startDate.setError(null);
        if (targetModel.getStartDate() > 0) {
            final String formattedDate = AppUtils.formatDate(this,targetModel.getStartDate());
            startDate.setText(formattedDate);
        } else {
            startDate.setText("---");
        }
    }

    private void refreshEndDateText() {
        //end date
        final TextView endDate = (TextView) findViewById(R.id.textViewEndDate);
        endDate.setError(null);
        // Same rule as the start date: only a positive timestamp is formatted.
        if (targetModel.getEndDate() > 0) {
            final String formattedDate = AppUtils.formatDate(this,targetModel.getEndDate());
            endDate.setText(formattedDate);
        } else {
            endDate.setText("---");
        }
    }
    
    /**
     * The model holds meters. Unit 0 divides by 1000 for kilometres, and any other unit converts
     * to miles with TrackerUtils. Example: 5000 m with unit 0 is formatted from 5.0 and followed
     * by the km abbreviation.
     */
    private void refreshDistanceText(int unit) {
        final TextView chosenDistText = (TextView) findViewById(R.id.textViewChosenDistance);
        chosenDistText.setError(null);
        if (targetModel.getTargetDistance() > 0.0f) {
            //unita' di misura
            final String formattedDistance;
            if (unit == 0) {
                final float distFormatted = targetModel.getTargetDistance() / 1000.0f;
                formattedDistance =
                        TrackerUtils.formatDecimal(distFormatted, false) + " " +
                                getString(R.string.km_abbreviation);
            } else {
                final float distFormatted = TrackerUtils.metersToMiles(targetModel.getTargetDistance());
                formattedDistance =
                        TrackerUtils.formatDecimal(distFormatted, false) + " " +
                                getString(R.string.mi_abbreviation);
            }
            chosenDistText.setText(formattedDistance);
        } else {
            chosenDistText.setText("---");
        }
    }

    /**
     * Only a positive duration is formatted with TrackerUtils.formatElapsed. Zero shows "---",
     * which matches the save check that treats 0 ms as missing.
     */
    private void refreshTimeText() {
        final TextView chosenTimeText = (TextView) findViewById(R.id.textViewChosenTime);
        chosenTimeText.setError(null);
        if (targetModel.getTargetTime() > 0) {
            final String timeFormatted =
                    TrackerUtils.formatElapsed(targetModel.getTargetTime(), false);
            chosenTimeText.setText(timeFormatted);
        } else {
            chosenTimeText.setText("---");
        }
    }

    /**
     * The count both picks the plural form and fills the placeholder, so 1 and 3 get different
     * wording from R.plurals.numberOfTimes.
     */
    private void refreshWorkoutsText() {
        final TextView chosenWorkouts =
                (TextView) findViewById(R.id.textViewChosenWorkouts);
        chosenWorkouts.setText(
                getResources().getQuantityString(R.plurals.numberOfTimes,
                        targetModel.getTargetWorkouts(),
                        targetModel.getTargetWorkouts()));
    }

    /**
     * Steps use R.plurals.numberOfSteps with no "---" case, so a count of 0 is shown through the
     * plural text.
     */
    private void refreshStepsText() {
        final TextView chosenSteps =
                (TextView) findViewById(R.id.textViewChosenSteps);
        chosenSteps.setText(
                getResources().getQuantityString(R.plurals.numberOfSteps,
                        targetModel.getTargetSteps(),
                        targetModel.getTargetSteps())
        );
    }

    /**
     * Calorie formatting is left to the model's formatCalories.
     */
    private void refreshCaloriesText() {
        final TextView chosenCalories =
                (TextView) findViewById(R.id.textViewChosenCalories);
        chosenCalories.setText(
                targetModel.formatCalories(this, false)
        );
    }
    
    /**
     * Turns a dialog list position into an activity key by walking activityChoices in insertion
     * order. Example: position 0 gives key -1 ("any"), and position 1 gives the key built for
     * array index 0. Positions at or beyond the map size are ignored.
     */
    private void setActivityChoice(int which) {
        if (activityChoices.size() > which) {
            int counter = 0;
            for (Map.Entry<Integer,String> entry : activityChoices.entrySet()) {
                if (counter == which) {
                    targetModel.setActivityType(entry.getKey());
                    Log.d(TAG, "target activity impostata a: " + targetModel.getActivityType());
                    break;
                }
                counter++;
            }
            refreshActivityText();
        }
    }

    /**
     * The tapped position is stored as the typology. refreshTypology then swaps which value row is
     * visible. The old values stay in the model until a save zeroes the unused ones.
     */
    private void setTypologyChoice(int which) {
        if (typologyChoices.size() > which) {
            targetModel.setTypology(which);
            refreshTypology();
        }
    }
    
    /**
     * Stores the schedule index, then shows or hides the end-date row through refreshSchedule.
     */
    private void setScheduleChoice(int which) {
        if (scheduleChoices.size() > which) {
            targetModel.setSchedule(which);
            refreshSchedule();
        }
    }
    
    /**
     * Stores local midnight of the picked day. Month is zero-based, as Calendar and
     * DatePickerDialog both use it. Time fields are reset because Calendar.getInstance() starts at
     * the current time.
     */
    private void setStartDate(int year, int month, int day) {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        targetModel.setStartDate(cal.getTimeInMillis());
        refreshStartDateText();
    }

    /**
     * Like setStartDate, the end is midnight of its day, so the save check compares whole days: a
     * start and end one day apart differ by about 24 hours.
     */
    private void setEndDate(int year, int month, int day) {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        targetModel.setEndDate(cal.getTimeInMillis());
        refreshEndDateText();
    }
    
    /**
     * The dialog returns a number in the user's unit, and it is stored in meters. Example: 3.5
     * typed with unit 0 becomes 3500 m. Other units go through TrackerUtils.milesToMeters. The
     * unit is reread here, so a unit change while the dialog is open is honoured.
     */
    private void setDistance(float distanceChosen) {
        final AppPreferences appPrefs = new AppPreferences(this);
        appPrefs.loadDistanceUnit();
        final int unit = appPrefs.getDistanceUnit();
        appPrefs.release();

        if (unit == 0) {
            targetModel.setTargetDistance(distanceChosen * 1000.0f);
        } else {
            targetModel.setTargetDistance(TrackerUtils.milesToMeters(distanceChosen));
        }
        
        refreshDistanceText(unit);
    }

    /**
     * The long constants make the sum long, so large hour counts do not overflow int. Example: 1 h
     * 30 min 15 s is 3600000 + 1800000 + 15000 = 5415000 ms.
     */
    private void setDuration(int hr, int min, int secs) {
        final long totalDurationMillis = (hr * 3600L * 1000L) + (min * 60L * 1000L) + (secs * 1000L);
        targetModel.setTargetTime(totalDurationMillis);
        refreshTimeText();
    }

    private void setSteps(int steps) {
        targetModel.setTargetSteps(steps);
        refreshStepsText();
    }

    private void setCalories(int calories) {
        targetModel.setTargetCalories(calories);
        refreshCaloriesText();
    }

    /**
     * A count of 0 or below becomes 1, so a goal never asks for fewer than one workout. Example:
     * an empty field parsed to 0 stores 1.
     */
    private void setWorkouts(int workouts) {
        if (workouts <= 0) {
            targetModel.setTargetWorkouts(1);
        } else {
            targetModel.setTargetWorkouts(workouts);
        }
        refreshWorkoutsText();
    }

    /**
     * Shows the activity labels that the caller passed as "choices" and reports the tapped
     * position to setActivityChoice.
     */
    public static class ActivityDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final Bundle args = getArguments();
            // Without "choices", the resource labels are shown with no listener, so a tap changes
            // nothing in the model. This avoids positions that would not match the map, which has
            // the extra "any" entry first.
            if (args != null && args.containsKey("choices")) {
                builder.setTitle(R.string.choose_activity)
                        .setItems(args.getCharSequenceArray("choices"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The cast and callback are inside try so that a host that is not
                                // AddTargetActivity, or no host at all, is logged instead of
                                // crashing the dialog click.
                                try {
                                    Log.d(TAG, "activity scelta: " + which);
                                    ((AddTargetActivity) getActivity()).setActivityChoice(which);
                                } catch (Exception e) {
                                    Log.w(TAG, "impossibile gestire scelta attivita': " + e.getMessage());
                                }
                            }
                        });
            } else {
                Log.w(TAG, "attivita' da scegliere non passate");
                builder.setTitle(R.string.choose_activity)
                        .setItems(R.array.activities_options, null);
            }
            return builder.create();
        }
    }
    
    /**
     * Needs no arguments: the tapped position is the typology index that setTypologyChoice
     * range-checks.
     */
    public static class TypologyDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_type)
                    .setItems(R.array.goals_typology_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "tipologia scelta: " + which);
                            ((AddTargetActivity) getActivity()).
                                    setTypologyChoice(which);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Reports the tapped schedule position to setScheduleChoice, which ignores positions outside
     * scheduleChoices.
     */
    public static class ScheduleDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_schedule)
                    .setItems(R.array.goals_schedule_options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "schedulazione scelta: " + which);
                            ((AddTargetActivity) getActivity()).
                                    setScheduleChoice(which);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Date picker shared by both date rows. The year, month and day arguments choose the first
     * date shown, and DateType chooses which setter gets the result.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //recupero la data odierna, nel caso in cui quella corrente non sia impostata
            final Calendar cal = Calendar.getInstance();

            // Today's date is the fallback for any missing argument.
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            //Voglio mostrare una data che vuole fare parte dell'attuale giorno
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            long minDate = cal.getTimeInMillis();
            //se la minDate non precede di almeno 5 minuti l'ora attuale la reimposto a un'ora fa
            long now = System.currentTimeMillis();
            if (minDate >= (now - (60L * 1000L * 5L))) {
                final long onehour = 60L * 60L * 1000L;
                minDate = now - onehour;
                Log.d(TAG, "reimpostato minDate a: " + minDate + " now: " + now);
            }

            final Bundle args = getArguments();
            if (args != null) {
                // Each key overrides its own default separately, so a Bundle missing one field
                // still opens on a valid date.
                if (args.containsKey("year"))
                    year = args.getInt("year", cal.get(Calendar.YEAR));
                if (args.containsKey("month"))
                    month = args.getInt("month", cal.get(Calendar.MONTH));
                if (args.containsKey("day"))
                    day = args.getInt("day", cal.get(Calendar.DAY_OF_MONTH));
            }
            Log.d(TAG, "avvio date picker, year: " + year + " month: " +
                    month + " day: " + day + " min date: " + minDate);

            // Create a new instance of DatePickerDialog and return it
            final Context context;
            // On devices where the AppUtils check is true, the picker is built with a Holo light
            // dialog theme instead of the activity's own.
            if (AppUtils.isSamsungLollipop()) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            } else {
                context = getActivity();
            }
            final DatePickerDialog datePicker = new DatePickerDialog(context, this,
                    year, month, day);
            // Days before minDate are disabled in the picker. A date passed in the arguments that
            // is earlier than minDate is outside that range.
            datePicker.getDatePicker().setMinDate(minDate);
            return datePicker;
        }

        /**
         * A missing DateType counts as 0, so the result goes to setStartDate.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Bundle args = getArguments();
            int dateType = 0;
            if (args != null && args.containsKey("DateType")) {
                dateType = args.getInt("DateType");
            }

            Log.d(TAG, "data impostata, anno: " + year + " mese: " +
                    month + " day: " + day);
            if (dateType == 0) {
                ((AddTargetActivity) getActivity()).setStartDate(year,month,day);
            } else {
                ((AddTargetActivity) getActivity()).setEndDate(year,month,day);
            }
        }
    }
    
    /**
     * Edits a distance the caller passes in meters. The field and the unit label use the user's
     * unit, and setDistance converts the number back.
     */
    public static class DistanceDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            float distanceChosen = 0.0f;

            final Bundle args = getArguments();
            if (args != null && args.containsKey("distance"))
                distanceChosen = args.getFloat("distance", 0.0f);
            builder.setTitle(R.string.activity_distance);

            //costruisco il dialog con gli elementi utili 
            //costruisco la vista
            final LayoutInflater factory = getActivity().getLayoutInflater();
            final View textEntryView = factory.inflate(R.layout.dialog_distance, null);

            //unita' di misura in uso
            final AppPreferences appPrefs = new AppPreferences(getActivity());
            appPrefs.loadDistanceUnit();
            final int unit = appPrefs.getDistanceUnit();
            appPrefs.release();
            
            //recupero l'edittext distanza
            final EditText editTextDist = (EditText) textEntryView.findViewById(R.id.editTextDistance);
            final TextView unitDistance = (TextView) textEntryView.findViewById(R.id.textViewUnityDistance);
            // Example: 5000 m with unit 0 becomes 5.0 shown next to the km abbreviation. With
            // another unit, TrackerUtils.metersToMiles gives the shown number.
            distanceChosen = (unit == 0) ? distanceChosen / 1000.0f : TrackerUtils.metersToMiles(distanceChosen);
            unitDistance.setText((unit == 0) ? R.string.km_abbreviation : R.string.mi_abbreviation);
            // A distance of 0 leaves the field empty instead of showing "0.0".
            if (distanceChosen > 0.0f) editTextDist.setText(String.valueOf(distanceChosen));

            builder.setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //recupero la distanza 
                            final EditText editTextDist
                                    = (EditText) getDialog().findViewById(R.id.editTextDistance);
                            final String chosenDist = editTextDist.getText().toString();
                            
                            // An empty field leaves the stored distance unchanged. Whatever
                            // parseFloatSafe or setDistance throws is logged and the model stays
                            // as it was. No range check is made.
                            if (!TextUtils.isEmpty(chosenDist)) {
                                //non controllo che sia in un range mi limito a vedere se e' un valore
                                //valido
                                try {
                                    float distanceFloat = AppUtils.parseFloatSafe(chosenDist);
                                    ((AddTargetActivity) getActivity()).setDistance(distanceFloat);
                                } catch (Exception e) {
                                    Log.w(TAG, "impossibile impostare distanza: " + e.getMessage());
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Edits the step target as a whole number. Zero leaves the field empty on opening.
     */
    public static class StepsDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int steps = 0;

            final Bundle args = getArguments();
            if (args != null && args.containsKey("steps"))
                steps = args.getInt("steps", 0);
            builder.setTitle(R.string.activity_steps);

            //costruisco il dialog con gli elementi utili 
            //costruisco la vista
            final LayoutInflater factory = getActivity().getLayoutInflater();
            final View textEntryView = factory.inflate(R.layout.dialog_steps, null);

            //recupero l'edittext
            final EditText editTextSteps = (EditText) textEntryView.findViewById(R.id.editTextSteps);
            if (steps > 0) editTextSteps.setText(String.valueOf(steps));

            builder.setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //recupero i passi
                            final EditText editTextSteps
                                    = (EditText) getDialog().findViewById(R.id.editTextSteps);
                            final String chosenSteps = editTextSteps.getText().toString();

                            // Empty input keeps the old value. Integer.parseInt throws for
                            // non-digits or values beyond int, and that is caught and logged,
                            // leaving the model unchanged.
                            if (!TextUtils.isEmpty(chosenSteps)) {
                                try {
                                    final int numSteps = Integer.parseInt(chosenSteps);
                                    ((AddTargetActivity) getActivity()).setSteps(numSteps);
                                } catch (Exception e) {
                                    Log.w(TAG, "impossibile impostare passi: " + e.getMessage());
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Same pattern as the steps dialog for calories: prefill only when positive, parse with
     * Integer.parseInt, keep the old value on empty or unparsable input.
     */
    public static class CaloriesDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int calories = 0;

            final Bundle args = getArguments();
            if (args != null && args.containsKey("calories"))
                calories = args.getInt("calories", 0);
            builder.setTitle(R.string.activity_calories);

            //costruisco il dialog con gli elementi utili 
            //costruisco la vista
            final LayoutInflater factory = getActivity().getLayoutInflater();
            final View textEntryView = factory.inflate(R.layout.dialog_calories, null);

            //recupero l'edittext
            final EditText editTextCalories = (EditText) textEntryView.findViewById(R.id.editTextCalories);
            if (calories > 0) editTextCalories.setText(String.valueOf(calories));

            builder.setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //recupero le calorie
                            final EditText editTextCalories
                                    = (EditText) getDialog().findViewById(R.id.editTextCalories);
                            final String chosenCalories = editTextCalories.getText().toString();

                            if (!TextUtils.isEmpty(chosenCalories)) {
                                try {
                                    final int numCalories = Integer.parseInt(chosenCalories);
                                    ((AddTargetActivity) getActivity()).setCalories(numCalories);
                                } catch (Exception e) {
                                    Log.w(TAG, "impossibile impostare calorie: " + e.getMessage());
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Edits a duration as hours, minutes and seconds. It splits the incoming milliseconds for
     * display and hands the three parts to setDuration, which adds them back to milliseconds.
     */
    public static class DurationDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            long millis = 0L;

            final Bundle args = getArguments();
            if (args != null && args.containsKey("millis"))
                millis = args.getLong("millis", 0L);

            //costruisco il dialog con gli elementi utili 
            //costruisco la vista
            final LayoutInflater factory = getActivity().getLayoutInflater();
            final View textEntryView = factory.inflate(R.layout.dialog_duration, null);

            //filtri sugli edittext
            final EditText hoursEditText =
                    (EditText) textEntryView.findViewById(R.id.editTextHours);
            // The input filters are set up with 0–23 for hours and 0–59 for minutes and seconds.
            hoursEditText.setFilters(new InputFilter[]{new RangeInputFilter(0, 23)});

            final EditText minutesEditText =
                    (EditText) textEntryView.findViewById(R.id.editTextMinutes);
            minutesEditText.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

            final EditText secondsEditText =
                    (EditText) textEntryView.findViewById(R.id.editTextSeconds);
            secondsEditText.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});

            //visualizzo le label
            final TextView timeAbbreviation =
                    (TextView) textEntryView.findViewById(R.id.textViewAbbreviation);
            final TextInputLayout textInputHours
                    = (TextInputLayout) textEntryView.findViewById(R.id.textInputHours);

            // This screen uses the hours input and hides the abbreviation label from the shared
            // duration layout.
            textInputHours.setVisibility(View.VISIBLE);
            timeAbbreviation.setVisibility(View.GONE);
            //se sono stati passati parametri visualizzo la durata
            if (millis > 0) {
                // Rounds to the nearest whole second, then splits. Example: 5415000 ms is 5415 s,
                // which is 1 h, 30 min (1815/60) and 15 s (5415 % 60).
                final long totalSeconds = Math.round(millis/1000.0);
                final String hours = String.valueOf(totalSeconds / 3600);
                final String minutes = String.valueOf( ( totalSeconds % 3600L ) / 60L );
                final String seconds = String.valueOf( totalSeconds % 60L );

                hoursEditText.setText(hours);
                minutesEditText.setText(minutes);
                secondsEditText.setText(seconds);
            }

            builder.setTitle(R.string.activity_time);
            builder.setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The fields are looked up through the shown dialog, as in the
                            // distance dialog.
                            final Dialog selfDialog = getDialog();

                            //recupero gli edittext
                            final EditText hoursEditText =
                                    (EditText) selfDialog.findViewById(R.id.editTextHours);
                            final EditText minutesEditText =
                                    (EditText) selfDialog.findViewById(R.id.editTextMinutes);
                            final EditText secondsEditText
                                    = (EditText) selfDialog.findViewById(R.id.editTextSeconds);

                            // Empty fields are passed on as well: TrackerUtils.parseIntOrZero
                            // turns each text into the number setDuration receives, so confirming
                            // with all fields empty still calls setDuration.
                            final String hourValue = hoursEditText.getText().toString();
                            final String minuteValue = minutesEditText.getText().toString();
                            final String secondValue = secondsEditText.getText().toString();

                            //return the result to caller
                            Log.d(TAG, "durata selezionata, ore: " + hourValue +
                                    " minuti: " + minuteValue + " secondi: " + secondValue);
                            ((AddTargetActivity) getActivity()).setDuration
                                    (TrackerUtils.parseIntOrZero(hourValue),
                                            TrackerUtils.parseIntOrZero(minuteValue),
                                            TrackerUtils.parseIntOrZero(secondValue));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }
    
    /**
     * Edits the number of workouts. The default is 1 when no argument is passed, and setWorkouts
     * raises anything below 1 to 1.
     */
    public static class WorkoutsDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            int targetWorkouts = 1;

            final Bundle args = getArguments();
            if (args != null && args.containsKey("TargetWorkouts"))
                targetWorkouts = args.getInt("TargetWorkouts", 1);

            //costruisco il dialog con gli elementi utili
            //costruisco la vista
            final LayoutInflater factory = getActivity().getLayoutInflater();
            final View textEntryView = factory.inflate(R.layout.dialog_workouts, null);

            //edittext
            final EditText targetWorkoutsEditText =
                    (EditText) textEntryView.findViewById(R.id.editTextWorkouts);
            // The hint shows the singular wording for one workout, which stands for the default
            // when the field is left empty.
            targetWorkoutsEditText.setHint(
                    getResources().getQuantityString(R.plurals.numberOfTimes, 1, 1));
            // Only counts above 1 are prefilled. A count of 1 leaves the field empty with the hint
            // showing.
            if (targetWorkouts > 1) {
                targetWorkoutsEditText.setText(String.valueOf(targetWorkouts));
            }

            builder.setTitle(R.string.dialog_workout_title);
            builder.setView(textEntryView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The field is read through the shown dialog. The text is parsed by
                            // TrackerUtils.parseIntOrZero and then raised to at least 1 by
                            // setWorkouts.
                            final Dialog selfDialog = getDialog();

                            //recupero le informazioni degli edittext
                            final EditText et =
                                    (EditText) selfDialog.findViewById(R.id.editTextWorkouts);
                            final String workouts = et.getText().toString();

                            //return the result to caller
                            Log.d(TAG, "numero di allenamenti selezionati: " + workouts);
                            ((AddTargetActivity) getActivity()).setWorkouts(TrackerUtils.parseIntOrZero(workouts));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Non-static so it can call getString and finish on the enclosing activity. It handles the
     * insert outcome started from the save button.
     */
    private class InsertTargetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("it.brivira.rungpstracker.NotifyInsertTarget")) {

                // A missing "Result" extra counts as failure.
                boolean result = intent.getBooleanExtra("Result",
                        false);

                Log.d(TAG, "ricevuta notifica inserimento target, result: " + result);
                // On success the screen closes. On failure it stays open with the model intact, so
                // the user can press save again.
                if (result) {
                    AppUtils.showToast(context,
                            getString(R.string.target_saved), Toast.LENGTH_SHORT);
                    finish();
                } else {
                    AppUtils.showToast(context,
                            getString(R.string.generic_insert_update_error), Toast.LENGTH_LONG);
                }
            }
        }
    }
}
