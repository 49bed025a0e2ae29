/*
 * Feeds a RecyclerView whose first row is a chart header and whose remaining rows each show one
 * workout period from a list of MapMarker objects. The header's spinners let the user pick the
 * chart's ordinates, abscissa and split size. Each pick updates one of the adapter's
 * selected-value fields and is reported through AnalysisListener. The host sends chart data and
 * compare state back with setGraphData and setCompareState, and each of those rebinds only the
 * header. Period rows turn speed, pace, distance, time and heart rate into the chosen units and
 * paint a value red, and the title red, when it misses the planned TrainingInterval target.
 * Because holders are recycled, each bind resets colors and visibilities before it applies the
 * conditional ones.
 */
package it.brivira.rungpstracker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.ExtraSettings;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model3.MapMarker;
import it.brivira.rungpstracker.utils.VerticalTextView;
import it.brivira.rungpstracker.utils.chart.ChartData;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter per layout di analisi attività.
 * Il layout ha una prima riga con il grafico e di sotto lista di periodi/intervalli
 */
public class WorkoutAnalysisAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag used by every log call in this adapter.
     */
    private static final String TAG = "it.brivira.rungpstracker.a.a";

    /**
     * One period per row after the header. It is never null: the constructor and setPeriods
     * replace null with an empty list. The caller's list is stored itself, not copied, and row
     * position p reads element p - 1.
     */
    private ArrayList<MapMarker> periods;
    /**
     * Planned workout, which may be null. It feeds hasRestInterval and the list of planned
     * intervals, repetitions, warm-up and cool-down shown in the header.
     */
    private final TrainingDetails workout;
    private final Context context;
    /**
     * Chooses the indoor period layout and holder fields, and in the header chooses the indoor
     * ordinate spinner instead of the full spinner row.
     */
    private final boolean indoor;
    /**
     * Unit code: 0 selects kilometres and meters; any other value selects miles and feet for
     * labels, conversions and split option suffixes.
     */
    private final int distanceUnit;
    private final String headerTitle;
    /**
     * When false, the ordinate options at indices 3 and 4 and the ordinate1 option at index 2 are
     * left out of the spinners. Spinner positions then no longer equal option codes, and the
     * listeners shift them back.
     */
    private boolean hasExtraOrdinates;
    /**
     * When true, the heart-rate options (ordinate index 5, ordinate1 index 3) are offered. It also
     * makes isOrdinateVisible true whatever the activity type.
     */
    private boolean hasHeartRate;
    /**
     * Read only by isOrdinateVisible, where the values 2 and 4 hide the chart controls unless
     * heart rate is available.
     */
    private int activityType;
    /**
     * Header state: 0 shows only the loading text; any other value builds the chart, spinners and
     * interval sections.
     */
    private int loadState;
    /**
     * These hold option codes, not spinner positions. selectedOrdinate and selectedOrdinate1 index
     * the full graph_ordinate_options and graph_ordinate1_options arrays, so they stay stable when
     * options are filtered out. The others index the abscissa, distance split and time split
     * arrays directly.
     */
    private int selectedOrdinate, selectedOrdinate1, selectedAbscissa, selectedSplit, selectedSplitTime;
    private String compareDescription;
    /**
     * The compare button is shown only while this is above 0. A click on the button sets it to -1,
     * so the next header bind hides the button.
     */
    private long compareTime;
    /**
     * compareEnabled allows the compare button for ordinate 3, and compareFlag allows it for
     * ordinate 5. Both start false and change only through setCompareState.
     */
    private boolean compareEnabled;
    private boolean compareFlag;
    /**
     * Receives every spinner change and the compare clear. It may be null, and every call site
     * checks it first, so events before setListener are dropped after the adapter's own field is
     * updated.
     */
    private AnalysisListener listener;
    /**
     * Stays null until setGraphData supplies it. While null, the header binds its spinners but
     * leaves the chart contents as they were.
     */
    private ChartData graphData;

    public void setListener(AnalysisListener listener) {
        this.listener = listener;
    }

    public TrainingDetails getWorkout() {
        return this.workout;
    }

    /**
     * Returns true when the workout is null or when any of its intervals has rhythm code 6; the
     * loop stops at the first match. A true result switches the header to split analysis, and a
     * false result switches it to the planned-period list.
     */
    public boolean hasRestInterval() {
        boolean ret = workout == null;
        if (workout != null) {
            for (TrainingInterval interval : workout.getIntervals()) {
                //6: ritmo di riposo
                if (interval.getRhythm() == 6) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Holds the header views. The spinner and button listeners are attached once in
     * onCreateViewHolder and stay bound to this holder, while onBindViewHolder only changes
     * visibility, adapters, selections and chart data.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final Button compareButton;
        public final TextView splitUnits;
        public final Spinner ordinateSpinner;
        public final Spinner ordinate1Spinner;
        public final Spinner abscissaSpinner;
        public final Spinner ordinateIndoorSpinner;
        public final TextView compareDescription;
        public final TextView title;
        public final TextView loadingText;
        public final LinearLayout spinnersLayout, indoorSpinnersLayout, splitLayout, trainingPeriodsLayout;
        public final TextView intervalsTitle;
        public final LineChart lineChart;
        public final VerticalTextView graphEndLabel, graphStartLabel;
        public final PieChart pieChart;
        public final TextView graphBottomLabel;
        public final Spinner splitTimeSpinner, splitSpinner;
        public final ConstraintLayout lineChartContainer;

        public HeaderViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.textViewTitle);
            loadingText = v.findViewById(R.id.textViewLoading);
            spinnersLayout = v.findViewById(R.id.linearLayoutSpinners);
            indoorSpinnersLayout = v.findViewById(R.id.linearLayoutSpinnersIndoor);
            ordinateSpinner = v.findViewById(R.id.ordinate_spinner);
            ordinate1Spinner = v.findViewById(R.id.ordinate1_spinner);
            abscissaSpinner = v.findViewById(R.id.abscissa_spinner);
            ordinateIndoorSpinner = v.findViewById(R.id.ordinate_spinner_indoor);
            compareDescription = v.findViewById(R.id.textViewCompareDescription);
            compareButton = v.findViewById(R.id.button_compare);
            intervalsTitle = v.findViewById(R.id.textViewTitleIntervals);
            trainingPeriodsLayout = v.findViewById(R.id.linearLayoutTrainingPeriods);
            splitLayout = v.findViewById(R.id.linearLayoutSplit);
            splitUnits = v.findViewById(R.id.textViewSplitUnits);
            splitSpinner = v.findViewById(R.id.split_spinner);
            splitTimeSpinner = v.findViewById(R.id.split_spinner_time);
            graphStartLabel = v.findViewById(R.id.graphLabelStart);
            lineChart = v.findViewById(R.id.lineChart);
            graphEndLabel = v.findViewById(R.id.graphLabelEnd);
            graphBottomLabel = v.findViewById(R.id.graphLabelBottom);
            lineChartContainer = v.findViewById(R.id.lineChartLayoutContainer);
            pieChart = v.findViewById(R.id.pieChart);
        }
    }

    /**
     * Holds the views of a period row. Fields with the Label suffix receive the numeric values and
     * the others receive captions, for example maxSpeed gets the unit caption and maxSpeedLabel
     * gets the number.
     */
    public static class PeriodViewHolder extends RecyclerView.ViewHolder {
        public final TextView title, maxSpeedLabel, averageSpeedLabel, maxAverageSpeedLabel;
        public final TextView maxSpeed, averageSpeed, maxAverageSpeed, distanceDetails, dropDetails, paceDetails, time;
        public final TextView distance, cadence, pace;
        public final TextView timeDetails, caloriesDetails, heartRateDetails, stepsDetails, cadenceDetails;
        public final TextView calories, averageHeartRate, steps;
        public final View dividerCadence, dividerTime, dividerCalories, dividerDistance, dividerPace, dividerSpeed, dividerSteps;

        public PeriodViewHolder(View v, boolean indoor) {
            super(v);
            title = v.findViewById(R.id.textViewTitle);
            timeDetails = v.findViewById(R.id.textViewTimeDetails);
            caloriesDetails = v.findViewById(R.id.textViewCaloriesDetails);
            heartRateDetails = v.findViewById(R.id.textViewAverageHeartRateDetails);
            time = v.findViewById(R.id.textViewTime);
            dividerTime = v.findViewById(R.id.dividerTime);
            calories = v.findViewById(R.id.textViewCalories);
            dividerCalories = v.findViewById(R.id.dividerCalories);
            averageHeartRate = v.findViewById(R.id.textViewAverageHeartRate);
            steps = v.findViewById(R.id.textViewSteps);
            stepsDetails = v.findViewById(R.id.textViewStepsDetails);
            dividerSteps = v.findViewById(R.id.dividerSteps);
            cadence = v.findViewById(R.id.textViewCadence);
            cadenceDetails = v.findViewById(R.id.textViewCadenceDetails);
            dividerCadence = v.findViewById(R.id.dividerCadence);
            // The indoor layout is bound without max speed, max average speed, distance or climb
            // views, so those fields are null. The bind code either checks them for null or
            // reaches them only when the adapter is not indoor.
            if (indoor) {
                maxSpeed = null;
                maxSpeedLabel = null;
                averageSpeed = v.findViewById(R.id.textViewAverageSpeed);
                averageSpeedLabel = v.findViewById(R.id.textViewAverageSpeedLabel);
                maxAverageSpeed = null;
                maxAverageSpeedLabel = null;
                dropDetails = null;
                distanceDetails = null;
                pace = v.findViewById(R.id.textViewPace);
                paceDetails = v.findViewById(R.id.textViewPaceDetails);
                dividerDistance = null;
                distance = null;
                dividerPace = v.findViewById(R.id.dividerPace);
                dividerSpeed = v.findViewById(R.id.dividerSpeed);
            } else {
                maxSpeed = v.findViewById(R.id.textViewMaxSpeed);
                maxSpeedLabel = v.findViewById(R.id.textViewMaxSpeedLabel);
                maxAverageSpeed = v.findViewById(R.id.textViewMaxAverageSpeed);
                maxAverageSpeedLabel = v.findViewById(R.id.textViewMaxAverageSpeedLabel);
                averageSpeed = v.findViewById(R.id.textViewAverageSpeed);
                averageSpeedLabel = v.findViewById(R.id.textViewAverageSpeedLabel);
                dropDetails = v.findViewById(R.id.textViewDropDetails);
                distanceDetails = v.findViewById(R.id.textViewDistanceDetails);
                pace = v.findViewById(R.id.textViewPace);
                paceDetails = v.findViewById(R.id.textViewPaceDetails);
                dividerDistance = v.findViewById(R.id.dividerDistance);
                distance = v.findViewById(R.id.textViewDistance);
                dividerPace = v.findViewById(R.id.dividerPace);
                dividerSpeed = v.findViewById(R.id.dividerSpeed);
            }
        }
    }

    /**
     * Stores the chart and the selection state the host computed and rebinds only the header row
     * through notifyItemChanged(0). The period rows are untouched, so calling this often does not
     * rebuild the whole list.
     */
    public void setGraphData(ChartData chartData, int loadState, boolean hasExtraOrdinates, int selectedOrdinate, int selectedOrdinate1, int selectedAbscissa, boolean hasHeartRate) {
        this.graphData = chartData;
        this.loadState = loadState;
        this.hasExtraOrdinates = hasExtraOrdinates;
        this.selectedOrdinate = selectedOrdinate;
        this.selectedOrdinate1 = selectedOrdinate1;
        this.selectedAbscissa = selectedAbscissa;
        this.hasHeartRate = hasHeartRate;
        notifyItemChanged(getHeaderPosition());
    }

    /**
     * Replaces the compare state and rebinds the header. Unlike the constructor, the description
     * is stored as given, null included; the bind handles null and empty alike through
     * TextUtils.isEmpty.
     */
    public void setCompareState(String description, boolean compareEnabled, long compareTime, boolean compareFlag) {
        this.compareDescription = description;
        this.compareEnabled = compareEnabled;
        this.compareTime = compareTime;
        this.compareFlag = compareFlag;
        notifyItemChanged(getHeaderPosition());
    }

    /**
     * Replaces the whole period list and rebinds every row, header included, because the row count
     * is periods.size() + 1 and changes with the list.
     */
    public void setPeriods(ArrayList<MapMarker> periods) {
        if (periods == null) {
            this.periods = new ArrayList<>();
        } else {
            this.periods = periods;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Copies the initial selections and settings. Listener, graph data and both compare switches
     * start unset, so the header shows no chart contents and no compare button until setGraphData
     * and setCompareState are called.
     */
    public WorkoutAnalysisAdapter(ArrayList<MapMarker> periods, int distanceUnit, boolean isIndoor, int loadState, String headerTitle, int selectedOrdinate, boolean hasExtraOrdinates, long compareTime, String description, TrainingDetails workout, int selectedSplit, Context context, int selectedOrdinate1, int selectedAbscissa, int selectedSplitTime, int activityType, boolean hasHeartRate) {
        this.distanceUnit = distanceUnit;
        this.context = context;
        this.indoor = isIndoor;
        if (periods == null) {
            this.periods = new ArrayList<>();
        } else {
            this.periods = periods;
        }
        this.loadState = loadState;
        this.headerTitle = headerTitle;
        this.selectedOrdinate = selectedOrdinate;
        this.selectedOrdinate1 = selectedOrdinate1;
        this.selectedAbscissa = selectedAbscissa;
        this.selectedSplit = selectedSplit;
        this.activityType = activityType;
        this.selectedSplitTime = selectedSplitTime;
        this.hasExtraOrdinates = hasExtraOrdinates;
        this.compareTime = compareTime;
        this.hasHeartRate = hasHeartRate;
        // An empty or null description is kept as "", so later checks never see null from this
        // path.
        if (TextUtils.isEmpty(description)) {
            compareDescription = "";
        } else {
            compareDescription = description;
        }
        this.workout = workout;
        this.listener = null;
        this.compareEnabled = false;
        this.graphData = null;
        this.compareFlag = false;
    }

    /**
     * Row 0 is the header (type 0); every other row is a period (type 1). onCreateViewHolder
     * branches on these two values.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == getHeaderPosition()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The header is created once per holder. Here its listeners and the fixed spinner adapters are
     * attached and both charts are styled, leaving onBindViewHolder only the state-dependent
     * parts. Period rows pick the indoor or outdoor layout from the adapter's indoor flag.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View v = li.inflate(R.layout.analyze_workout_header, parent, false);
            final HeaderViewHolder holder = new HeaderViewHolder(v);
            // The indoor spinner lists only ordinates 3, 4 and 5 (or 5 alone without extra
            // ordinates), so its position is turned back into an ordinate code before it is
            // compared and reported.
            holder.ordinateIndoorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                    // Example: with extra ordinates, position 1 gives code 4. Without them, the
                    // list holds only the heart-rate entry, so position 0 gives 0 + 3 + 2 = 5.
                    int ordinate = position + 3;
                    if (!hasExtraOrdinates) {
                        //vuol dire che dovrebbe partire da 5
                        ordinate += 2;
                    }
                    // Spinners report their selection again after setAdapter and setSelection
                    // during a bind. This comparison keeps those restores from calling the
                    // listener a second time.
                    if (ordinate != selectedOrdinate) {
                        selectedOrdinate = ordinate;
                        if (listener != null) {
                            listener.onOrdinateSelected(selectedOrdinate);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.d(TAG, "no ordinate indoor selected");
                }
            });
            // The main ordinate spinner. Its list always starts with codes 0 to 2, followed by 3
            // and 4 when extra ordinates exist, and 5 when heart rate exists.
            holder.ordinateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d(TAG, "item ordinate selected, position: " + position + " id: " + id);
                    // Without extra ordinates the list is 0, 1, 2, 5, so position 3 becomes code
                    // 5. Positions 0 to 2 are already codes. With extra ordinates each position
                    // equals its code.
                    if (position > 2 && !hasExtraOrdinates) {
                        position += 2;
                    }
                    if (position != selectedOrdinate) {
                        selectedOrdinate = position;

                        // Shown right away, without waiting for a rebind: codes 2 and 4 hide the
                        // second ordinate spinner, and code 4 also hides the abscissa spinner.
                        // onBindViewHolder repeats the same rules so a recycled header matches.
                        if (selectedOrdinate == 2 || selectedOrdinate == 4) {
                            holder.ordinate1Spinner.setVisibility(View.GONE);
                        } else {
                            holder.ordinate1Spinner.setVisibility(View.VISIBLE);
                        }
                        if (selectedOrdinate == 4) {
                            holder.abscissaSpinner.setVisibility(View.GONE);
                        } else {
                            holder.abscissaSpinner.setVisibility(View.VISIBLE);
                        }


                        if (listener != null) {
                            listener.onOrdinateSelected(selectedOrdinate);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.d(TAG, "no ordinate selected");
                }
            });
            // The second ordinate list is 0 and 1, plus 2 with extra ordinates and 3 with heart
            // rate. Without extra ordinates, position 2 is the heart-rate entry and is turned into
            // code 3.
            holder.ordinate1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d(TAG, "item ordinate1 selected, position: " + position + " id: " + id);
                    if (position == 2 && !hasExtraOrdinates) {
                        position++;
                    }
                    if (position != selectedOrdinate1) {
                        selectedOrdinate1 = position;
                        if (listener != null) {
                            listener.onOrdinate1Selected(selectedOrdinate1);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.d(TAG, "no ordinate1 selected");
                }
            });
            // The abscissa list is never filtered, so the position is the code. Code 0 makes the
            // header show distance splits, and any other value shows time splits.
            holder.abscissaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.d(TAG, "item abscissa selected, position: " + position + " id: " + id);
                    if (position != selectedAbscissa) {
                        selectedAbscissa = position;
                        if (listener != null) {
                            listener.onAbscissaSelected(selectedAbscissa);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.d(TAG, "no abscissa selected");
                }
            });
            // The cleared time is stored before the listener is told. The host is expected to
            // rebind, and the next bind then hides the button because compareTime is no longer
            // positive.
            holder.compareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compareTime = -1;
                    if (listener != null) {
                        listener.onCompareCleared();
                    }
                }
            });
            // Each distance split option gets the km or mi abbreviation for the adapter's unit;
            // the option text is otherwise kept as it is. The list is built once per header
            // holder, since distanceUnit is final.
            List<String> splitOptions = new ArrayList<>();
            String[] splitOptionsStr = context.getResources().getStringArray(R.array.distance_split_options);
            for (int i = 0; i < splitOptionsStr.length; i++) {
                String split = splitOptionsStr[i];
                if (distanceUnit == 0) {
                    split = split + " " + context.getString(R.string.km_abbreviation);
                } else {
                    split = split + " " + context.getString(R.string.mi_abbreviation);
                }
                splitOptions.add(split);
            }
            ArrayAdapter<String> splitAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, splitOptions);
            splitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.splitSpinner.setAdapter(splitAdapter);

            // The stored split index is restored only if it fits the list; otherwise the spinner
            // keeps its first item and a warning is logged.
            if (splitOptions.size() > selectedSplit) {
                holder.splitSpinner.setSelection(selectedSplit);
            } else {
                Log.w(TAG, "impossibile impostare selected split, dimensione lista: " + splitOptions.size() + " selectedSplit: " + selectedSplit);
            }
            holder.splitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                    Log.d(TAG, "item split selected, position: " + position + " id: " + id);
                    if (position != selectedSplit) {
                        selectedSplit = position;
                        if (listener != null) {
                            listener.onSplitSelected(selectedSplit);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.d(TAG, "no split selected");
                }
            });

            // The time split options are used unchanged from resources, with no unit suffix.
            ArrayAdapter<String> splitAdapterTime = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item,
                context.getResources().getStringArray(R.array.time_split_options)
            );
            splitAdapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.splitTimeSpinner.setAdapter(splitAdapterTime);

            // A stored index outside the list makes setSelection throw. The exception is caught
            // and logged so header creation continues with the default selection.
            try {
                holder.splitTimeSpinner.setSelection(selectedSplitTime);
            } catch (Exception ex) {
                Log.w(TAG, "impossibile ripristinare selezione, selected splitTime: " + selectedSplitTime);
            }
            holder.splitTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                    Log.d(TAG, "item split time selected, position: " + position + " id: " + id);
                    if (position != selectedSplitTime) {
                        selectedSplitTime = position;
                        if (listener != null) {
                            listener.onSplitTimeSelected(selectedSplitTime);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.d(TAG, "no split time selected");
                }
            });

            // Line chart style set once per header holder: no description, dragging, scaling and
            // pinch zoom on, X axis at the bottom, grid color shared by all axes, no right-axis
            // grid. Each axis gets its own color for text and line and 12-sp labels.
            holder.lineChart.getDescription().setEnabled(false);
            holder.lineChart.setTouchEnabled(true);
            holder.lineChart.setDragDecelerationFrictionCoef(0.9f);

            holder.lineChart.setDragEnabled(true);
            holder.lineChart.setScaleEnabled(true);
            holder.lineChart.setDrawGridBackground(false);
            holder.lineChart.setPinchZoom(true);
            holder.lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            holder.lineChart.getAxisRight().setDrawGridLines(false);
            holder.lineChart.getAxisLeft().setGridColor(ContextCompat.getColor(context, R.color.graph_default_color));
            holder.lineChart.getXAxis().setGridColor(ContextCompat.getColor(context, R.color.graph_default_color));
            holder.lineChart.getAxisRight().setGridColor(ContextCompat.getColor(context, R.color.graph_default_color));
            //colore limiti asse X
            holder.lineChart.getXAxis().setTextColor(ContextCompat.getColor(context, R.color.graph_color_blue));
            //colore limiti asse Y sinistra (default)
            holder.lineChart.getAxisLeft().setTextColor(ContextCompat.getColor(context, R.color.graph_color_red));
            //colore limiti asse Y destra
            holder.lineChart.getAxisRight().setTextColor(ContextCompat.getColor(context, R.color.graph_color_green));
            //colore linea asse X
            holder.lineChart.getXAxis().setAxisLineColor(ContextCompat.getColor(context, R.color.graph_color_blue));
            //colore linea asse Y sinistra
            holder.lineChart.getAxisLeft().setAxisLineColor(ContextCompat.getColor(context, R.color.graph_color_red));
            //colore linea asse Y destra
            holder.lineChart.getAxisRight().setAxisLineColor(ContextCompat.getColor(context, R.color.graph_color_green));
            //testi etichette asse X
            holder.lineChart.getXAxis().setTextSize(12f);
            //testi etichette asse y sinistra
            holder.lineChart.getAxisLeft().setTextSize(12f);
            //testi etichette asse y destra
            holder.lineChart.getAxisRight().setTextSize(12f);

            holder.lineChart.getAxisLeft().setXOffset(1f);
            holder.lineChart.getAxisRight().setXOffset(1f);

            // The pie chart shows values as percentages, with no hole, no center text and no
            // rotation, and the extra offsets leave room around the slices. Tapping a slice
            // highlights it.
            holder.pieChart.setUsePercentValues(true);
            holder.pieChart.getDescription().setEnabled(false);

            holder.pieChart.setDragDecelerationFrictionCoef(0.95f);
            holder.pieChart.setExtraOffsets(32.f,14.f,32.f,14.f);
            holder.pieChart.setDrawCenterText(false);
            holder.pieChart.setDrawHoleEnabled(false);
            holder.pieChart.setRotationAngle(0.f);
            holder.pieChart.setRotationEnabled(false);
            holder.pieChart.setHighlightPerTapEnabled(true);


            // Slice labels are turned off, so slices are named only through the legend configured
            // in onBindViewHolder.
            holder.pieChart.setDrawEntryLabels(false);
            holder.pieChart.setEntryLabelColor(ContextCompat.getColor(context, R.color.black));

            return holder;
        } else {
            // Indoor rows use their own layout, and the same flag is given to the holder so it
            // looks up only the views that layout contains.
            View v;
            if (indoor) {
                v = li.inflate(R.layout.workout_period_indoor, parent, false);
            } else {
                v = li.inflate(R.layout.workout_period, parent, false);
            }
            return new PeriodViewHolder(v, this.indoor);
        }
    }

    /**
     * Period rows convert the marker's numbers for display and compare them against the planned
     * interval. Header rows apply loading state, spinner content, chart data and the compare
     * button. Each branch sets colors, typefaces and visibilities in both directions because
     * holders are reused for other positions.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PeriodViewHolder) {
            PeriodViewHolder vh = (PeriodViewHolder) holder;
            // Row p shows period p - 1 because row 0 is the header. A stale position beyond the
            // list only logs a warning.
            int realPosition = position - 1;//tolgo l'header
            if (periods != null && periods.size() > realPosition) {
                MapMarker period = periods.get(realPosition);
                String periodText = period.getLabel();
                // The duration is in ms, and getDistance(distanceUnit) is the distance in meters.
                // The time, distance and speed shown flags decide whether those rows show.
                long duration = period.getDuration();
                float distance = period.getDistance(distanceUnit);
                int caloriesBurned = period.getCalories();
                int averageHeartRate = period.getAverageHeartRate();
                boolean timeAtt = period.isTimeShown();
                boolean distanceAtt = period.isDistanceShown();
                boolean speedAtt = period.isSpeedShown();
                boolean dropPeriod = period.isDropped();
                // The interval is the planned one. It may be null, and every interval check
                // below skips when it is. hasProfile tells whether the period has data.
                TrainingInterval interval = period.getInterval();
                float maxSpeed = period.getMaxSpeed();
                float maxAverageSpeed = period.getMaxAverageSpeed();
                boolean hasData = period.hasProfile();
                // The speed stays 0 when the duration is 0, which avoids dividing by zero.
                // Example: 5000 m over 1,500,000 ms gives 1000 × 5000 / 1,500,000 ≈ 3.33 m/s.
                float speed = 0;
                if (duration != 0) {
                    speed = 1000f * distance / (duration * 1f);//m/s
                }
                boolean maxSpeedWasReset = false;
                // A peak below the period average is treated as unusable. Example: an average of
                // 3.33 m/s with a stored max of 3.0 sets the max to 0, and the flag later makes
                // the label show the not-enough-positions text instead of "---".
                if (speed > maxSpeed) {
                    Log.w(TAG, "max speed: " + maxSpeed + " inferiore a media: " + speed + " la reimposto a zero");
                    maxSpeed = 0;
                    maxSpeedWasReset = true;
                }
                // The best rolling average cannot be below the whole-period average, so it is
                // raised to the average. Example: 3.0 becomes 3.33.
                if (speed > maxAverageSpeed) {
                    Log.w(TAG, "average speed: " + speed + " max average speed: " + maxAverageSpeed + " reimposto!");
                    maxAverageSpeed = speed;
                }
                // The peak is raised to the best rolling average when that is higher, unless the
                // peak was zeroed above. Example: a max of 4.0 and a best average of 4.5 make the
                // max 4.5.
                if (maxSpeed > 0 && maxAverageSpeed > 0 && maxAverageSpeed > maxSpeed) {
                    Log.d(TAG, "reimposto max_speed: " + maxSpeed + " in base a max_average_speed: " + maxAverageSpeed);
                    maxSpeed = maxAverageSpeed;
                }
                // Each flag turns false when its value misses the planned interval. Any false
                // flag, or a dropped period, paints the title red.
                boolean allGoodSpeed = true;
                boolean allGoodDistance = true;
                boolean allGoodTime = true;
                boolean allGoodHeartRate = true;
                // The climb and the descent are formatted once and printed unchanged in both unit
                // branches; only the meters or feet label differs.
                String strPositiveElevation = TrackerUtils.formatDecimal(period.getElevationGain(), false);
                String strNegativeElevation = TrackerUtils.formatDecimal(period.getElevationLoss(), false);
                // These two value labels exist only outdoors. A zero max or zero average shows
                // "---"; otherwise the m/s value is converted to km/h or mph for the unit.
                if (vh.maxSpeedLabel != null) {
                    if (maxSpeed == 0 || speed == 0) {
                        if (maxSpeedWasReset) {
                            vh.maxSpeedLabel.setText(R.string.not_enough_gps_positions);
                        } else {
                            vh.maxSpeedLabel.setText("---");
                        }
                    } else if (distanceUnit == 0) {
                        float maxSpeedKmh = TrackerUtils.metersPerSecondToKmh(maxSpeed);
                        vh.maxSpeedLabel.setText(TrackerUtils.formatDecimal(maxSpeedKmh, false));
                    } else {
                        float maxSpeedMi = TrackerUtils.metersPerSecondToMph(maxSpeed);
                        vh.maxSpeedLabel.setText(TrackerUtils.formatDecimal(maxSpeedMi, false));
                    }
                }
                if (vh.maxAverageSpeedLabel != null) {
                    if (maxAverageSpeed == 0) {
                        vh.maxAverageSpeedLabel.setText("---");
                    } else if (distanceUnit == 0) {
                        float maxAverageSpeedKmh = TrackerUtils.metersPerSecondToKmh(maxAverageSpeed);
                        vh.maxAverageSpeedLabel.setText(TrackerUtils.formatDecimal(maxAverageSpeedKmh, false));
                    } else {
                        float maxAverageSpeedMi = TrackerUtils.metersPerSecondToMph(maxAverageSpeed);
                        vh.maxAverageSpeedLabel.setText(TrackerUtils.formatDecimal(maxAverageSpeedMi, false));
                    }
                }
                // An indoor period without profile data gets no speed, pace or distance text. Its
                // speed and pace rows are hidden further down.
                if (indoor && !hasData) {
                    //niente
                } else if (distanceUnit == 0) {
                    // The max speed captions exist only outdoors, so they are null-checked; the
                    // average speed and pace views exist in both layouts.
                    if (vh.maxSpeed != null) {
                        vh.maxSpeed.setText(R.string.activity_max_speed_km);
                    }
                    if (vh.maxAverageSpeed != null) {
                        vh.maxAverageSpeed.setText(R.string.activity_max_average_speed_km);
                    }
                    vh.averageSpeed.setText(R.string.activity_average_speed_km);
                    vh.pace.setText(R.string.activity_average_rate_km);
                    // Resets the red, white and bold highlight a recycled holder may still carry
                    // from another period before this period is checked.
                    vh.averageSpeedLabel.setBackgroundColor(ContextCompat.getColor(context, android.R.color
                        .transparent));
                    vh.averageSpeedLabel.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                    vh.paceDetails.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    vh.paceDetails.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                    vh.paceDetails.setTypeface(null, Typeface.NORMAL);
                    vh.averageSpeedLabel.setTypeface(null, Typeface.NORMAL);
                    if (speed == 0) {
                        vh.averageSpeedLabel.setText("---");
                        vh.paceDetails.setText("---");
                    } else {
                        // The pace is shown as a duration: the seconds per km are rounded and
                        // multiplied by 1000 for formatDuration. Example: 3.33 m/s gives about 300
                        // s/km, shown as 300,000 ms. With a custom-pace interval target of 280 s,
                        // 300 > 280 turns both labels red.
                        float paceSecKm = TrackerUtils.paceSecPerKm(speed);
                        vh.averageSpeedLabel.setText(TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToKmh(speed), false));
                        vh.paceDetails.setText(TrackerUtils.formatDuration(Math.round(paceSecKm) * 1000L));
                        //4: ritmo con passo personalizzato
                        if(interval != null && interval.getRhythm() == 4 && paceSecKm > interval.getCustomRhythmTotalSeconds()) {
                            vh.averageSpeedLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                            vh.averageSpeedLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                            vh.paceDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                            vh.paceDetails.setTextColor(ContextCompat.getColor(context, R.color.white));
                            vh.paceDetails.setTypeface(null, Typeface.BOLD);
                            vh.averageSpeedLabel.setTypeface(null, Typeface.BOLD);
                            allGoodSpeed = false;
                        }
                    }
                    // Distance and climb views exist only in the outdoor holder, so this block is
                    // skipped indoors even though the speed rows above were filled.
                    if (!indoor) {
                        if (distance == 0) {
                            vh.distanceDetails.setText("---");
                            vh.dropDetails.setText("---");
                        } else {
                            // The meters are divided by 1000 for the km text. Example: 980 m gives
                            // 0.98 km, which is also the value checked against the planned
                            // distance below.
                            double distanceKm = distance / 1000d;
                            vh.distanceDetails.setText(TrackerUtils.formatDecimal(distanceKm, false) + " " + context.getString(R.string.km_abbreviation));
                            vh.dropDetails.setText(String.format("%s %s %s, %s %s %s", context.getString(R.string.climb), strPositiveElevation, context.getString(R.string.meters), context.getString(R.string.downhill), strNegativeElevation, context.getString(R.string.meters)));
                            vh.distanceDetails.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                            vh.distanceDetails.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                            vh.distanceDetails.setTypeface(null, Typeface.NORMAL);
                            //tipi di intervallo a distanza
                            if (interval != null && (interval.getType() == 0 || interval.getType() == 2)) {
                                // Only for interval types 0 and 2. Example: 0.98 km against a
                                // planned 1.0 km is short, so the distance is painted red and
                                // allGoodDistance turns false. A distance equal to the plan
                                // passes.
                                if (distanceKm < interval.getDistance()) {
                                    vh.distanceDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                                    vh.distanceDetails.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    vh.distanceDetails.setTypeface(null, Typeface.BOLD);
                                    allGoodDistance = false;
                                }
                            }
                        }
                    }
                } else {
                    if (vh.maxSpeed != null) {
                        vh.maxSpeed.setText(R.string.activity_max_speed_mi);
                    }
                    if (vh.maxAverageSpeed != null) {
                        vh.maxAverageSpeed.setText(R.string.activity_max_average_speed_mi);
                    }
                    vh.averageSpeed.setText(R.string.activity_average_speed_mi);
                    vh.pace.setText(R.string.activity_average_rate_mi);
                    // The mile branch mirrors the km branch: captions, highlight reset, then speed
                    // in mph and pace in seconds per mile, checked against the same custom-pace
                    // target.
                    vh.averageSpeedLabel.setBackgroundColor(ContextCompat.getColor(context, android.R.color
                        .transparent));
                    vh.averageSpeedLabel.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                    vh.paceDetails.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    vh.paceDetails.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                    vh.paceDetails.setTypeface(null, Typeface.NORMAL);
                    vh.averageSpeedLabel.setTypeface(null, Typeface.NORMAL);

                    if (speed == 0) {
                        vh.averageSpeedLabel.setText("---");
                        vh.paceDetails.setText("---");
                    } else {
                        float paceSecMi = TrackerUtils.paceSecPerMile(speed);
                        vh.averageSpeedLabel.setText(TrackerUtils.formatDecimal(TrackerUtils.metersPerSecondToMph(speed), false));
                        vh.paceDetails.setText(TrackerUtils.formatDuration(Math.round(paceSecMi) * 1000L));
                        if(interval != null && interval.getRhythm() == 4 && paceSecMi > interval.getCustomRhythmTotalSeconds()) {
                            vh.averageSpeedLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                            vh.averageSpeedLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
                            vh.paceDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                            vh.paceDetails.setTextColor(ContextCompat.getColor(context, R.color.white));
                            vh.paceDetails.setTypeface(null, Typeface.BOLD);
                            vh.averageSpeedLabel.setTypeface(null, Typeface.BOLD);
                            allGoodSpeed = false;
                        }
                    }
                    if (!indoor) {
                        // Here the distance highlight is reset before the zero check, so a zero
                        // distance also clears a stale red from a recycled holder.
                        vh.distanceDetails.setBackgroundColor(ContextCompat.getColor(context, android.R.color
                            .transparent));
                        vh.distanceDetails.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                        vh.distanceDetails.setTypeface(null, Typeface.NORMAL);
                        if (distance == 0) {
                            vh.distanceDetails.setText("---");
                            vh.dropDetails.setText("---");
                        } else {
                            // The distance is converted to miles, and that mile value is what gets
                            // compared with the interval distance below.
                            double distanceMi = TrackerUtils.metersToMiles(distance);
                            vh.dropDetails.setText(String.format("%s %s %s, %s %s %s", context.getString(R.string.climb),
                                    strPositiveElevation, context.getString(R.string.feet), context.getString(R.string.downhill), strNegativeElevation, context.getString(R.string.feet)));
                            vh.distanceDetails.setText(TrackerUtils.formatDecimal(distanceMi, false) + " " + context.getString(R.string.mi_abbreviation));
                            if (interval != null && (interval.getType() == 0 || interval.getType() == 2)) {
                                if (distanceMi < interval.getDistance()) {
                                    vh.distanceDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                                    vh.distanceDetails.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    vh.distanceDetails.setTypeface(null, Typeface.BOLD);
                                    allGoodDistance = false;
                                }
                            }
                        }
                    }
                }
                // A zero calorie count shows "---". For periods with profile data, the calorie row
                // is hidden entirely further down.
                if (caloriesBurned == 0) {
                    vh.caloriesDetails.setText("---");
                } else {
                    vh.caloriesDetails.setText(String.valueOf(caloriesBurned));
                }
                // Clears any earlier red highlight on the time value before the interval-time
                // check.
                vh.timeDetails.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                vh.timeDetails.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                vh.timeDetails.setTypeface(null, Typeface.NORMAL);
                if (duration == 0) {
                    vh.timeDetails.setText("---");
                } else {
                    // The second argument passes hasData, so the formatted elapsed time depends on
                    // whether the period has profile data.
                    String strTime = TrackerUtils.formatElapsed(duration, hasData);
                    // The timestamp is appended only when it exceeds the active duration by more
                    // than 3000 ms, hiding small differences. Example: 600,000 ms active with a
                    // timestamp of 660,000 shows both; a timestamp of 602,000 does not.
                    if (hasData && period.getTimestamp() > 0 && period.getTimestamp() > duration + 3000) {
                        strTime += " / " + TrackerUtils.formatElapsed(period.getTimestamp(), false);
                    }
                    vh.timeDetails.setText(strTime);
                    //1: intervallo a tempo
                    if (interval != null && interval.getType() == 1) {
                        // The duration is truncated to whole seconds before the check. Example:
                        // 590,500 ms gives 590, which is below a 600-second target, so the time
                        // turns red.
                        if ((int) (duration / 1000) < interval.getTotalSeconds()) {
                            vh.timeDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                            vh.timeDetails.setTextColor(ContextCompat.getColor(context, R.color.white));
                            vh.timeDetails.setTypeface(null, Typeface.BOLD);
                            allGoodTime = false;
                        }
                    }
                }
                // Resets the heart-rate highlight, since only the zone check below can set it
                // again.
                vh.heartRateDetails.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                vh.heartRateDetails.setTextColor(ContextCompat.getColor(context, R.color.my_grey));
                vh.heartRateDetails.setTypeface(null, Typeface.NORMAL);
                // An average of 30 or below counts as no reading: it shows "---", and for periods
                // with data the row is hidden below.
                if (averageHeartRate > 30) {
                    String strHeartRate = String.valueOf(averageHeartRate);
                    // Zone limits come from the interval's extra settings. Without settings the
                    // value is printed alone and never flagged.
                    if (interval != null && interval.getExtraSettings() != null) {
                        //true se non dentro zona, false altrimenti
                        boolean wrongZone = false;
                        ExtraSettings settings = interval.getExtraSettings();
                        int zone = interval.getHeartRateZone();
                        // Zones 1 to 3 accept an average between two consecutive limits, both ends
                        // included, and print that range. Example: in zone 2 with limits 130 and
                        // 150, an average of 142 shows "142 (130-150)" and passes, while 125 is
                        // flagged. Zone 4 needs at least the top limit and zone 0 at most the
                        // lowest. Other zone values print no range.
                        if (zone == 1) {
                            strHeartRate += String.format(" (%s-%s)", String.valueOf(settings.getHeartRateEasyMax()), String.valueOf(settings.getFatBurningMax()));
                            if (averageHeartRate < settings.getHeartRateEasyMax() || averageHeartRate > settings.getFatBurningMax()) {
                                wrongZone = true;
                            }
                        } else if (zone == 2) {
                            strHeartRate += String.format(" (%s-%s)", String.valueOf(settings.getFatBurningMax()), String.valueOf(settings.getAerobicMax()));
                            if (averageHeartRate < settings.getFatBurningMax() || averageHeartRate > settings.getAerobicMax()) {
                                wrongZone = true;
                            }
                        } else if (zone == 3) {
                            strHeartRate += String.format(" (%s-%s)", String.valueOf(settings.getAerobicMax()), String.valueOf(settings.getAnaerobicMax()));
                            if (averageHeartRate < settings.getAerobicMax() || averageHeartRate > settings.getAnaerobicMax()) {
                                wrongZone = true;
                            }
                        } else if (zone == 4) {
                            strHeartRate += String.format(" (>=%s)", String.valueOf(settings.getAnaerobicMax()));
                            if (averageHeartRate < settings.getAnaerobicMax()) {
                                wrongZone = true;
                            }
                        } else if (zone == 0) {
                            strHeartRate += String.format(" (<=%s)", String.valueOf(settings.getHeartRateEasyMax()));
                            if (averageHeartRate > settings.getHeartRateEasyMax()) {
                                wrongZone = true;
                            }
                        }
                        // A heart rate outside the zone clears allGoodHeartRate, which paints the
                        // value red below and the title red later.
                        if (wrongZone) {
                            allGoodHeartRate = false;
                        }
                    }
                    vh.heartRateDetails.setText(strHeartRate);
                    if (!allGoodHeartRate) {
                        vh.heartRateDetails.setBackgroundColor(ContextCompat.getColor(context, R.color.my_red));
                        vh.heartRateDetails.setTextColor(ContextCompat.getColor(context, R.color.white));
                        vh.heartRateDetails.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    vh.heartRateDetails.setText("---");
                }
                // The time row follows the period's time flag. For periods with data, the divider
                // may be changed again just below.
                if (!timeAtt) {
                    vh.time.setVisibility(View.GONE);
                    vh.timeDetails.setVisibility(View.GONE);
                    vh.dividerTime.setVisibility(View.GONE);
                } else {
                    vh.time.setVisibility(View.VISIBLE);
                    vh.timeDetails.setVisibility(View.VISIBLE);
                    vh.dividerTime.setVisibility(View.VISIBLE);
                }
                // Only periods with profile data hide their calorie and heart-rate rows on empty
                // values. Periods without data keep whatever visibility those views already have.
                if (hasData) {
                    if (caloriesBurned == 0) {
                        vh.calories.setVisibility(View.GONE);
                        vh.caloriesDetails.setVisibility(View.GONE);
                        vh.dividerCalories.setVisibility(View.GONE);
                    } else {
                        vh.calories.setVisibility(View.VISIBLE);
                        vh.caloriesDetails.setVisibility(View.VISIBLE);
                        vh.dividerCalories.setVisibility(View.VISIBLE);
                    }
                    if (averageHeartRate <= 30) {
                        vh.averageHeartRate.setVisibility(View.GONE);
                        vh.heartRateDetails.setVisibility(View.GONE);
                    } else {
                        vh.averageHeartRate.setVisibility(View.VISIBLE);
                        vh.heartRateDetails.setVisibility(View.VISIBLE);
                    }
                    // For periods with data, the time divider is kept only when some row follows
                    // it: calories, heart rate or speed.
                    if (caloriesBurned != 0 || averageHeartRate > 30 || speedAtt) {
                        vh.dividerTime.setVisibility(View.VISIBLE);
                    } else {
                        vh.dividerTime.setVisibility(View.GONE);
                    }
                }
                //metto velocità media o passo
                if (indoor && !hasData) {
                    if (indoor) {
                        vh.pace.setVisibility(View.GONE);
                        vh.paceDetails.setVisibility(View.GONE);
                        vh.dividerPace.setVisibility(View.GONE);
                        vh.averageSpeed.setVisibility(View.GONE);
                        vh.averageSpeedLabel.setVisibility(View.GONE);
                        vh.dividerSpeed.setVisibility(View.GONE);
                    }
                } else {
                    // Outdoors the distance row follows the distance flag. Indoors there are no
                    // distance views, so nothing is done.
                    if (!indoor) {
                        if (!distanceAtt) {
                            vh.distance.setVisibility(View.GONE);
                            vh.distanceDetails.setVisibility(View.GONE);
                            vh.dividerDistance.setVisibility(View.GONE);
                        } else {
                            vh.distance.setVisibility(View.VISIBLE);
                            vh.distanceDetails.setVisibility(View.VISIBLE);
                            vh.dividerDistance.setVisibility(View.VISIBLE);
                        }
                    }
                    // When speed is not shown, pace is always hidden, but the average speed row is
                    // hidden only for periods with data; without data its visibility is left as it
                    // was.
                    if (!speedAtt) {
                        vh.pace.setVisibility(View.GONE);
                        vh.paceDetails.setVisibility(View.GONE);
                        vh.dividerPace.setVisibility(View.GONE);
                        if (hasData) {
                            vh.averageSpeed.setVisibility(View.GONE);
                            vh.averageSpeedLabel.setVisibility(View.GONE);
                            vh.dividerSpeed.setVisibility(View.GONE);
                        }
                    } else {
                        vh.pace.setVisibility(View.VISIBLE);
                        vh.paceDetails.setVisibility(View.VISIBLE);
                        if (hasData) {
                            vh.averageSpeed.setVisibility(View.VISIBLE);
                            vh.averageSpeedLabel.setVisibility(View.VISIBLE);
                            vh.dividerSpeed.setVisibility(View.VISIBLE);
                            // The pace divider is kept only when a calorie or heart-rate row
                            // follows, so the last visible row has no divider under it.
                            if (caloriesBurned != 0 || averageHeartRate > 30)
                                vh.dividerPace.setVisibility(View.VISIBLE);
                            else
                                vh.dividerPace.setVisibility(View.GONE);
                        } else {
                            vh.dividerPace.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Red marks a dropped period or any failed check on distance, time, pace or heart
                // rate. Green means every check that applied passed.
                if (dropPeriod || !allGoodDistance || !allGoodTime || !allGoodSpeed || !allGoodHeartRate) {
                    vh.title.setBackgroundResource(R.drawable.layout_red);
                } else {
                    vh.title.setBackgroundResource(R.drawable.layout_green);
                }
                vh.title.setText(periodText);
                // With a positive per-minute rate the steps text combines the count and the rate
                // through the steps_details format. A zero rate, such as one from a zero duration,
                // falls back to the plain count.
                if (period.getSteps() > 0) {
                    String strSteps;
                    float stepsPerMinute = TrackerUtils.ratePerMinute(period.getSteps(), duration);
                    if (stepsPerMinute > 0) {
                        strSteps = context.getString(R.string.steps_details, String.valueOf(period.getSteps()), TrackerUtils.formatRatePerMinute(period.getSteps(), duration));
                    } else {
                        strSteps = String.valueOf(period.getSteps());
                    }

                    vh.stepsDetails.setText(strSteps);
                    vh.steps.setVisibility(View.VISIBLE);
                    vh.stepsDetails.setVisibility(View.VISIBLE);
                    vh.dividerSteps.setVisibility(View.VISIBLE);
                } else {
                    vh.steps.setVisibility(View.GONE);
                    vh.stepsDetails.setVisibility(View.GONE);
                    vh.dividerSteps.setVisibility(View.GONE);
                }
                // The cadence row appears only when the value is above 0, and it is printed as a
                // plain number with no unit.
                if (period.getCadence() > 0) {
                    vh.cadenceDetails.setText(String.valueOf(period.getCadence()));
                    vh.cadence.setVisibility(View.VISIBLE);
                    vh.cadenceDetails.setVisibility(View.VISIBLE);
                    vh.dividerCadence.setVisibility(View.VISIBLE);
                } else {
                    vh.cadence.setVisibility(View.GONE);
                    vh.cadenceDetails.setVisibility(View.GONE);
                    vh.dividerCadence.setVisibility(View.GONE);
                }

            } else {
                // Logged and left unbound when the period list has become shorter than the row
                // count the RecyclerView still uses.
                Log.w(TAG, "no activity period at position: " + position);
            }
        } else if (holder instanceof HeaderViewHolder && position == getHeaderPosition()) {
            // The header bind. Every view touched here is set explicitly in each branch so a
            // recycled header never keeps state from an earlier bind.
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            // An empty or null title collapses the title view so it takes no space.
            if (TextUtils.isEmpty(headerTitle)) {
                vh.title.setText("");
                vh.title.setVisibility(View.GONE);
            } else {
                vh.title.setText(headerTitle);
                vh.title.setVisibility(View.VISIBLE);
            }
            //0: dati in caricamento
            if (loadState == 0) {
                // While loading, everything but the loading text is hidden. The spinners and
                // charts are not bound until a later bind with a nonzero loadState.
                vh.loadingText.setVisibility(View.VISIBLE);
                vh.spinnersLayout.setVisibility(View.GONE);
                vh.indoorSpinnersLayout.setVisibility(View.GONE);
                vh.compareButton.setVisibility(View.GONE);
                vh.lineChartContainer.setVisibility(View.GONE);
                vh.pieChart.setVisibility(View.GONE);
                vh.intervalsTitle.setVisibility(View.GONE);
                vh.trainingPeriodsLayout.setVisibility(View.GONE);
                vh.splitLayout.setVisibility(View.GONE);
            } else {//ready
                // From here on, visibility is settled in a fixed order: ordinate controls, split
                // or planned-period sections, spinner contents, chart data, and last the compare
                // button.
                vh.loadingText.setVisibility(View.GONE);
                vh.intervalsTitle.setVisibility(View.VISIBLE);

                // When false, the charts and the secondary spinners are hidden, and later steps
                // skip showing the charts.
                boolean ordinateEnabled = isOrdinateVisible();
                if (ordinateEnabled) {
                    // Code 4 starts with the pie chart and the others with the line chart. Once
                    // graphData is set, its own pie or line choice below decides the final
                    // visibility.
                    if (selectedOrdinate == 4) {
                        vh.lineChartContainer.setVisibility(View.GONE);
                        vh.pieChart.setVisibility(View.VISIBLE);
                    } else {
                        vh.lineChartContainer.setVisibility(View.VISIBLE);
                        vh.pieChart.setVisibility(View.GONE);
                    }
                    if (selectedOrdinate == 4 || selectedOrdinate == 2) {
                        vh.ordinate1Spinner.setVisibility(View.GONE);
                    } else {
                        vh.ordinate1Spinner.setVisibility(View.VISIBLE);
                    }
                    if (selectedOrdinate == 4) {
                        vh.abscissaSpinner.setVisibility(View.GONE);
                    } else {
                        vh.abscissaSpinner.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.lineChartContainer.setVisibility(View.GONE);
                    vh.pieChart.setVisibility(View.GONE);
                    vh.ordinate1Spinner.setVisibility(View.GONE);
                    vh.abscissaSpinner.setVisibility(View.GONE);
                }
                // A true result shows the split spinners and hides the planned-period list. A
                // false result does the reverse.
                if (hasRestInterval()) {
                    // Indoor rows always use time splits, because the distance split spinner is
                    // hidden.
                    if (indoor) {
                        if (ordinateEnabled) {
                            vh.spinnersLayout.setVisibility(View.GONE);
                            vh.indoorSpinnersLayout.setVisibility(View.VISIBLE);
                        } else {
                            vh.spinnersLayout.setVisibility(View.GONE);
                            vh.indoorSpinnersLayout.setVisibility(View.GONE);
                        }
                        vh.intervalsTitle.setText(R.string.workout_time_analysis);
                        vh.trainingPeriodsLayout.setVisibility(View.GONE);
                        vh.splitSpinner.setVisibility(View.GONE);
                        vh.splitTimeSpinner.setVisibility(View.VISIBLE);
                        vh.splitLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Outdoors the full spinner row is always shown in this branch. The
                        // abscissa code decides whether the title and split spinner refer to
                        // distance or time.
                        vh.indoorSpinnersLayout.setVisibility(View.GONE);
                        vh.spinnersLayout.setVisibility(View.VISIBLE);
                        //0: ascissa a distanza
                        if (selectedAbscissa == 0) {
                            vh.intervalsTitle.setText(R.string.workout_distance_analysis);
                            vh.splitSpinner.setVisibility(View.VISIBLE);
                            vh.splitTimeSpinner.setVisibility(View.GONE);
                        } else {
                            vh.intervalsTitle.setText(R.string.workout_time_analysis);
                            vh.splitSpinner.setVisibility(View.GONE);
                            vh.splitTimeSpinner.setVisibility(View.VISIBLE);
                        }
                        vh.trainingPeriodsLayout.setVisibility(View.GONE);
                        vh.splitLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    //niente splitLayout
                    vh.intervalsTitle.setText(R.string.workout_periods_analysis);
                    vh.splitLayout.setVisibility(View.GONE);
                    // A null workout leaves the planned-period list as it was. hasRestInterval
                    // returns true for a null workout, though, so this branch is not reached with
                    // null.
                    if (workout != null) {
                        if (workout.getRepetitions() > 1) {
                            // Rows from a previous bind are removed first; otherwise each rebind
                            // would add the intervals again.
                            vh.trainingPeriodsLayout.removeAllViews();
                            vh.trainingPeriodsLayout.setVisibility(View.VISIBLE);
                            LayoutInflater inflater = LayoutInflater.from(context);
                            // One row per planned interval, using the interval's own stats text in
                            // the adapter's unit.
                            for (TrainingInterval interval : workout.getIntervals()) {
                                View v = inflater.inflate(R.layout.workout_interval_details, null);
                                TextView textViewIntervalText = v.findViewById(R.id.textViewIntervalText);
                                textViewIntervalText.setText(interval.statsText(context, distanceUnit, true, false));
                                vh.trainingPeriodsLayout.addView(v);
                            }
                            // The repetitions row follows the intervals, then optional warm-up and
                            // cool-down rows. Dividers are hidden so that the last row added never
                            // has one.
                            String strReps = context.getString(R.string.training_repetitions) + ": " + workout.getRepetitions();
                            View v = inflater.inflate(R.layout.workout_interval_details, null);
                            TextView textViewIntervalText = v.findViewById(R.id.textViewIntervalText);
                            textViewIntervalText.setText(strReps);
                            // Example: with warm-up 0 and cool-down 0, the repetitions row is last
                            // and loses its divider. With warm-up 5 and cool-down 0, the warm-up
                            // row is last and loses it instead.
                            if (workout.getWarmUp() == 0 && workout.getCoolDown() == 0) {
                                v.findViewById(R.id.divider).setVisibility(View.GONE);
                            }
                            vh.trainingPeriodsLayout.addView(v);

                            if (workout.getWarmUp() > 0) {
                                View vWarmUp = inflater.inflate(R.layout.workout_interval_details, null);
                                TextView textViewWarmUp = vWarmUp.findViewById(R.id.textViewIntervalText);
                                textViewWarmUp.setText(context.getString(R.string.stats_warm_up, String.valueOf(workout.getWarmUp())));
                                if (workout.getCoolDown() == 0) {
                                    vWarmUp.findViewById(R.id.divider).setVisibility(View.GONE);
                                }
                                vh.trainingPeriodsLayout.addView(vWarmUp);
                            }
                            if (workout.getCoolDown() > 0) {
                                View vCoolDown = inflater.inflate(R.layout.workout_interval_details, null);
                                TextView textViewCoolDown = vCoolDown.findViewById(R.id.textViewIntervalText);
                                textViewCoolDown.setText(context.getString(R.string.stats_cool_down, String.valueOf(workout.getCoolDown())));
                                vCoolDown.findViewById(R.id.divider).setVisibility(View.GONE);
                                vh.trainingPeriodsLayout.addView(vCoolDown);
                            }
                        } else {
                            vh.trainingPeriodsLayout.setVisibility(View.GONE);
                        }
                    }
                    // In the planned-period branch the ordinate spinners follow isOrdinateVisible.
                    // Indoors they use the reduced indoor spinner.
                    if (indoor) {
                        vh.spinnersLayout.setVisibility(View.GONE);
                        if (ordinateEnabled) {
                            vh.indoorSpinnersLayout.setVisibility(View.VISIBLE);
                        } else {
                            vh.indoorSpinnersLayout.setVisibility(View.GONE);
                        }
                    } else {
                        if (ordinateEnabled) {
                            vh.spinnersLayout.setVisibility(View.VISIBLE);
                        } else {
                            vh.spinnersLayout.setVisibility(View.GONE);
                        }
                        vh.indoorSpinnersLayout.setVisibility(View.GONE);
                    }
                }

                // Spinner contents are rebuilt only for the layout that ended up visible. Reading
                // visibility here keeps this step in line with the branches above.
                if (vh.indoorSpinnersLayout.getVisibility() == View.VISIBLE) {
                    List<String> ordinateOptions = new ArrayList<>();
                    String[] ordinateOptionsStr = context.getResources().getStringArray(R.array.graph_ordinate_options);

                    for (int i = 0; i < ordinateOptionsStr.length; i++) {
                        // The indoor list keeps indices 3 and 4 only with extra ordinates, and
                        // index 5 only with heart rate. Example: without extra ordinates but with
                        // heart rate, the list has the single entry for index 5.
                        if ((i > 2 && i < 5 && hasExtraOrdinates) || (i == 5 && hasHeartRate)) {
                            ordinateOptions.add(ordinateOptionsStr[i]);
                        }
                    }

                    ArrayAdapter<String> ordinateAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ordinateOptions);
                    ordinateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    vh.ordinateIndoorSpinner.setAdapter(ordinateAdapter);

                    // With extra ordinates, position equals code minus 3, so code 4 selects
                    // position 1. Without them, the only entry is heart rate, at position 0.
                    if (hasExtraOrdinates) {
                        if (ordinateOptions.size() > selectedOrdinate - 3) {
                            vh.ordinateIndoorSpinner.setSelection(selectedOrdinate - 3);
                        } else {
                            Log.w(TAG, "impossibile ripristinare selezione indoor, ordinateOptionsSize: " + ordinateOptions.size() + " selectedOrdinate: " + selectedOrdinate);
                        }
                    } else if (hasHeartRate) {
                        if (ordinateOptions.size() > 0) {
                            vh.ordinateIndoorSpinner.setSelection(0);
                        } else {
                            Log.w(TAG, "impossibile ripristinare selezione indoor senza heartrate, ordinateOptionsSize: " + ordinateOptions.size() + " selectedOrdinate: " + selectedOrdinate);
                        }
                    }


                }

                // The full spinner always offers indices 0 to 2. The position-to-code shifts must
                // match the ones in the listeners in onCreateViewHolder.
                if (vh.spinnersLayout.getVisibility() == View.VISIBLE) {
                    List<String> ordinateOptions = new ArrayList<>();
                    String[] ordinateOptionsStr = context.getResources().getStringArray(R.array.graph_ordinate_options);

                    for (int i = 0; i < ordinateOptionsStr.length; i++) {
                        // Example: with heart rate but no extra ordinates, the list is 0, 1, 2, 5,
                        // so index 5 sits at position 3.
                        if (i <= 2 || (i > 2 && i < 5 && hasExtraOrdinates) || (i == 5 && hasHeartRate)) {
                            ordinateOptions.add(ordinateOptionsStr[i]);
                        }
                    }

                    ArrayAdapter<String> ordinateAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ordinateOptions);
                    ordinateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    vh.ordinateSpinner.setAdapter(ordinateAdapter);

                    // Turns the stored code back into a position: code 5 becomes position 3 when
                    // indices 3 and 4 are absent. Other codes are used unchanged, and a code that
                    // does not fit is only logged.
                    if (hasHeartRate && !hasExtraOrdinates) {
                        int pos = selectedOrdinate;
                        if (pos == 5) {
                            pos = 3;
                        }
                        if (ordinateOptions.size() > pos) {
                            vh.ordinateSpinner.setSelection(pos);
                        } else {
                            Log.w(TAG, "impossibile ripristinare selezione senza heart rate, ordinateOptionsSize: " + ordinateOptions.size() + " selectedOrdinate: " + pos + " original selected ordinate: " + selectedOrdinate);
                        }
                    } else {
                        // With extra ordinates, or without heart rate, the remaining entries keep
                        // their original order from index 0, so the code is used as the position.
                        if (ordinateOptions.size() > selectedOrdinate) {
                            vh.ordinateSpinner.setSelection(selectedOrdinate);
                        } else {
                            Log.w(TAG, "impossibile ripristinare selezione, ordinateOptionsSize: " + ordinateOptions.size() + " selectedOrdinate: " + selectedOrdinate);
                        }
                    }


                    // The abscissa options are unfiltered. A stored index outside them throws,
                    // which is caught and logged.
                    ArrayAdapter<String> abscissaAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.graph_abscissa_options));
                    abscissaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    vh.abscissaSpinner.setAdapter(abscissaAdapter);
                    try {
                        vh.abscissaSpinner.setSelection(selectedAbscissa);
                    } catch (Exception ex) {
                        Log.w(TAG, "impossibile ripristinare selezione, selected abscissa: " + selectedAbscissa);
                    }

                    // The second ordinate list is always 0 and 1, then 2 with extra ordinates and
                    // 3 with heart rate.
                    List<String> ordinateOptions1 = new ArrayList<>();
                    String[] ordinateOptionsStr1 = context.getResources().getStringArray(R.array.graph_ordinate1_options);

                    for (int i = 0; i < ordinateOptionsStr1.length; i++) {
                        if (i <= 1 || (i == 2 && hasExtraOrdinates) || (i == 3 && hasHeartRate)) {
                            ordinateOptions1.add(ordinateOptionsStr1[i]);
                        }
                    }
                    ArrayAdapter<String> ordinateAdapter1 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ordinateOptions1);
                    ordinateAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    vh.ordinate1Spinner.setAdapter(ordinateAdapter1);
                    // With heart rate but no extra ordinates, code 3 sits at position 2, so it is
                    // shifted down before setSelection.
                    if (hasHeartRate && !hasExtraOrdinates) {
                        int pos = selectedOrdinate1;
                        if (pos == 3) {
                            pos = 2;
                        }
                        if (ordinateOptions1.size() > pos) {
                            vh.ordinate1Spinner.setSelection(pos);
                        } else {
                            Log.w(TAG, "impossibile ripristinare selezione, ordinate1OptionsSize: " + ordinateOptions1.size() + " selectedOrdinate1: " + pos + " original selected ordinate1: " + selectedOrdinate1);
                        }
                    } else {
                        if (ordinateOptions1.size() > selectedOrdinate1) {
                            vh.ordinate1Spinner.setSelection(selectedOrdinate1);
                        } else {
                            Log.w(TAG, "impossibile ripristinare selezione, ordinate1OptionsSize: " + ordinateOptions1.size() + " selectedOrdinate1: " + selectedOrdinate1);
                        }
                    }
                }

                // Chart contents are applied only once data exists. Its pie or line choice
                // overrides the container visibility set from selectedOrdinate earlier, but only
                // while ordinates are visible.
                if (graphData != null) {
                    // The legend is set up on each bind for a pie chart: below the chart,
                    // left-aligned, wrapping, with small spacing and 11-sp text.
                    if (graphData.isPieChart() && ordinateEnabled) {
                        vh.pieChart.setVisibility(View.VISIBLE);
                        vh.lineChartContainer.setVisibility(View.GONE);
                        Legend legend = vh.pieChart.getLegend();
                        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
                        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                        legend.setWordWrapEnabled(true);
                        legend.setDrawInside(false);
                        legend.setXEntrySpace(5f);
                        legend.setYEntrySpace(2f);
                        legend.setYOffset(5f);
                        legend.setTextSize(11f);
                        legend.setEnabled(true);
                        // Clearing the highlight before setData keeps a slice chosen in earlier
                        // data from staying marked on the new data, and the Y animation redraws
                        // the pie.
                        vh.pieChart.highlightValues(null);
                        vh.pieChart.setData(graphData.getPieData());
                        vh.pieChart.animateY(1000, Easing.EasingOption.EaseInOutQuad);
                    } else {
                        vh.pieChart.setVisibility(View.GONE);
                    }

                    // For a line chart the legend is hidden. The side labels and the bottom label
                    // carry the titles and units instead.
                    if(!graphData.isPieChart() && ordinateEnabled) {
                        vh.lineChartContainer.setVisibility(View.VISIBLE);
                        Legend l = vh.lineChart.getLegend();
                        l.setEnabled(false);
                        // Axis values on the left go through the primary formatter. Each of the
                        // following bounds and granularities uses -1 to mean that the chart's own
                        // automatic setting applies.
                        vh.lineChart.getAxisLeft().setValueFormatter(graphData.getPrimaryFormatter());
                        //-1: valore non impostato
                        if(graphData.getXAxisGranularity() == -1f) {
                            vh.lineChart.getXAxis().setGranularityEnabled(false);
                        } else {
                            vh.lineChart.getXAxis().setGranularity(graphData.getXAxisGranularity());
                        }
                        if(graphData.getLeftAxisMinimum() == -1f) {
                            vh.lineChart.getAxisLeft().resetAxisMinimum();
                        } else {
                            vh.lineChart.getAxisLeft().setAxisMinimum(graphData.getLeftAxisMinimum());
                        }
                        if(graphData.getLeftAxisMaximum() == -1f) {
                            vh.lineChart.getAxisLeft().resetAxisMaximum();
                        } else {
                            vh.lineChart.getAxisLeft().setAxisMaximum(graphData.getLeftAxisMaximum());
                        }
                        if(graphData.getLeftAxisGranularity() == -1f) {
                            vh.lineChart.getAxisLeft().setGranularityEnabled(false);
                        } else {
                            vh.lineChart.getAxisLeft().setGranularity(graphData.getLeftAxisGranularity());
                        }
                        // hasSecondarySet turns on the right axis, its secondary formatter and the
                        // end label. Otherwise both are hidden.
                        if(graphData.hasSecondarySet()) {
                            vh.lineChart.getAxisRight().setEnabled(true);
                            vh.graphEndLabel.setVisibility(View.VISIBLE);
                            // The secondary description goes to the end label next to the right
                            // axis, and an empty description leaves the label blank but still
                            // visible.
                            if(!TextUtils.isEmpty(graphData.getDescription())) {
                                vh.graphEndLabel.setText(graphData.getDescription());
                            } else {
                                vh.graphEndLabel.setText("");
                            }
                            if(graphData.getRightAxisGranularity() == -1f) {
                                vh.lineChart.getAxisRight().setGranularityEnabled(false);
                            } else {
                                vh.lineChart.getAxisRight().setGranularity(graphData.getRightAxisGranularity());
                            }
                            vh.lineChart.getAxisRight().setValueFormatter(graphData.getSecondaryFormatter());
                        } else {
                            vh.lineChart.getAxisRight().setEnabled(false);
                            vh.graphEndLabel.setVisibility(View.GONE);
                        }
                        // Bottom and start labels are always set, to "" when empty, so a recycled
                        // header does not keep another chart's text.
                        if(!TextUtils.isEmpty(graphData.getUnit())) {
                            vh.graphBottomLabel.setText(graphData.getUnit());
                        } else {
                            vh.graphBottomLabel.setText("");
                        }
                        if(!TextUtils.isEmpty(graphData.getTitle())) {
                            vh.graphStartLabel.setText(graphData.getTitle());
                        } else {
                            vh.graphStartLabel.setText("");
                        }
                        // New data replaces the old, and the linear X animation replays on every
                        // header bind.
                        vh.lineChart.setData(graphData.getLineData());
                        vh.lineChart.animateX(1000, Easing.EasingOption.Linear);
                    } else {
                        vh.lineChartContainer.setVisibility(View.GONE);
                    }
                }

                // The button needs a positive compare time and visible ordinates. Codes 0 and 1
                // always qualify; code 3 needs compareEnabled and code 5 needs compareFlag.
                // Example: code 3 with compareEnabled false hides both the button and the
                // description.
                if (compareTime > 0 && ordinateEnabled) {
                    //mostro bottone solo se sono nelle righe supportate
                    if (!(selectedOrdinate <= 1 || (selectedOrdinate == 3 && compareEnabled)
                        || (selectedOrdinate == 5 && compareFlag))) {
                        // When the ordinate does not qualify, the description is hidden along with
                        // the button.
                        vh.compareButton.setVisibility(View.GONE);
                        vh.compareDescription.setVisibility(View.GONE);
                    } else {
                        vh.compareButton.setVisibility(View.VISIBLE);
                        // The description is shown only when it has text; the button can appear
                        // without it.
                        if (TextUtils.isEmpty(compareDescription)) {
                            vh.compareDescription.setText("");
                            vh.compareDescription.setVisibility(View.GONE);
                        } else {
                            vh.compareDescription.setText(compareDescription);
                            vh.compareDescription.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    vh.compareButton.setVisibility(View.GONE);
                    vh.compareDescription.setVisibility(View.GONE);
                }

            }
        } else {
            // Reached if a holder's type does not match the row, for example a header holder bound
            // at a position other than 0.
            Log.w(TAG, "bind view holder non gestito, position: " + position);
        }
    }

    /**
     * Evaluated as (activityType not 2 and not 4) or hasHeartRate. Example: activityType 2 without
     * heart rate gives false; the same type with heart rate gives true.
     */
    private boolean isOrdinateVisible() {
        return ((activityType != 2) && (activityType != 4) || hasHeartRate);
    }

    /**
     * One row per period plus the header, so an empty list still shows the header.
     */
    @Override
    public int getItemCount() {
        return periods.size() + 1;//perchè c'è l'header
    }

    /**
     * The header is fixed at position 0. Every row-index offset and the notifyItemChanged calls
     * depend on this value.
     */
    private int getHeaderPosition() {
        return 0;
    }

    /**
     * Callbacks for header interactions. Each selection method receives the option code after the
     * spinner position has been turned back into it, not the raw spinner position, and is called
     * only when that code changes.
     */
    public interface AnalysisListener {
        void onCompareCleared();

        void onOrdinateSelected(int selected);

        void onOrdinate1Selected(int selected);

        void onAbscissaSelected(int selected);

        void onSplitSelected(int selected);

        void onSplitTimeSelected(int selected);
    }
}
