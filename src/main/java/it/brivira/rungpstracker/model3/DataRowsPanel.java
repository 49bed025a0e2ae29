/*
 * Binds five display cells, laid out in two rows, to named data kinds such as "Time" or
 * "HeartRate", and fills them from typed setters. The kind of each cell comes from a JSON
 * preference string or from defaults, and toJsonString writes it back in the same format. Every
 * setter formats its number and hands it to setValueText, which writes into each cell whose kind
 * matches, so a kind assigned twice updates both cells and an unassigned kind is dropped without
 * error. The constructor must load the config before it looks up views, and must look up views
 * before it sets visibility or labels. setNightMode recolors the cells and also other views of the
 * surrounding layout that it finds by id in rootView.
 */
package it.brivira.rungpstracker.model3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.AppState;
import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRowsPanel {
    private static final String TAG = "it.brivira.rungpstracker.c.j";

    /**
     * Kind name for each cell, compared by exact, case-sensitive equality in setValueText and
     * setLabelText; after loadConfig or setDefaults none of them is null.
     */
    private String row1Pos1Type;
    private String row1Pos2Type;
    private String row1Pos3Type;
    private String row2Pos1Type;
    private String row2Pos2Type;
    /**
     * Row 2 is shown only when this is above 1; setRowCount accepts only 1 or 2, but loadConfig
     * stores whatever "NumRows" holds.
     */
    private int rowCount;

    /**
     * Any of these may be null if the layout lacks the id; most methods null-check them, and
     * dispose sets them all to null.
     */
    private TextView row1Pos1Label;
    private TextView row1Pos1Value;
    private TextView row1Pos2Label;
    private TextView row1Pos2Value;
    private TextView row1Pos3Label;
    private TextView row1Pos3Value;
    private TextView row2Pos1Label;
    private TextView row2Pos1Value;
    private TextView row2Pos2Label;
    private TextView row2Pos2Value;

    /**
     * The five per-cell containers receive background and clickability changes; row2Container is
     * shown or hidden by rowCount, and the two row containers receive divider drawables in
     * applyTheme.
     */
    private LinearLayout row1Pos1Container;
    private LinearLayout row1Pos2Container;
    private LinearLayout row1Pos3Container;
    private LinearLayout row2Pos1Container;
    private LinearLayout row2Pos2Container;
    private LinearLayout row1Container;
    private LinearLayout row2Container;

    protected final Context context;
    private View rootView;
    /**
     * Starts false, so a first setNightMode(false) returns at once and the layout keeps its XML
     * colors.
     */
    private boolean nightMode;
    /**
     * Captured in findViews before any recoloring; the day branch of applyTheme uses it to restore
     * value texts to the layout's own, possibly state-dependent, colors.
     */
    private ColorStateList defaultTextColors;

    public DataRowsPanel(View rootView, Context context, String stringPreference) {
        this.rootView = rootView;
        this.context = context;
        this.nightMode = false;

        // Order matters: refreshTexts needs the kinds from loadConfig, and updateRowVisibility and
        // refreshTexts do nothing to views still null, so findViews has to run before them.
        loadConfig(stringPreference);
        findViews();
        updateRowVisibility();
        refreshTexts();
    }

    private void loadConfig(String stringPreference) {
        // A null or empty preference string gives the default layout, with one row and Time,
        // Calories and HeartRate in row 1.
        if (TextUtils.isEmpty(stringPreference)) {
            setDefaults();
        }
        else {
            try {
                // getString and getInt throw when a key is missing, and the catch then overwrites
                // every field through setDefaults, so the result is either the full parsed config
                // or the full defaults, never a mix. Kinds read here do not pass isValidType; an
                // unknown name just matches no setter and no label.
                JSONObject json = new JSONObject(stringPreference);
                row1Pos1Type = json.getString("Row1Pos1");
                row1Pos2Type = json.getString("Row1Pos2");
                row1Pos3Type = json.getString("Row1Pos3");
                row2Pos1Type = json.getString("Row2Pos1");
                row2Pos2Type = json.getString("Row2Pos2");
                // Not range-checked: for example 3 behaves like 2 in updateRowVisibility, because
                // only "> 1" is tested, and 0 hides row 2 like 1.
                rowCount = json.getInt("NumRows");
            }
            catch (Exception e) {
                Log.w(TAG, "eccezione caricamento parametri da stringa, uso defaults");
                setDefaults();
            }
        }
    }

    /**
     * Ricarica i parametri di visualizzazione da stringa di preferenze
     *
     * @param stringPreference: stringa con configurazione da preferenze
     */
    public void reloadConfig(String stringPreference) {
        // A null or empty string keeps the current kinds and row count; visibility, text sizes and
        // labels are reapplied either way.
        if (!TextUtils.isEmpty(stringPreference)) {
            loadConfig(stringPreference);
        }

        updateRowVisibility();
        refreshTexts();
    }

    /**
     * Resetta tutte le celle al valore di default
     */
    public void resetValues() {
        // Only the value views are cleared to the placeholder; labels, kinds and row visibility
        // stay as they are.
        if (row1Pos1Value != null) {
            row1Pos1Value.setText("---");
        }
        if (row1Pos2Value != null) {
            row1Pos2Value.setText("---");
        }
        if (row1Pos3Value != null) {
            row1Pos3Value.setText("---");
        }
        if (row2Pos1Value != null) {
            row2Pos1Value.setText("---");
        }
        if (row2Pos2Value != null) {
            row2Pos2Value.setText("---");
        }
    }

    public void setRowsClickable(boolean clickable) {
        // Applied to the five cell containers, not to the row containers.
        applyRowBackground(clickable, row1Pos1Container);
        applyRowBackground(clickable, row1Pos2Container);
        applyRowBackground(clickable, row1Pos3Container);
        applyRowBackground(clickable, row2Pos1Container);
        applyRowBackground(clickable, row2Pos2Container);
    }

    private void applyRowBackground(boolean clickable, View view) {
        if (view != null) {
            view.setClickable(clickable);
            view.setFocusable(clickable);
            // These drawables replace any background colour applyTheme set on the cell, so the
            // order of the calls to this method and setNightMode decides what is shown.
            if (clickable) {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_white_background_pressed));
            }
            else {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_white));
            }
        }
    }

    private void setDefaults() {
        // Row 2 kinds are set but hidden, because rowCount is 1.
        row1Pos1Type = "Time";
        row1Pos2Type = "Calories";
        row1Pos3Type = "HeartRate";
        row2Pos1Type = "AverageHeartRate";
        row2Pos2Type = "IntervalAverageHeartRate";
        rowCount = 1;
    }

    /**
     * Setta il valore del dato da visualizzare in riga 1 posizione 1
     *
     * @param type: tipo di dato, deve essere uno dei tipi validi
     */
    public void setRow1Pos1Type(String type) {
        // A null or unknown kind is ignored and nothing is refreshed. On success only the labels
        // are refreshed; the value view keeps its old text until the setter for the new kind is
        // next called.
        if (isValidType(type)) {
            row1Pos1Type = type;
            refreshTexts();
        }
    }

    /**
     * Setta il valore del dato da visualizzare in riga 1 posizione 2
     *
     * @param type: tipo di dato, deve essere uno dei tipi validi
     */
    public void setRow1Pos2Type(String type) {
        if (isValidType(type)) {
            row1Pos2Type = type;
            refreshTexts();
        }
    }

    /**
     * Setta il valore del dato da visualizzare in riga 1 posizione 3
     *
     * @param type: tipo di dato, deve essere uno dei tipi validi
     */
    public void setRow1Pos3Type(String type) {
        if (isValidType(type)) {
            row1Pos3Type = type;
            refreshTexts();
        }
    }

    /**
     * Setta il valore del dato da visualizzare in riga 2 posizione 1
     *
     * @param type: tipo di dato, deve essere uno dei tipi validi
     */
    public void setRow2Pos1Type(String type) {
        if (isValidType(type)) {
            row2Pos1Type = type;
            refreshTexts();
        }
    }

    /**
     * Setta il valore del dato da visualizzare in riga 2 posizione 2
     *
     * @param type: tipo di dato, deve essere uno dei tipi validi
     */
    public void setRow2Pos2Type(String type) {
        if (isValidType(type)) {
            row2Pos2Type = type;
            refreshTexts();
        }
    }

    /**
     * Setta la visualizzazione del tempo
     *
     * @param milliseconds: tempo in millisecondi
     */
    public void setTime(long milliseconds) {
        // No placeholder here: every value, zero included, goes through
        // TrackerUtils.formatDuration.
        setValueText(TrackerUtils.formatDuration(milliseconds), "Time");
    }

    /**
     * Setta la visualizzazione del battito cardiaco medio
     *
     * @param bpm: battito cardiaco medio nell'attività (in bpm)
     */

    public void setAverageHeartRate(long bpm) {
        String text;

        // Zero or negative shows the placeholder; for example 0 gives "---" and 142 gives "142".
        // The other integer setters below follow the same rule.
        if (bpm <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(bpm);
        }

        setValueText(text, "AverageHeartRate");
    }

    /**
     * Setta la visualizzazione del battito cardiaco medio rispetto intervallo.
     *
     * @param bpm: battito cardiaco medio nell'intervallo (in bpm).
     */
    public void setIntervalAverageHeartRate(long bpm) {
        String text;

        if (bpm <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(bpm);
        }

        setValueText(text, "IntervalAverageHeartRate");
    }

    /**
     * Aggiorna l'orario corrente nella casella specifica
     */
    public void updateClock() {
        // Reads the current wall-clock time on each call, so it only advances when the caller
        // invokes it again; it shows only in a cell assigned "Clock".
        String clockTime = TrackerUtils.formatClockTime(context, System.currentTimeMillis());
        setValueText(clockTime, "Clock");
    }

    /**
     * Setta la visualizzazione delle calorie consumate
     *
     * @param kCal: calorie consumate
     */
    public void setCalories(int kCal) {
        String text;

        if (kCal <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(kCal);
        }

        setValueText(text, "Calories");
    }

    /**
     * Setta visualizzazione del battito cardiaco istantaneo
     *
     * @param bpm: battito cardiaco istantaneo (iin bpm)
     */
    public void setHeartRate(int bpm) {
        String text;

        if (bpm <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(bpm);
        }

        setValueText(text, "HeartRate");
    }

    /**
     * Setta visualizzazione media spm
     *
     * @param spm: media spm
     */
    public void setStepsPerMinute(String spm) {
        // The string is shown as given, with no placeholder substitution.
        setValueText(spm, "StepsPerMinute");
    }

    /**
     * Setta visualizzazione numero steps fatte
     *
     * @param steps: numero steps
     */
    public void setSteps(int steps) {
        String text;

        if (steps <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(steps);
        }

        setValueText(text, "Steps");
    }

    /**
     * Setta la visualizzazione del cadence istantaneo.
     *
     * @param cadence: cadence corrente.
     */
    public void setCadence(int cadence) {
        String text;

        if (cadence <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(cadence);
        }
        setValueText(text, "Cadence");
    }

    /**
     * Setta la visualizzazione del cadence medio.
     *
     * @param cadence: cadence medio.
     */
    public void setAverageCadence(long cadence) {
        String text;

        if (cadence <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(cadence);
        }
        setValueText(text, "AverageCadence");
    }

    /**
     * Setta la visualizzazione del cadence medio rispetto intervallo.
     *
     * @param cadence: cadence medio rispetto intervallo.
     */
    public void setIntervalAverageCadence(long cadence) {
        String text;

        if (cadence <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(cadence);
        }
        setValueText(text, "IntervalAverageCadence");
    }

    /**
     * Setta visualizzaizone % hr max.
     *
     * @param hrMaxPerc: % di hr max
     */
    public void setHeartRateHrMax(int hrMaxPerc) {
        String text;

        if (hrMaxPerc <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(hrMaxPerc);
        }

        setValueText(text, "HeartRateHrMax");
    }

    /**
     * Setta visualizzaizone % hr medio di hr max.
     *
     * @param hrMaxPerc: % di hr medio di hr max
     */
    public void setAverageHeartRateHrMax(int hrMaxPerc) {
        String text;

        if (hrMaxPerc <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(hrMaxPerc);
        }

        setValueText(text, "AverageHeartRateHrMax");
    }

    /**
     * Setta visualizzaizone % (interval) hr medio di hr max.
     *
     * @param hrMaxPerc: % di hr medio di hr max
     */
    public void setIntervalAverageHeartRateHrMax(int hrMaxPerc) {
        String text;

        if (hrMaxPerc <= 0) {
            text = "---";
        }
        else {
            text = String.valueOf(hrMaxPerc);
        }

        setValueText(text, "IntervalAverageHeartRateHrMax");
    }

    /**
     * Setta visualizzaizone lap time.
     *
     * @param milliseconds: lap time.
     */
    public void setLapTime(long milliseconds) {
        // Only exactly 0 gives the placeholder; any other value, negative included, is passed to
        // formatDuration.
        String text = milliseconds == 0 ? "---" : TrackerUtils.formatDuration(milliseconds);
        setValueText(text, "LapTime");
    }

    /**
     * @return: get numero righe dati da visualizzare -> [1 .. 2]
     */
    public int getRowCount() {
        // Usually 1 or 2, but may be any integer read from "NumRows" in the preference string.
        return rowCount;
    }

    /**
     * Setta il numero di righe dati da visualizzare
     *
     * @param rowCount: numero di righe -> [1 .. 2]
     */
    public void setRowCount(int rowCount) {
        // An out-of-range count is ignored, yet visibility and text sizes are still reapplied with
        // the current value.
        if (rowCount > 0 && rowCount <= 2) {
            this.rowCount = rowCount;
        }

        updateRowVisibility();
    }

    /**
     * Resetta i parametri di visualizzazione dei dati
     */
    public void reset() {
        // Text already in the value views stays until the setter for each new kind is called, or
        // until resetValues runs.
        setDefaults(); // parametri di default
        updateRowVisibility();
        refreshTexts();
    }

    public void refreshTexts() {
        // Each call labels every cell whose kind matches; a cell whose kind matches none of these
        // fifteen names keeps its previous label.
        setLabelText(context.getString(R.string.activity_time), "Time");
        setLabelText(context.getString(R.string.activity_calories), "Calories");
        setLabelText(context.getString(R.string.activity_heartbeat), "HeartRate");
        setLabelText(context.getString(R.string.activity_clock), "Clock");
        setLabelText(context.getString(R.string.activity_steps), "Steps");
        setLabelText(context.getString(R.string.activity_steps_per_minute), "StepsPerMinute");
        setLabelText(context.getString(R.string.activity_average_heartbeat), "AverageHeartRate");
        setLabelText(context.getString(R.string.activity_interval_average_heartbeat), "IntervalAverageHeartRate");
        setLabelText(context.getString(R.string.actual_cadence), "Cadence");
        setLabelText(context.getString(R.string.average_cadence), "AverageCadence");
        setLabelText(context.getString(R.string.interval_average_cadence), "IntervalAverageCadence");
        setLabelText(context.getString(R.string.activity_heartbeat_hr_max), "HeartRateHrMax");
        setLabelText(context.getString(R.string.activity_average_heartbeat_hr_max), "AverageHeartRateHrMax");
        setLabelText(context.getString(R.string.activity_interval_average_heartbeat_hr_max), "IntervalAverageHeartRateHrMax");
        setLabelText(context.getString(R.string.lap_time), "LapTime");
    }

    /**
     * Indica se un tipo è valido o no
     *
     * @param type: tipo dato
     * @return: true se è un tipo valido
     */
    private boolean isValidType(String type) {
        if (type == null) {
            return false;
        }

        // The same fifteen names that refreshTexts labels; only the per-cell setters consult it.
        return type.equals("Time")
                || type.equals("Calories")
                || type.equals("HeartRate")
                || type.equals("Clock")
                || type.equals("Steps")
                || type.equals("StepsPerMinute")
                || type.equals("AverageHeartRate")
                || type.equals("IntervalAverageHeartRate")
                || type.equals("Cadence")
                || type.equals("AverageCadence")
                || type.equals("IntervalAverageCadence")
                || type.equals("HeartRateHrMax")
                || type.equals("AverageHeartRateHrMax")
                || type.equals("IntervalAverageHeartRateHrMax")
                || type.equals("LapTime");
    }

    private void updateRowVisibility() {
        if (row2Container != null) {
            if (rowCount > 1) {
                // GONE rather than INVISIBLE, so a hidden row 2 takes no space.
                row2Container.setVisibility(View.VISIBLE);
            }
            else {
                row2Container.setVisibility(View.GONE);
            }
        }

        // Sizes depend on rowCount, so they are recomputed each time visibility changes.
        updateTextSizes();
    }

    /**
     * Aggiorna le dimensioni dei testi in base al numero di righe e all'intervallo corrente
     */
    private void updateTextSizes() {
        // Text sizes are left untouched while AppState reports a tablet layout.
        AppState appState = AppState.getInstance();

        // AppState is read on each call, so a training interval that starts or ends takes effect
        // only at the next visibility update.
        if (appState.isTablet()) {
            return;
        }

        float labels1Size, labels2Size, textSizes1, textSizes2;
        // Small sizes are used only when a training interval is active and two or more rows are
        // set; for example an interval with rowCount 2 gives small sizes, while rowCount 1 or no
        // interval gives normal sizes.
        boolean updateSmallSizes = appState.getTrainingInterval() != null && rowCount >= 2;

        if (updateSmallSizes) { // dimensioni piccole
            // Sizes are stored as integer resources and turned into floats for setTextSize.
            labels1Size = context.getResources().getInteger(R.integer.run_labels1_small) * 1f;
            labels2Size = context.getResources().getInteger(R.integer.run_labels2_small) * 1f;
            textSizes1 = context.getResources().getInteger(R.integer.run_texts1_small) * 1f;
            textSizes2 = context.getResources().getInteger(R.integer.run_texts2_small) * 1f;
        }
        else { // dimensioni normali
            labels1Size = context.getResources().getInteger(R.integer.run_labels1_normal) * 1f;
            labels2Size = context.getResources().getInteger(R.integer.run_labels2_normal) * 1f;
            textSizes1 = context.getResources().getInteger(R.integer.run_texts1_normal) * 1f;
            textSizes2 = context.getResources().getInteger(R.integer.run_texts2_normal) * 1f;
        }

        Log.d(TAG, "update text dimension, need small? " + updateSmallSizes + " label1: " + labels1Size
                + " label2: " + labels2Size + " text1: " + textSizes1 + " text2: " + textSizes2);

        // Every cell in both rows, labels and values alike, gets the second label size and second
        // text size, in sp so they follow the user's font scale.
        if (row1Pos1Label != null) {
            row1Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labels2Size);
        }
        if (row1Pos1Value != null) {
            row1Pos1Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes2);
        }
        if (row1Pos2Label != null) {
            row1Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labels2Size);
        }
        if (row1Pos2Value != null) {
            row1Pos2Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes2);
        }
        if (row1Pos3Label != null) {
            row1Pos3Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labels2Size);
        }
        if (row1Pos3Value != null) {
            row1Pos3Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes2);
        }

        if (row2Pos1Label != null) {
            row2Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labels2Size);
        }
        if (row2Pos1Value != null) {
            row2Pos1Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes2);
        }
        if (row2Pos2Label != null) {
            row2Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, labels2Size);
        }
        if (row2Pos2Value != null) {
            row2Pos2Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes2);
        }
    }

    private void findViews() {
        // findViewById returns null when rootView's hierarchy has no view with that id, which is
        // what the null checks elsewhere guard against.
        row1Pos1Label = rootView.findViewById(R.id.textViewRow1Pos1Label);
        row1Pos1Value = rootView.findViewById(R.id.textViewRow1Pos1);
        row1Pos2Label = rootView.findViewById(R.id.textViewRow1Pos2Label);
        row1Pos2Value = rootView.findViewById(R.id.textViewRow1Pos2);
        row1Pos3Label = rootView.findViewById(R.id.textViewRow1Pos3Label);
        row1Pos3Value = rootView.findViewById(R.id.textViewRow1Pos3);
        row2Pos1Label = rootView.findViewById(R.id.textViewRow2Pos1Label);
        row2Pos1Value = rootView.findViewById(R.id.textViewRow2Pos1);
        row2Pos2Label = rootView.findViewById(R.id.textViewRow2Pos2Label);
        row2Pos2Value = rootView.findViewById(R.id.textViewRow2Pos2);

        row1Pos1Container = rootView.findViewById(R.id.linearLayoutRow1Pos1);
        row1Pos2Container = rootView.findViewById(R.id.linearLayoutRow1Pos2);
        row1Pos3Container = rootView.findViewById(R.id.linearLayoutRow1Pos3);
        row2Pos1Container = rootView.findViewById(R.id.linearLayoutRow2Pos1);
        row2Pos2Container = rootView.findViewById(R.id.linearLayoutRow2Pos2);
        row1Container = rootView.findViewById(R.id.linearLayoutRow1);
        row2Container = rootView.findViewById(R.id.linearLayoutRow2);

        // Read here, before applyTheme can set a single colour, so the original colours stay
        // available to the day theme.
        defaultTextColors = row1Pos1Value.getTextColors();
    }

    /**
     * Visualizza la stringa specificata con il valore specificato
     *
     * @param text: testo da visualizzare
     * @param type: tipo di valore del testo
     */
    private void setValueText(String text, String type) {
        // The five checks are independent, not else-if, so several cells showing the same kind all
        // get the text; a cell whose kind is null or whose view is missing is skipped.
        if (row1Pos1Type != null && row1Pos1Type.equals(type) && row1Pos1Value != null) {
            row1Pos1Value.setText(text);
        }
        if (row1Pos2Type != null && row1Pos2Type.equals(type) && row1Pos2Value != null) {
            row1Pos2Value.setText(text);
        }
        if (row1Pos3Type != null && row1Pos3Type.equals(type) && row1Pos3Value != null) {
            row1Pos3Value.setText(text);
        }
        if (row2Pos1Type != null && row2Pos1Type.equals(type) && row2Pos1Value != null) {
            row2Pos1Value.setText(text);
        }
        if (row2Pos2Type != null && row2Pos2Type.equals(type) && row2Pos2Value != null) {
            row2Pos2Value.setText(text);
        }
    }

    private void setLabelText(String label, String type) {
        // Same matching as setValueText, applied to the label views.
        if (row1Pos1Type != null && row1Pos1Type.equals(type) && row1Pos1Label != null) {
            row1Pos1Label.setText(label);
        }
        if (row1Pos2Type != null && row1Pos2Type.equals(type) && row1Pos2Label != null) {
            row1Pos2Label.setText(label);
        }
        if (row1Pos3Type != null && row1Pos3Type.equals(type) && row1Pos3Label != null) {
            row1Pos3Label.setText(label);
        }
        if (row2Pos1Type != null && row2Pos1Type.equals(type) && row2Pos1Label != null) {
            row2Pos1Label.setText(label);
        }
        if (row2Pos2Type != null && row2Pos2Type.equals(type) && row2Pos2Label != null) {
            row2Pos2Label.setText(label);
        }
    }

    public void dispose() {
        // Drops the view references so the panel stops holding the layout; setters, resetValues
        // and refreshTexts then do nothing because of their null checks. Kinds, rowCount and
        // context remain, so toJson still returns the config.
        Log.d(TAG, "dispose");

        row1Pos1Label = null;
        row1Pos1Value = null;
        row1Pos2Label = null;
        row1Pos2Value = null;
        row1Pos3Label = null;
        row1Pos3Value = null;
        row2Pos1Label = null;
        row2Pos1Value = null;
        row2Pos2Label = null;
        row2Pos2Value = null;
        row1Pos1Container = null;
        row1Pos2Container = null;
        row1Pos3Container = null;
        row2Pos1Container = null;
        row2Pos2Container = null;
        row1Container = null;
        row2Container = null;
        rootView = null;
    }

    /**
     * Converte l'oggetto in json.
     *
     * @return: JSONObject
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // Writes the same keys that loadConfig reads, so the output of toJsonString can be fed
        // back through the constructor or reloadConfig.
        JSONObject json = new JSONObject();

        // JSONObject.put with a null value removes the key, and loading such a string later fails
        // on getString and falls back to the defaults.
        json.put("Row1Pos1", row1Pos1Type);
        json.put("Row1Pos2", row1Pos2Type);
        json.put("Row1Pos3", row1Pos3Type);
        json.put("Row2Pos1", row2Pos1Type);
        json.put("Row2Pos2", row2Pos2Type);
        json.put("NumRows", rowCount);

        return json;
    }

    /**
     * Converte l'oggetto in stringa json (per serializzare in preferenze).
     */
    public String toJsonString() {
        try {
            // A null result passed to reloadConfig keeps the current config, because
            // TextUtils.isEmpty treats null as empty.
            JSONObject json = toJson();
            return json.toString();
        }
        catch (Exception e) {
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
            return null; // gestire in alto il valore null
        }
    }

    /**
     * Setta la modalità di visualizzazione notturna
     *
     * @param nightMode: true per attivare la modalità notturna, false altrimenti
     */
    public void setNightMode(boolean nightMode) {
        // When the mode does not change, no views are looked up and no resources are loaded.
        if (nightMode == this.nightMode) {
            return;
        }

        this.nightMode = nightMode;
        applyTheme();
    }

    /**
     * Applica il tema corrente alle views e sottoviews.
     */
    private void applyTheme() {
        /* layout principale indoor */
        LinearLayout linearLayoutIndoorRun = rootView.findViewById(R.id.linearLayoutIndoorRun);

        /* linearlayout contenente i dettagli dell'intervallo corrente */
        LinearLayout llActualIntervalDetails = rootView.findViewById(R.id.llActualIntervalDetails);

        /* layout contenente i dati dell'allenamento corrente */
        LinearLayout linearLayoutRunDetails = rootView.findViewById(R.id.linearLayoutRunDetails);
        // These views belong to the surrounding layout, not to the panel's cells; they are looked
        // up in rootView on each call rather than cached.
        TextView textViewTitleInterval = rootView.findViewById(R.id.textViewTitleActualInterval);
        TextView textViewActualInterval = rootView.findViewById(R.id.textViewActualIntervalDescription);
        TextView textViewIntervalRemaining = rootView.findViewById(R.id.textViewIntervalRemaining);
        LinearLayout linearLayoutActualIntervalTarget = rootView.findViewById(R.id.linearLayoutActualIntervalTarget);

        /* intervallo successivo */
        TextView textViewTitleNextInterval = rootView.findViewById(R.id.textViewTitleNextInterval);
        TextView textViewNextInterval = rootView.findViewById(R.id.textViewNextIntervalDescription);

        View divider = rootView.findViewById(R.id.dividerUnscaled);
        View dividerUnscaledDark = rootView.findViewById(R.id.dividerUnscaledDark);

        // Dark branch: value texts get a single colour from resources, labels a separate darker
        // grey, and headers their own background drawable and text colour.
        if (nightMode) {
            Log.d(TAG, "imposto stile night mode");
            int bgColor = ContextCompat.getColor(context, R.color.dark_background);
            int textColor = ContextCompat.getColor(context, R.color.dark_text_color);
            int grayDarkColor = ContextCompat.getColor(context, R.color.dark_label_color);
            int headerTextColor = ContextCompat.getColor(context, R.color.text_header_dark);

            // Drawables are loaded on each call; the same vertical and horizontal instances are
            // shared by several layouts.
            Drawable divVert = ContextCompat.getDrawable(context, R.drawable.vertical_divider_dark);
            Drawable divHoriz = ContextCompat.getDrawable(context, R.drawable.horizontal_divider_dark);
            Drawable backHeader = ContextCompat.getDrawable(context, R.drawable.background_header_dark);

            // The horizontal divider here is drawn between row 1 and row 2 of the indoor layout.
            linearLayoutIndoorRun.setDividerDrawable(divHoriz); // riga 1 |----| riga 2
            linearLayoutIndoorRun.setBackgroundColor(bgColor);

            row1Container.setDividerDrawable(divVert);
            row2Container.setDividerDrawable(divVert);

            // Setting a plain colour here replaces the drawable from setRowsClickable, including
            // its pressed state.
            row1Pos1Container.setBackgroundColor(bgColor);
            row1Pos2Container.setBackgroundColor(bgColor);
            row1Pos3Container.setBackgroundColor(bgColor);
            row2Pos1Container.setBackgroundColor(bgColor);
            row2Pos2Container.setBackgroundColor(bgColor);

            row1Pos1Label.setTextColor(grayDarkColor);
            row1Pos1Value.setTextColor(textColor);
            row1Pos2Label.setTextColor(grayDarkColor);
            row1Pos2Value.setTextColor(textColor);
            row1Pos3Label.setTextColor(grayDarkColor);
            row1Pos3Value.setTextColor(textColor);
            row2Pos1Label.setTextColor(grayDarkColor);
            row2Pos1Value.setTextColor(textColor);
            row2Pos2Label.setTextColor(grayDarkColor);
            row2Pos2Value.setTextColor(textColor);

            // The interval detail and target layouts get the same background colour and dividers
            // as the cells, so the whole screen switches together.
            linearLayoutRunDetails.setDividerDrawable(divHoriz);
            linearLayoutRunDetails.setBackgroundColor(bgColor);
            textViewTitleInterval.setBackground(backHeader);
            textViewTitleInterval.setTextColor(headerTextColor);
            textViewActualInterval.setTextColor(textColor);
            llActualIntervalDetails.setDividerDrawable(divVert);
            llActualIntervalDetails.setBackgroundColor(bgColor);
            textViewIntervalRemaining.setTextColor(textColor);
            linearLayoutActualIntervalTarget.setBackgroundColor(bgColor);
            linearLayoutActualIntervalTarget.setDividerDrawable(divHoriz);

            textViewTitleNextInterval.setBackground(backHeader);
            textViewTitleNextInterval.setTextColor(headerTextColor);
            textViewNextInterval.setTextColor(textColor);

            // Only one of the two divider views is visible at a time; the day branch swaps them
            // back.
            divider.setVisibility(View.GONE);
            dividerUnscaledDark.setVisibility(View.VISIBLE);
        }
        else {
            Log.d(TAG, "rimuovo stile night mode");
            // Day branch: unlike the dark branch, value texts are restored with defaultTextColors
            // instead of a fixed colour, while labels get a fixed grey.
            int bgColor = ContextCompat.getColor(context, R.color.white);
            int grayColor = ContextCompat.getColor(context, R.color.my_grey);
            int headerTextColor = ContextCompat.getColor(context, R.color.text_header);

            Drawable vertDiv = ContextCompat.getDrawable(context, R.drawable.vertical_divider);
            Drawable horizDiv = ContextCompat.getDrawable(context, R.drawable.horizontal_divider);
            Drawable backHeader = ContextCompat.getDrawable(context, R.drawable.background_header);

            linearLayoutIndoorRun.setDividerDrawable(horizDiv); // riga 1 |----| riga 2
            linearLayoutIndoorRun.setBackgroundColor(bgColor);

            row1Container.setDividerDrawable(vertDiv);
            row2Container.setDividerDrawable(vertDiv);

            row1Pos1Container.setBackgroundColor(bgColor);
            row1Pos2Container.setBackgroundColor(bgColor);
            row1Pos3Container.setBackgroundColor(bgColor);
            row2Pos1Container.setBackgroundColor(bgColor);
            row2Pos2Container.setBackgroundColor(bgColor);

            row1Pos1Label.setTextColor(grayColor);
            // Uses the ColorStateList saved in findViews, so any state-dependent colours return as
            // the layout defined them.
            row1Pos1Value.setTextColor(defaultTextColors);
            row1Pos2Label.setTextColor(grayColor);
            row1Pos2Value.setTextColor(defaultTextColors);
            row1Pos3Label.setTextColor(grayColor);
            row1Pos3Value.setTextColor(defaultTextColors);
            row2Pos1Label.setTextColor(grayColor);
            row2Pos1Value.setTextColor(defaultTextColors);
            row2Pos2Label.setTextColor(grayColor);
            row2Pos2Value.setTextColor(defaultTextColors);

            linearLayoutRunDetails.setDividerDrawable(horizDiv);
            linearLayoutRunDetails.setBackgroundColor(bgColor);
            textViewTitleInterval.setBackground(backHeader);
            textViewTitleInterval.setTextColor(headerTextColor);
            textViewActualInterval.setTextColor(defaultTextColors);
            llActualIntervalDetails.setDividerDrawable(vertDiv);
            llActualIntervalDetails.setBackgroundColor(bgColor);
            textViewIntervalRemaining.setTextColor(defaultTextColors);
            linearLayoutActualIntervalTarget.setBackgroundColor(bgColor);
            linearLayoutActualIntervalTarget.setDividerDrawable(horizDiv);

            textViewTitleNextInterval.setBackground(backHeader);
            textViewTitleNextInterval.setTextColor(headerTextColor);
            textViewNextInterval.setTextColor(defaultTextColors);

            // Reverses the dark branch's divider swap, showing the light divider and hiding the
            // dark one.
            divider.setVisibility(View.VISIBLE);
            dividerUnscaledDark.setVisibility(View.GONE);
        }
    }
}
