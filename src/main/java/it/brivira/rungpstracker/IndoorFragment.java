/*
 * Shows live indoor-run statistics in one of two panel layouts, chosen once from the fragment
 * arguments: a RunInfoPanel in portrait or a DataRowsPanel in landscape. After onCreateView one
 * panel is set and the other is null, and onDestroyView disposes and clears both. onResume
 * re-syncs the view against the night-mode override and the one-shot parameter-changed flags held
 * in the shared AppState, then rewrites the current and next interval text. While running, the
 * host pushes service values through updateFromIntent and interval feedback through
 * updateIntervalStats, and can call refreshRunDetails or resetRunningLabels to rewrite or blank
 * the interval labels.
 */
package it.brivira.rungpstracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model3.DataRowsPanel;
import it.brivira.rungpstracker.model3.RunInfoPanel;

import java.util.HashMap;

/**
 * This fragment displays current tracking in indoor mode.
 */
public class IndoorFragment extends android.support.v4.app.Fragment {

    private static final String TAG = "it.brivira.rungpstracker.f";
    /**
     * Process-wide singleton shared with the rest of the app; it supplies the night-mode override,
     * the one-shot parameter-changed flags, the heart rate monitor setting and the current and
     * next training intervals.
     */
    private final AppState appState = AppState.getInstance();
    /**
     * Read once in onCreate from the "landscapeMode" argument, and left false when no arguments
     * were set. It decides which layout and panel type onCreateView builds and which root layout
     * applyBackground colours.
     */
    private boolean landscapeMode;
    private RunInfoPanel portraitStats;
    private DataRowsPanel landscapeStats;
    /**
     * The night-mode state last applied to the view. Reset to false on each onCreateView, so the
     * first onResume after a new view restyles it whenever night mode is in effect.
     */
    private boolean darkMode;

    public IndoorFragment() {

    }

    /**
     * The orientation travels in the arguments bundle instead of a constructor parameter, so it is
     * still there when the framework recreates the fragment with the empty constructor.
     */
    public static IndoorFragment newInstance(boolean landscape) {
        IndoorFragment fragment = new IndoorFragment();
        Bundle args = new Bundle();
        args.putBoolean("landscapeMode", landscape);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            landscapeMode = getArguments().getBoolean("landscapeMode");
        }
        // Both panels start null; onCreateView creates the one matching landscapeMode.
        portraitStats = null;
        landscapeStats = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        Context context = getContext();
        AppPreferences appPreferences = new AppPreferences(context);

        // Each orientation has its own stored parameter string: it is loaded into the preferences
        // object first, then handed to the new panel, which builds its rows inside the freshly
        // inflated view. The other panel is nulled so that update methods, which test portrait
        // first, reach the right one.
        if(landscapeMode){
            appPreferences.loadActivityParametersIndoorLandscape();
            v = inflater.inflate(R.layout.fragment_indoor_activity_landscape, container, false);
            landscapeStats = new DataRowsPanel(v, context, appPreferences.getActivityParametersIndoorLandscape());
            portraitStats = null;
        } else {
            appPreferences.loadActivityParametersIndoor();
            v = inflater.inflate(R.layout.fragment_indoor_activity, container, false);
            portraitStats = new RunInfoPanel(v, context, appPreferences.getActivityParametersIndoor());
            landscapeStats = null;
        }
        // A freshly inflated view has the default day style, so the flag is reset to match it;
        // onResume then compares it with the effective night mode and restyles only if they
        // differ.
        darkMode = false;
        appPreferences.release();
        return v;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        // onResume runs this work before super.onResume, after onCreateView has built the view, so
        // the root and the active panel already exist here.
        View root = getView();
        AppPreferences appPreferences = new AppPreferences(getActivity());
        appPreferences.loadDistanceUnit();
        appPreferences.loadNightMode();
        boolean bNightMode = appPreferences.isNightMode();

        // The AppState value overrides the stored preference: 0 forces day, 1 forces night, and
        // any other value keeps the preference. Example: preference night with override 0 gives
        // bNightMode false; preference day with override 2 stays day.
        int iNightMode = appState.getNightMode();
        if(iNightMode == 0) bNightMode = false;
        else if(iNightMode == 1) bNightMode = true;


