/*
 * Drives a grid of eight data cells, two in the first row and three in each of the next two, where
 * each cell shows a caption and a value for one activity metric picked by a type name. The
 * configuration is a type per cell, a row count and a first-row cell count. It is read from a JSON
 * string, falls back to defaults, and is written back under the same keys by toJson. Metric
 * setters format a raw reading in metric or imperial units and pass the text through
 * setValueForType to every cell whose type matches. refreshLabels does the same for captions.
 * Views must be bound, as the constructor does, before layout, text size or night styling runs,
 * and release drops them.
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

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import it.brivira.rungpstracker.AppState;
import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;

/**
 * Gestisce le label e il valori associati alle label dei dati attività mostrati a schermo.
 */
public class RunDataPanel {

    private static final String TAG = "it.brivira.rungpstracker.c.l";

    /**
     * Container searched for every cell view in bindViews and for the interval widgets styled in
     * night mode. Its own divider and background are restyled there too. Set to null by release.
     */
    private LinearLayout rootView;

    /**
     * Caption/value pairs for each cell. The Label view holds the metric name written by
     * refreshLabels, and the value view holds the formatted reading written by the metric setters.
     * Any of them may be null if the layout lacks the id, which is why most writers check for
     * null.
     */
    private TextView row1Pos1Label;
    private TextView row1Pos1Value;
    private TextView row1Pos2Label;
    private TextView row1Pos2Value;

    private TextView row2Pos1Label;
    private TextView row2Pos1Value;
    private TextView row2Pos2Label;
    private TextView row2Pos2Value;
    private TextView row2Pos3Label;
    private TextView row2Pos3Value;

    private TextView row3Pos1Label;
    private TextView row3Pos1Value;
    private TextView row3Pos2Label;
    private TextView row3Pos2Value;
    private TextView row3Pos3Label;
    private TextView row3Pos3Value;


    /**
     * Per-cell containers. setCellState makes them clickable or not and swaps their background,
     * and night mode paints their background color. Only row1Pos2Layout has its own visibility
     * toggled, for a one-field first row.
     */
    private LinearLayout row1Pos1Layout;
    private LinearLayout row1Pos2Layout;

    private LinearLayout row2Pos1Layout;
    private LinearLayout row2Pos2Layout;
    private LinearLayout row2Pos3Layout;

    private LinearLayout row3Pos1Layout;
    private LinearLayout row3Pos2Layout;
    private LinearLayout row3Pos3Layout;
    
    /**
     * Whole-row containers. applyVisibility hides rows 2 and 3 according to numRows, and night
     * mode sets their vertical dividers. row1Layout is never hidden.
     */
    private LinearLayout row1Layout;
    private LinearLayout row2Layout;
    private LinearLayout row3Layout;

    /**
     * Application context, so the panel does not keep an activity alive. It is used for strings,
     * colors, drawables and integer resources.
     */
    private final Context context;

    /**
     * Unit system: 0 selects kilometers, km/h and meters, and any other value selects miles, mph
     * and feet. It is read each time a value or caption is formatted, so changing it does not
     * rewrite text already on screen.
     */
    private int units;

    /**
     * Text colors of row1Pos1Value as inflated. Leaving night mode restores the value and interval
     * texts to these.
     */
    private ColorStateList defaultTextColors;

    /**
     * Metric type name per cell, checked against isValidType when set through a setter. The same
     * name may sit in several cells, and then every such cell shows the same value.
     */
    private String row1Pos1Type;
    private String row1Pos2Type;

    private String row2Pos1Type;
    private String row2Pos2Type;
    private String row2Pos3Type;

    private String row3Pos1Type;
    private String row3Pos2Type;
    private String row3Pos3Type;

    /**
     * Allows up to two decimals, and with the minimum set in the constructor always prints two.
     * For example, 1000 m in km gives "1.00" and 5234 m gives "5.23"; the separator follows the
     * default locale.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    /**
     * Visible row count: 1 hides rows 2 and 3, 2 hides row 3, and any other value shows all three.
     */
    private int numRows;
    /**
     * 1 hides the second cell of row 1, and any other value shows it.
     */
    private int firstRowFields;

    /**
     * Style currently applied. It starts false, so the layout's own colors stand for day mode
     * until setNightMode(true) is called.
     */
    private boolean nightMode;



    /**
     * Order matters. parseParams fills the types and counts, and bindViews must run before
     * applyVisibility and refreshLabels because both write to the bound views. bindViews reads
     * row1Pos1Value at once, so that id must exist under rootView.
     */
    public RunDataPanel(LinearLayout rootView, int units, Context context, String jsonParams) {
        this.rootView = rootView;
        this.units = units;
        this.context = context.getApplicationContext();
        // The pattern alone would print 1.5 as "1.5". Forcing two fraction digits keeps the width
        // steady, giving "1.50".
        decimalFormat.setMinimumFractionDigits(2);
        nightMode = false;

        //carico parametri di configurazione se presenti
        parseParams(jsonParams);

        //associo i layout
        bindViews();

        //applico settaggi layout
        applyVisibility();

        // Captions are written last, once the types are final. Value texts stay as inflated until
        // the first metric setter runs.
        refreshLabels();

    }


    /**
     * Reapplies a configuration to views already bound, without rebinding them. A positive numRows
     * argument overrides the NumRows read from JSON or the default 3, while zero or negative keeps
     * the parsed value. Values already shown are not reformatted, so a unit change shows in
     * captions at once and in values on the next setter call.
     */
    public void update(String jsonParams, int units, int numRows) {
        this.units = units;

        //carico parametri di configurazione se presenti
        parseParams(jsonParams);

        if (numRows> 0)
            this.numRows = numRows;

        //applico settaggi layout
        applyVisibility();

        refreshLabels();
    }

