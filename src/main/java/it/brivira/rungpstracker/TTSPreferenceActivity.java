/*
 * Shows the text-to-speech settings screen. The activity picks its title from an int extra, hosts
 * a preference fragment built from an XML resource, and configures ads. The fragment connects
 * three preference rows to actions: it broadcasts a sample-speech request through
 * LocalBroadcastManager, launches the system TTS voice-data installer, and re-reads the status
 * row. Every time the fragment resumes, it recomputes the status summary from the speech settings
 * held in AppState. The sample speech is only requested by broadcast; nothing in this code speaks.
 */
package it.brivira.rungpstracker;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import it.brivira.rungpstracker.model2.LocaleInfo;

public class TTSPreferenceActivity extends BaseRunGpsActivity {
    private final static String TAG = TTSPreferenceActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tts_output_settings);

        Intent intent = getIntent();
        // Only a positive StartedFromService value switches the title to the app name. A missing
        // extra or a value of 0 falls back to the TTS settings title.
        if (intent.hasExtra("StartedFromService") && intent.getIntExtra("StartedFromService", 0) > 0){
            setTitle(R.string.app_name);
        }
        else{
            setTitle(R.string.pref_tts_output);
        }


        // replace removes any fragment already in the container, so a recreated activity swaps in
        // a fresh fragment instead of stacking a second one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.preference_container, new TtsSettingsFragment(), "ttsSettingsFragment").commit();

        configureAds();
    }

    public static class TtsSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.tts_output_settings, rootKey);

            Preference listenButton = findPreference("pref_tts_listen_example");
            Preference installButton = findPreference("pref_tts_install_voice_data");
            Preference refreshButton = findPreference("pref_tts_refresh");

            if (listenButton != null){
                listenButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //request the sample speech through a local broadcast
                        Intent sampleSpeechIntent = new Intent("it.brivira.rungpstracker.SampleTTSIntent");
                        // The broadcast stays inside this app's process. Returning true marks the
                        // click as handled.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(sampleSpeechIntent);
                        return true;
                    }
                });
            }

            if (installButton != null) {
                installButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent installIntent = new Intent();
                            // The installer is started as a new task. If no activity handles
                            // ACTION_INSTALL_TTS_DATA, the catch below only logs a warning.
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(installIntent);
                        } catch (Exception e){
                            Log.w(TAG, "eccezione avvio installazione dati vocali");
                        }

                        return true;
                    }
                });
            }

            if (refreshButton != null) {
                refreshButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Refresh reads the cached AppState values again; it does not query the
                        // speech engine here.
                        updateStatus();
                        return true;
                    }
                });
            }
        }

        @Override
        public void onResume(){
            super.onResume();
            Log.d(TAG, "onResume");
            // Recomputing on resume makes the summary show whatever AppState holds when the user
            // comes back, for example from the installer.
            updateStatus();
        }

        @Override
        public void onPause(){
            Log.d(TAG, "onPause");
            super.onPause();
        }

        /**
         * Three outcomes: engine unavailable gives the ko summary; available but
         * isVoiceDataMissing gives the voice data missing warning; otherwise ok. A null locale name
         * is formatted as an empty string rather than "null". Nothing changes if the status
         * preference is absent from the XML.
         */
        private void updateStatus(){
            // getSpeechSettings is used without a null check, so this relies on AppState always
            // holding a settings object.
            LocaleInfo speechSettings = AppState.getInstance().getSpeechSettings();
            String summary = "";
            Preference statusPreference = findPreference("pref_tts_status");

            if (statusPreference != null) {
                if (speechSettings.isAvailable()) {
                    String langName = speechSettings.getLocaleName();
                    if (langName == null) {
                        langName = "";
                    }
                    if (speechSettings.isVoiceDataMissing()) {
                        summary = getString(R.string.pref_tts_status_summary_ok, langName, getString(R.string.voice_data_missing));
                        statusPreference.setIcon(R.drawable.ic_warning);
                    } else {
                        summary = getString(R.string.pref_tts_status_summary_ok, langName, getString(R.string.ok));
                        statusPreference.setIcon(R.drawable.ic_info_outline_black_48dp);
                    }
                } else {
                    summary = getString(R.string.pref_tts_status_summary_ko);
                    statusPreference.setIcon(R.drawable.ic_warning);
                }

                statusPreference.setSummary(summary);
            }
        }
    }


}
