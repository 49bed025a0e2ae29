/*
 * Drives a grid of metric slots inside a given view tree: row 1 has one slot, rows 2 and 3 have
 * two each, and each slot holds a metric id string. The value setters format a number and write it
 * to every slot whose id matches. refreshLabels does the same with the localized label of each id.
 * The configuration of five ids plus a row count round-trips through JSON under the keys Row1Pos1
 * to Row3Pos2 and NumRows. The constructor loads that configuration, finds the views, applies row
 * visibility and text sizes, and then labels. setNightMode swaps the colours and dividers of the
 * grid and of several surrounding views between a dark style and the style captured from the
 * layout.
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

/**
 * Pannello delle metriche visualizzate durante la corsa
 *  configurabile con 2 o 3 righe di metriche
 */
public class RunInfoPanel {
    private static final String TAG = "it.brivira.rungpstracker.c.k";
    /**
     * Used for every string, colour, drawable and integer resource lookup.
     */
    protected final Context context;
    //proprieta
    private int numRows;
    /**
     * Metric ids per slot; they are compared by exact string equality against the ids listed in
     * isKnownMetric.
     */
    private String row1Pos1Metric;
    private String row2Pos1Metric;
    private String row2Pos2Metric;
    private String row3Pos1Metric;
    private String row3Pos2Metric;
    //componenti ui
    private TextView textViewRow1Pos1Label;
    private TextView textViewRow1Pos1;
    private TextView textViewRow2Pos1Label;
    private TextView textViewRow2Pos1;
    private TextView textViewRow2Pos2Label;
    private TextView textViewRow2Pos2;
    private TextView textViewRow3Pos1Label;
    private TextView textViewRow3Pos1;
    private TextView textViewRow3Pos2Label;
    private TextView textViewRow3Pos2;
    private LinearLayout linearLayoutRow2Pos1;
    private LinearLayout linearLayoutRow2Pos2;
    private LinearLayout linearLayoutRow3Pos1;
    private LinearLayout linearLayoutRow3Pos2;
    private LinearLayout linearLayoutRow1;
    private LinearLayout linearLayoutRow2;
    private LinearLayout linearLayoutRow3;
    private View rootView;
    private boolean nightMode;

    /**
     * Captured once in findViews, before any night styling, and restored to the value views when
     * night mode is switched off.
     */
    private ColorStateList defaultTextColors;

    /**
     * Views are found after the configuration is loaded and before visibility and labels are
     * applied, because those steps write to views and skip any that are still null. nightMode
     * starts false, so setNightMode(false) does nothing until night mode has been turned on once.
     */
    public RunInfoPanel(View fragmentView, Context context, String data){
        this.rootView = fragmentView;
        this.context = context;
        nightMode = false;

        loadParams(data);

        findViews();

        updateRowVisibility();

        refreshLabels();
    }

    /**
     * Carica parametri da stringa
     * @param data
     */
    private void loadParams(String data){
        if (TextUtils.isEmpty(data)){
            setDefaults();
            return;
        }

        // getString and getInt throw on any missing key, so one missing key replaces the whole
        // configuration with the defaults, overwriting ids already read.
        try{
            JSONObject jObj = new JSONObject(data);

            // Loaded ids are not checked with isKnownMetric, and NumRows is not limited to 2..3 as
            // setNumRows does; an id that no setter uses leaves its slot untouched.
            row1Pos1Metric = jObj.getString("Row1Pos1");
            row2Pos1Metric = jObj.getString("Row2Pos1");
            row2Pos2Metric = jObj.getString("Row2Pos2");
            row3Pos1Metric = jObj.getString("Row3Pos1");
            row3Pos2Metric = jObj.getString("Row3Pos2");
            numRows = jObj.getInt("NumRows");
        }catch(Exception e){
            Log.w(TAG, "eccezione caricamento parametri da stringa, uso defaults");
            setDefaults();
        }
    }

    public void reloadFromString(String data){
        // An empty string keeps the current configuration, but visibility, text sizes and labels
        // are still reapplied.
        if (!TextUtils.isEmpty(data)){
            loadParams(data);
        }
        updateRowVisibility();

        // Only labels are rewritten here; a slot whose metric changed keeps its old value text
        // until the new metric's setter is next called.
        refreshLabels();
    }