    /**
     * A null or empty string, malformed JSON or any missing key resets all ten fields through
     * setDefaults. Fields read before the failure are overwritten too, so the result never mixes
     * JSON values with defaults. Type names are taken as found in the JSON and are not filtered by
     * isValidType.
     */
    private void parseParams(String jsonParams) {
        if (TextUtils.isEmpty(jsonParams)) {
            setDefaults();
        } else {
            try {
                JSONObject json = new JSONObject(jsonParams);
                row1Pos1Type = json.getString("Row1Pos1");
                row1Pos2Type = json.getString("Row1Pos2");
                row2Pos1Type = json.getString("Row2Pos1");
                row2Pos2Type = json.getString("Row2Pos2");
                row2Pos3Type = json.getString("Row2Pos3");
                row3Pos1Type = json.getString("Row3Pos1");
                row3Pos2Type = json.getString("Row3Pos2");
                row3Pos3Type = json.getString("Row3Pos3");
                // getInt throws when the key is missing or not numeric, which lands in the catch
                // below.
                numRows = json.getInt("NumRows");
                firstRowFields = json.getInt("FirstRowFields");
            } catch (Exception e) {
                //se si verifica un'eccezione uso il default
                Log.w(TAG, "eccezione caricamento parametri da stringa, uso defaults");
                setDefaults();
            }
        }
    }

    /**
     * Walks every known type and writes its caption into each cell whose type matches; cells with
     * other types are skipped for that type. Every caption is rewritten on each call, which is why
     * the type setters, update and reset call this after changing types or units.
     */
    public void refreshLabels() {
        setLabelForType(context.getString(R.string.activity_time), "Time");
        setLabelForType(context.getString(R.string.activity_distance), "Distance");
        setLabelForType(context.getString(R.string.activity_calories), "Calories");
        setLabelForType(context.getString(R.string.activity_heartbeat), "HeartRate");
        // Speed, pace and altitude captions carry the unit, so they are picked per unit system.
        // The other captions do not depend on units.
        if (units == 0) {
            setLabelForType(context.getString(R.string.activity_average_speed_km), "AverageSpeed");
            setLabelForType(context.getString(R.string.activity_actual_speed_km), "ActualSpeed");
            setLabelForType(context.getString(R.string.activity_average_rate_km), "AveragePace");
            setLabelForType(context.getString(R.string.activity_actual_rate_km), "ActualPace");
            setLabelForType(context.getString(R.string.graph_altitude_meters), "Altitude");
        } else {
            setLabelForType(context.getString(R.string.activity_average_speed_mi), "AverageSpeed");
            setLabelForType(context.getString(R.string.activity_actual_speed_mi), "ActualSpeed");
            setLabelForType(context.getString(R.string.activity_average_rate_mi), "AveragePace");
            setLabelForType(context.getString(R.string.activity_actual_rate_mi), "ActualPace");
            setLabelForType(context.getString(R.string.graph_altitude_feet), "Altitude");
        }
        setLabelForType(context.getString(R.string.activity_clock), "Clock");
        setLabelForType(context.getString(R.string.activity_steps), "Steps");
        setLabelForType(context.getString(R.string.activity_steps_per_minute), "StepsPerMinute");
        setLabelForType(context.getString(R.string.activity_average_heartbeat), "AverageHeartRate");
        setLabelForType(context.getString(R.string.activity_interval_average_heartbeat), "IntervalAverageHeartRate");
        setLabelForType(context.getString(R.string.actual_cadence), "Cadence");
        setLabelForType(context.getString(R.string.average_cadence), "AverageCadence");
        setLabelForType(context.getString(R.string.interval_average_cadence), "IntervalAverageCadence");
        setLabelForType(context.getString(R.string.activity_heartbeat_hr_max), "HeartRateHrMax");
        setLabelForType(context.getString(R.string.activity_average_heartbeat_hr_max), "AverageHeartRateHrMax");
        setLabelForType(context.getString(R.string.activity_interval_average_heartbeat_hr_max), "IntervalAverageHeartRateHrMax");
        setLabelForType(context.getString(R.string.lap_time), "LapTime");
    }


    /**
     * Only stores the value. Captions change after the next refreshLabels, and values after the
     * next metric setter.
     */
    public void setUnits(int units) {
        this.units = units;
    }

    /**
     * Each per-cell type setter ignores null or unknown names, leaving the cell as it was. On
     * success only the captions are rewritten. The value view keeps the old metric's text until
     * the setter for the new type is next called.
     */
    public void setRow1Pos1Type(String row1Pos1Type) {
        if (isValidType(row1Pos1Type)) {
            this.row1Pos1Type = row1Pos1Type;
            refreshLabels();
        }
    }

    public void setRow1Pos2Type(String row1Pos2Type) {
        if (isValidType(row1Pos2Type)) {
            this.row1Pos2Type = row1Pos2Type;
            refreshLabels();
        }
    }

    public void setRow2Pos1Type(String row2Pos1Type) {
        if (isValidType(row2Pos1Type)) {
            this.row2Pos1Type = row2Pos1Type;
            refreshLabels();
        }
    }

    public void setRow2Pos2Type(String row2Pos2Type) {
        if (isValidType(row2Pos2Type)) {
            this.row2Pos2Type = row2Pos2Type;
            refreshLabels();
        }
    }

    public void setRow2Pos3Type(String row2Pos3Type) {
        if (isValidType(row2Pos3Type)) {
            this.row2Pos3Type = row2Pos3Type;
            refreshLabels();
        }
    }

    public void setRow3Pos1Type(String row3Pos1Type) {
        if (isValidType(row3Pos1Type)) {
            this.row3Pos1Type = row3Pos1Type;
            refreshLabels();
        }
    }

    public void setRow3Pos2Type(String row3Pos2Type) {
        if (isValidType(row3Pos2Type)) {
            this.row3Pos2Type = row3Pos2Type;
            refreshLabels();
        }
    }

    public void setRow3Pos3Type(String row3Pos3Type) {
        if (isValidType(row3Pos3Type)) {
            this.row3Pos3Type = row3Pos3Type;
            refreshLabels();
        }
    }
    
