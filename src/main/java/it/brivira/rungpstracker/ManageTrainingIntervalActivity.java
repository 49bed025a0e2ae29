/*
 * Lets the user edit one training interval and returns it to the calling activity as JSON under
 * the "Interval" extra. The interval comes from that same extra in the launching intent, or starts
 * as a new TrainingInterval. The type, pace, heart zone and record choices are kept only as label
 * text in TextViews. They are parsed back through ActivePlanStore when saving or when saving
 * instance state. Distance, duration, custom rhythm and laps are written straight into the
 * interval by the nested dialog fragments, which call the activity's private setters. The refresh
 * methods rebuild labels and row visibility from that state, so the type and pace labels must be
 * set before the methods that read them back.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.RangeInputFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The nested dialog fragments cast getActivity() to this class and call its private members, so
 * they only work while this activity hosts them.
 */
public class ManageTrainingIntervalActivity extends BaseRunGpsActivity {

    private static final String logTag = ManageTrainingIntervalActivity.class.getName();
    /**
     * Interval being edited. It is replaced whole in onCreate and onRestoreInstanceState, and
     * changed in place by the setters the dialogs call. Its type, rhythm, heart zone and record
     * fields are copied from the labels only on save or on instance state save.
     */
    private TrainingInterval interval = null;
    /**
     * Distance unit read once from preferences: 0 selects kilometre labels and any other value
     * selects miles. RecordDialogFragment reads this field directly from the host.
     */
    private int distanceUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_training_interval);
        configureAds();

        // Preferences are read and released before any refresh call, because refreshLength and
        // refreshTargetSpeed need distanceUnit to pick their unit labels.
        AppPreferences pref = new AppPreferences(this);
        pref.loadDistanceUnit();
        distanceUnit = pref.getDistanceUnit();
        pref.release();

        String jsonIntervalString = null;
        Intent intent = getIntent();
        Bundle b = null;
        // With a null intent, b stays null, so the else branch below starts from an empty
        // TrainingInterval instead of failing.
        if (intent != null){
            b = intent.getExtras();
        } else {
            Log.w(logTag, "intent null, impossibile ottenere extra");
        }

        // Only the "Interval" key is checked; any other extras are ignored. The objId of whichever
        // interval is built here later decides the label of the second button.
        if (b != null && b.containsKey("Interval")){
            jsonIntervalString = b.getString("Interval");
            interval = new TrainingInterval(jsonIntervalString);
        } else {
            interval = new TrainingInterval();
        }

        //setto i vari stringhe con valori di default
        refreshType(interval.getType());
        // refreshType has already run at this point, which matters because refreshPace reads the
        // type label to decide the laps row. refreshPace in turn must run before
        // refreshTargetSpeed, which parses the pace label.
        refreshPace(interval.getRhythm());
        refreshHeartZone(interval.getHeartRateZone());
        refreshRecord(interval.getRecord());

        // These three format numeric fields of interval, but refreshLength and refreshTargetSpeed
        // also read back the type and pace labels set just above, so their order after those calls
        // matters.
        refreshLength();
        refreshTargetSpeed();
        refreshLaps();

        final LinearLayout llRhythm = (LinearLayout) findViewById(R.id.linearLayoutIntervalPace);
        llRhythm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is built on every click, so the norecords argument always
                // reflects the type label at that moment.
                DialogFragment rhythmDialog = new RhythmDialogFragment();

                //tolgo la lettura dei record
                int selectedType = getSelectedType();
                // For types 2 and 3 the dialog gets norecords=1, which makes RhythmDialogFragment
                // drop the last entry of its list. For example, with type 2 selected a list of
                // seven names shows six.
                if (selectedType == 2
                        || selectedType == 3){
                    Bundle b = new Bundle();
                    b.putInt("norecords", 1);
                    rhythmDialog.setArguments(b);
                }
                AppUtils.showDialogSafely(rhythmDialog, getString(R.string.choose_rhythm), ManageTrainingIntervalActivity.this);
            }
        });

        final LinearLayout llType = (LinearLayout) findViewById(R.id.linearLayoutIntervalType);
        llType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialogSafely(new IntervalTypeDialogFragment(), getString(R.string.choose_interval_type), ManageTrainingIntervalActivity.this);
            }
        });

        final LinearLayout llLength = (LinearLayout) findViewById(R.id.linearLayoutIntervalLength);
        llLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length editor depends on the current type label: type 1 opens
                // DurationDialogFragment without arguments, so it runs in duration mode and ends
                // in setLength. Every other type opens DistanceDialogFragment, which ends in
                // setDistance.
                int selectedType = getSelectedType();
                Log.d(logTag, "selectedType: " + selectedType);
                //tipo 1: durata, altrimenti distanza
                if (selectedType == 1) {
                    AppUtils.showDialogSafely(new DurationDialogFragment(), getString(R.string.choose_interval_dimension), ManageTrainingIntervalActivity.this);
                }
                else {
                    AppUtils.showDialogSafely(new DistanceDialogFragment(), getString(R.string.choose_interval_dimension), ManageTrainingIntervalActivity.this);
                }
            }
        });

        final LinearLayout llSpeed = (LinearLayout) findViewById(R.id.linearLayoutIntervalTargetSpeed);
        llSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same duration dialog, but the Type=1 argument switches it to editing the custom
                // rhythm minutes and seconds and routes the result to setTargetSpeed.
                DialogFragment fragment = new DurationDialogFragment();
                Bundle b = new Bundle();
                b.putInt("Type", 1);
                fragment.setArguments(b);

                AppUtils.showDialogSafely(fragment, getString(R.string.choose_interval_custom_rhythm), ManageTrainingIntervalActivity.this);
            }
        });

        final LinearLayout llHeartZone = (LinearLayout) findViewById(R.id.linearLayoutIntervalTargetHeartZone);
        llHeartZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialogSafely(new HeartZoneDialogFragment(), getString(R.string.choose_interval_heart_zone), ManageTrainingIntervalActivity.this);
            }
        });

        final LinearLayout llRecord = (LinearLayout) findViewById(R.id.linearLayoutIntervalTargetRecord);
        llRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialogSafely(new RecordDialogFragment(), getString(R.string.choose_interval_record), ManageTrainingIntervalActivity.this);
            }
        });

        final LinearLayout llLaps = (LinearLayout) findViewById(R.id.linearLayoutIntervalLaps);
        llLaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The laps dialog prefills from getLaps and writes back through setLaps.
                DialogFragment dialog = new LapsDialogFragment();
                AppUtils.showDialogSafely(dialog, getString(R.string.interval_laps), ManageTrainingIntervalActivity.this);
            }
        });

        //bottoni inbasso
        Button saveButton = (Button) findViewById(R.id.button_save_interval);
        // Save first copies the four label-held choices into interval, then checks the distance
        // before serialising.
        saveButton.setText(R.string.ok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "save interval clicked");
                Intent data = new Intent();
                try {
                    // The setters run inside the try so that a failure while parsing a label also
                    // ends in RESULT_CANCELED rather than an uncaught exception.
                    interval.setType(getSelectedType());
                    interval.setRhythm(getSelectedPace());
                    interval.setHeartRateZone(getSelectedHeartZone());
                    interval.setRecord(getSelectedRecord());
                    // A zero distance is refused only for types other than 1 and 3. For example,
                    // type 2 with distance 0 shows a toast and returns before finish(), leaving
                    // the screen open for correction, while type 1 with distance 0 is saved.
                    if (interval.getDistance() == 0) {
                        int selectedType = interval.getType();
                        if (selectedType != 3 && selectedType != 1) {
                            AppUtils.showToast(v.getContext(), getString(R.string.interval_distance_set_error), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                    data.putExtra("Interval", interval.toJsonString());
                    setResult(RESULT_OK, data);
                } catch (Exception e) {
                    Log.w(logTag, "errore serializzazione json: " + e.getMessage());
                    setResult(RESULT_CANCELED, data);
                }
                finish();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.button_delete_interval);
        // An objId of zero or less is treated as an interval not yet stored: the button then only
        // cancels. Otherwise it is labelled delete.
        if (interval.getObjId() <= 0){
            deleteButton.setText(R.string.cancel);
        } else {
            deleteButton.setText(R.string.delete);
        }
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "cancel interval clicked");
                Intent data = new Intent();
                // The same objId test as the label above, so the button's action always matches
                // its text.
                if (interval.getObjId() <= 0){
                    setResult(RESULT_CANCELED, data);
                } else {
                    try {
                        Log.d(logTag, "rimuovo intervallo da training session");
                        // No deletion happens here. The caller receives the interval with
                        // setDeleted(true) and RESULT_OK.
                        interval.setDeleted(true);
                        data.putExtra("Interval", interval.toJsonString());
                        setResult(RESULT_OK, data);
                    } catch (Exception e) {
                        Log.w(logTag, "errore serializzazione json: " + e.getMessage());
                        setResult(RESULT_CANCELED, data);
                    }
                }
                finish();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        Log.d(logTag, "salvo instance state");

        // The label choices are copied into interval because they exist only in the TextViews. The
        // numeric fields are already stored in interval by the dialog setters.
        interval.setRhythm(getSelectedPace());
        interval.setType(getSelectedType());
        interval.setHeartRateZone(getSelectedHeartZone());
        interval.setRecord(getSelectedRecord());

        // Written under the same "Interval" key that onRestoreInstanceState reads back.
        savedInstanceState.putString("Interval", interval.toJsonString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null){
            Log.d(logTag, "ripristino instance state");

            // Replaces the interval that onCreate built from the intent with the saved one. It
            // then reruns the refresh sequence with type first, so refreshPace and refreshLength
            // see the restored type label.
            interval = new TrainingInterval(savedInstanceState.getString("Interval"));
            refreshType(interval.getType());
            refreshPace(interval.getRhythm());
            refreshLength();
            refreshTargetSpeed();
            refreshLaps();
            refreshHeartZone(interval.getHeartRateZone());
            refreshRecord(interval.getRecord());
        } else {
            Log.w(logTag, "impossibile ripristinare instance state, saved instance null");
        }
    }

    /**
     * Maps a rhythm dialog position to a pace index through ActivePlanStore.getPaceIndex, shows
     * that pace's label and sets row visibility. Index 6 hides the type, length and laps rows and
     * shows only the record row. Index 4 shows the target speed row and index 5 the heart zone
     * row. Any other index hides all three target rows.
     */
    private void refreshPace(int position){
        final TextView tvRhythm = (TextView) findViewById(R.id.textViewChosenPace);
        int paceIndex = ActivePlanStore.getPaceIndex(position, this);
        Log.d(logTag, "indice ricavato da posizione: " + position + " " + paceIndex);
        tvRhythm.setText(ActivePlanStore.getPaceLabel(paceIndex, this));
        final LinearLayout llSpeed = (LinearLayout) findViewById(R.id.linearLayoutIntervalTargetSpeed);
        final View viewSpeed = findViewById(R.id.viewIntervalTargetSpeed);
        final LinearLayout llHeartZone = (LinearLayout) findViewById(R.id.linearLayoutIntervalTargetHeartZone);
        final View viewHeartZone = findViewById(R.id.viewIntervalTargetHeartZone);
        final LinearLayout llRecord = (LinearLayout) findViewById(R.id.linearLayoutIntervalTargetRecord);
        final View viewRecord = findViewById(R.id.viewIntervalTargetRecord);
        final LinearLayout llType = (LinearLayout) findViewById(R.id.linearLayoutIntervalType);
        final View viewType = findViewById(R.id.viewIntervalType);
        final LinearLayout llLength = (LinearLayout) findViewById(R.id.linearLayoutIntervalLength);
        final View viewLength = findViewById(R.id.viewIntervalLength);
        final LinearLayout llLaps = (LinearLayout) findViewById(R.id.linearLayoutIntervalLaps);
        final View viewLaps = findViewById(R.id.viewIntervalLaps);
        if (paceIndex == 6){
            llType.setVisibility(View.GONE);
            viewType.setVisibility(View.GONE);
            llLength.setVisibility(View.GONE);
            viewLength.setVisibility(View.GONE);
            llLaps.setVisibility(View.GONE);
            viewLaps.setVisibility(View.GONE);
        } else {
            llType.setVisibility(View.VISIBLE);
            viewType.setVisibility(View.VISIBLE);
            llLength.setVisibility(View.VISIBLE);
            viewLength.setVisibility(View.VISIBLE);
            // Outside pace 6 the laps row follows the type label, as in refreshType: type 2 or
            // above shows it, and type 0 or 1 hides it.
            int selectedType = getSelectedType();
            //per 2,3 e + mostro sempre i cambi
            if (selectedType >= 2){
                llLaps.setVisibility(View.VISIBLE);
                viewLaps.setVisibility(View.VISIBLE);
            } else {
                llLaps.setVisibility(View.GONE);
                viewLaps.setVisibility(View.GONE);
            }
        }
        if (paceIndex == 4){
            viewSpeed.setVisibility(View.VISIBLE);
            llSpeed.setVisibility(View.VISIBLE);
            llHeartZone.setVisibility(View.GONE);
            viewHeartZone.setVisibility(View.GONE);
            llRecord.setVisibility(View.GONE);
            viewRecord.setVisibility(View.GONE);
            // Refreshed here because the speed text depends on the pace label that was just set.
            // For example, switching to pace 4 adds the per-distance unit and the speed in
            // parentheses.
            refreshTargetSpeed();
        } else if (paceIndex == 5) {
            viewSpeed.setVisibility(View.GONE);
            llSpeed.setVisibility(View.GONE);
            llHeartZone.setVisibility(View.VISIBLE);
            viewHeartZone.setVisibility(View.VISIBLE);
            llRecord.setVisibility(View.GONE);
            viewRecord.setVisibility(View.GONE);
        } else if (paceIndex == 6) {
            llRecord.setVisibility(View.VISIBLE);
            viewRecord.setVisibility(View.VISIBLE);
            viewSpeed.setVisibility(View.GONE);
            llSpeed.setVisibility(View.GONE);
            llHeartZone.setVisibility(View.GONE);
            viewHeartZone.setVisibility(View.GONE);
        } else {
            viewSpeed.setVisibility(View.GONE);
            llSpeed.setVisibility(View.GONE);
            llHeartZone.setVisibility(View.GONE);
            viewHeartZone.setVisibility(View.GONE);
            llRecord.setVisibility(View.GONE);
            viewRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the type label for a dialog position and adapts the length row. A position of 2 or
     * above relabels length as lap length and shows the laps row. Position 3 also shows the manual
     * lap info text.
     */
    private void refreshType(int position){
        final TextView tvType = (TextView) findViewById(R.id.textViewChosenType);
        tvType.setText(ActivePlanStore.getTypeLabel(position, this));
        final TextView tvLenght = (TextView) findViewById(R.id.textViewLength);
        final TextView tvInfo = (TextView) findViewById(R.id.textViewInfoManualLap);
        final LinearLayout llLaps = (LinearLayout) findViewById(R.id.linearLayoutIntervalLaps);
        final View viewLaps = findViewById(R.id.viewIntervalLaps);
        if (position >= 2){
            tvLenght.setText(R.string.interval_lap_length);
            llLaps.setVisibility(View.VISIBLE);
            viewLaps.setVisibility(View.VISIBLE);
        } else {
            tvLenght.setText(R.string.interval_length);
            llLaps.setVisibility(View.GONE);
            viewLaps.setVisibility(View.GONE);
        }
        if (position == 3){
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
        }
        // Called last so that refreshLength reads the new type label and switches between duration
        // display for type 1 and distance display otherwise.
        refreshLength();
    }

    private void refreshHeartZone(int position){
        // The label set here is the only record of the heart zone until getSelectedHeartZone
        // parses it back on save.
        TextView tvHeartZone = (TextView) findViewById(R.id.textViewChosenTargetHeartZone);
        tvHeartZone.setText(ActivePlanStore.getHeartZoneLabel(position, this));
    }

    private void refreshRecord(int position){
        final TextView tvRecord = (TextView) findViewById(R.id.textViewChosenTargetRecord);
        // The record label is built with the activity's distanceUnit, so it shows the same unit as
        // the length and speed rows.
        String record = ActivePlanStore.getRecordLabel(position, this, distanceUnit, false, true);
        // An empty label makes the TextView blank; getSelectedRecord then reads that blank text as
        // index 0.
        if (!TextUtils.isEmpty(record)){
            tvRecord.setText(record);
        } else {
            Log.w(logTag, "record selezionato non trovato");
            tvRecord.setText("");
        }
    }

    /** ricava il record scelto dal testo mostrato */
    private int getSelectedRecord(){
        // The prefixes are tested in the order distance, time, calories, speed, steps, and the
        // first match wins. A label matching none of them, including the blank one, yields 0, the
        // same as distance.
        TextView tvRecord = (TextView) findViewById(R.id.textViewChosenTargetRecord);
        String chosenTarget = tvRecord.getText().toString();
        if (chosenTarget.startsWith(getString(R.string.record_choice_distance))){
            return 0;
        } else if (chosenTarget.startsWith(getString(R.string.record_choice_time))){
            return 1;
        } else if (chosenTarget.startsWith(getString(R.string.record_choice_calories))){
            return 2;
        } else if (chosenTarget.startsWith(getString(R.string.record_choice_speed))){
            return 3;
        } else if (chosenTarget.startsWith(getString(R.string.record_choice_steps))){
            return 4;
        }
        return 0;
    }

    private int getSelectedHeartZone(){
        //ritmo card
        final TextView tvHeartRate = (TextView) findViewById(R.id.textViewChosenTargetHeartZone);
        // The zone index is recovered from the label text through
        // ActivePlanStore.parseHeartZoneIndex, so getHeartZoneLabel and this parse must stay in
        // step.
        String chosenHeartRate = tvHeartRate.getText().toString();
        return ActivePlanStore.parseHeartZoneIndex(chosenHeartRate, this);
    }

    /** è il tipo scelto */
    private int getSelectedType(){
        final TextView tvType = (TextView) findViewById(R.id.textViewChosenType);
        // The type is recovered from the label text, so the strings from
        // ActivePlanStore.getTypeLabel must parse back with parseTypeIndex for save and the
        // visibility rules to work.
        String choice = tvType.getText().toString();
        return ActivePlanStore.parseTypeIndex(choice, this);
    }

    /** è il ritmo scelto */
    private int getSelectedPace(){
        final TextView tvRhythm = (TextView) findViewById(R.id.textViewChosenPace);
        // The pace index is parsed from the label that refreshPace set through getPaceLabel;
        // refreshTargetSpeed and save both rely on this round trip.
        String choice = tvRhythm.getText().toString();
        return ActivePlanStore.parsePaceIndex(choice, this);
    }

    /**
     * Shows the interval's lap count as plain text.
     */
    private void refreshLaps() {
        TextView tvLaps = (TextView) findViewById(R.id.textViewChosenLaps);
        tvLaps.setText(String.valueOf(interval.getLaps()));
    }

    private void refreshLength() {
        TextView tvLenght = (TextView) findViewById(R.id.textViewChosenLength);
        String lenghtValue = "";
        // For any type other than 1, the stored distance is shown without conversion. Only the
        // unit suffix changes with distanceUnit, so 5.0 becomes "5 km" or "5 mi" depending on the
        // preference, with the number formatted by TrackerUtils.formatDecimal.
        int selectedType = getSelectedType();
        if (selectedType == 1){ //tipo a tempo: mostro la durata
            lenghtValue += interval.getDurationText() + " " + getString(R.string.minutes_abbreviation);
        } else {
            float chosenDist = interval.getDistance();
            if (distanceUnit == 0){
                lenghtValue += TrackerUtils.formatDecimal(chosenDist, false);
                lenghtValue += " " + getString(R.string.km_abbreviation);
            } else { //distance_unit_miles
                lenghtValue += TrackerUtils.formatDecimal(chosenDist, false);
                lenghtValue += " " + getString(R.string.mi_abbreviation);
            }
        }
        tvLenght.setText(lenghtValue);
    }

    private void refreshTargetSpeed() {
        TextView tvSpeed = (TextView) findViewById(R.id.textViewChosenTargetSpeed);
        String speedValue = interval.getCustomRhythmText();
        // The pace is parsed from the label rather than taken from interval, so refreshPace must
        // have set the label first.
        int ritmo = getSelectedPace();
        if (ritmo == 4){ //when is custom show also speed
            speedValue += " ";
            if (distanceUnit == 0){
                speedValue += getString(R.string.minutes_abbreviation_km);
            } else { //distance_unit_miles
                speedValue += getString(R.string.minutes_abbreviation_miles);
            }
            speedValue += " (";
            speedValue += interval.speedText(this, distanceUnit);
            speedValue += ")";
        } else {
            // Paces other than 4 show only the custom rhythm text followed by the plain minutes
            // abbreviation.
            speedValue += " " + getString(R.string.minutes_abbreviation);
        }
        tvSpeed.setText(speedValue);
    }

    /**
     * Prefills DistanceDialogFragment with String.valueOf on the float, so a distance of 5 appears
     * as "5.0".
     */
    private String formatDistance() {
        return String.valueOf(interval.getDistance());
    }

    /**
     * Accepts a positive distance, or zero only when the type label is 3; the type is read only
     * for zero, since a positive value never needs it. For -1, or a NaN value, both tests fail: a
     * toast is shown and interval keeps its previous distance.
     */
    private void setDistance(float distance) {
        int selectedType = 0;
        if (distance == 0)
            selectedType = getSelectedType();
        //distanza positiva, oppure zero solo con giri manuali
        if (distance > 0
                || (distance==0
                && selectedType == 3)){
            // Stored first, then redisplayed, so the label always shows the value now held by
            // interval.
            interval.setDistance(distance);
            refreshLength();
        } else
            AppUtils.showToast(this, getString(R.string.interval_distance_set_error), Toast.LENGTH_LONG);
    }

    /**
     * These string getters prefill the dialog fields from the interval's current values.
     */
    private String getLengthMinutes() {
        return String.valueOf(interval.getMinutes());
    }

    private String getSpeedMinutes() {
        return String.valueOf(interval.getCustomRhythmMinutes());
    }

    private String getLaps() {
        return String.valueOf(interval.getLaps());
    }

    private String getSpeedSeconds() {
        return String.valueOf(interval.getCustomRhythmSeconds());
    }

    private String getLengthSeconds() {
        return interval.formatTwoDigits(0);
    }

    /**
     * Called by DurationDialogFragment in duration mode. It writes both fields and then refreshes
     * the length label, which shows them only when the type is 1.
     */
    private void setLength(int minutes, int seconds) {
        interval.setMinutes(minutes);
        interval.setSeconds(seconds);
        refreshLength();
    }

    /**
     * Called by DurationDialogFragment in custom rhythm mode. It writes both fields and then
     * rebuilds the target speed text.
     */
    private void setTargetSpeed(int minutes, int seconds) {
        interval.setCustomRhythmMinutes(minutes);
        interval.setCustomRhythmSeconds(seconds);
        refreshTargetSpeed();
    }

    /**
     * Called by LapsDialogFragment with the parsed lap count.
     */
    private void setLaps(int laps) {
        interval.setLaps(laps);
        refreshLaps(); //mostra i laps
    }

    /**
     * Edits the interval distance in the user's unit and hands the result to the host's
     * setDistance, which may still reject it.
     */
    public static class DistanceDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.choose_interval_dimension);
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_distance, null);

            // Reads the distance unit from preferences itself to choose the km or mi suffix beside
            // the input.
            AppPreferences pref = new AppPreferences(getActivity());
            pref.loadDistanceUnit();
            int distanceUnit = pref.getDistanceUnit();
            pref.release();

            EditText editTextDistance = (EditText) view.findViewById(R.id.editTextDistance);
            final TextView unityDistance = (TextView) view.findViewById(R.id.textViewUnityDistance);
            if (distanceUnit == 0){
                unityDistance.setText(R.string.km_abbreviation);
            } else { //distance_unit_miles
                unityDistance.setText(R.string.mi_abbreviation);
            }

            // Prefilled from the host's current distance, so reopening the dialog shows the last
            // accepted value.
            editTextDistance.setText(((ManageTrainingIntervalActivity) getActivity()).formatDistance());
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog mdialog = DistanceDialogFragment.this.getDialog();
                            // The field is looked up again through getDialog(), because the
                            // earlier local is not final and so cannot be used inside this
                            // listener.
                            EditText editTextDistance = (EditText) mdialog.findViewById(R.id.editTextDistance);
                            String sDistance = editTextDistance.getText().toString();
                            // Empty input is ignored. Exceptions from parsing or from setDistance
                            // are only logged.
                            if (!TextUtils.isEmpty(sDistance)) {
                                try {
                                    float distancef = AppUtils.parseFloatSafe(sDistance);
                                    ((ManageTrainingIntervalActivity) getActivity()).setDistance(distancef);
                                } catch (Exception e) {
                                    Log.w(logTag, "impossibile impostare distanza: " + e.getMessage());
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Cancelling is wrapped so that a failure to cancel is logged
                                // rather than thrown from the click handler.
                                DistanceDialogFragment.this.getDialog().cancel();
                            }catch (Exception e){
                                Log.w(logTag, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Edits the lap count and returns it through setLaps, which refreshes the laps label.
     */
    public static class LapsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_laps, null);
            EditText editTextLaps = (EditText) view.findViewById(R.id.editTextLaps);
            // RangeInputFilter(1, 1000) limits what can be typed. The field is then prefilled with
            // the interval's current lap count.
            editTextLaps.setFilters(new InputFilter[]{new RangeInputFilter(1, 1000)});
            String lapsValue = ((ManageTrainingIntervalActivity) getActivity()).getLaps();
            editTextLaps.setText(lapsValue);
            builder.setTitle(R.string.interval_laps);
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog mdialog = LapsDialogFragment.this.getDialog();
                            EditText editTextLaps = (EditText) mdialog.findViewById(R.id.editTextLaps);
                            // The text is parsed with TrackerUtils.parseIntOrZero before reaching
                            // setLaps.
                            String sLaps = editTextLaps.getText().toString();
                            ((ManageTrainingIntervalActivity) getActivity()).setLaps(TrackerUtils.parseIntOrZero(sLaps));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LapsDialogFragment.this.getDialog().cancel();
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Shared minutes and seconds editor. A Type argument of 1 edits the custom rhythm; an absent
     * or zero argument edits the interval duration. Type is read from the arguments both when
     * building and when confirming, so the title, the prefill and the setter always match.
     */
    public static class DurationDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = "";

            //0 = durata, 1 = ritmo personalizzato
            int displayType = 0;
            Bundle b = getArguments();
            if (b != null && b.containsKey("Type")){
                displayType = b.getInt("Type", 0);
            }

            if (displayType == 1){
                title = getString(R.string.choose_interval_custom_rhythm);
            } else {
                title = getString(R.string.choose_interval_dimension);
            }

            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_duration, null);
            final EditText editTextMinutes = (EditText) view.findViewById(R.id.editTextMinutes);
            // Minutes are limited by a 1..59 filter and seconds by 0..59. The hours input and its
            // separator are hidden because only minutes and seconds are edited here.
            editTextMinutes.setFilters(new InputFilter[]{new RangeInputFilter(1, 59)});
            final EditText editTextSeconds = (EditText) view.findViewById(R.id.editTextSeconds);
            editTextSeconds.setFilters(new InputFilter[]{new RangeInputFilter(0, 59)});
            final TextInputLayout hoursTextInput = (TextInputLayout) view.findViewById(R.id.textInputHours);
            final TextView textViewHourDots = (TextView) view.findViewById(R.id.textViewAbbreviation);
            //nascosti
            hoursTextInput.setVisibility(View.GONE);
            textViewHourDots.setVisibility(View.GONE);

            // In rhythm mode the fields are prefilled from the custom rhythm, and the title gets a
            // per-km or per-mile suffix from preferences. Duration mode prefills minutes from the
            // interval.
            if (displayType == 1){
                editTextMinutes.setText(((ManageTrainingIntervalActivity) getActivity()).getSpeedMinutes());
                editTextSeconds.setText(((ManageTrainingIntervalActivity) getActivity()).getSpeedSeconds());
                AppPreferences pref = new AppPreferences(getActivity());
                pref.loadDistanceUnit();
                int distanceUnit = pref.getDistanceUnit();
                pref.release();
                if (distanceUnit == 0){
                    title += " (" + getString(R.string.minutes_abbreviation_km) + ")";
                } else {
                    title += " (" + getString(R.string.minutes_abbreviation_miles) + ")";
                }
            } else {
                editTextMinutes.setText(((ManageTrainingIntervalActivity) getActivity()).getLengthMinutes());
                editTextSeconds.setText(((ManageTrainingIntervalActivity) getActivity()).getLengthSeconds());
            }

            builder.setTitle(title);
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog mDialog = DurationDialogFragment.this.getDialog();
                            EditText editTextMinutes = (EditText) mDialog.findViewById(R.id.editTextMinutes);
                            EditText editTextSeconds = (EditText) mDialog.findViewById(R.id.editTextSeconds);
                            String sMinutes = editTextMinutes.getText().toString();
                            String sSeconds = editTextSeconds.getText().toString();
                            // Empty fields become "0" before parsing. For example, minutes 5 with
                            // empty seconds is applied as 5 minutes and 0 seconds.
                            if (TextUtils.isEmpty(sMinutes))
                                sMinutes = "0";
                            if (TextUtils.isEmpty(sSeconds))
                                sSeconds = "0";
                            // displayType is read again from the arguments, since the earlier
                            // local is not final and so cannot be used in this listener.
                            int displayType = 0;
                            Bundle b = getArguments();
                            if (b != null && b.containsKey("Type")){
                                displayType = b.getInt("Type", 0);
                            }
                            if (displayType == 1){
                                ((ManageTrainingIntervalActivity) getActivity()).setTargetSpeed(TrackerUtils.parseIntOrZero(sMinutes), TrackerUtils.parseIntOrZero(sSeconds));
                            } else {
                                ((ManageTrainingIntervalActivity) getActivity()).setLength(TrackerUtils.parseIntOrZero(sMinutes), TrackerUtils.parseIntOrZero(sSeconds));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DurationDialogFragment.this.getDialog().cancel();
                        }
                    });
            return builder.create();
        }
    }

    public static class HeartZoneDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The picked index goes straight to refreshHeartZone. The label it sets is what save
            // later parses back into the interval.
            builder.setTitle(R.string.choose_interval_heart_zone)
                    .setItems(R.array.heart_rate_zones_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(logTag, "zona cardiaca scelta: " + which);
                            ((ManageTrainingIntervalActivity)HeartZoneDialogFragment.this.getActivity()).refreshHeartZone(which);
                        }
                    });
            return builder.create();
        }
    }

    public static class RecordDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Reads the host's private distanceUnit, which a nested class may do, so the list
            // labels use the same unit as the activity.
            int distanceUnit = ((ManageTrainingIntervalActivity)getActivity()).distanceUnit;
            // The clicked position from this AppState list is passed as the record index to
            // refreshRecord, which builds its own label through ActivePlanStore.getRecordLabel.
            Collection<String> recordList = AppState.getInstance().getRecordLabels(
                    getActivity(),
                    distanceUnit, false, false);
            builder.setTitle(R.string.choose_interval_record)
                    .setItems(recordList.toArray(new CharSequence[recordList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(logTag, "record scelto: " + which);
                            ((ManageTrainingIntervalActivity)RecordDialogFragment.this.getActivity()).refreshRecord(which);
                        }
                    });
            return builder.create();
        }
    }

    public static class IntervalTypeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The chosen position goes to refreshType, which updates the type label, the
            // lap-related rows and the length display.
            builder.setTitle(R.string.choose_interval_type)
                    .setItems(R.array.trainings_interval_type_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(logTag, "tipo di intervallo scelto: " + which);
                            ((ManageTrainingIntervalActivity)IntervalTypeDialogFragment.this.getActivity()).refreshType(which);
                        }
                    });
            return builder.create();
        }
    }

    public static class RhythmDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle b = getArguments();
            // Copied into a new ArrayList, so removing an entry changes only this dialog's list.
            List<String> intervalChoiceList = new ArrayList<>(AppState.getInstance().getRhythmNames(getActivity()));
            //tolgo l'ultimo indice se passo il parametro "norecords"
            if (b != null && b.containsKey("norecords")){
                // Only a positive norecords value drops the last entry, and the size check avoids
                // remove(-1) on an empty list. For example, a list of five names shrinks to four.
                if (b.getInt("norecords") > 0
                        && intervalChoiceList.size()>0){
                    intervalChoiceList.remove(intervalChoiceList.size() - 1);
                }
            }

            builder.setTitle(R.string.choose_rhythm)
                    .setItems(intervalChoiceList.toArray(new CharSequence[intervalChoiceList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The position within the possibly shortened list goes to refreshPace,
                            // which maps it to a pace index through ActivePlanStore.getPaceIndex.
                            Log.d(logTag, "ritmo scelto: " + which);
                            ((ManageTrainingIntervalActivity)RhythmDialogFragment.this.getActivity()).refreshPace(which);
                        }
                    });
            return builder.create();
        }
    }
}
