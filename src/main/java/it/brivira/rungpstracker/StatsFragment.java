/*
 * Shows one statistics tab: section numbers 1 to 3 show a period list, and any higher number shows
 * a panel of personal records. onCreate reads the section number from the arguments that
 * newInstance sets, and reads the distance unit from AppPreferences. onCreateView registers a
 * local broadcast receiver for the stats-loaded action and builds the view for its branch. When a
 * broadcast carries this fragment's section number, the receiver reloads through loadPeriodList or
 * loadRecords with a null view, and those methods fall back to getView(). onDestroyView
 * unregisters the receiver, so registration follows the lifetime of the view rather than the
 * fragment.
 */
package it.brivira.rungpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.brivira.rungpstracker.adapter.TrainingStatAdapter;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import it.brivira.rungpstracker.model3.MetricSample;

import java.util.ArrayList;

/**
 * fragment statistiche (riferito al singolo tab)
 */
public class StatsFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    // variabile per sistema di unità di misura
    private int unitSystem = 0;
    // variabile per data stats to show (sta nel fragment ed e' valorizzata in fase di visualizzazione)
    private int sectionNumber = 1;
    // logg
    private final static String LOG_TAG = "it.brivira.rungpstracker.k";

    /**
     * Created and registered in each onCreateView, then unregistered and set back to null in
     * onDestroyView.
     */
    private StatsLoadedReceiver statsReceiver;

    /**
     * Set only for sections up to 3 and null for the records section. The receiver calls
     * updateStats only when sectionNumber <= 3, so it never uses the null adapter.
     */
    private TrainingStatAdapter adapter;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static StatsFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments Bundle rather than a constructor parameter,
        // because the framework recreates fragments through the empty constructor and onCreate
        // reads the number back from getArguments().
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this empty public constructor to recreate the fragment.
     */
    public StatsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load arguments
        Bundle bd = this.getArguments();
        // If the argument is missing, the field keeps its default of 1, so the fragment shows the
        // first period list.
        if (bd != null && bd.containsKey(ARG_SECTION_NUMBER)) {
            sectionNumber = bd.getInt(ARG_SECTION_NUMBER, 1);
        }


        // setta unita di misura
        AppPreferences ap = new AppPreferences(getActivity());
        // The unit has to be loaded before getDistanceUnit is read, and the preferences are
        // released once the value is copied. In loadRecords, 0 selects kilometres and any other
        // value selects miles.
        ap.loadDistanceUnit();
        unitSystem = ap.getDistanceUnit();
        ap.release();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregistra broadcast receiver

            Log.d(LOG_TAG, "onDestroyView, sectionNumber: " + sectionNumber);


            // The null check and reset make a repeated call harmless. If the receiver stayed
            // registered, broadcasts would still reach a fragment whose views are gone.
            if(statsReceiver != null) {
                LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(statsReceiver);
                statsReceiver = null;
            }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;

        Log.d(LOG_TAG, "createView, sectionNumber: " + sectionNumber);

        // registra receiver
        statsReceiver = new StatsLoadedReceiver();
        // Each onCreateView registers a new receiver, and each one is paired with the unregister
        // in onDestroyView.
        IntentFilter filter = new IntentFilter("it.brivira.rungpstracker.StatsLoadedIntent");
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(statsReceiver, filter);


        // Numbers up to 3 take the list branch and larger numbers, such as 4, take the records
        // layout. Zero or a negative number also takes the list branch, and loadPeriodList treats
        // it like section 3.
        if (sectionNumber <= 3) {
            // carica layout
            rootView = inflater.inflate(R.layout.fragment_period_stats, container, false);

            RecyclerView trainingStatList = (RecyclerView) rootView.findViewById(R.id.recyclerLayoutStats);

            // rootView is passed in because getView() still returns null during onCreateView. If
            // the data is still loading, the list comes back empty and the loading text is shown.
            final ArrayList<MetricSample> sampleList = loadPeriodList(rootView);

            // crea adapter
            adapter = new TrainingStatAdapter(sampleList, unitSystem, getContext());
            trainingStatList.setAdapter(adapter);
            // imposta layout manager su recycler view

            trainingStatList.setLayoutManager(new LinearLayoutManager(getContext()));


        } else {
            // This branch has no list. The receiver takes the loadRecords path for this section,
            // so the null adapter is never touched.
            adapter = null;
            // fragment record... altra funzionalita
            rootView = inflater.inflate(R.layout.fragment_record_stats, container, false);
            // load stats
            loadRecords(rootView);
        }
        return rootView;
    }


    // helpers

    private ArrayList<MetricSample> loadPeriodList(View view) {
        // verifica in caso di null
        boolean loading = true;
        // Picks the data by sectionNumber: 1 uses AppState's weekly data, 2 the monthly data, and
        // any other value the yearly data. While AppState reports that list as loading, the method
        // returns an empty list and shows the loading text; otherwise it returns AppState's list
        // and hides the text.
        ArrayList<MetricSample> sampleList;

        AppState appState =  AppState.getInstance();

        // The receiver passes null, so the current fragment view is used here. That view can
        // itself be null once it has been destroyed, in which case the code below only logs a
        // warning and still returns the list.
        if (view == null) {
            view = getView();
        }

        if (sectionNumber == 1) {
            if (appState.isWeeklyStatsLoading()) {
                sampleList = new ArrayList<>();
            } else {
                sampleList = appState.copyWeeklyStats();
                loading = false;
            }
        } else if (sectionNumber == 2) {
            if (appState.isMonthlyStatsLoading()) {
                sampleList = new ArrayList<>();
            } else {
                sampleList = appState.copyMonthlyStats();
                loading = false;
            }

        } else {
            //  sezione 3
            if (appState.isYearlyStatsLoading()) {
                sampleList = new ArrayList<>();
            } else {
                sampleList = appState.copyYearlyStats();
                loading = false;
            }
        }

        if (view != null) {
            TextView loadingText = (TextView) view.findViewById(R.id.textViewLoading);
            if (loadingText != null) {
                if (loading) {
                    loadingText.setVisibility(View.VISIBLE);
                } else {
                    loadingText.setVisibility(View.GONE);
                }

            } else {
                Log.w(LOG_TAG, "textView loading null");
            }
        } else {
            Log.w(LOG_TAG, "view null");
        }

        return sampleList;
    }


    /**
     * Fills the records panel from AppState's WorkoutRecords. Each value gets its date on a second
     * line when one is recorded. If there is no records object, the four main fields show "---"
     * and the steps row stays hidden.
     */
    private void loadRecords(View view) {
        if (view == null) {
            view = getView();
        }

        // If there is still no view, there are no TextViews to fill, so the method returns without
        // reading the records.
        if (view == null) {
            Log.w(LOG_TAG, "view null, impossibile caricare statistiche, sectionNumber: " + sectionNumber);
            return;
        }

        // ottieni data source
        WorkoutRecords ds = AppState.getInstance().getRecords();
        // ottieni campi di testo
        TextView textViewDistanceLine = (TextView) view.findViewById(R.id.textViewMaxDistanceDetails);
        TextView textViewTimeLine = (TextView) view.findViewById(R.id.textViewMaxTimeDetails);
        TextView textViewAveragePaceLine = (TextView) view.findViewById(R.id.textViewMaxAverageSpeedDetails);
        TextView textViewCaloriesLine = (TextView)view.findViewById(R.id.textViewMaxCaloriesDetails);
        View dividerSteps = view.findViewById(R.id.dividerSteps);
        TextView textViewStepsLabelLine = (TextView)view.findViewById(R.id.textViewMaxSteps);
        TextView textViewStepsLine = (TextView) view.findViewById(R.id.textViewMaxStepsDetails);

        // The steps row is hidden first, so a reload where the steps value is no longer positive,
        // or where there are no records, leaves it hidden.
        dividerSteps.setVisibility(View.GONE);
        textViewStepsLabelLine.setVisibility(View.GONE);
        textViewStepsLine.setVisibility(View.GONE);

        // se data source ok
        if (ds != null) {
            Log.d(LOG_TAG, "inizio caricamento records");
            String distance;
            String paceAverage;
            String line1;
            String line2;
            String line3;
            String line4;



            if (unitSystem == 0) {
                // scrivi distanza
                double maxDistanceKm = ds.getMaxDistance() / 1000.0;
                distance = TrackerUtils.formatDecimal(maxDistanceKm, false) + " " + getString(R.string.km_abbreviation);
                // scrivi passo medio
                long avgPaceSeconds = Math.round(TrackerUtils.paceSecPerKm(ds.getMaxAverageSpeed()));
                paceAverage = TrackerUtils.formatDuration(avgPaceSeconds * 1000L) + " " + getString(R.string.minutes_abbreviation_km);
            } else {
                // scrivi distanza
                double maxDistanceMiles = TrackerUtils.metersToMiles(ds.getMaxDistance());
                distance = TrackerUtils.formatDecimal(maxDistanceMiles, false) + " " + getString(R.string.mi_abbreviation);
                // scrivi passo medio
                long avgPaceSeconds = Math.round(TrackerUtils.paceSecPerMile(ds.getMaxAverageSpeed()));
                paceAverage = TrackerUtils.formatDuration(avgPaceSeconds * 1000L) + " " + getString(R.string.minutes_abbreviation_miles);
            }

            // A date of 0 or less counts as "no date", so only the value is shown. The same rule
            // applies to the time, calories, pace and steps lines below.
            if (ds.getMaxDistanceDate() > 0) {
                line1 = distance + System.getProperty("line.separator") + TrackerUtils.formatDateTimeLong(getActivity(), ds.getMaxDistanceDate());
            } else {
                line1 = distance;
            }


            // scrivi valore tempo
            String timeStringLine  = TrackerUtils.formatElapsed(ds.getMaxTime(), false);
            if (ds.getMaxTimeDate() > 0) {
                line2 = timeStringLine + System.getProperty("line.separator") + TrackerUtils.formatDateTimeLong(getActivity(), ds.getMaxTimeDate());
            } else {
                line2 = timeStringLine;
            }

            // scrivi valore calorie
            String caloriesStringLine  = String.valueOf(ds.getMaxCalories());
            if (ds.getMaxCaloriesDate() > 0) {
                line3 = caloriesStringLine + System.getProperty("line.separator") + TrackerUtils.formatDateTimeLong(getActivity(), ds.getMaxCaloriesDate());
            } else {
                line3 = caloriesStringLine;
            }

            // scrivi velocita media
            if (ds.getMaxAverageSpeedDate() > 0) {
                line4 = paceAverage + System.getProperty("line.separator") + TrackerUtils.formatDateTimeLong(getActivity(), ds.getMaxAverageSpeedDate());
            } else {
                line4 = paceAverage;
            }


            // imposta il testo nei campi
            textViewDistanceLine.setText(line1);
            textViewTimeLine.setText(line2);
            textViewCaloriesLine.setText(line3);
            textViewAveragePaceLine.setText(line4);

            // The steps row becomes visible only for a positive maximum, so records with no step
            // data never show it.
            if (ds.getMaxSteps() > 0) {
                String stepsStringLine  = String.valueOf(ds.getMaxSteps());
                String line5;
                if (ds.getMaxStepsDate() > 0) {
                    line5 = stepsStringLine + System.getProperty("line.separator") + TrackerUtils.formatDateTimeLong(getActivity(), ds.getMaxStepsDate());
                } else {
                    line5 = stepsStringLine;
                }
                textViewStepsLine.setText(line5);
                dividerSteps.setVisibility(View.VISIBLE);
                textViewStepsLabelLine.setVisibility(View.VISIBLE);
                textViewStepsLine.setVisibility(View.VISIBLE);
            }

            Log.d(LOG_TAG, "fine caricamento records");
        } else {

            // no data source, scrivi tutto "---"
            textViewDistanceLine.setText("---");
            textViewTimeLine.setText("---");
            textViewCaloriesLine.setText("---");
            textViewAveragePaceLine.setText("---");
        }
    }

    // definizione classe interna per load statistiche
    private class StatsLoadedReceiver extends BroadcastReceiver {
        /**
         * Each fragment instance has its own receiver, and a broadcast is handled only when its
         * SectionNumber equals this fragment's section. A missing extra is ignored, and so is the
         * default of 0 returned when the extra cannot be read as an int.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("SectionNumber")) {
                int sectionNumber = intent.getIntExtra("SectionNumber", 0);
                Log.d(LOG_TAG, "ricevuto broadcast di load statistiche, sectionNumber: " + sectionNumber);

                if (sectionNumber == StatsFragment.this.sectionNumber) {
                    Log.d(LOG_TAG, "ricarico statistiche su ricezione intent, sectionNumber: " + sectionNumber);
                    // Both reload paths pass null, so they work on getView(), because the receiver
                    // holds no reference to the view.
                    if (StatsFragment.this.sectionNumber <= 3) {
                        // aggiorna con lista triggerata
                        adapter.updateStats(loadPeriodList(null));
                    } else {
                        loadRecords(null);
                    }
                }
            }
        }
    }
}