    /**
     * Formats an elapsed time with TrackerUtils.formatDuration and shows it in every Time cell.
     * Zero gets no "---" placeholder here.
     */
    public void setTime(long timeInterval) {
        setValueForType(TrackerUtils.formatDuration(timeInterval), "Time");
    }

    /**
     * Non-positive averages show "---" rather than 0. The count-style setters below use the same
     * rule.
     */
    public void setAverageHeartRate(long averageHeartRate) {
        setValueForType(averageHeartRate > 0 ? String.valueOf(averageHeartRate) : "---", "AverageHeartRate");
    }

    public void setIntervalAverageHeartRate(long averageHeartRate) {
        setValueForType(averageHeartRate > 0 ? String.valueOf(averageHeartRate) : "---", "IntervalAverageHeartRate");
    }

    /**
     * Sends the current time formatted by formatTime. Cells in row 1 replace it with
     * formatClockTime inside setValueForType.
     */
    public void updateClock() {
        setValueForType(TrackerUtils.formatTime(context, System.currentTimeMillis()), "Clock");
    }

    /**
     * Distance arrives in meters, and zero or negative shows "---". In kilometers, 5234 m / 1000 =
     * 5.234, shown as "5.23 km" with the abbreviation from resources. Miles go through
     * TrackerUtils.metersToMiles first.
     */
    public void setDistance(float distance) {
        String res = "---";
        if (distance > 0) {
            if (units == 0) {
                res = decimalFormat.format(distance / 1000.0) + " " + context.getString(R.string.km_abbreviation);
            } else {
                double miles = TrackerUtils.metersToMiles(distance);
                res = decimalFormat.format(miles) + " " + context.getString(R.string.mi_abbreviation);
            }
        }
        setValueForType(res, "Distance");
    }

    /**
     * Altitude arrives in meters. Exactly 0 is treated as no reading and shows "---", while
     * negative values are shown. In feet the converted double is cast to long, which drops the
     * fraction instead of rounding.
     */
    public void setAltitude(long altitude) {
        String res;
        if (altitude != 0) {
            if (units == 0) {
                res = String.valueOf(altitude);
            } else {
                res = String.valueOf((long) TrackerUtils.metersToFeet((double) altitude));
            }
        } else {
            res = "---";
        }
        setValueForType(res, "Altitude");
    }

    public void setCalories(int calories) {
        setValueForType(calories > 0 ? String.valueOf(calories) : "---", "Calories");
    }

    public void setHeartRate(int heartRate) {
        setValueForType(heartRate > 0 ? String.valueOf(heartRate) : "---", "HeartRate");
    }

    /**
     * Speed and pace both come from one speed in meters per second, so the ActualSpeed and
     * ActualPace cells always change together. Zero or negative speed puts "---" in both.
     */
    public void setActualSpeedAndPace(float speed) {
        String speedString = "---";
        String paceString = "---";
        if (speed > 0) {
            double pace;
            if (units == 0) {
                //velocita' in kmh
                pace = TrackerUtils.paceSecPerKm(speed);
                // Speed is shown as a bare number with two decimals and no unit suffix, unlike
                // distance.
                speedString = decimalFormat.format(TrackerUtils.metersPerSecondToKmh(speed));
            } else {
                //velocita' in mph
                pace = TrackerUtils.paceSecPerMile(speed);
                speedString = decimalFormat.format(TrackerUtils.metersPerSecondToMph(speed));
            }
            // Pace in seconds is rounded to whole seconds and multiplied by 1000 before
            // formatDuration, so 312.6 s becomes 313000. A non-positive pace keeps "---" while
            // speed is still shown.
            if (pace > 0) {
                //pace arriva in secondi per km o per mile
                long paceLong = Math.round(pace) * 1000;
                paceString = TrackerUtils.formatDuration(paceLong);
            }
        }
        setValueForType(speedString, "ActualSpeed");
        setValueForType(paceString, "ActualPace");

    }

    /**
     * Same path as setActualSpeedAndPace, but it writes the AverageSpeed and AveragePace cells. At
     * units 0 the speed is shown in km/h with two decimals, and the pace per kilometer is rounded
     * to whole seconds.
     */
    public void setAverageSpeedAndPace(float speed) {
        String speedString = "---";
        String paceString = "---";
        if (speed > 0) {
            double pace;
            if (units == 0) {
                //velocita' in kmh
                pace = TrackerUtils.paceSecPerKm(speed);
                speedString = decimalFormat.format(TrackerUtils.metersPerSecondToKmh(speed));
            } else {
                //velocita' in mph
                pace = TrackerUtils.paceSecPerMile(speed);
                speedString = decimalFormat.format(TrackerUtils.metersPerSecondToMph(speed));
            }
            if (pace > 0) {
                //pace arriva in secondi per km o per mile
                long paceLong = Math.round(pace) * 1000;
                paceString = TrackerUtils.formatDuration(paceLong);
            }
        }
        setValueForType(speedString, "AverageSpeed");
        setValueForType(paceString, "AveragePace");

    }

    /**
     * Shown exactly as given, with no "---" substitution, so the caller decides the text for
     * missing data.
     */
    public void setStepsPerMinute(String stepsPerMinute) {
        setValueForType(stepsPerMinute, "StepsPerMinute");
    }

    public void setSteps(int steps) {
        setValueForType(steps > 0 ? String.valueOf(steps) : "---", "Steps");
    }

    public void setCadence(int cadence) {
        setValueForType(cadence > 0 ? String.valueOf(cadence) : "---", "Cadence");
    }

    public void setAverageCadence(long averageCadence) {
        setValueForType(averageCadence > 0 ? String.valueOf(averageCadence) : "---", "AverageCadence");
    }

    public void setIntervalAverageCadence(long averageCadence) {
        setValueForType(averageCadence > 0 ? String.valueOf(averageCadence) : "---", "IntervalAverageCadence");
    }