    public void clearValues(){
        // Labels stay as they are; "---" is the same placeholder the setters show for non-positive
        // values.
        if (textViewRow1Pos1 != null) textViewRow1Pos1.setText("---");
        if (textViewRow2Pos1 != null) textViewRow2Pos1.setText("---");
        if (textViewRow2Pos2 != null) textViewRow2Pos2.setText("---");
        if (textViewRow3Pos1 != null) textViewRow3Pos1.setText("---");
        if (textViewRow3Pos2 != null) textViewRow3Pos2.setText("---");
    }

    /**
     * Row 1 is styled as one layout, while rows 2 and 3 are styled per slot; the row containers
     * themselves are not touched.
     */
    public void setRowsEnabled(boolean enabled){
        applyRowStyle(enabled, linearLayoutRow1);
        applyRowStyle(enabled, linearLayoutRow2Pos1);
        applyRowStyle(enabled, linearLayoutRow2Pos2);
        applyRowStyle(enabled, linearLayoutRow3Pos1);
        applyRowStyle(enabled, linearLayoutRow3Pos2);
    }

    private void applyRowStyle(boolean enabled, View v){
        if (v != null){
            // Clickability and focusability follow the flag, and the background switches between
            // two drawables.
            v.setClickable(enabled);
            v.setFocusable(enabled);
            if (enabled){
                v.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_white_background_pressed));
            }else{
                v.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_white));
            }
        }
    }


    /**
     * Imposta la configurazione predefinita dei metrici
     */
    private void setDefaults(){
        // Row 3 ids are set even though only two rows show, so switching to three rows displays
        // them without further setup.
        row1Pos1Metric = "Time";
        row2Pos1Metric = "Calories";
        row2Pos2Metric = "HeartRate";
        row3Pos1Metric = "AverageHeartRate";
        row3Pos2Metric = "IntervalAverageHeartRate";
        numRows = 2;
    }

    public void setRow1Pos1Metric(String metric){
        // A null or unknown id is ignored silently and the slot keeps its previous metric; the
        // same rule holds for the four setters below.
        if (!isKnownMetric(metric)){
            return;
        }
        row1Pos1Metric = metric;
        // The label changes at once, but the value text stays as it was until the new metric is
        // next updated.
        refreshLabels();
    }

    public void setRow2Pos1Metric(String metric){
        if (!isKnownMetric(metric)){
            return;
        }
        row2Pos1Metric = metric;
        refreshLabels();
    }

    public void setRow2Pos2Metric(String metric){
        if (!isKnownMetric(metric)){
            return;
        }
        row2Pos2Metric = metric;
        refreshLabels();
    }

    public void setRow3Pos1Metric(String metric){
        if (!isKnownMetric(metric)){
            return;
        }
        row3Pos1Metric = metric;
        refreshLabels();
    }

    public void setRow3Pos2Metric(String metric){
        if (!isKnownMetric(metric)){
            return;
        }
        row3Pos2Metric = metric;
        refreshLabels();
    }


    /**
     * Imposta il valore del tempo passato in millisecondi
     * @param ms
     */
    public void setTimeValue(long ms){
        // No placeholder is used here, so zero is passed to formatDuration, unlike setLapTime.
        String value = TrackerUtils.formatDuration(ms);
        setValueTexts(value, "Time");
    }

    /**
     * Imposta il valore della frequenza cardiaca media
     * @param value
     */
    public void setAverageHeartRate(long value){
        // Zero and negative values both show "---": 0 gives "---", while 142 gives "142".
        String heartRateText = value > 0 ? String.valueOf(value) : "---";
        setValueTexts(heartRateText, "AverageHeartRate");
    }

    /**
     * Imposta il valore della frequenza cardiaca media realtiva all'intervallo di allenamento in corso
     * @param value
     */
    public void setIntervalAverageHeartRate(long value){
        String heartRateText = value > 0 ? String.valueOf(value) : "---";
        setValueTexts(heartRateText, "IntervalAverageHeartRate");
    }

    /**
     * Imposta l'ora corrente
     */
    public void setClock(){
        // A row 1 slot ignores this text and formats the current time again with formatClockTime.
        String clock = TrackerUtils.formatClockTime(context, System.currentTimeMillis());
        setValueTexts(clock, "Clock");
    }

    /**
     * Imposta il numero di calorie brucciate
     * @param calories
     */
    public void setCalories(int calories){
        setValueTexts(calories > 0 ? String.valueOf(calories) : "---", "Calories");
    }

    /**
     * Imposta il valore della frequenza cardiaca
     * @param heartRate
     */
    public void setHeartRate(int heartRate){
        setValueTexts(heartRate > 0 ? String.valueOf(heartRate) : "---", "HeartRate");
    }

    /**
     * Imposta il valore dei passi al minuto
     * @param spm
     */
    public void setStepsPerMinute(String spm){
        // The text is shown as given, with no placeholder substitution, so the caller does the
        // formatting.
        setValueTexts(spm, "StepsPerMinute");
    }

    /**
     * Imposta il numero di passi
     * @param steps
     */
    public void setSteps(int steps){
        setValueTexts(steps > 0 ? String.valueOf(steps) : "---", "Steps");
    }

    /**
     * Imposta il valore cadenza
     * @param cadence
     */
    public void setCadence(int cadence){
        setValueTexts(cadence > 0 ? String.valueOf(cadence) : "---", "Cadence");
    }

    /**
     * Imposta il valore cadenza media
     * @param cadence
     */
    public void setAverageCadence(long cadence){
        setValueTexts(cadence > 0 ? String.valueOf(cadence) : "---", "AverageCadence");
    }

    /**
     * Imposta il valore cadenza media dell'intervallo attuale di allenamento
     * @param cadence
     */
    public void setIntervalAverageCadence(long cadence){
        setValueTexts(cadence > 0 ? String.valueOf(cadence) : "---", "IntervalAverageCadence");
    }

    /**
     * Imposta il valore della percentuale di frequenza cardiaca di riferimento
     * @param percentuale
     */
    public void setHeartRateHrMax(int percentuale){
        setValueTexts(percentuale > 0 ? String.valueOf(percentuale) : "---", "HeartRateHrMax");
    }

    /**
     * Imposta il valore della percentuale rispetto alla freq. card. media di riferimento
     * @param percentuale
     */
    public void setAverageHeartRateHrMax(int percentuale){
        setValueTexts(percentuale > 0 ? String.valueOf(percentuale) : "---", "AverageHeartRateHrMax");
    }

    /**
     * Imposta il valore percentuale rispetto alla freq. card. media per intervallo di allenamento
     * @param percentuale
     */
    public void setIntervalAverageHeartRateHrMax(int percentuale){
        setValueTexts(percentuale > 0 ? String.valueOf(percentuale) : "---", "IntervalAverageHeartRateHrMax");
    }

    public void setLapTime(long ms) {
        // Only exactly 0 gives the placeholder; any other value, negative ones included, goes
        // through formatDuration.
        setValueTexts(ms == 0 ? "---" : TrackerUtils.formatDuration(ms), "LapTime");
    }

    /**
     * Imposta quante righe visibili da 2 a 3
     * @param numRows
     */
    public void setNumRows(int numRows){
        // A value of 1 or 4 keeps the current count, but visibility and text sizes are reapplied
        // anyway.
        if (numRows > 1 && numRows <= 3){
            this.numRows = numRows;
        }

        updateRowVisibility();
    }

    public int getNumRows(){
        return numRows;
    }

    public void reset(){
        // Value texts are not cleared, so slots whose metric changed show stale values until their
        // next update.
        setDefaults();
        updateRowVisibility();

        refreshLabels();
    }

    public void refreshLabels(){
        // Each of the fifteen ids accepted by isKnownMetric has one line here; an id added there
        // without a line here would leave its slot's label unchanged.
        setLabelTexts(context.getString(R.string.activity_time), "Time");
        setLabelTexts(context.getString(R.string.activity_calories), "Calories");
        setLabelTexts(context.getString(R.string.activity_heartbeat), "HeartRate");
        setLabelTexts(context.getString(R.string.activity_clock), "Clock");
        setLabelTexts(context.getString(R.string.activity_steps), "Steps");
        setLabelTexts(context.getString(R.string.activity_steps_per_minute), "StepsPerMinute");
        setLabelTexts(context.getString(R.string.activity_average_heartbeat), "AverageHeartRate");
        setLabelTexts(context.getString(R.string.activity_interval_average_heartbeat), "IntervalAverageHeartRate");
        setLabelTexts(context.getString(R.string.actual_cadence), "Cadence");
        setLabelTexts(context.getString(R.string.average_cadence), "AverageCadence");
        setLabelTexts(context.getString(R.string.interval_average_cadence), "IntervalAverageCadence");
        setLabelTexts(context.getString(R.string.activity_heartbeat_hr_max), "HeartRateHrMax");
        setLabelTexts(context.getString(R.string.activity_average_heartbeat_hr_max), "AverageHeartRateHrMax");
        setLabelTexts(context.getString(R.string.activity_interval_average_heartbeat_hr_max), "IntervalAverageHeartRateHrMax");
        setLabelTexts(context.getString(R.string.lap_time), "LapTime");
    }

    private boolean isKnownMetric(String metric){
        if (metric == null) return false;

        // Matching is exact and case-sensitive.
        return metric.equals("Time") || metric.equals("Calories")
                || metric.equals("HeartRate") || metric.equals("Clock")
                || metric.equals("Steps") || metric.equals("StepsPerMinute")
                || metric.equals("AverageHeartRate") || metric.equals("IntervalAverageHeartRate")
                || metric.equals("Cadence") || metric.equals("AverageCadence")
                || metric.equals("IntervalAverageCadence") || metric.equals("HeartRateHrMax")
                || metric.equals("AverageHeartRateHrMax") || metric.equals("IntervalAverageHeartRateHrMax")
                || metric.equals("LapTime");
    }

    /**
     * Aggiorna visibilita righe della lista
     */
    private void updateRowVisibility(){
        // Only row 3 is toggled; row 2 stays as the layout defines it. More than two rows shows
        // row 3.
        if (linearLayoutRow3 != null){
            if (numRows > 2){
                linearLayoutRow3.setVisibility(View.VISIBLE);
            }else{
                linearLayoutRow3.setVisibility(View.GONE);
            }
        }

        // Sizes are recomputed here because they depend on numRows.
        updateTextSizes();
    }

    /**
     * Aggiorna dimensione testi delle label e del valore
     *   la dimensione dipende dalla presenza di un intervallo di allenamento e dal numero di righe
     */
    private void updateTextSizes(){
        // When AppState reports a tablet layout, nothing is resized and the views keep whatever
        // sizes they had.
        AppState state = AppState.getInstance();
        if (state.isTablet()){
            return;
        }

        boolean needSmall = false;
        // Small sizes apply only when a training interval is set and three or more rows are
        // configured. With an interval and two rows, the normal sizes apply. A change of interval
        // does not resize anything until updateRowVisibility runs again.
        if (state.getTrainingInterval() != null && numRows >= 3){
            needSmall = true;
        }

        float label1 = 0.0f;
        float label2 = 0.0f;
        float text1 = 0.0f;
        float text2 = 0.0f;
        if (needSmall){
            //small
            label1 = context.getResources().getInteger(R.integer.run_labels1_small) * 1.0f;
            label2 = context.getResources().getInteger(R.integer.run_labels2_small) * 1.0f;
            text1 = context.getResources().getInteger(R.integer.run_texts1_small) * 1.0f;
            text2 = context.getResources().getInteger(R.integer.run_texts2_small) * 1.0f;
        }else{
            label1 = context.getResources().getInteger(R.integer.run_labels1_normal) * 1.0f;
            label2 = context.getResources().getInteger(R.integer.run_labels2_normal) * 1.0f;
            text1 = context.getResources().getInteger(R.integer.run_texts1_normal) * 1.0f;
            text2 = context.getResources().getInteger(R.integer.run_texts2_normal) * 1.0f;
        }

        Log.d(TAG, "update text dimension, need small? " + needSmall + " label1: " + label1 + " label2: " + label2 + " text1: " + text1 + " text2: " + text2);

        // Row 1 uses the first label and text sizes; rows 2 and 3 share the second pair.
        if (textViewRow1Pos1Label != null) textViewRow1Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, label1);
        if (textViewRow1Pos1 != null) textViewRow1Pos1.setTextSize(TypedValue.COMPLEX_UNIT_SP, text1);

        if (textViewRow2Pos1Label != null) textViewRow2Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, label2);
        if (textViewRow2Pos1 != null) textViewRow2Pos1.setTextSize(TypedValue.COMPLEX_UNIT_SP, text2);
        if (textViewRow2Pos2Label != null) textViewRow2Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, label2);
        if (textViewRow2Pos2 != null) textViewRow2Pos2.setTextSize(TypedValue.COMPLEX_UNIT_SP, text2);

        if (textViewRow3Pos1Label != null) textViewRow3Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, label2);
        if (textViewRow3Pos1 != null) textViewRow3Pos1.setTextSize(TypedValue.COMPLEX_UNIT_SP, text2);
        if (textViewRow3Pos2Label != null) textViewRow3Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, label2);
        if (textViewRow3Pos2 != null) textViewRow3Pos2.setTextSize(TypedValue.COMPLEX_UNIT_SP, text2);
    }

    private void findViews(){
        textViewRow1Pos1Label = (TextView)rootView.findViewById(R.id.textViewRow1Pos1Label);
        textViewRow1Pos1 = (TextView)rootView.findViewById(R.id.textViewRow1Pos1);

        textViewRow2Pos1Label = (TextView)rootView.findViewById(R.id.textViewRow2Pos1Label);
        textViewRow2Pos1 = (TextView)rootView.findViewById(R.id.textViewRow2Pos1);

        textViewRow2Pos2Label = (TextView)rootView.findViewById(R.id.textViewRow2Pos2Label);
        textViewRow2Pos2 = (TextView)rootView.findViewById(R.id.textViewRow2Pos2);

        textViewRow3Pos1Label = (TextView)rootView.findViewById(R.id.textViewRow3Pos1Label);
        textViewRow3Pos1 = (TextView)rootView.findViewById(R.id.textViewRow3Pos1);

        textViewRow3Pos2Label = (TextView)rootView.findViewById(R.id.textViewRow3Pos2Label);
        textViewRow3Pos2 = (TextView)rootView.findViewById(R.id.textViewRow3Pos2);

        linearLayoutRow2Pos1 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow2Pos1);
        linearLayoutRow2Pos2 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow2Pos2);
        linearLayoutRow3Pos1 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow3Pos1);
        linearLayoutRow3Pos2 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow3Pos2);

        linearLayoutRow1 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow1);
        linearLayoutRow2 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow2);
        linearLayoutRow3 = (LinearLayout)rootView.findViewById(R.id.linearLayoutRow3);

        // The full ColorStateList is kept, not a single colour, so the state-dependent colours
        // come back when night mode ends.
        defaultTextColors = textViewRow1Pos1.getTextColors();
    }

    /**
     * Imposta il testo dei controlli del valore
     * @param text - Testo da impostare
     * @param metricId - Identificativo della metrica
     */
    private void setValueTexts(String text, String metricId){
        // One metric may sit in several slots; each matching slot gets the text, and slots with a
        // null id or view are skipped.
        if (row1Pos1Metric != null && row1Pos1Metric.equals(metricId) && textViewRow1Pos1 != null){
            // Clock in row 1 is formatted here with formatClockTime, ignoring the passed text.
            if (metricId.equals("Clock")){
                textViewRow1Pos1.setText(TrackerUtils.formatClockTime(context, System.currentTimeMillis()));
            }else{
                textViewRow1Pos1.setText(text);
            }
        }

        if (row2Pos1Metric != null && row2Pos1Metric.equals(metricId) && textViewRow2Pos1 != null){
            textViewRow2Pos1.setText(text);
        }

        if (row2Pos2Metric != null && row2Pos2Metric.equals(metricId) && textViewRow2Pos2 != null){
            textViewRow2Pos2.setText(text);
        }

        if (row3Pos1Metric != null && row3Pos1Metric.equals(metricId) && textViewRow3Pos1 != null){
            textViewRow3Pos1.setText(text);
        }
        if (row3Pos2Metric != null && row3Pos2Metric.equals(metricId) && textViewRow3Pos2 != null){
            textViewRow3Pos2.setText(text);
        }
    }

    /**
     * Imposta il testo dell'etichetta del controllo valore
     * @param label
     * @param metricId - Identificativo della metrica
     */
    private void setLabelTexts(String label, String metricId){
        // Follows the same matching rule as setValueTexts; a label for Clock in row 1 is written
        // as given.
        if (row1Pos1Metric != null && row1Pos1Metric.equals(metricId) && textViewRow1Pos1Label != null){
            textViewRow1Pos1Label.setText(label);
        }

        if (row2Pos1Metric != null && row2Pos1Metric.equals(metricId) && textViewRow2Pos1Label != null){
            textViewRow2Pos1Label.setText(label);
        }

        if (row2Pos2Metric != null && row2Pos2Metric.equals(metricId) && textViewRow2Pos2Label != null){
            textViewRow2Pos2Label.setText(label);
        }

        if (row3Pos1Metric != null && row3Pos1Metric.equals(metricId) && textViewRow3Pos1Label != null){
            textViewRow3Pos1Label.setText(label);
        }
        if (row3Pos2Metric != null && row3Pos2Metric.equals(metricId) && textViewRow3Pos2Label != null){
            textViewRow3Pos2Label.setText(label);
        }
    }

    public void dispose(){
        Log.d(TAG, "dispose");

        // Only view references are dropped; the context and the metric ids remain, so toJson still
        // works after dispose.
        textViewRow1Pos1Label = null;
        textViewRow1Pos1 = null;
        textViewRow2Pos1Label = null;
        textViewRow2Pos1 = null;
        textViewRow2Pos2Label = null;
        textViewRow2Pos2 = null;
        textViewRow3Pos1Label = null;
        textViewRow3Pos1 = null;
        textViewRow3Pos2Label = null;
        textViewRow3Pos2 = null;
        linearLayoutRow2Pos1 = null;
        linearLayoutRow2Pos2 = null;
        linearLayoutRow3Pos1 = null;
        linearLayoutRow3Pos2 = null;
        linearLayoutRow1 = null;
        linearLayoutRow2 = null;
        linearLayoutRow3 = null;
        rootView = null;
    }

    public JSONObject toJson() throws JSONException{
        JSONObject jObj = new JSONObject();

        // This is the JSON shape loadParams reads back; every key must be present for it to load
        // without falling back to the defaults.
        jObj.put("Row1Pos1", row1Pos1Metric);
        jObj.put("Row2Pos1", row2Pos1Metric);
        jObj.put("Row2Pos2", row2Pos2Metric);
        jObj.put("Row3Pos1", row3Pos1Metric);
        jObj.put("Row3Pos2", row3Pos2Metric);
        jObj.put("NumRows", numRows);

        return jObj;
    }

    @Override
    public String toString(){
        return toJsonString();
    }

    public String toJsonString(){
        try{
            JSONObject jObj = toJson();

            return jObj.toString();
        }catch(Exception e){
            Log.w(TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());
        }

        // On failure this returns null, and toString passes that null on.
        return null;
    }

    public void setNightMode(boolean enabled){
        // Returning early on an unchanged flag avoids looking up and reapplying every resource on
        // repeated calls.
        if (enabled == nightMode) return;

        nightMode = enabled;

        applyNightModeStyle();
    }

    private void applyNightModeStyle(){
        // The views outside the metric grid are looked up by id on each call rather than kept in
        // fields.
        LinearLayout linearLayoutIndoorRun = (LinearLayout)rootView.findViewById(R.id.linearLayoutIndoorRun);
        LinearLayout linearLayoutRemaining = (LinearLayout)rootView.findViewById(R.id.linearLayoutRemaining);
        TextView textViewActualIntervalLeftToFinish = (TextView)rootView.findViewById(R.id.textViewActualIntervalLeftToFinish);
        LinearLayout linearLayoutRunDetails = (LinearLayout)rootView.findViewById(R.id.linearLayoutRunDetails);
        TextView textViewTitleActualInterval = (TextView)rootView.findViewById(R.id.textViewTitleActualInterval);
        TextView textViewActualIntervalDesc = (TextView)rootView.findViewById(R.id.textViewActualIntervalDescription);
        TextView textViewIntervalRemaining = (TextView)rootView.findViewById(R.id.textViewIntervalRemaining);
        LinearLayout linearLayoutActualIntervalTarget = (LinearLayout)rootView.findViewById(R.id.linearLayoutActualIntervalTarget);
        TextView textViewTitleNextInterval = (TextView)rootView.findViewById(R.id.textViewTitleNextInterval);
        TextView textViewNextIntervalDesc = (TextView)rootView.findViewById(R.id.textViewNextIntervalDescription);

        View dividerUnscaled = rootView.findViewById(R.id.dividerUnscaled);
        View dividerUnscaledDark = rootView.findViewById(R.id.dividerUnscaledDark);

        if (nightMode){
            //imposta i colori della modalita notturna
            Log.d(TAG, "imposto stile night mode");

            // Night mode gives value views one plain colour from a dark resource, replacing their
            // ColorStateList until the day branch restores it.
            int bkgColor = ContextCompat.getColor(context, R.color.dark_background);

            int textColor = ContextCompat.getColor(context, R.color.dark_text_color);
            int labelColor = ContextCompat.getColor(context, R.color.dark_label_color);

            Drawable verticalDivider = ContextCompat.getDrawable(context, R.drawable.vertical_divider_dark);
            Drawable horizontalDivider = ContextCompat.getDrawable(context, R.drawable.horizontal_divider_dark);

            Drawable headerDrawable = ContextCompat.getDrawable(context, R.drawable.background_header_dark);

            int headerTextColor = ContextCompat.getColor(context, R.color.text_header_dark);

            linearLayoutIndoorRun.setDividerDrawable(horizontalDivider);
            linearLayoutIndoorRun.setBackgroundColor(bkgColor);

            //Layout griglia dati run
            linearLayoutRow2.setDividerDrawable(verticalDivider);
            linearLayoutRow3.setDividerDrawable(verticalDivider);

            //riga 1
            linearLayoutRow1.setBackgroundColor(bkgColor);
            textViewRow1Pos1Label.setTextColor(labelColor);
            textViewRow1Pos1.setTextColor(textColor);

            //riga 2 posizione 1
            linearLayoutRow2Pos1.setBackgroundColor(bkgColor);
            textViewRow2Pos1Label.setTextColor(labelColor);
            textViewRow2Pos1.setTextColor(textColor);

            //riga 2 posizione 2
            linearLayoutRow2Pos2.setBackgroundColor(bkgColor);
            textViewRow2Pos2Label.setTextColor(labelColor);
            textViewRow2Pos2.setTextColor(textColor);

            //riga 3 posizione 1
            linearLayoutRow3Pos1.setBackgroundColor(bkgColor);
            textViewRow3Pos1Label.setTextColor(labelColor);
            textViewRow3Pos1.setTextColor(textColor);

            //riga 3 posizione 2
            linearLayoutRow3Pos2.setBackgroundColor(bkgColor);
            textViewRow3Pos2Label.setTextColor(labelColor);
            textViewRow3Pos2.setTextColor(textColor);

            //dettagli run
            linearLayoutRunDetails.setDividerDrawable(horizontalDivider);
            linearLayoutRunDetails.setBackgroundColor(bkgColor);

            //titolo intervallo corrente
            textViewTitleActualInterval.setBackground(headerDrawable);
            textViewTitleActualInterval.setTextColor(headerTextColor);

            //descrizione intervallo in corso
            textViewActualIntervalDesc.setTextColor(textColor);

            linearLayoutRemaining.setBackgroundColor(bkgColor);

            textViewActualIntervalLeftToFinish.setTextColor(textColor);

            //tempo rimanente
            textViewIntervalRemaining.setTextColor(textColor);

            linearLayoutActualIntervalTarget.setBackgroundColor(bkgColor);

            linearLayoutActualIntervalTarget.setDividerDrawable(horizontalDivider);

            //titolo intervallo successivo
            textViewTitleNextInterval.setBackground(headerDrawable);
            textViewTitleNextInterval.setTextColor(headerTextColor);

            textViewNextIntervalDesc.setTextColor(textColor);

            // Exactly one of the two divider views stays visible: the dark one in night mode and
            // the normal one otherwise.
            dividerUnscaled.setVisibility(View.GONE);
            dividerUnscaledDark.setVisibility(View.VISIBLE);
        }else{
            Log.d(TAG, "rimuovo stile night mode");

            //rimuovi stile night mode ripristinando quello originale
            int bkgColor = ContextCompat.getColor(context, R.color.white);

            int labelColor = ContextCompat.getColor(context, R.color.my_grey);

            Drawable verticalDivider = ContextCompat.getDrawable(context, R.drawable.vertical_divider);
            Drawable horizontalDivider = ContextCompat.getDrawable(context, R.drawable.horizontal_divider);

            Drawable headerDrawable = ContextCompat.getDrawable(context, R.drawable.background_header);

            int headerTextColor = ContextCompat.getColor(context, R.color.text_header);

            linearLayoutIndoorRun.setDividerDrawable(horizontalDivider);
            linearLayoutIndoorRun.setBackgroundColor(bkgColor);

            //Layout griglia dati run
            linearLayoutRow2.setDividerDrawable(verticalDivider);
            linearLayoutRow3.setDividerDrawable(verticalDivider);

            //riga 1
            linearLayoutRow1.setBackgroundColor(bkgColor);
            textViewRow1Pos1Label.setTextColor(labelColor);
            textViewRow1Pos1.setTextColor(defaultTextColors);

            //riga 2 posizione 1
            linearLayoutRow2Pos1.setBackgroundColor(bkgColor);
            textViewRow2Pos1Label.setTextColor(labelColor);
            textViewRow2Pos1.setTextColor(defaultTextColors);

            //riga 2 posizione 2
            linearLayoutRow2Pos2.setBackgroundColor(bkgColor);
            textViewRow2Pos2Label.setTextColor(labelColor);
            textViewRow2Pos2.setTextColor(defaultTextColors);

            //riga 3 posizione 1
            linearLayoutRow3Pos1.setBackgroundColor(bkgColor);
            textViewRow3Pos1Label.setTextColor(labelColor);
            textViewRow3Pos1.setTextColor(defaultTextColors);

            //riga 3 posizione 2
            linearLayoutRow3Pos2.setBackgroundColor(bkgColor);
            textViewRow3Pos2Label.setTextColor(labelColor);
            textViewRow3Pos2.setTextColor(defaultTextColors);

            //dettagli run
            linearLayoutRunDetails.setDividerDrawable(horizontalDivider);
            linearLayoutRunDetails.setBackgroundColor(bkgColor);

            //titolo intervallo corrente
            textViewTitleActualInterval.setBackground(headerDrawable);
            textViewTitleActualInterval.setTextColor(headerTextColor);

            //descrizione intervallo in corso
            textViewActualIntervalDesc.setTextColor(defaultTextColors);

            linearLayoutRemaining.setBackgroundColor(bkgColor);

            textViewActualIntervalLeftToFinish.setTextColor(defaultTextColors);

            //tempo rimanente
            textViewIntervalRemaining.setTextColor(defaultTextColors);

            linearLayoutActualIntervalTarget.setBackgroundColor(bkgColor);

            linearLayoutActualIntervalTarget.setDividerDrawable(horizontalDivider);

            //titolo intervallo successivo
            textViewTitleNextInterval.setBackground(headerDrawable);
            textViewTitleNextInterval.setTextColor(headerTextColor);

            textViewNextIntervalDesc.setTextColor(defaultTextColors);

            // The divider visibility is reversed from the night branch so that switching back
            // restores the normal divider.
            dividerUnscaled.setVisibility(View.VISIBLE);
            dividerUnscaledDark.setVisibility(View.GONE);
        }
    }
}
