package it.brivira.rungpstracker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

/**
 * activity preferenze del vocal trainer
 */
public class VocalTrainerPreferenceActivity extends BaseRunGpsActivity {

    private static final String logTag = VocalTrainerPreferenceActivity.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vocal_trainer_settings);
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_container, new VocalTrainerPreferenceFragment())
                .commit();

        configureAds();
    }

    /**
     * fragment per impostare la distanza di notifica personalizzata
     */
    public static class DistanceDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setTitle(R.string.pref_vocal_notify_custom_distance);
            View rootView = inflater.inflate(R.layout.dialog_distance, null);

            /* set distanza impostata precedentemente */
            AppPreferences settings = new AppPreferences(getActivity());
            settings.loadDistanceUnit();
            settings.loadCustomDistance();

            int distanceUnit = settings.getDistanceUnit();
            // Custom distance; the fields below show km when the unit is 0, miles for any other
            // value.
            float customDistance = settings.getCustomDistance(); /* se 0 non è impostata */

            settings.release();

            EditText editText = (EditText) rootView.findViewById(R.id.editTextDistance);
            TextView textView = (TextView) rootView.findViewById(R.id.textViewUnityDistance);

            if (distanceUnit == 0) {
                textView.setText(R.string.km_abbreviation);
            }
            else {
                textView.setText(R.string.mi_abbreviation);
            }

            // The field is prefilled only when a distance has been stored; otherwise it starts
            // empty.
            if (customDistance > 0) {
                editText.setText(String.valueOf(customDistance));
            }

            builder.setView(rootView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                // The field is read through the live dialog when OK is pressed;
                                // any exception is logged and nothing is saved.
                                Dialog dialogFrag = getDialog();
                                EditText editText = (EditText) dialogFrag.findViewById(R.id.editTextDistance);
                                float distance = AppUtils.parseFloatSafe(editText.getText().toString());

                                Log.d(logTag, "distanza di notifica personalizzata: " + distance);
                                // Distances below 0.2 in the current unit are rejected with a
                                // toast and the stored value is left unchanged.
                                if (distance >= 0.2F) {

                                    /* aggiorna preference */
                                    AppPreferences settings = new AppPreferences(getActivity());
                                    settings.setCustomDistance(distance);
                                    settings.release();
                                } else {

                                    String errorString = getString(R.string.set_custom_notify_distance_error);
                                    AppUtils.showToast(dialogFrag.getContext(), errorString, Toast.LENGTH_LONG);
                                }

                            } catch (Exception e) {
                                Log.w(logTag, "eccezione impostazione distanza personalizzata: " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                getDialog().cancel();
                            } catch (Exception e) {
                                Log.w(logTag, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            return builder.create();
        }
    }


    /**
     * frammento relativo alle impostazioni del vocal trainer
     */
    public static class VocalTrainerPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /** helper accesso alle preferences */
        private AppPreferences settings;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.vocal_trainer_settings, rootKey);

            // ottiene riferimento
            Preference pref = findPreference("pref_tts_output");
            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent intent = new Intent(getActivity(), TTSPreferenceActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
            }

            // ottiene riferimento a custom distance preference
            Preference customDistancePref = findPreference("pref_vocal_notify_custom_distance");
            if (customDistancePref != null) {

                customDistancePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        /* imposta distanza di notifica personalizzata */
                        AppUtils.showDialogSafely(new DistanceDialogFragment(), getString(R.string.pref_vocal_notify_custom_distance), (AppCompatActivity)getActivity());
                        return true;
                    }
                });
            }
        }


        @Override
        public void onResume() {
            super.onResume();

            // Settings are released and nulled in onPause, so each resume builds a fresh helper
            // and reloads the values.
            if (settings == null) {
                // initialize the SharedPreferenceHelper
                settings = new AppPreferences(getActivity());
                settings.loadDistanceUnit();
                settings.loadNotifyEachDistance();
                settings.loadNotifyEachTime();
                settings.loadCustomDistance();
            }

            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            /* preferenza notifica distanza: tts stampa il valore in base alla modalità di distanza (metrica/imperiale) */
            ListPreference notifyDistancePref = (ListPreference)findPreference("pref_vocal_notify_each_distance");
            if (notifyDistancePref != null) {

                String[] entries = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_options);
                String[] entryValues = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_values);

                // The dialog title shows the current unit abbreviation, since the distance options
                // are read in that unit.
                notifyDistancePref.setDialogTitle(getString(R.string.pref_vocal_notify_each_distance) + " (" + settings.getDistanceUnitAbbreviation() + ")");
                notifyDistancePref.setSummary(settings.getDistanceNotifyText(entries, entryValues));
            }

            ListPreference notifyTimePref = (ListPreference)findPreference("pref_vocal_notify_each_time");
            if (notifyDistancePref != null) {

                String[] notifyTimeEntries = getResources().getStringArray(R.array.pref_vocal_notify_each_time_options);
                notifyTimePref.setSummary(settings.getTimeNotifyText(notifyTimeEntries));
            }

            Preference customDistancePref = findPreference("pref_vocal_notify_custom_distance");
            if (customDistancePref != null) {

                customDistancePref.setSummary(settings.getCustomDistanceText());
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregistering comes before the release so no change callback runs while settings is
            // null.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            if (settings != null) {
                settings.release();
                settings = null;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            Log.d(logTag, "preference changed, key: " + key);

            AppState appState = AppState.getInstance();
            // Runs for every changed key, before the key-specific summary updates.
            if (appState.isLocationUpdatesActive()) {
                appState.setVocalPreferencesChanged(true);
            }

            // Each branch reloads only its own value before rebuilding that preference's summary.
            if (key.equals("pref_vocal_notify_each_distance")) {

                settings.loadNotifyEachDistance();
                ListPreference notifyDistancePref = (ListPreference) findPreference(key);

                String[] entries = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_options);
                String[] entryValues = getResources().getStringArray(R.array.pref_vocal_notify_each_distance_values);

                notifyDistancePref.setSummary(settings.getDistanceNotifyText(entries, entryValues));
            } else if (key.equals("pref_vocal_notify_each_time")) {

                settings.loadNotifyEachTime();
                ListPreference notifyTimePref = (ListPreference) findPreference(key);
                String[] notifyTimeEntries = getResources().getStringArray(R.array.pref_vocal_notify_each_time_options);
                notifyTimePref.setSummary(settings.getTimeNotifyText(notifyTimeEntries));
            } else if (key.equals("pref_vocal_notify_custom_distance")) {

                settings.loadCustomDistance();
                Preference customDistancePref = findPreference(key);
                customDistancePref.setSummary(settings.getCustomDistanceText());
            }

            // Called after every change, including keys not handled above.
            TaskIntentService.startSendWearSettings(getContext(), 1);
        }
    }
}
