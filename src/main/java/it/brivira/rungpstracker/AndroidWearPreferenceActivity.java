/*
 * Hosts a preference screen for the wearable settings and pushes them to the wearable through
 * TaskIntentService. A click on the sync entry, or switching the enabled preference on, sends the
 * settings and shows a confirmation toast. Changing the TTS preference sends them without a toast.
 * The fragment listens for preference changes only between onResume and onPause.
 */
package it.brivira.rungpstracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;
import android.widget.Toast;

import it.brivira.rungpstracker.utils.AppUtils;

public class AndroidWearPreferenceActivity extends BaseRunGpsActivity {

    private static final String TAG = AndroidWearPreferenceActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first so preference_container exists when the fragment is placed
        // in it.
        setContentView(R.layout.activity_android_wear_settings);
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_container, new AndroidWearPreferenceFragment())
                .commit();

        configureAds();
    }

    public static class AndroidWearPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.android_wear_settings, rootKey);

            // set click listener to sync preference
            Preference syncPreference = findPreference("pref_android_wear_sync");
            if (syncPreference != null) {
                // Skipped if the XML lacks this key, so the screen still loads without the sync
                // entry.
                syncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Log.d(TAG,"sync android wear preference click");
                        syncAndroidWear();
                        // Returning true tells the preference that the click was handled.
                        return true;
                    }
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Paired with the unregister in onPause, so changes made while the screen is hidden
            // are not acted on.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            Log.d(TAG,"preference changed, key: "+key);
            if (key.equals("pref_android_wear_enabled")) {
                // Only turning it on triggers a sync; turning it off sends nothing.
                if (sharedPreferences.getBoolean(key,false)) {
                    // se abilitato, sincronizzo subito
                    syncAndroidWear();
                }
            } else if (key.equals("pref_android_wear_use_handled_tts") ) {
                // send wear settings
                TaskIntentService.startSendWearSettings(getContext(), 1);
            }
        }

        private void syncAndroidWear() {
            Log.d(TAG, "invio impostazioni a wearable");

            TaskIntentService.startSendWearSettings(getContext(), 1000);

            // The toast is shown right after the send is requested.
            AppUtils.showToast(getContext(), getString(R.string.notify_wear_settings_sent), Toast.LENGTH_SHORT);
        }

    }

}