    public void setHeartRateHrMax(int heartBeatHrMax) {
        setValueForType(heartBeatHrMax > 0 ? String.valueOf(heartBeatHrMax) : "---", "HeartRateHrMax");
    }

    public void setAverageHeartRateHrMax(int averageHeartBeatHrMax) {
        setValueForType(averageHeartBeatHrMax > 0 ? String.valueOf(averageHeartBeatHrMax) : "---", "AverageHeartRateHrMax");
    }

    public void setIntervalAverageHeartRateHrMax(int intervalAverageHeartBeatHrMax) {
        setValueForType(intervalAverageHeartBeatHrMax > 0 ? String.valueOf(intervalAverageHeartBeatHrMax) : "---",
            "IntervalAverageHeartRateHrMax");
    }

    /**
     * Only exactly 0 maps to "---". Any other value, negative included, goes through
     * formatDuration.
     */
    public void setLapTime(long lapTime) {
        setValueForType(lapTime == 0 ? "---" : TrackerUtils.formatDuration(lapTime), "LapTime");

    }

    /**
     * Each argument is checked on its own: rows must be 1 to 3 and row1fields 1 or 2, otherwise
     * that setting keeps its current value. Visibility and text sizes are then reapplied, and
     * captions and values are left untouched.
     */
    public void setRowLayout(int rows, int row1fields) {
        if (rows > 0 && rows <= 3)
            this.numRows = rows;
        if (row1fields > 0 && row1fields <= 2)
            this.firstRowFields = row1fields;

        applyVisibility();

    }

    public int getNumRows() { return numRows; }
    
    public int getFirstRowFields() { return firstRowFields; }


    /**
     * Restores the default types and layout and rewrites the captions, but leaves the value texts;
     * resetValues clears those separately.
     */
    public void reset() {
        //setto parametri di default
        setDefaults();

        //applico settaggi layout
        applyVisibility();

        refreshLabels();

    }

    /**
     * Applies the same state to all eight cell containers. Null containers, such as after release,
     * are skipped.
     */
    public void setCellsEnabled(boolean enabled) {
        setCellState(enabled, row1Pos1Layout);
        setCellState(enabled, row1Pos2Layout);
        setCellState(enabled, row2Pos1Layout);
        setCellState(enabled, row2Pos2Layout);
        setCellState(enabled, row2Pos3Layout);
        setCellState(enabled, row3Pos1Layout);
        setCellState(enabled, row3Pos2Layout);
        setCellState(enabled, row3Pos3Layout);

    }

    /**
     * Puts "---" in every value view whatever its type, Clock included, until the next setter or
     * updateClock writes it.
     */
    public void resetValues() {
        if (row1Pos1Value!=null)
            row1Pos1Value.setText("---");
        if (row1Pos2Value!=null)
            row1Pos2Value.setText("---");

        if (row2Pos1Value!=null)
            row2Pos1Value.setText("---");
        if (row2Pos2Value!=null)
            row2Pos2Value.setText("---");
        if (row2Pos3Value!=null)
            row2Pos3Value.setText("---");

        if (row3Pos1Value!=null)
            row3Pos1Value.setText("---");
        if (row3Pos2Value!=null)
            row3Pos2Value.setText("---");
        if (row3Pos3Value!=null)
            row3Pos3Value.setText("---");
    }