        // Styling runs only on a change, so repeated resumes in the same mode do no view work;
        // applyBackground flips darkMode back if it cannot style the view, so the next resume sees
        // the difference again.
        if(bNightMode != darkMode) {
            darkMode = bNightMode;
            applyBackground();
        }

        // The flag signals that the portrait parameters were edited: the panel rebuilds from the
        // new string and the flag is cleared so later resumes skip the reload. While the landscape
        // panel is showing the flag stays set, so the portrait panel still picks up the change on
        // a later resume.
        if(appState.isIndoorParametersChanged() && portraitStats != null) {
            appPreferences.loadActivityParametersIndoor();
            portraitStats.reloadFromString(appPreferences.getActivityParametersIndoor());
            appState.setIndoorParametersChanged(false);
        }

        // Same one-shot pattern for the landscape panel, driven by the
        // isIndoorLandscapeParametersChanged flag.
        if(appState.isIndoorLandscapeParametersChanged() && landscapeStats != null){
            appPreferences.loadActivityParametersIndoorLandscape();
            landscapeStats.reloadConfig(appPreferences.getActivityParametersIndoorLandscape());
            appState.setIndoorLandscapeParametersChanged(false);
        }


        // The labels are blanked before repopulating because populateRunDetails does not write
        // every label in every case, so text from an earlier interval would otherwise remain.
        resetRunDetailLabels(root);
        populateRunDetails(root, appPreferences.getDistanceUnit());

