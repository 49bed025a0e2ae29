/*
 * Lets the user arrange the live run readout: how many rows it has (1 to 3), how many fields the
 * first row has (1 or 2), and which measurement each of up to eight cells shows. onCreate loads
 * the distance unit and the saved activity parameters from AppPreferences and builds a
 * RunDataPanel over the run layout. It then attaches click listeners that open dialog fragments.
 * Each dialog reports the choice back through getActivity() to a private setter, which updates the
 * panel and refreshes the summary labels. onPause serializes the panel to JSON, stores it in
 * preferences and sets the changed flag in ActivePlanStore, while onResume reloads the distance
 * unit and passes any change to the panel.
 */
package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.RunDataPanel;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;

/**
 * The panel and preferences are created in onCreate and released in onDestroy, so every other
 * method and dialog callback relies on onCreate having run first.
 */
public class CustomizeRunParametersActivity extends BaseRunGpsActivity {
    private static final String logTag = CustomizeRunParametersActivity.class.getName();

    /**
     * Edits are held only in this panel until onPause serializes it, so its state is the single
     * source for what gets saved.
     */
    private RunDataPanel parametersLayout;
    /**
     * Keeps the last loaded distance unit, which onResume compares against a fresh read to detect
     * a change.
     */
    private AppPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_run_parameters_layout);

        configureAds();

        // The run panel is the only section shown here; the details scroll view, dot indicators
        // and unscaled divider are hidden.
        ScrollView runDetailsScroll = (ScrollView) findViewById(R.id.scrollViewRunDetails);
        LinearLayout dotIndicatorsLayout = (LinearLayout) findViewById(R.id.linearLayoutDotIndicators);
        View dividerView = findViewById(R.id.dividerUnscaled);
        LinearLayout runLayout = (LinearLayout) findViewById(R.id.linearLayoutRun);
        runDetailsScroll.setVisibility(View.GONE);
        dotIndicatorsLayout.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        runLayout.setVisibility(View.VISIBLE);

        // Both loads must come before the panel is built, because its constructor receives the
        // unit and the saved parameters read here.
        appPreferences = new AppPreferences(this);
        appPreferences.loadDistanceUnit();
        appPreferences.loadActivityParameters();
        parametersLayout = new RunDataPanel(runLayout, appPreferences.getDistanceUnit(), this, appPreferences.getActivityParameters());
        parametersLayout.setCellsEnabled(true);
        // The summary labels are filled from the panel, so they show the saved configuration
        // before the user changes anything.
        updateRowsText();
        updateFirstRowFieldsText();

        // Clicking the number-of-rows and first-row-fields areas opens the two count dialogs; the
        // eight cell layouts below each open the parameter picker.
        LinearLayout numRowsLayout = (LinearLayout) findViewById(R.id.linearLayoutNumRows);
        LinearLayout firstRowLayout = (LinearLayout) findViewById(R.id.linearLayoutFirstRow);

        // Cell positions are numbered 0 to 7 in reading order: row 1 holds 0 and 1, row 2 holds 2
        // to 4, and row 3 holds 5 to 7. The pos values passed below follow this numbering.
        LinearLayout r1c1Layout = (LinearLayout) findViewById(R.id.linearLayoutRow1Pos1);
        LinearLayout r1c2Layout = (LinearLayout) findViewById(R.id.linearLayoutRow1Pos2);

        LinearLayout r2c1Layout = (LinearLayout) findViewById(R.id.linearLayoutRow2Pos1);
        LinearLayout r2c2Layout = (LinearLayout) findViewById(R.id.linearLayoutRow2Pos2);
        LinearLayout r2c3Layout = (LinearLayout) findViewById(R.id.linearLayoutRow2Pos3);

        LinearLayout r3c1Layout = (LinearLayout) findViewById(R.id.linearLayoutRow3Pos1);
        LinearLayout r3c2Layout = (LinearLayout) findViewById(R.id.linearLayoutRow3Pos2);
        LinearLayout r3c3Layout = (LinearLayout) findViewById(R.id.linearLayoutRow3Pos3);

        numRowsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialogSafely(new NumRowsDialog(), getString(R.string.number_of_rows), CustomizeRunParametersActivity.this);
            }
        });

        firstRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialogSafely(new FirstRowFieldsDialog(), getString(R.string.first_row_fields), CustomizeRunParametersActivity.this);
            }
        });

        r1c1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit is read at click time, so a unit reloaded in onResume is already
                // reflected in the picker's km or mile labels. Values travel as fragment
                // arguments, which the dialog reads back in onCreateDialog and again when an item
                // is tapped.
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                // Position 0 is row 1, first cell; the listeners that follow repeat this pattern
                // with positions 1 to 7.
                b.putInt("Pos", 0);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r1c2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 1);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r2c1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 2);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r2c2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 3);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r2c3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 4);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r3c1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 5);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r3c2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 6);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

        r3c3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlg = new ParameterPickerDialog();
                Bundle b = new Bundle();
                b.putInt("UnityOfDistance", appPreferences.getDistanceUnit());
                b.putInt("Pos", 7);
                dlg.setArguments(b);
                AppUtils.showDialogSafely(dlg, getString(R.string.pick_parameter), CustomizeRunParametersActivity.this);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // gestisce il cambio unità di distanza
        int oldUnityOfDistance = appPreferences.getDistanceUnit();
        // The old unit was captured before this reload so that a change can be detected; the panel
        // is told about the new unit only when the value actually differs.
        appPreferences.loadDistanceUnit();
        if (oldUnityOfDistance != appPreferences.getDistanceUnit()) {
            Log.d(logTag, "unity of distance modificato, vecchio valore: " + oldUnityOfDistance);
            parametersLayout.setUnits(appPreferences.getDistanceUnit());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // persistenza impostazioni parametri di corsa
        try {
            // Saving runs on every pause, even if nothing was edited. The changed flag is set only
            // after the JSON is stored, so if serialization or saving throws, the exception is
            // logged and the flag stays untouched.
            String st = parametersLayout.toJsonString();
            appPreferences.setActivityParameters(st);
            Log.d(logTag, "parametri attività salvati");
            ActivePlanStore.setRunParametersChanged(true);
        } catch (Exception e) {
            Log.w(logTag, "eccezione salvataggio parametri: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");
        // onPause has already run by this point in the lifecycle, so the panel has been saved
        // before it is released.
        parametersLayout.release();
        appPreferences.release();
    }

    /**
     * Only the row count changes here; -1 fills the first-row-fields slot, just as
     * setFirstRowFieldCount passes -1 for the row slot. The label is then refreshed from the panel
     * rather than from num.
     */
    private void setRowCount(int num) {
        parametersLayout.setRowLayout(num, -1);
        updateRowsText();
    }

    private void setFirstRowFieldCount(int num) {
        parametersLayout.setRowLayout(-1, num);
        updateFirstRowFieldsText();
    }

    /**
     * The null check lets this run with layouts that have no rows label; in that case nothing is
     * displayed.
     */
    private void updateRowsText() {
        // aggiornare se presente slot per numero di righe
        TextView tv = (TextView) findViewById(R.id.textViewChosenRows);
        if (null != tv)
            tv.setText(String.valueOf(parametersLayout.getNumRows()));
    }

    private void updateFirstRowFieldsText() {
        // aggiornare se presente slot per numero di campi della prima riga
        TextView tv = (TextView) findViewById(R.id.textViewChosenFirstRowFields);
        if (null != tv)
            tv.setText(String.valueOf(parametersLayout.getFirstRowFields()));
    }

    /**
     * Must stay a public static class so the fragment can be recreated. It reaches the activity
     * only through getActivity().
     */
    public static class NumRowsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The item index maps to a row count as which + 1: tapping "3" gives which = 2, which
            // sets 3 rows.
            final String[] options = new String[]{"1", "2", "3"};

            builder.setTitle(R.string.number_of_rows)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            int numRows = which + 1;
                            // A host that is not this activity makes the cast throw, and a
                            // detached fragment gives a null activity. Both end in the catch
                            // below, which logs the problem and leaves the panel unchanged.
                            try {
                                Log.d(logTag, "numero di righe scelte: " + numRows);
                                // calling the activity
                                CustomizeRunParametersActivity a = (CustomizeRunParametersActivity) getActivity();
                                a.setRowCount(numRows);
                            } catch (Exception e) {
                                Log.w(logTag, "impossibile gestire scelta numero righe: " + e.getMessage());
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class FirstRowFieldsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only 1 or 2 fields are offered for the first row. This matches the two first-row
            // cell positions, 0 and 1.
            final String[] options = new String[]{"1", "2"};

            builder.setTitle(R.string.first_row_fields)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Same mapping as the rows dialog: which = 1 gives 2 fields.
                            int numFields = which + 1;
                            try {
                                Log.d(logTag, "numero di campi scelti: " + numFields);
                                // calling the activity
                                CustomizeRunParametersActivity a = (CustomizeRunParametersActivity) getActivity();
                                a.setFirstRowFieldCount(numFields);
                            } catch (Exception e) {
                                Log.w(logTag, "impossibile gestire scelta numero campi: " + e.getMessage());
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class ParameterPickerDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Without arguments the unit defaults to 0. A value of 0 selects kilometre and metre
            // labels, and any other value selects mile and foot labels.
            int unityOfDistance = 0;
            Bundle b = getArguments();
            if (b != null && b.containsKey("UnityOfDistance")) {
                unityOfDistance = b.getInt("UnityOfDistance");
            }

            // The order of this list is the contract with setRunParameter: each list index equals
            // a switch case there. With 21 items, indices run 0 to 20; for example index 13 is
            // altitude in either unit, and index 20 is lap time.
            ArrayList<String> itemsList = new ArrayList<String>();
            itemsList.add(getString(R.string.activity_time));
            itemsList.add(getString(R.string.activity_distance));
            itemsList.add(getString(R.string.activity_calories));
            itemsList.add(getString(R.string.activity_heartbeat));
            // The unit changes only the wording of these four entries (indices 4 to 7), not their
            // positions, so kilometre and mile variants map to the same parameter types.
            if (unityOfDistance == 0) {
                itemsList.add(getString(R.string.activity_average_speed_km));
                itemsList.add(getString(R.string.activity_actual_speed_km));
                itemsList.add(getString(R.string.activity_average_rate_km));
                itemsList.add(getString(R.string.activity_actual_rate_km));
            } else {
                itemsList.add(getString(R.string.activity_average_speed_mi));
                itemsList.add(getString(R.string.activity_actual_speed_mi));
                itemsList.add(getString(R.string.activity_average_rate_mi));
                itemsList.add(getString(R.string.activity_actual_rate_mi));
            }
            itemsList.add(getString(R.string.activity_clock));
            itemsList.add(getString(R.string.activity_steps));
            itemsList.add(getString(R.string.activity_steps_per_minute));
            itemsList.add(getString(R.string.activity_average_heartbeat));
            itemsList.add(getString(R.string.activity_interval_average_heartbeat));
            if (unityOfDistance == 0) {
                itemsList.add(getString(R.string.graph_altitude_meters));
            } else {
                itemsList.add(getString(R.string.graph_altitude_feet));
            }
            itemsList.add(getString(R.string.actual_cadence));
            itemsList.add(getString(R.string.average_cadence));
            itemsList.add(getString(R.string.interval_average_cadence));
            itemsList.add(getString(R.string.activity_heartbeat_hr_max));
            itemsList.add(getString(R.string.activity_average_heartbeat_hr_max));
            itemsList.add(getString(R.string.activity_interval_average_heartbeat_hr_max));
            itemsList.add(getString(R.string.lap_time));


            builder.setTitle(R.string.pick_parameter)
                    .setItems(itemsList.toArray(new CharSequence[itemsList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the "Pos" argument is missing, pos stays -1 and setRunParameter
                            // returns without changing any cell.
                            int pos = -1;
                            try {
                                Bundle b = getArguments();
                                if (b != null && b.containsKey("Pos")) {
                                    pos = b.getInt("Pos");
                                }
                                Log.d(logTag, "parametro scelto: " + which + " pos: " + pos);
                                CustomizeRunParametersActivity a = (CustomizeRunParametersActivity) getActivity();
                                // which is the index of the tapped item in the list built above,
                                // passed on directly as the parameter index.
                                a.setRunParameter(which, pos);
                            } catch (Exception e) {
                                Log.w(logTag, "impossibile gestire scelta parametro: " + e.getMessage());
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Maps a picker index to a type name and assigns it to one cell of the panel. Out-of-range
     * input is ignored silently. Example: param 6 with pos 3 gives "AveragePace" on row 2,
     * position 2.
     */
    private void setRunParameter(int param, int pos) {
        // Positions outside 0 to 7 and indices outside 0 to 20 return before anything changes.
        // This keeps the final else below limited to pos 7.
        if (pos < 0 || pos > 7)
            return;
        if (param < 0 || param > 20)
            return;
        // Every index that passes the range check has its own case, so this initial value is
        // always overwritten.
        String sType = "Clock";
        switch (param) {
            case 0: // tempo
                sType = "Time";
                break;
            case 1: // distanza
                sType = "Distance";
                break;
            case 2: // calorie
                sType = "Calories";
                break;
            case 3: // heartbeat
                sType = "HeartRate";
                break;
            case 4:
                sType = "AverageSpeed"; // speed_km
                break;
            case 5:
                sType = "ActualSpeed"; // actual_speed_km
                break;
            case 6:
                sType = "AveragePace"; // average_rate_km
                break;
            case 7:
                sType = "ActualPace"; // actual_rate_km
                break;
            case 8:
                sType = "Clock"; // clock
                break;
            case 9: // steps
                sType = "Steps";
                break;
            case 10:
                sType = "StepsPerMinute"; // steps per minute
                break;
            case 11: // average heartbeat
                sType = "AverageHeartRate";
                break;
            case 12: // interval average heartrate
                sType = "IntervalAverageHeartRate";
                break;
            case 13: // altitude
                sType = "Altitude";
                break;
            case 14: // actual cadence
                sType = "Cadence";
                break;
            case 15: // average cadence
                sType = "AverageCadence";
                break;
            case 16: // interval average cadence
                sType = "IntervalAverageCadence";
                break;
            case 17: // instant HR as % of HR max
                sType = "HeartRateHrMax";
                break;
            case 18: // average HR as % of HR max
                sType = "AverageHeartRateHrMax";
                break;
            case 19: // interval average HR as % of HR max
                sType = "IntervalAverageHeartRateHrMax";
                break;
            case 20: // timer between laps
                sType = "LapTime";
                break;
        }
        // Positions follow the reading order used for the cell listeners in onCreate: 0 and 1 are
        // row 1, 2 to 4 are row 2, and 5 to 7 are row 3.
        if (pos == 0) {
            parametersLayout.setRow1Pos1Type(sType);
        } else if (pos == 1) {
            parametersLayout.setRow1Pos2Type(sType);
        } else if (pos == 2) {
            parametersLayout.setRow2Pos1Type(sType);
        } else if (pos == 3) {
            parametersLayout.setRow2Pos2Type(sType);
        } else if (pos == 4) {
            parametersLayout.setRow2Pos3Type(sType);
        } else if (pos == 5) {
            parametersLayout.setRow3Pos1Type(sType);
        } else if (pos == 6) {
            parametersLayout.setRow3Pos2Type(sType);
        } else {
            parametersLayout.setRow3Pos3Type(sType);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_customize_run_parameters, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // After the panel is reset, both labels are read again from the panel, because the row and
        // field counts may have changed. The reset layout is stored by the next onPause like any
        // other edit.
        if (id == R.id.action_reset_defaults) {
            parametersLayout.reset();
            updateRowsText();
            updateFirstRowFieldsText();
            return true;
        }
        // Any other item falls through to the base activity's handling.
        return super.onOptionsItemSelected(item);
    }
}