    /**
     * Enabled cells get the pressed-state background so taps give feedback, and disabled cells get
     * the plain white drawable. A later applyNightModeStyle replaces either background with a flat
     * color, and a later call here replaces that color in turn.
     */
    private void setCellState(boolean enabled, View view) {
        if (view!=null) {
            view.setClickable(enabled);
            view.setFocusable(enabled);
            if (enabled)
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_white_background_pressed));
            else
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.layout_white));
        }
    }


    /**
     * Only firstRowFields equal to 1 hides the second cell of row 1. numRows 1 or 2 hides the rows
     * beyond it, and any other value, including 0 or more than 3, shows all three rows. Text sizes
     * are recomputed at the end because they depend on numRows.
     */
    private void applyVisibility() {
        if (firstRowFields==1) {
            if (row1Pos2Layout!=null)
                row1Pos2Layout.setVisibility(View.GONE);
        }
        else {
            if (row1Pos2Layout!=null)
                row1Pos2Layout.setVisibility(View.VISIBLE);
        }


        if (numRows==1) {
            if (row2Layout!=null)
                row2Layout.setVisibility(View.GONE);
            if (row3Layout!=null)
                row3Layout.setVisibility(View.GONE);
        }
        else if (numRows==2) {
            if (row2Layout!=null)
                row2Layout.setVisibility(View.VISIBLE);
            if (row3Layout!=null)
                row3Layout.setVisibility(View.GONE);
        }
        else {
            if (row2Layout!=null)
                row2Layout.setVisibility(View.VISIBLE);
            if (row3Layout!=null)
                row3Layout.setVisibility(View.VISIBLE);
        }

        applyTextSizes();

    }

    /**
     * Picks a small or a normal size set from integer resources and applies it in sp. Row 1 labels
     * and values get the first pair, and rows 2 and 3 get the second pair. The small set applies
     * only when AppState has a training interval and numRows is 3 or more.
     */
    private void applyTextSizes() {
        AppState appState = AppState.getInstance();
        // While AppState reports a tablet layout, text sizes are left as they are, even after a row
        // count change.
        if (appState.isTablet()) {
            return;
        }

        boolean needSmall = appState.getTrainingInterval() != null && numRows >= 3;
        float dimen1label;
        float dimen2label;
        float dimen1text;
        float dimen2text;

        if (needSmall) {
            // The resources hold whole numbers; multiplying by 1.0f gives the float that
            // setTextSize takes.
            dimen1label = context.getResources().getInteger(R.integer.run_labels1_small) * 1.0f;
            dimen2label = context.getResources().getInteger(R.integer.run_labels2_small) * 1.0f;
            dimen1text = context.getResources().getInteger(R.integer.run_texts1_small) * 1.0f;
            dimen2text = context.getResources().getInteger(R.integer.run_texts2_small) *1.0f;
        }
        else {
            dimen1label = context.getResources().getInteger(R.integer.run_labels1_normal) * 1.0f;
            dimen2label = context.getResources().getInteger(R.integer.run_labels2_normal) * 1.0f;
            dimen1text = context.getResources().getInteger(R.integer.run_texts1_normal) * 1.0f;
            dimen2text = context.getResources().getInteger(R.integer.run_texts2_normal) * 1.0f;
        }

        Log.d(TAG,"update text dimension, need small? "+needSmall + " label1: "+dimen1label + " label2: "+dimen2label + " text1: "+dimen1text +
                " text2: "+dimen2text);
        // Every view is null-checked, so this also runs without effect after release or with a
        // layout missing some cells.
        if (row1Pos1Label!=null)
            row1Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen1label);
        if (row1Pos1Value!=null)
            row1Pos1Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen1text);
        if (row1Pos2Label!=null)
            row1Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen1label);
        if (row1Pos2Value!=null)
            row1Pos2Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen1text);

        if (row2Pos1Label!=null)
            row2Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2label);
        if (row2Pos1Value!=null)
            row2Pos1Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2text);
        if (row2Pos2Label!=null)
            row2Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2label);
        if (row2Pos2Value!=null)
            row2Pos2Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2text);
        if (row2Pos3Label!=null)
            row2Pos3Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2label);
        if (row2Pos3Value!=null)
            row2Pos3Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2text);

        if (row3Pos1Label!=null)
            row3Pos1Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2label);
        if (row3Pos1Value!=null)
            row3Pos1Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2text);

        if (row3Pos2Label!=null)
            row3Pos2Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2label);
        if (row3Pos2Value!=null)
            row3Pos2Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2text);

        if (row3Pos3Label!=null)
            row3Pos3Label.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2label);
        if (row3Pos3Value!=null)
            row3Pos3Value.setTextSize(TypedValue.COMPLEX_UNIT_SP, dimen2text);

    }

    /**
     * Accepts exactly the 21 names for which refreshLabels has a caption and a setter writes a
     * value. Matching is case sensitive, and null is rejected.
     */
    private boolean isValidType(String type) {
        if (type==null)
            return false;

        return type.equals("Time") ||
                type.equals("Distance") ||
                type.equals("Calories") ||
                type.equals("AverageSpeed") ||
                type.equals("ActualSpeed") ||
                type.equals("HeartRate") ||
                type.equals("AveragePace") ||
                type.equals("ActualPace") ||
                type.equals("Clock") ||
                type.equals("Steps") ||
                type.equals("StepsPerMinute") ||
                type.equals("AverageHeartRate") ||
                type.equals("IntervalAverageHeartRate") ||
                type.equals("Altitude") ||
                type.equals("Cadence") ||
                type.equals("AverageCadence") ||
                type.equals("IntervalAverageCadence") ||
                type.equals("HeartRateHrMax") ||
                type.equals("AverageHeartRateHrMax") ||
                type.equals("IntervalAverageHeartRateHrMax") ||
                type.equals("LapTime");
    }

    /**
     * Default grid: Time and Distance in row 1, Calories and the two speeds in row 2, and heart
     * rate with the two paces in row 3. All three rows are shown, with two fields in the first.
     */
    private void setDefaults() {
        row1Pos1Type = "Time";
        row1Pos2Type = "Distance";

        row2Pos1Type = "Calories";
        row2Pos2Type = "AverageSpeed";
        row2Pos3Type = "ActualSpeed";

        row3Pos1Type = "HeartRate";
        row3Pos2Type = "AveragePace";
        row3Pos3Type = "ActualPace";

        numRows = 3;
        firstRowFields = 2;
    }

    /**
     * Looks up every cell, row and text view by id. findViewById gives null for an absent id and
     * the cast keeps it null, which the null checks elsewhere absorb.
     */
    private void bindViews() {
        row1Pos1Label = (TextView) rootView.findViewById(R.id.textViewRow1Pos1Label);
        row1Pos1Value = (TextView) rootView.findViewById(R.id.textViewRow1Pos1);
        row1Pos2Label = (TextView) rootView.findViewById(R.id.textViewRow1Pos2Label);
        row1Pos2Value = (TextView) rootView.findViewById(R.id.textViewRow1Pos2);

        row2Pos1Label = (TextView) rootView.findViewById(R.id.textViewRow2Pos1Label);
        row2Pos1Value = (TextView) rootView.findViewById(R.id.textViewRow2Pos1);
        row2Pos2Label = (TextView) rootView.findViewById(R.id.textViewRow2Pos2Label);
        row2Pos2Value = (TextView) rootView.findViewById(R.id.textViewRow2Pos2);
        row2Pos3Label = (TextView) rootView.findViewById(R.id.textViewRow2Pos3Label);
        row2Pos3Value = (TextView) rootView.findViewById(R.id.textViewRow2Pos3);

        row3Pos1Label = (TextView) rootView.findViewById(R.id.textViewRow3Pos1Label);
        row3Pos1Value = (TextView) rootView.findViewById(R.id.textViewRow3Pos1);
        row3Pos2Label = (TextView) rootView.findViewById(R.id.textViewRow3Pos2Label);
        row3Pos2Value = (TextView) rootView.findViewById(R.id.textViewRow3Pos2);
        row3Pos3Label = (TextView) rootView.findViewById(R.id.textViewRow3Pos3Label);
        row3Pos3Value = (TextView) rootView.findViewById(R.id.textViewRow3Pos3);


        row1Pos1Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow1Pos1);
        row1Pos2Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow1Pos2);
        row2Pos1Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow2Pos1);
        row2Pos2Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow2Pos2);
        row2Pos3Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow2Pos3);
        row3Pos1Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow3Pos1);
        row3Pos2Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow3Pos2);
        row3Pos3Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow3Pos3);
        
        row1Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow1);
        row2Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow2);
        row3Layout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRow3);


        // Captured here, before any night styling has run, so these are the layout's own colors.
        defaultTextColors = row1Pos1Value.getTextColors();
    }


    /**
     * Writes the text to every cell whose type equals the given name, and a type no cell holds
     * changes nothing. For Clock, the two row 1 cells ignore the passed text and show
     * formatClockTime of the current time, while Clock cells in rows 2 and 3 show the passed text.
     */
    private void setValueForType(String value, String type) {
        if (row1Pos1Type!=null && row1Pos1Type.equals(type) && row1Pos1Value!=null) {
            if (type.equals("Clock"))
                row1Pos1Value.setText(TrackerUtils.formatClockTime(context, System.currentTimeMillis()));
            else
                row1Pos1Value.setText(value);
        }

        if (row1Pos2Type!=null && row1Pos2Type.equals(type) && row1Pos2Value!=null) {
            if (type.equals("Clock"))
                row1Pos2Value.setText(TrackerUtils.formatClockTime(context, System.currentTimeMillis()));
            else
                row1Pos2Value.setText(value);
        }

        if (row2Pos1Type!=null && row2Pos1Type.equals(type) && row2Pos1Value!=null) {
            row2Pos1Value.setText(value);
        }

        if (row2Pos2Type!=null && row2Pos2Type.equals(type) && row2Pos2Value!=null) {
            row2Pos2Value.setText(value);
        }

        if (row2Pos3Type!=null && row2Pos3Type.equals(type) && row2Pos3Value!=null) {
            row2Pos3Value.setText(value);
        }

        if (row3Pos1Type!=null && row3Pos1Type.equals(type) && row3Pos1Value!=null) {
            row3Pos1Value.setText(value);
        }

        if (row3Pos2Type!=null && row3Pos2Type.equals(type) && row3Pos2Value!=null) {
            row3Pos2Value.setText(value);
        }

        if (row3Pos3Type!=null && row3Pos3Type.equals(type) && row3Pos3Value!=null) {
            row3Pos3Value.setText(value);
        }

    }

    /**
     * Uses the same matching as setValueForType, but for captions and with no special case.
     */
    private void setLabelForType(String label, String type) {
        if (row1Pos1Type!=null && row1Pos1Type.equals(type) && row1Pos1Label!=null) {
            row1Pos1Label.setText(label);
        }

        if (row1Pos2Type!=null && row1Pos2Type.equals(type) && row1Pos2Label!=null) {
            row1Pos2Label.setText(label);
        }

        if (row2Pos1Type!=null && row2Pos1Type.equals(type) && row2Pos1Label!=null) {
            row2Pos1Label.setText(label);
        }

        if (row2Pos2Type!=null && row2Pos2Type.equals(type) && row2Pos2Label!=null) {
            row2Pos2Label.setText(label);
        }

        if (row2Pos3Type!=null && row2Pos3Type.equals(type) && row2Pos3Label!=null) {
            row2Pos3Label.setText(label);
        }

        if (row3Pos1Type!=null && row3Pos1Type.equals(type) && row3Pos1Label!=null) {
            row3Pos1Label.setText(label);
        }

        if (row3Pos2Type!=null && row3Pos2Type.equals(type) && row3Pos2Label!=null) {
            row3Pos2Label.setText(label);
        }

        if (row3Pos3Type!=null && row3Pos3Type.equals(type) && row3Pos3Label!=null) {
            row3Pos3Label.setText(label);
        }
    }

    /**
     * Drops every view reference so the panel no longer holds the view tree. Context, types and
     * counts are kept, so toJson still works. Afterwards the value and caption writers do nothing.
     * setNightMode must not switch modes, because applyNightModeStyle reads rootView and the cells
     * without null checks.
     */
    public void release() {
        Log.d(TAG, "dispose");
        row1Pos1Label = null;
        row1Pos1Value = null;

        row1Pos2Label = null;
        row1Pos2Value = null;

        row2Pos1Label = null;
        row2Pos1Value = null;

        row2Pos2Label = null;
        row2Pos2Value = null;

        row2Pos3Label = null;
        row2Pos3Value = null;

        row3Pos1Label = null;
        row3Pos1Value = null;

        row3Pos2Label = null;
        row3Pos2Value = null;

        row3Pos3Label = null;
        row3Pos3Value = null;


        row1Pos1Layout = null;
        row1Pos2Layout = null;

        row2Pos1Layout = null;
        row2Pos2Layout = null;
        row2Pos3Layout = null;

        row3Pos1Layout = null;
        row3Pos2Layout = null;
        row3Pos3Layout = null;

        row1Layout = null;
        row2Layout = null;
        row3Layout = null;

        rootView = null;
    }

    /**
     * Writes the same ten keys that parseParams reads. Its string form, passed back to the
     * constructor or update, restores this configuration.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Row1Pos1", row1Pos1Type);
        json.put("Row1Pos2", row1Pos2Type);
        json.put("Row2Pos1", row2Pos1Type);
        json.put("Row2Pos2", row2Pos2Type);
        json.put("Row2Pos3", row2Pos3Type);
        json.put("Row3Pos1", row3Pos1Type);
        json.put("Row3Pos2", row3Pos2Type);
        json.put("Row3Pos3", row3Pos3Type);
        json.put("NumRows", numRows);
        json.put("FirstRowFields", firstRowFields);
        return json;
    }

    /**
     * Returns null instead of throwing when serialization fails, so callers of this and of
     * toString must accept null.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        }
        catch (Exception e) {
            Log.w(TAG,"eccezione serializzazione oggetto come stringa: "+e.getMessage());
            return null;
        }
    }


    /**
     * Restyles only when the mode actually changes. Repeated calls with the same value do nothing,
     * and a first call with false leaves the layout's colors in place.
     */
    public void setNightMode(boolean nightMode) {
        if (nightMode!=this.nightMode) {
            this.nightMode = nightMode;
            applyNightModeStyle();
        }
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /**
     * Looks up the interval widgets from rootView on each call; each is optional and null-checked.
     * rootView, the row containers, the cells and their text views must be bound and not released.
     * Both branches set the same properties, so switching either way fully overwrites the other
     * style.
     */
    private void applyNightModeStyle() {
        LinearLayout linearLayoutRunDetails = (LinearLayout) rootView.findViewById(R.id.linearLayoutRunDetails);
        TextView textViewTitleActualInterval = (TextView) rootView.findViewById(R.id.textViewTitleActualInterval);
        TextView textViewActualIntervalDescription = (TextView) rootView.findViewById(R.id.textViewActualIntervalDescription);
        TextView textViewIntervalRemaining = (TextView) rootView.findViewById(R.id.textViewIntervalRemaining);
        TextView textViewActualIntervalPace = (TextView) rootView.findViewById(R.id.textViewActualIntervalPace);
        TextView textViewTitleNextInterval = (TextView) rootView.findViewById(R.id.textViewTitleNextInterval);
        TextView textViewNextIntervalDescription = (TextView) rootView.findViewById(R.id.textViewNextIntervalDescription);
        LinearLayout linearLayoutIntervalDescription = (LinearLayout) rootView.findViewById(R.id.linearLayoutIntervalDescription);
        LinearLayout linearLayoutActualIntervalTarget = (LinearLayout) rootView.findViewById(R.id.linearLayoutActualIntervalTarget);
        LinearLayout linearLayoutActualIntervalPace = (LinearLayout) rootView.findViewById(R.id.linearLayoutActualIntervalPace);
        View dividerUnscaled = rootView.findViewById(R.id.dividerUnscaled);
        View dividerUnscaledDark = rootView.findViewById(R.id.dividerUnscaledDark);
        View circleSelected = rootView.findViewById(R.id.circleSelected);
        View circleSelectedDark = rootView.findViewById(R.id.circleSelectedDark);

        if (nightMode) {
            Log.d(TAG,"imposto stile night mode");
            //sfondo scuro
            int backgroundColor = ContextCompat.getColor(context, R.color.dark_background);

            int textColor = ContextCompat.getColor(context, R.color.dark_text_color);

            //label
            int labelColor = ContextCompat.getColor(context, R.color.dark_label_color);

            Drawable dividerDrawableVertical = ContextCompat.getDrawable(context, R.drawable.vertical_divider_dark);
            Drawable dividerDrawableHorizontal = ContextCompat.getDrawable(context, R.drawable.horizontal_divider_dark);

            Drawable headerBackgroundDrawable = ContextCompat.getDrawable(context, R.drawable.background_header_dark);
            int textHeaderColor = ContextCompat.getColor(context, R.color.text_header_dark);

            // rootView is a LinearLayout, so this divider sits between the rows. The rows'
            // vertical dividers sit between the cells.
            rootView.setDividerDrawable(dividerDrawableHorizontal);
            rootView.setBackgroundColor(backgroundColor);
            row1Layout.setDividerDrawable(dividerDrawableVertical);
            row2Layout.setDividerDrawable(dividerDrawableVertical);
            row3Layout.setDividerDrawable(dividerDrawableVertical);

            row1Pos1Layout.setBackgroundColor(backgroundColor);
            row1Pos2Layout.setBackgroundColor(backgroundColor);
            row2Pos1Layout.setBackgroundColor(backgroundColor);
            row2Pos2Layout.setBackgroundColor(backgroundColor);
            row2Pos3Layout.setBackgroundColor(backgroundColor);
            row3Pos1Layout.setBackgroundColor(backgroundColor);
            row3Pos2Layout.setBackgroundColor(backgroundColor);
            row3Pos3Layout.setBackgroundColor(backgroundColor);

            row1Pos1Value.setTextColor(textColor);
            row1Pos2Value.setTextColor(textColor);
            row2Pos1Value.setTextColor(textColor);
            row2Pos2Value.setTextColor(textColor);
            row2Pos3Value.setTextColor(textColor);
            row3Pos1Value.setTextColor(textColor);
            row3Pos2Value.setTextColor(textColor);
            row3Pos3Value.setTextColor(textColor);

            row1Pos1Label.setTextColor(labelColor);
            row1Pos2Label.setTextColor(labelColor);
            row2Pos1Label.setTextColor(labelColor);
            row2Pos2Label.setTextColor(labelColor);
            row2Pos3Label.setTextColor(labelColor);
            row3Pos1Label.setTextColor(labelColor);
            row3Pos2Label.setTextColor(labelColor);
            row3Pos3Label.setTextColor(labelColor);



            if (linearLayoutRunDetails!=null) {
                linearLayoutRunDetails.setDividerDrawable(dividerDrawableHorizontal);
                linearLayoutRunDetails.setBackgroundColor(backgroundColor);
            }

            if (linearLayoutIntervalDescription!=null) {
                linearLayoutIntervalDescription.setDividerDrawable(dividerDrawableVertical);
                linearLayoutIntervalDescription.setBackgroundColor(backgroundColor);
            }

            if (linearLayoutActualIntervalTarget!=null) {
                linearLayoutActualIntervalTarget.setDividerDrawable(dividerDrawableHorizontal);
                linearLayoutActualIntervalTarget.setBackgroundColor(backgroundColor);
            }

            if (linearLayoutActualIntervalPace!=null) {
                linearLayoutActualIntervalPace.setDividerDrawable(dividerDrawableHorizontal);
                linearLayoutActualIntervalPace.setBackgroundColor(backgroundColor);
            }

            // Day and night dividers are separate views swapped by visibility rather than
            // recolored. The selected circle below works the same way.
            if (dividerUnscaled!=null)
                dividerUnscaled.setVisibility(View.GONE);

            if (dividerUnscaledDark!=null)
                dividerUnscaledDark.setVisibility(View.VISIBLE);

            if ( textViewTitleActualInterval!=null ) {
                textViewTitleActualInterval.setBackground(headerBackgroundDrawable);
                textViewTitleActualInterval.setTextColor(textHeaderColor);
            }

            if ( textViewActualIntervalDescription!=null) {
                textViewActualIntervalDescription.setTextColor(textColor);
            }


            if (textViewIntervalRemaining!=null) {
                textViewIntervalRemaining.setTextColor(textColor);
            }

            if (textViewActualIntervalPace!=null) {
                textViewActualIntervalPace.setTextColor(textColor);
            }

            if (textViewTitleNextInterval!=null) {
                textViewTitleNextInterval.setBackground(headerBackgroundDrawable);
                textViewTitleNextInterval.setTextColor(textHeaderColor);
            }

            if (textViewNextIntervalDescription!=null) {
                textViewNextIntervalDescription.setTextColor(textColor);
            }

            if (circleSelected!=null)
                circleSelected.setVisibility(View.GONE);

            if (circleSelectedDark!=null)
                circleSelectedDark.setVisibility(View.VISIBLE);



        }
        else {
            Log.d(TAG,"rimuovo stile night mode");
            //sfondo bianco
            int backgroundColor = ContextCompat.getColor(context, R.color.white);

            int labelColor = ContextCompat.getColor(context, R.color.my_grey);
            
            Drawable dividerDrawableVertical = ContextCompat.getDrawable(context, R.drawable.vertical_divider);
            Drawable dividerDrawableHorizontal = ContextCompat.getDrawable(context, R.drawable.horizontal_divider);

            Drawable headerBackgroundDrawable = ContextCompat.getDrawable(context, R.drawable.background_header);
            int textHeaderColor = ContextCompat.getColor(context, R.color.text_header);

            rootView.setDividerDrawable(dividerDrawableHorizontal);
            rootView.setBackgroundColor(backgroundColor);
            row1Layout.setDividerDrawable(dividerDrawableVertical);
            row2Layout.setDividerDrawable(dividerDrawableVertical);
            row3Layout.setDividerDrawable(dividerDrawableVertical);

            row1Pos1Layout.setBackgroundColor(backgroundColor);
            row1Pos2Layout.setBackgroundColor(backgroundColor);
            row2Pos1Layout.setBackgroundColor(backgroundColor);
            row2Pos2Layout.setBackgroundColor(backgroundColor);
            row2Pos3Layout.setBackgroundColor(backgroundColor);
            row3Pos1Layout.setBackgroundColor(backgroundColor);
            row3Pos2Layout.setBackgroundColor(backgroundColor);
            row3Pos3Layout.setBackgroundColor(backgroundColor);

            // Values and interval texts return to the color list captured in bindViews, including
            // any per-state colors the layout defined. Labels get a fixed grey.
            row1Pos1Value.setTextColor(defaultTextColors);
            row1Pos2Value.setTextColor(defaultTextColors);
            row2Pos1Value.setTextColor(defaultTextColors);
            row2Pos2Value.setTextColor(defaultTextColors);
            row2Pos3Value.setTextColor(defaultTextColors);
            row3Pos1Value.setTextColor(defaultTextColors);
            row3Pos2Value.setTextColor(defaultTextColors);
            row3Pos3Value.setTextColor(defaultTextColors);

            row1Pos1Label.setTextColor(labelColor);
            row1Pos2Label.setTextColor(labelColor);
            row2Pos1Label.setTextColor(labelColor);
            row2Pos2Label.setTextColor(labelColor);
            row2Pos3Label.setTextColor(labelColor);
            row3Pos1Label.setTextColor(labelColor);
            row3Pos2Label.setTextColor(labelColor);
            row3Pos3Label.setTextColor(labelColor);


            if (linearLayoutRunDetails!=null) {
                linearLayoutRunDetails.setDividerDrawable(dividerDrawableHorizontal);
                linearLayoutRunDetails.setBackgroundColor(backgroundColor);
            }
            if (linearLayoutIntervalDescription!=null) {
                linearLayoutIntervalDescription.setDividerDrawable(dividerDrawableVertical);
                linearLayoutIntervalDescription.setBackgroundColor(backgroundColor);
            }
            if (linearLayoutActualIntervalTarget!=null) {
                linearLayoutActualIntervalTarget.setDividerDrawable(dividerDrawableHorizontal);
                linearLayoutActualIntervalTarget.setBackgroundColor(backgroundColor);
            }

            if (linearLayoutActualIntervalPace!=null) {
                linearLayoutActualIntervalPace.setDividerDrawable(dividerDrawableHorizontal);
                linearLayoutActualIntervalPace.setBackgroundColor(backgroundColor);
            }

            if (dividerUnscaled!=null)
                dividerUnscaled.setVisibility(View.VISIBLE);

            if (dividerUnscaledDark!=null)
                dividerUnscaledDark.setVisibility(View.GONE);


            if (textViewTitleActualInterval!=null ) {
                textViewTitleActualInterval.setBackground(headerBackgroundDrawable);
                textViewTitleActualInterval.setTextColor(textHeaderColor);
            }

            if ( textViewActualIntervalDescription!=null) {
                textViewActualIntervalDescription.setTextColor(defaultTextColors);
            }


            if (textViewIntervalRemaining!=null) {
                textViewIntervalRemaining.setTextColor(defaultTextColors);
            }

            if (textViewActualIntervalPace!=null) {
                textViewActualIntervalPace.setTextColor(defaultTextColors);
            }

            if (textViewTitleNextInterval!=null) {
                textViewTitleNextInterval.setBackground(headerBackgroundDrawable);
                textViewTitleNextInterval.setTextColor(textHeaderColor);
            }

            if (textViewNextIntervalDescription!=null) {
                textViewNextIntervalDescription.setTextColor(defaultTextColors);
            }

            if (circleSelected!=null)
                circleSelected.setVisibility(View.VISIBLE);

            if (circleSelectedDark!=null)
                circleSelectedDark.setVisibility(View.GONE);

        }

    }

    /**
     * Gives the JSON form, or null when serialization fails.
     */
    @Override
    public String toString() {
        return toJsonString();
    }
}