        appPreferences.release();

        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a MainActivity host is told which section is showing; any other host is just
        // logged.
        if (context instanceof MainActivity) {
            Log.d(TAG, "indoor fragment attached a MainActivity");
            MainActivity activity = (MainActivity) context;
            activity.onSectionAttached(1);
        } else {
            Log.d(TAG, "indoor fragment attached ad activity differente da MainActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each panel was built over the view now being destroyed, so it is disposed and cleared;
        // the update methods then find both fields null and skip all panel work until a new view
        // exists.
        if(portraitStats != null) {
            portraitStats.dispose();
            portraitStats = null;
        }

        if(landscapeStats != null) {
            landscapeStats.dispose();
            landscapeStats = null;
        }
    }

    /**
     * Aggiorna i valori statistici con i valori contenuti nell'intent inviato all'attività principale dal service
     */
    public void updateFromIntent(final Intent intent)
    {
        // Each extra is applied only when present, so an intent may carry any subset of values and
        // absent ones leave the panel showing its previous value. Values go to the portrait panel
        // if it exists, else the landscape one, and are dropped with neither. An exception from a
        // panel is logged and ends processing of this intent, so extras checked after it are not
        // applied.
        try {
            final View v = getView();
            if(v != null) {
                long lTemp;
                int iTemp;

                if (intent.hasExtra("timeDiff")) {
                    lTemp = intent.getLongExtra("timeDiff", 0L);
                    if(portraitStats != null){
                        portraitStats.setTimeValue(lTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setTime(lTemp);
                    }
                }

                if (intent.hasExtra("calories")) {
                    iTemp = intent.getIntExtra("calories", 0);
                    if(portraitStats != null){
                        portraitStats.setCalories(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setCalories(iTemp);
                    }
                }

                if (intent.hasExtra("heartbeat")) {
                    iTemp = intent.getIntExtra("heartbeat", 0);
                    if(portraitStats != null){
                        portraitStats.setHeartRate(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setHeartRate(iTemp);
                    }
                }


                if (intent.hasExtra("average_heartrate")) {
                    // Averages are read as longs while live heartbeat, calories and steps are
                    // ints; an extra stored with a different type makes the getter return the 0
                    // default instead.
                    lTemp = intent.getLongExtra("average_heartrate", 0);
                    if(portraitStats != null){
                        portraitStats.setAverageHeartRate(lTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setAverageHeartRate(lTemp);
                    }

                }


                if (intent.hasExtra("interval_average_heartrate")) {
                    lTemp = intent.getLongExtra("interval_average_heartrate", 0);
                    if(portraitStats != null){
                        portraitStats.setIntervalAverageHeartRate(lTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setIntervalAverageHeartRate(lTemp);
                    }

                }

                if (intent.hasExtra("steps")) {
                    iTemp = intent.getIntExtra("steps", 0);
                    if(portraitStats != null){
                        portraitStats.setSteps(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setSteps(iTemp);
                    }
                }

                if (intent.hasExtra("steps_per_minute")) {
                    // Steps per minute arrives as ready-made text and is passed through unchanged.
                    String text = intent.getStringExtra("steps_per_minute");
                    if(portraitStats != null){
                        portraitStats.setStepsPerMinute(text);
                    } else if(landscapeStats != null) {
                        landscapeStats.setStepsPerMinute(text);
                    }
                }

                if (intent.hasExtra("cadence")) {
                    iTemp = intent.getIntExtra("cadence", 0);
                    if(portraitStats != null){
                        portraitStats.setCadence(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setCadence(iTemp);
                    }
                }

                if (intent.hasExtra("average_cadence")) {
                    lTemp = intent.getLongExtra("average_cadence", 0);
                    if(portraitStats != null){
                        portraitStats.setAverageCadence(lTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setAverageCadence(lTemp);
                    }
                }

                if (intent.hasExtra("interval_average_cadence")) {
                    lTemp = intent.getLongExtra("interval_average_cadence", 0);
                    if(portraitStats != null){
                        portraitStats.setIntervalAverageCadence(lTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setIntervalAverageCadence(lTemp);
                    }
                }

                if(intent.hasExtra("heartrate_hr_max")){
                    iTemp = intent.getIntExtra("heartrate_hr_max", 0);
                    if(portraitStats != null){
                        portraitStats.setHeartRateHrMax(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setHeartRateHrMax(iTemp);
                    }
                }

                if(intent.hasExtra("hr_average_hr_max")) {
                    iTemp = intent.getIntExtra("hr_average_hr_max", 0);
                    if(portraitStats != null){
                        portraitStats.setAverageHeartRateHrMax(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setAverageHeartRateHrMax(iTemp);
                    }
                }

                if(intent.hasExtra("hr_interval_average_hr_max")) {
                    iTemp = intent.getIntExtra("hr_interval_average_hr_max", 0);
                    if(portraitStats != null){
                        portraitStats.setIntervalAverageHeartRateHrMax(iTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setIntervalAverageHeartRateHrMax(iTemp);
                    }
                }

                if(intent.hasExtra("lap_time")){
                    lTemp = intent.getLongExtra("lap_time", 0L);
                    if(portraitStats != null){
                        portraitStats.setLapTime(lTemp);
                    } else if(landscapeStats != null) {
                        landscapeStats.setLapTime(lTemp);
                    }
                }

                // The clock refresh runs after every intent with a view, even one that carries
                // none of the extras above.
                if(portraitStats != null){
                    portraitStats.setClock();
                } else if(landscapeStats != null) {
                    landscapeStats.updateClock();
                }

            } else {
                Log.w(TAG, "eccezione aggiornamento statistiche: getView() null");
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione aggiornamento statistiche: " + e.getMessage());
        }
    }

    /**
     * Writes the remaining-time text on every call and highlights it when isNewRep is set, using
     * the attention colour in dark mode and yellow otherwise; a later call without isNewRep clears
     * the highlight. When results holds a "Text" entry it also writes the rhythm target, green
     * when "IsOk" is true and red when false. If "Text" is present but "IsOk" is not, the Boolean
     * unboxing throws; the exception is logged after the remaining row has already been updated.
     */
    public void updateIntervalStats(final HashMap<String, Object> results, final String remainingText, final boolean isNewRep){
        try {
            final View v = getView();
            if(v != null) {
                TextView textView = (TextView) v.findViewById(R.id.textViewIntervalRemaining);
                textView.setText(remainingText);
                if (isNewRep) {
                    if(darkMode){
                        textView.setBackgroundResource(R.color.dark_background_attention);
                    } else {
                        textView.setBackgroundResource(R.color.my_yellow);
                    }

                } else {
                    textView.setBackground(null);
                }

                String rhythmText = (String)results.get("Text");
                if (rhythmText != null) {
                    boolean bOk = (Boolean) results.get("IsOk");

                    textView = (TextView) v.findViewById(R.id.textViewActualIntervalTarget);
                    textView.setText(rhythmText);
                    if (bOk) {
                        textView.setBackgroundResource(R.color.my_green);
                    } else {
                        textView.setBackgroundResource(R.color.my_red);
                    }
                }
            } else {
                Log.w(TAG, "eccezione aggiornamento interval stats: getView() null");
            }

        } catch (Exception e){
            Log.w(TAG, "eccezione aggiornamento interval stats: " + e.getMessage());
        }

    }

    /**
     * currentInterval comes from getTrainingInterval and nextInterval from
     * getNextTrainingInterval. The whole details block is hidden only when both are null.
     */
    private void populateRunDetails(View view, int distanceUnit){
        // A missing view id or a null root throws and is logged, leaving every row after the
        // failing lookup as it was.
        try {
            TextView tv;
            TrainingInterval currentInterval = appState.getTrainingInterval();
            TrainingInterval nextInterval = appState.getNextTrainingInterval();
            LinearLayout llRhythm = (LinearLayout) view.findViewById(R.id.linearLayoutActualIntervalTarget);
            LinearLayout llRunDetails = (LinearLayout) view.findViewById(R.id.linearLayoutRunDetails);

            // Example: no current interval but a known next one still shows the block, with the
            // rhythm row hidden and only the next-interval description filled in.
            if(currentInterval == null && nextInterval == null){
                llRunDetails.setVisibility(View.GONE);
            } else {
                llRunDetails.setVisibility(View.VISIBLE);
            }


            int rhythm;
            if (currentInterval != null) {
                tv = (TextView) view.findViewById(R.id.textViewActualIntervalDescription);

                String actualDescription = currentInterval.statsText(getActivity(), distanceUnit, true, true);
                String repetitionText = currentInterval.repetitionProgress();

                // The repetition progress is appended after a single space only when it is
                // non-empty; otherwise the description is shown alone.
                tv.setText(!TextUtils.isEmpty(repetitionText) ? actualDescription + " " + repetitionText : actualDescription);

                rhythm = currentInterval.getRhythm();
                // Only rhythm 5 shows the target row, the one updateIntervalStats fills with the
                // green or red result; every other rhythm hides it.
                if (rhythm == 5) {
                    llRhythm.setVisibility(View.VISIBLE);
                } else {
                    llRhythm.setVisibility(View.GONE);
                }

                // Layouts that wrap the remaining text in this container toggle the container;
                // layouts without it toggle the text view itself under the same type, rhythm and
                // record rules.
                LinearLayout llRemaining = (LinearLayout) view.findViewById(R.id.linearLayoutRemaining);
                if (llRemaining != null) {
                    if (currentInterval.getType() == 3) {
                        llRemaining.setVisibility(View.GONE);
                    } else {
                        // The remaining row is hidden for rhythm 6 when record is 0 or 3. It is
                        // also hidden when record is 2 and no heart rate monitor is configured.
                        // Type 3 hides it regardless of rhythm.
                        if (rhythm == 6 && (currentInterval.getRecord() == 0 ||
                                currentInterval.getRecord() == 3 ||
                                (!appState.isHeartRateMonitorConfigured() && currentInterval.getRecord() == 2))) {
                            llRemaining.setVisibility(View.GONE);
                        } else {
                            llRemaining.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    tv = (TextView) view.findViewById(R.id.textViewIntervalRemaining);
                    if (currentInterval.getType() == 3) {
                        tv.setVisibility(View.GONE);
                    } else {
                        if (rhythm == 6 && (currentInterval.getRecord() == 0 ||
                                currentInterval.getRecord() == 3 ||
                                (!appState.isHeartRateMonitorConfigured() && currentInterval.getRecord() == 2))) {
                            tv.setVisibility(View.GONE);
                        } else {
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // With no current interval the target row is hidden, and the description label
                // keeps whatever text resetRunDetailLabels left in it.
                llRhythm.setVisibility(View.GONE);
            }

            TextView nextIntervalDescription = (TextView) view.findViewById(R.id.textViewNextIntervalDescription);

            // A missing next interval shows "---" rather than an empty label, even while a current
            // interval is displayed.
            if (nextInterval != null) {
                Log.d(TAG, "imposto testo per next interval");
                nextIntervalDescription.setText(nextInterval.statsText(getActivity(), distanceUnit, true, true));
            } else {
                nextIntervalDescription.setText("---");
            }


        } catch (Exception e){
            Log.w(TAG, "errore popolamento run details internal: " + e.getMessage());
        }
    }

    /**
     * Popola le label con i dettagli della run corrente (intervallo attuale e successivo)
     */
    public void refreshRunDetails(int distanceUnit){
        // Same reset-then-populate sequence as onResume, but the distance unit comes from the
        // caller instead of preferences. With no view, each helper catches and logs its own
        // failure.
        try {
            View root = getView();
            resetRunDetailLabels(root);
            populateRunDetails(root, distanceUnit);
        } catch(Exception e){
            Log.w(TAG, "impossibile popolare static run details: " + e.getMessage());
        }
    }

    /**
     * resetta tutte le label utilizzate durante il tracciamento della corsa
     */
    public void resetRunningLabels() {
        // The two panel types clear their values through differently named methods; the interval
        // labels are then blanked but, unlike refreshRunDetails, not repopulated.
        try {
            final View v = getView();
            if (v != null) {
                if(portraitStats != null){
                    portraitStats.clearValues();
                } else if(landscapeStats != null) {
                    landscapeStats.resetValues();
                }

                resetRunDetailLabels(v);
            } else {
                Log.w(TAG, "eccezione reset running labels: getView() null");
            }
        } catch (Exception e) {
            Log.w(TAG, "eccezione reset running labels: " + e.getMessage());
        }
    }

    /**
     * Blanks the four interval labels and removes the green, red or attention backgrounds that
     * updateIntervalStats sets, so no highlight carries over into the next interval.
     */
    private void resetRunDetailLabels(View v){
        try {
            TextView actualIntervalDescription;
            TextView intervalRemaining;
            TextView actualIntervalTarget;
            TextView nextIntervalDescription;
            actualIntervalDescription = (TextView) v.findViewById(R.id.textViewActualIntervalDescription);
            intervalRemaining = (TextView) v.findViewById(R.id.textViewIntervalRemaining);
            actualIntervalTarget = (TextView) v.findViewById(R.id.textViewActualIntervalTarget);
            nextIntervalDescription = (TextView) v.findViewById(R.id.textViewNextIntervalDescription);
            actualIntervalDescription.setText("");
            intervalRemaining.setText("");
            actualIntervalTarget.setText("");
            nextIntervalDescription.setText("");
            intervalRemaining.setBackground(null);
            actualIntervalTarget.setBackground(null);

        } catch (Exception e){
            Log.w(TAG, "eccezione reset label run details: " + e.getMessage());
        }

    }

    /**
     * Pushes darkMode to the active panel and paints the root layout, dark_background when on and
     * white when off. The root is a LinearLayout in landscape and a RelativeLayout in portrait; a
     * layout without the expected id keeps its background while the panel is still restyled.
     */
    private void applyBackground() {
        Context context = getContext();
        View root = getView();
        if (context == null || root == null || (portraitStats == null && landscapeStats == null)) {
            Log.w(TAG, "impossibile modificare stile, context, view o run layout model null!");
            // style not applied: revert the flag so a later resume tries again
            darkMode ^= true;
            return;
        }

        if(portraitStats != null){
            portraitStats.setNightMode(darkMode);
        } else if(landscapeStats != null) {
            landscapeStats.setNightMode(darkMode);
        }

        if(landscapeMode){
            int backcolor;
            LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linearLayout);
            // ContextCompat resolves the colour resource to a colour int on every API level, which
            // setBackgroundColor needs instead of a resource id.
            backcolor = darkMode ? android.support.v4.content.ContextCompat.getColor(context, R.color.dark_background) : android.support.v4.content.ContextCompat.getColor(context, R.color.white);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(backcolor);
            }
        } else {
            int backcolor;
            RelativeLayout relLayout = (RelativeLayout) root.findViewById(R.id.relativeLayout);
            backcolor = darkMode ? android.support.v4.content.ContextCompat.getColor(context, R.color.dark_background) : android.support.v4.content.ContextCompat.getColor(context, R.color.white);

            if (relLayout != null) {
                relLayout.setBackgroundColor(backcolor);
            }
        }



    }
}
