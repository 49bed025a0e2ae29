/*
 * Runs the app's settings screen: an activity that hosts one preference fragment, plus small
 * dialog fragments for numeric settings. The activity finds the fragment by the tag
 * "settingsFragment" and passes activity results and permission results on to it. The fragment
 * attaches click handlers that open other screens, links or number-picker dialogs. In onResume it
 * creates an AppPreferences instance, loads it, refreshes summaries and lock icons, and starts
 * listening for stored changes; onPause releases that instance and stops listening. It also runs a
 * Google Fit connect, authorize and disconnect sequence and a database backup, each in an
 * AsyncTask behind a progress dialog.
 */
package it.brivira.rungpstracker;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Shows SettingsFragment inside preference_container and forwards results to it by tag; it extends
 * BaseRunGpsActivity, which supplies configureAds.
 */
public class SettingsActivity extends BaseRunGpsActivity {

    /**
     * The fully qualified class name is the log tag for the activity and for every nested
     * fragment, because the static nested classes read it directly.
     */
    private static final String LOG_TAG = SettingsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must hold a view with id preference_container, because the transaction below
        // places the fragment into it.
        setContentView(R.layout.activity_settings);

        // mostro fragment preferenze
        getSupportFragmentManager().beginTransaction().replace(R.id.preference_container,
                new SettingsFragment(), "settingsFragment").commit();

        // commit() only queues the fragment transaction, so the fragment may not be attached yet
        // when configureAds runs.
        configureAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The Fit authorization activity is started with getActivity() as its host, so its result
     * comes back here and not to the fragment. It is handed on by hand, and that is how request
     * 1013 reaches SettingsFragment.onActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivity result su activity, requestCode: " + requestCode + " resultCode: " + resultCode);

        // The tag must be the same string used in onCreate's replace call, or nothing is found and
        // the result is only logged.
        Fragment f = getSupportFragmentManager().findFragmentByTag("settingsFragment");

        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.w(LOG_TAG, "impossibile trovare fragment a cui propagare onActivityResult");
        }
    }

    /**
     * Storage permission requests go through ActivityCompat on this activity with code 202, so the
     * answer arrives here. The cast and the fragment handler sit inside try, so a
     * ClassCastException or any other error from the handler is logged and goes no further.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

        Fragment f = getSupportFragmentManager().findFragmentByTag("settingsFragment");

        if (f != null) {
            try {
                ((SettingsFragment) f).handlePermissionResult(requestCode, permissions, grantResults);
            } catch (Exception e) {
                Log.w(LOG_TAG, "eccezione propagazione onRequestPermissionsResult a fragment: " + e.getMessage());
            }
        } else {
            Log.w(LOG_TAG, "impossibile trovare fragment a cui propagare onRequestPermissionsResult");
        }
    }


    /**
     * Keeps the preference screen in step with AppPreferences while it is resumed. It also
     * receives birth dates picked in the date dialog and stored preference changes, each through
     * the interface it implements.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements DatePickerDialog.OnDateSetListener, SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Created and loaded in onResume, then released and set to null in onPause, so it is null
         * outside the resumed span. Callbacks that can fire while paused check it for null before
         * use.
         */
        private AppPreferences settings;
        /**
         * Set by showBirthDatePicker and cleared by the dialog's dismiss listener or by onPause,
         * so it points only to a birth date dialog that is still open.
         */
        private DatePickerDialog datePickerDialog;
        /**
         * At most one exists at a time, because showProgressDialog dismisses any current dialog
         * before it creates a new one.
         */
        private ProgressDialog progressDialog;
        /**
         * Built on demand by buildFitClient when the Google Fit checkbox is toggled;
         * cleanUpFit(true, ...) sets it back to null. While it is non-null, onStart reconnects it.
         */
        private GoogleApiClient fitClient = null;
        /**
         * True from the launch of a resolution activity (request 1013) until onActivityResult
         * receives that code. While it is true, repeated connection failures do not open a second
         * resolution. It survives recreation through onSaveInstanceState.
         */
        private boolean authPending = false;
        /**
         * The checkbox value the user last asked for. onConnected reads it to choose between
         * recording the connection as active and starting DisconnectFitTask. It is saved across
         * recreation.
         */
        private boolean fitWanted = false;
        /**
         * True from the connect() call in buildFitClient until cleanUpFit runs. While it is true,
         * the Fit change listener treats a toggle as a new request instead of accepting it.
         */
        private boolean fitConnecting = false;

        /**
         * Restores the two Fit flags, then inflates settings_preferences and attaches a listener
         * to each preference by key. Listeners return true to mark a click as handled; the dialog
         * openers return false when showing the dialog throws.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // On first creation the bundle is null, so authPending and fitWanted keep their false
            // defaults.
            if (savedInstanceState != null) {

                authPending = savedInstanceState.getBoolean("auth_state_pending");
                fitWanted = savedInstanceState.getBoolean("google_fit_wanted_state");
            }

            // Inflation has to come before every findPreference below, or the lookups return null.
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);

            // Drops any picker reference; the age click listener builds a new dialog each time.
            datePickerDialog = null;

            // Each key looked up here must exist in settings_preferences, because the result is
            // used directly. Only pref_android_wear and the pref_information category are
            // null-checked.
            Preference trainerPref = findPreference("pref_vocal_trainer_settings");
            // Entries like this one only start another activity; no result is awaited and nothing
            // in the fragment changes.
            trainerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent settingsActivity = new Intent(getActivity(), VocalTrainerPreferenceActivity.class);
                    startActivity(settingsActivity);

                    return true;
                }
            });

            Preference userPhotoPref = findPreference("pref_user_profile_photo");
            userPhotoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent userPhotoActivity = new Intent(getActivity(), UserPhotoActivity.class);
                    startActivity(userPhotoActivity);

                    return true;
                }
            });

            Preference profilesPref = findPreference("pref_profiles_settings");
            profilesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent settingsProfiles = new Intent(getActivity(), SettingsProfileListActivity.class);
                    startActivity(settingsProfiles);

                    return true;
                }
            });

            Preference hrZonesPref = findPreference("pref_heart_rate_zones");
            hrZonesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent heartRateZones = new Intent(getActivity(), HeartRateZonesActivity.class);
                    startActivity(heartRateZones);

                    return true;
                }
            });

            Preference activityParameters = findPreference("pref_activity_parameters");
            activityParameters.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent customizeParameters = new Intent(getActivity(), CustomizeRunParametersActivity.class);
                    startActivity(customizeParameters);

                    return true;
                }
            });

            Preference activityParametersIndoor = findPreference("pref_activity_parameters_indoor");
            activityParametersIndoor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent customizeParameters = new Intent(getActivity(), CustomizeRunParametersIndoorActivity.class);
                    startActivity(customizeParameters);

                    return true;
                }
            });

            // Opens a date dialog set to the stored birth date; a picked date comes back through
            // onDateSet.
            Preference agePref = findPreference("pref_personal_age");
            agePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Calendar months start at 0, so these defaults mean 1 January 1970. They are
                    // used only while settings is null, between onPause and the next onResume.
                    int mYear = 1970, mMonth = 0, mDay = 1;

                    if (settings != null) {

                        // The stored birth date is in epoch milliseconds. Calendar splits it into
                        // year, zero-based month and day in the default time zone, which is the
                        // form DatePickerDialog expects.
                        long dateBirthInMillis = settings.getBirthDate();

                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date(dateBirthInMillis));
                        mYear = c.get(Calendar.YEAR);
                        mMonth = c.get(Calendar.MONTH);
                        mDay = c.get(Calendar.DAY_OF_MONTH);
                    }

                    // The picker also limits the choice to ages between 8 and 105 years; see
                    // showBirthDatePicker.
                    showBirthDatePicker(mYear, mMonth, mDay);

                    return true;
                }
            });

            Preference ratePref = findPreference("pref_rate_app");
            ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // go to play store

                    try {

                        // The market scheme opens the store page for this package. If no app
                        // handles it, startActivity throws ActivityNotFoundException, which the
                        // catch below logs, and the click still counts as handled.
                        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                        // With NO_HISTORY the store activity is not kept in the back stack once
                        // the user leaves it.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        startActivity(goToMarket);

                    } catch (Exception e) {
                        Log.w(LOG_TAG, "eccezione rate on play store: " + e.getMessage());
                    }

                    return true;
                }
            });

            Preference webPref = findPreference("pref_web_site");
            webPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        // A missing browser or any other failure inside AppUtils.openUrl is only
                        // logged, and the click is still consumed.
                        AppUtils.openUrl(getActivity(), getString(R.string.app_url));
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "eccezione open app web site url: " + e.getMessage());
                    }

                    return true;
                }
            });

            Preference faqPref = findPreference("pref_faq");
            faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        AppUtils.openUrl(getActivity(), getString(R.string.app_url_faq));
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "eccezione open app web site faq url: " + e.getMessage());
                    }

                    return true;
                }
            });

            // Each external service account has its own connection activity; the fragment does not
            // track its state.
            Preference stravaPref = findPreference("pref_strava_connection");
            stravaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent stravaConnectionActivity = new Intent(getActivity(), StravaConnectionActivity.class);
                    startActivity(stravaConnectionActivity);

                    return true;
                }
            });

            Preference runalyzePref = findPreference("pref_runalyze_connection");
            runalyzePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent runalyzeConnectionActivity = new Intent(getActivity(), RunalyzeConnectionActivity.class);
                    startActivity(runalyzeConnectionActivity);

                    return true;
                }
            });

            Preference facebookPref = findPreference("pref_facebook_page");
            facebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        AppUtils.openUrl(getActivity(), getString(R.string.facebook_page_link));
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "eccezione open app web site url: " + e.getMessage());
                    }

                    return true;
                }
            });

            Preference supportEmailPref = findPreference("pref_email_support");
            supportEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        // ACTION_SENDTO with a mailto Uri lets only mail apps answer. The address
                        // comes from a string resource, and the app name becomes the subject.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", getString(R.string.support_email), null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        // The chooser title comes from ask_email_question. With no mail app the
                        // failure is logged by the catch.
                        startActivity(Intent.createChooser(intent, getString(R.string.ask_email_question)));

                    } catch (Exception e) {

                        Log.w(LOG_TAG, "eccezione richiesta supporto via email: " + e.getMessage());
                    }

                    return true;
                }
            });

            Preference infoPrivacy = findPreference("pref_privacy");
            infoPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent privacyActivity = new Intent(getActivity(), PrivacyActivity.class);
                    startActivity(privacyActivity);

                    return true;
                }
            });

            // When the page link resource is an empty string, the entry is removed from the
            // pref_information category so it does not appear. The listener attached above then
            // never fires.
            if (TextUtils.isEmpty(getString(R.string.facebook_page_link))) {

                PreferenceCategory prefCatInformation = (PreferenceCategory) findPreference("pref_information");
                if (null != prefCatInformation) {
                    prefCatInformation.removePreference(facebookPref);
                }
            }

            // Opens AppWorkoutsActivity with the extra WorkoutId set to 100.
            Preference licensePref = findPreference("pref_open_source_licenses");
            licensePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent licensesWorkoutsActivity = new Intent(getActivity(), AppWorkoutsActivity.class);
                    licensesWorkoutsActivity.putExtra("WorkoutId", 100);
                    startActivity(licensesWorkoutsActivity);

                    return true;
                }
            });

            Preference musicPlayerPref = findPreference("pref_music_player");
            musicPlayerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent musicPlayerSettingsActivity = new Intent(getActivity(), MusicPlayerSettingActivity.class);
                    startActivity(musicPlayerSettingsActivity);

                    return true;
                }
            });

            // pref_android_wear is null-checked, unlike most keys, so the screen still builds when
            // the XML has no such entry.
            Preference androidWearPref = findPreference("pref_android_wear");
            if (null != androidWearPref) {

                androidWearPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        Intent settingsWear = new Intent(getActivity(), AndroidWearPreferenceActivity.class);
                        startActivity(settingsWear);

                        return true;
                    }
                });
            }

            Preference googleFitPref = findPreference("pref_google_fit_connection");
            // Returning false leaves both the checkbox and its stored value unchanged. The
            // requested value lives only in fitWanted until onConnected or DisconnectFitTask
            // applies it. Example: the user ticks the box while there is no client, so fitWanted
            // becomes true, buildFitClient connects, and onConnected stores the connection and
            // checks the box.
            googleFitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // se il client Google Fit esiste e non è in corso una connessione
                    // accetto il cambio di stato

                    if (null != fitClient && !fitConnecting) {

                        return true;
                    }

                    // newValue is the checkbox's Boolean, unboxed by the cast.
                    fitWanted = (boolean) newValue;

                    buildFitClient();

                    // Rejecting the change keeps the box in its old state while the connection is
                    // pending, so a failed attempt needs no rollback.
                    return false;
                }
            });


            Preference weightPref = findPreference("pref_personal_weight");
            // Opens the weight dialog. The new value is written by WeightDialogFragment itself,
            // and the summary is refreshed by onSharedPreferenceChanged when the
            // pref_personal_weight key changes.
            weightPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        // The cast to AppCompatActivity and the display both sit inside the try; a
                        // failure is logged and the click is reported as not handled.
                        AppUtils.showDialogSafely(new WeightDialogFragment(),
                                getString(R.string.pref_personal_weight),
                                (AppCompatActivity) getActivity());

                        return true;

                    } catch (Exception e) {

                        Log.w(LOG_TAG, "eccezione dialog peso: " + e.getMessage());

                        return false;
                    }
                }
            });

            // The kcal correction picker works the same way; its summary follows the
            // pref_kcal_correction key in onSharedPreferenceChanged.
            Preference kcalCorrectionPref = findPreference("pref_kcal_correction");
            kcalCorrectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        AppUtils.showDialogSafely(new KcalCorrectionDialogFragment(),
                                getString(R.string.pref_kcal_correction),
                                (AppCompatActivity) getActivity());

                        return true;

                    } catch (Exception e) {

                        Log.w(LOG_TAG, "eccezione dialog kcal correction: " + e.getMessage());

                        return false;
                    }
                }
            });

            // The distance correction picker follows the same path through the
            // pref_distance_correction key.
            Preference distanceCorrectionPref = findPreference("pref_distance_correction");
            distanceCorrectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        AppUtils.showDialogSafely(new DistanceCorrectionDialogFragment(),
                                getString(R.string.pref_distance_correction),
                                (AppCompatActivity) getActivity());

                        return true;

                    } catch (Exception e) {

                        Log.w(LOG_TAG, "eccezione dialog distance correction: " + e.getMessage());

                        return false;
                    }
                }
            });

            // Opens the GPS interval picker; a change of pref_gps_time also sends
            // GpsTimeChangedIntent from onSharedPreferenceChanged.
            Preference gpsTimePref = findPreference("pref_gps_time");
            gpsTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        AppUtils.showDialogSafely(new GpsTimeDialogFragment(),
                                getString(R.string.pref_gps_time), (AppCompatActivity) getActivity());

                        return true;

                    } catch (Exception e) {

                        Log.w(LOG_TAG, "eccezione dialog gps time: " + e.getMessage());

                        return false;
                    }
                }
            });

            // Opens the GPS minimum distance picker; a change of pref_gps_distance also sends
            // GpsDistanceChangedIntent.
            Preference gpsDistancePref = findPreference("pref_gps_distance");
            gpsDistancePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {

                        AppUtils.showDialogSafely(new GpsDistanceDialogFragment(),
                                getString(R.string.pref_gps_distance), (AppCompatActivity) getActivity());

                        return true;

                    } catch (Exception e) {

                        Log.w(LOG_TAG, "eccezione dialog gps distance: " + e.getMessage());

                        return false;
                    }
                }
            });

            Preference gpsConfigPref = findPreference("pref_gps_reset");
            gpsConfigPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // reimposto gps time e distance a valori predefiniti

                    if (settings != null) {

                        // The defaults are 5 metres and 1000 ms, that is 1 second, the lowest
                        // values the distance and time pickers offer. When settings is null,
                        // nothing is reset.
                        settings.setGpsDistance(5.0F);
                        settings.setGpsTimeMillis(1000L);
                    }

                    return true;
                }
            });

            // Starts a manual database backup, asking for storage write permission first when
            // needed.
            Preference backupDatabasePref = findPreference("pref_backup_database");
            backupDatabasePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Without write permission the request is made with code 202 and the click
                    // ends there. If the user grants it, handlePermissionResult starts the backup.
                    // With permission already held, the task starts at once.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {

                        // richiedo i permessi necessari
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                202);

                        return true;
                    }

                    // A new task is built for each click, because an AsyncTask instance can be
                    // executed only once. The (Void[]) null argument passes no parameters.
                    SettingsFragment.BackupDatabaseTask backupTask = new SettingsFragment.BackupDatabaseTask();
                    backupTask.execute((Void[]) null);

                    return true;
                }
            });

            // condivisione db backup (e prefs)
            Preference shareBackupDatabasePref = findPreference("pref_backup_database_share");
            // Shares whatever backup files exist through the system chooser.
            shareBackupDatabasePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    ArrayList<Uri> attachments = new ArrayList<Uri>();
                    Uri uri;
                    File file;

                    // The files are looked up under <external storage>/<app_name>/backup, the
                    // folder named in BackupDatabaseTask's completion toast.
                    File root = Environment.getExternalStorageDirectory();
                    File dir = new File(root, getString(R.string.app_name));

                    // database
                    String dbBackupFilePath = dir.getAbsolutePath() + "/backup/db/rungpstracker.db";

                    file = new File(dbBackupFilePath);

                    if (file.exists()) {

                        // FileProvider turns the file into a content Uri under this authority. The
                        // authority must match a provider declared in the manifest, and the folder
                        // must appear in its paths, or getUriForFile throws
                        // IllegalArgumentException.
                        uri = FileProvider.getUriForFile(getActivity(), "it.brivira.rungpstracker.fileprovider", file);
                        attachments.add(uri);
                    }

                    // preferenze
                    String prefsBackupFilePath = dir.getAbsolutePath() + "/backup/prefs/prefs.json";

                    // The preferences file is checked on its own, so the share can carry the
                    // database only, the preferences only, or both.
                    file = new File(prefsBackupFilePath);

                    if (file.exists()) {

                        uri = FileProvider.getUriForFile(getActivity(), "it.brivira.rungpstracker.fileprovider", file);
                        attachments.add(uri);
                    }

                    // invio
                    if (attachments.size() > 0) {

                        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list is needed because up to
                        // two files are attached.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                        // A generic binary type covers both the database file and the JSON file.
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_db_share_subject));

                        startActivity(Intent.createChooser(intent, getString(R.string.share)));

                    } else {

                        // When neither file exists, a long toast replaces the chooser.
                        AppUtils.showToast(getActivity(), getString(R.string.backup_db_not_found), Toast.LENGTH_LONG);
                    }

                    return true;
                }
            });
        }

        /**
         * The keys must match the ones read in onCreatePreferences. fitClient and fitConnecting
         * are not saved, so after recreation a new client is built only on the next toggle.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {

            Log.d(LOG_TAG, "salvo instance state");

            outState.putBoolean("auth_state_pending", authPending);
            outState.putBoolean("google_fit_wanted_state", fitWanted);

            super.onSaveInstanceState(outState);
        }

        @Override
        public void onStop() {
            super.onStop();

            // ensureDisconnected is false, so the client is disconnected but kept, and onStart can
            // connect the same instance again. fitConnecting is cleared.
            cleanUpFit(false, false);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Reconnecting fires onConnected again, which finishes a pending toggle according to
            // fitWanted.
            if (null != fitClient) {
                fitClient.connect();
            }
        }

        /**
         * The fragment's own callback and the activity's forwarding both lead to the single
         * handler below.
         */
        @Override
        public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

            handlePermissionResult(requestCode, permissions, grantResults);
        }

        /**
         * Only code 202 is handled; both the backup click and switching on auto backup ask with
         * that code. When granted, a backup runs at once, even if the request came from the auto
         * backup checkbox. When denied, or when grantResults is empty because the request was
         * interrupted, auto backup is turned off.
         */
        public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {

            if (requestCode == 202) {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(LOG_TAG, "permesso di accedere allo storage consentito");

                    SettingsFragment.BackupDatabaseTask backupTask = new SettingsFragment.BackupDatabaseTask();
                    backupTask.execute((Void[]) null);

                } else {

                    Log.d(LOG_TAG, "permesso di accedere allo storage non consentito, disabilito auto backup db");

                    // A separate short-lived instance is used because settings may be null here,
                    // since onPause releases it. The load call comes before the disable call so
                    // that the instance holds that group. The checkbox itself is brought into line
                    // later, in onResume.
                    AppPreferences appPreferences = new AppPreferences(getActivity());
                    appPreferences.loadAutoBackupDatabase();
                    appPreferences.disableAutoBackupDatabase();
                    appPreferences.release();
                }
            }
        }

        /**
         * ensureDisconnected drops the client reference so the next toggle builds a new one;
         * showError logs and shows a generic error toast. fitConnecting is cleared in every case,
         * even with no client. Example: onStop passes (false, false) and keeps the client for
         * onStart, while an authorization failure passes (true, true).
         */
        private void cleanUpFit(boolean ensureDisconnected, boolean showError) {

            if(null != fitClient) {
                // disconnect() is called only when the client is connected or still connecting.
                if (fitClient.isConnected() || fitClient.isConnecting()) {
                    fitClient.disconnect();
                }

                if (ensureDisconnected) {
                    fitClient = null;
                }

                // The toast appears only when a client existed, because this block sits inside the
                // client null check.
                if (showError) {
                    Log.w(LOG_TAG, "errore connessione/disconnessione google fit");
                    AppUtils.showToast(getActivity(),
                            getString(R.string.google_fit_generic_error), Toast.LENGTH_LONG);
                }
            }

            fitConnecting = false;
        }

        /**
         * Recreates settings, registers for changes, then refreshes summaries and selectability.
         * While an activity is being recorded (AppState.isExecutingActivity), each preference that
         * affects it is made unselectable and given the dimmed lock icon; otherwise it is
         * selectable and has no icon. The same pattern repeats key by key below, each key
         * null-checked.
         */
        @Override
        public void onResume() {
            super.onResume();

            Log.d(LOG_TAG, "onResume");

            // settings is normally null here after onPause. Only the groups listed are loaded;
            // onSharedPreferenceChanged calls further loaders, such as loadDistanceUnit and
            // loadWeightUnit, before it uses those values.
            if (null == settings) {

                settings = new AppPreferences(getActivity());
                settings.loadUnitsOfMeasure();
                settings.loadWeight();
                settings.loadGender();

                settings.loadPersonalName();
                settings.loadPersonalAge();
                settings.loadGoogleFitConnection();
                settings.loadGoogleFitConnected();
                settings.loadIndoorMode();
                settings.loadAutoBackupDatabase();
                settings.loadActivitySettings();

                settings.loadKcalCorrection();
                settings.loadDistanceCorrection();

                settings.loadGpsTime();
                settings.loadGpsDistance();

            }

            AppState appState = AppState.getInstance();

            // Read once, so every lock decision below uses the same snapshot.
            boolean executingActivity = appState.isExecutingActivity();

            // Registering here and unregistering in onPause matches the lifetime of settings, so
            // change callbacks arrive only while settings is loaded.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            Preference weightPref = findPreference("pref_personal_weight");

            // 153 out of 255 gives about 60% opacity, dimming the icons. getDrawable can return
            // null, hence the checks; a null icon simply clears it.
            Drawable lockAlpha = ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_lock_alpha);
            if (null != lockAlpha) {
                lockAlpha.setAlpha(153);
            }

            Drawable warningAlpha = ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning);
            if (null != warningAlpha) {
                warningAlpha.setAlpha(153);
            }

            Drawable stepOkAlpha = ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_black_36dp);
            if (null != stepOkAlpha) {
                stepOkAlpha.setAlpha(153);
            }

            if (null != weightPref) {

                // imposto valore preferenza
                String[] unitsOfMeasureWeight = getResources().getStringArray(R.array.pref_unity_of_measure_weight_options);
                // The localized unit names from the array are passed in to build the summary text.
                weightPref.setSummary(settings.getWeightSummary(unitsOfMeasureWeight));

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    weightPref.setSelectable(false);
                    weightPref.setIcon(lockAlpha);

                } else {

                    weightPref.setSelectable(true);
                    weightPref.setIcon(null);
                }
            }

            Preference kcalCorrectionPref = findPreference("pref_kcal_correction");
            if (null != kcalCorrectionPref) {

                kcalCorrectionPref.setSummary(settings.getKcalCorrectionSummary());

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    kcalCorrectionPref.setSelectable(false);
                    kcalCorrectionPref.setIcon(lockAlpha);

                } else {

                    kcalCorrectionPref.setSelectable(true);
                    kcalCorrectionPref.setIcon(null);
                }
            }

            Preference distanceCorrectionPref = findPreference("pref_distance_correction");
            if (null != distanceCorrectionPref) {

                distanceCorrectionPref.setSummary(settings.getDistanceCorrectionSummary());

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    distanceCorrectionPref.setSelectable(false);
                    distanceCorrectionPref.setIcon(lockAlpha);

                } else {

                    distanceCorrectionPref.setSelectable(true);
                    distanceCorrectionPref.setIcon(null);
                }
            }

            Preference gpsTimePref = findPreference("pref_gps_time");
            if (null != gpsTimePref) {

                // The value is stored in milliseconds and cut down to whole seconds, for example
                // 1500 ms becomes 1. The count is passed twice: once to pick the plural form and
                // once as the format argument.
                long selectedValue = settings.getGpsTime();

                int seconds = (int)(selectedValue / 1000);

                gpsTimePref.setSummary(getResources().
                        getQuantityString(R.plurals.numberOfSeconds, seconds, seconds));
            }

            Preference gpsDistancePref = findPreference("pref_gps_distance");
            if (null != gpsDistancePref) {

                float selectedValue = settings.getGpsDistance();

                // The float distance is truncated for display, for example 7.9 metres shows as 7.
                gpsDistancePref.setSummary(getString(R.string.pref_gps_distance_summary,
                        String.valueOf((int)selectedValue)));
            }

            EditTextPreference namePref = (EditTextPreference) findPreference("pref_personal_name");
            if (null != namePref) {

                // The summary shows the stored name itself.
                namePref.setSummary(settings.getPersonalName());
            }

            Preference agePref = findPreference("pref_personal_age");
            if (null != agePref) {

                // The age summary comes from the stored birth date; onDateSet refreshes it after a
                // new pick.
                agePref.setSummary(settings.getAgeSummary());

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    agePref.setSelectable(false);
                    agePref.setIcon(lockAlpha);

                } else {

                    agePref.setSelectable(true);
                    agePref.setIcon(null);
                }
            }

            Preference appVersionPref = findPreference("pref_app_version");
            if (null != appVersionPref) {

                // The version name from AppUtils fills the pref_app_version format string.
                appVersionPref.setSummary(getString(R.string.pref_app_version, AppUtils.getVersionName()));
            }

            Preference autoPausePref = findPreference("pref_auto_pause");
            if (null != autoPausePref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    autoPausePref.setSelectable(false);
                    autoPausePref.setIcon(lockAlpha);

                } else {

                    autoPausePref.setSelectable(true);
                    autoPausePref.setIcon(null);
                }
            }

            Preference unitsOfMeasurePref = findPreference("pref_unity_of_measure_distance");
            if (null != unitsOfMeasurePref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    unitsOfMeasurePref.setSelectable(false);
                    unitsOfMeasurePref.setIcon(lockAlpha);

                } else {

                    unitsOfMeasurePref.setSelectable(true);
                    unitsOfMeasurePref.setIcon(null);
                }
            }

            ListPreference unitsOfMeasureWeightPref = (ListPreference) findPreference("pref_unity_of_measure_weight");
            if (null != unitsOfMeasureWeightPref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    unitsOfMeasureWeightPref.setSelectable(false);
                    unitsOfMeasureWeightPref.setIcon(lockAlpha);

                } else {

                    unitsOfMeasureWeightPref.setSelectable(true);
                    unitsOfMeasureWeightPref.setIcon(null);
                }
            }

            ListPreference genderPref = (ListPreference) findPreference("pref_personal_gender");
            if (null != genderPref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    genderPref.setSelectable(false);
                    genderPref.setIcon(lockAlpha);

                } else {

                    genderPref.setSelectable(true);
                    genderPref.setIcon(null);
                }
            }

            Preference hrZonesPref = findPreference("pref_heart_rate_zones");
            if (null != hrZonesPref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    hrZonesPref.setSelectable(false);
                    hrZonesPref.setIcon(lockAlpha);

                } else {

                    hrZonesPref.setSelectable(true);
                    hrZonesPref.setIcon(null);
                }
            }

            CheckBoxPreference indoorModePref = (CheckBoxPreference) findPreference("pref_indoor_mode");
            if (null != indoorModePref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    indoorModePref.setSelectable(false);
                    indoorModePref.setIcon(lockAlpha);

                } else {

                    indoorModePref.setSelectable(true);
                    indoorModePref.setIcon(null);
                }
            }

            Preference backupDatabasePref = findPreference("pref_backup_database");
            if (null != backupDatabasePref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    backupDatabasePref.setSelectable(false);
                    backupDatabasePref.setIcon(lockAlpha);

                } else {

                    backupDatabasePref.setSelectable(true);
                    backupDatabasePref.setIcon(null);
                }
            }

            Preference profilesPref = findPreference("pref_profiles_settings");
            if (null != profilesPref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    profilesPref.setSelectable(false);
                    profilesPref.setIcon(lockAlpha);

                } else {

                    profilesPref.setSelectable(true);
                    profilesPref.setIcon(null);
                }
            }

            Preference mediaKeysPref = findPreference("pref_media_keys");
            if (null != mediaKeysPref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    mediaKeysPref.setSelectable(false);
                    mediaKeysPref.setIcon(lockAlpha);

                } else {

                    mediaKeysPref.setSelectable(true);
                    mediaKeysPref.setIcon(null);
                }
            }

            // Handles the case where handlePermissionResult turned auto backup off while the
            // checkbox still shows checked. This check runs only when the two differ.
            CheckBoxPreference autoBackupDatabasePref = (CheckBoxPreference) findPreference("pref_backup_database_auto");
            if (null != autoBackupDatabasePref && null != settings
                    && autoBackupDatabasePref.isChecked() != settings.isAutoBackupDatabaseEnabled()) {

                // se l'utente ha disabilitato l'auto backup
                // riallineo lo stato della checkbox

                if (!settings.isAutoBackupDatabaseEnabled()) {

                    Log.d(LOG_TAG, "stato checkbox differente da valore preferenza backup db auto, reimposto a false");
                    // setChecked saves the value through the preference manager. Because the
                    // listener is already registered, onSharedPreferenceChanged runs for this key,
                    // reloads it, finds it disabled and asks for no permission.
                    autoBackupDatabasePref.setChecked(false);

                } else {

                    // l'interfaccia utente non è coerente con lo stato
                    // della preferenza, viene lasciato così

                    Log.w(LOG_TAG, "stato checkbox differente da valore preferenza backup db auto, lascio interfaccia non coerente");
                }
            }

            // Besides the lock, two rules can force the box off: a stored connection with no
            // recorded authorization time, and the Google Fit app not being installed.
            CheckBoxPreference googleFitPref = (CheckBoxPreference) findPreference("pref_google_fit_connection");
            if (null != googleFitPref) {

                // se è in esecuzione un'attività allora blocco
                // la preferenza
                if (executingActivity) {

                    googleFitPref.setSelectable(false);
                    googleFitPref.setIcon(lockAlpha);

                } else {

                    googleFitPref.setSelectable(true);
                    googleFitPref.setIcon(null);
                }

                // se l'utente aveva attivato Google Fit nella preferenza ma
                // in realtà l'autenticazione valida non è ancora stata fatta allora
                // disabilito Google Fit

                if (settings.isGoogleFitEnabled() && settings.getGoogleFitAuthTime() == 0) {

                    // The stored value and the box are both cleared, so the two agree.
                    settings.setGoogleFitConnection(false);
                    googleFitPref.setChecked(false);
                }

                // isAppInstalled looks for the Google Fit app package. Without it, the entry is
                // disabled so it cannot be switched on, whatever the lock state set above.
                if (!AppUtils.isAppInstalled("com.google.android.apps.fitness", getActivity())) {

                    if (settings.isGoogleFitEnabled()) {

                        // se gf non è installato ma risulta attivo allora lo disattivo

                        settings.setGoogleFitConnection(false);
                        googleFitPref.setChecked(false);
                    }

                    // per evitare che possa essere attivato se gf non è installato

                    googleFitPref.setEnabled(false);

                    // imposto anche il messaggio che riepiloga tale situazione
                    googleFitPref.setSummary(R.string.google_fit_not_installed);

                } else {

                    // Enabling again here undoes a disable from an earlier resume, once the app is
                    // installed.
                    googleFitPref.setEnabled(true);

                    // rimuovo il testo di riepilogo
                    googleFitPref.setSummary("");
                }
            }

            Preference stepsCounterPref = findPreference("pref_sensor_step_counter");
            if (null != stepsCounterPref) {

                // These sensor rows are never locked. They show availability only, with a check
                // icon or a warning icon and a matching summary.
                if (appState.hasStepCounterSensor()) {

                    stepsCounterPref.setSummary(R.string.pref_sensor_step_counter_ok);

                    stepsCounterPref.setIcon(stepOkAlpha);

                } else {

                    stepsCounterPref.setSummary(R.string.pref_sensor_step_counter_ko);

                    stepsCounterPref.setIcon(warningAlpha);
                }
            }

            Preference stepsDetectorPref = findPreference("pref_sensor_step_detector");
            if (null != stepsDetectorPref) {

                if (appState.hasStepDetectorSensor()) {

                    stepsDetectorPref.setSummary(R.string.pref_sensor_step_detector_ok);

                    stepsDetectorPref.setIcon(stepOkAlpha);

                } else {

                    stepsDetectorPref.setSummary(R.string.pref_sensor_step_detector_ko);

                    stepsDetectorPref.setIcon(warningAlpha);
                }
            }

            Preference stepsTrackPref = findPreference("pref_track_steps");
            if (null != stepsTrackPref) {

                // Step tracking is usable only when AppState reports support. When it is
                // unsupported, the row is disabled, loses any icon and skips the lock logic.
                if (appState.isStepTrackingSupported()) {

                    stepsTrackPref.setEnabled(true);

                    // se è in esecuzione un'attività allora blocco
                    // la preferenza
                    if (executingActivity) {

                        stepsTrackPref.setSelectable(false);
                        stepsTrackPref.setIcon(lockAlpha);

                    } else {

                        stepsTrackPref.setSelectable(true);
                        stepsTrackPref.setIcon(null);
                    }

                } else {

                    stepsTrackPref.setEnabled(false);
                    stepsTrackPref.setIcon(null);
                }
            }

            Preference stepsUseDetectorPref = findPreference("pref_use_step_detector");
            if (null != stepsUseDetectorPref) {

                // The detector option needs both the detector and the counter sensors; with either
                // missing it is disabled.
                if (appState.hasStepDetectorSensor() && appState.hasStepCounterSensor()) {

                    stepsUseDetectorPref.setEnabled(true);

                } else {

                    stepsUseDetectorPref.setEnabled(false);
                }
            }
        }

        /**
         * Teardown in reverse of onResume. The listener is removed before settings is released, so
         * no change callback runs against a released instance. The date dialog is dismissed so its
         * window does not outlive the paused screen.
         */
        @Override
        public void onPause() {
            super.onPause();

            Log.d(LOG_TAG, "onPause");

            // A backup or disconnect task that finishes later finds progressDialog null, and its
            // own dismiss call then does nothing.
            dismissProgressDialog();

            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);

            if (settings != null) {

                settings.release();
                settings = null;
            }

            if (null != datePickerDialog) {

                Log.d(LOG_TAG, "dismetto dialog");

                // The reference is cleared only when dismiss succeeds; a failure is logged.
                try {

                    datePickerDialog.dismiss();
                    datePickerDialog = null;

                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione dismiss dialog: " + e.getMessage());
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Receives the date from the birth date dialog. Month is zero-based, as DatePicker gives
         * it. Calendar.set(year, month, day) keeps the current time of day, so the stored millis
         * hold the picked date at the present hour and minute.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            Log.d(LOG_TAG, "nuova data impostata, anno: " + year + " mese: " + month + " day: " + day);

            // mi salvo la nuova data di nascita

            Calendar c = Calendar.getInstance();
            c.set(year, month, day);

            long dateBirthInMillis = c.getTime().getTime(); // millisecondi

            // When settings is null, which can only happen after onPause, the picked date is
            // dropped.
            if (settings != null) {

                settings.setBirthDate(dateBirthInMillis);

                Preference agePref = findPreference("pref_personal_age");
                if (null != agePref) {

                    agePref.setSummary(settings.getAgeSummary());
                }

                // se non ci sono ancora settings dopo aver modificato l'età
                // reinizializzo le zone cardiache

                boolean hrZonesInitNeeded = false;

                // Asks the app's content provider for the settings column at EXTRA_SETTINGS_URI.
                // No row means heart rate zones were never set up, so they are rebuilt from the
                // new age. A null cursor leaves hrZonesInitNeeded false, and no reset happens.
                ContentResolver resolver = getActivity().getContentResolver();

                String proj[] = {"settings"};

                Cursor cursor = resolver.query(RunGpsContentProvider.EXTRA_SETTINGS_URI,
                        proj, null,
                        null, null);

                if (cursor != null) {

                    try {

                        if (cursor.moveToFirst()) {

                            // ho già settings, non è necessario reinizializzare zone cardiache
                            // sennò sì

                        } else {

                            hrZonesInitNeeded = true;
                        }

                    } finally {

                        // Closing in finally releases the cursor whether or not moveToFirst
                        // throws.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }

                if (hrZonesInitNeeded) {

                    // The age in years is worked out from the birth date saved above, so the zones
                    // use the new value.
                    long age = settings.getAgeYears();

                    Log.d(LOG_TAG, "necessario reimpostare zone cardiache dopo aver modificato età: " + age);

                    AppUtils.resetHeartRateZones(age, getActivity());
                }
            }
        }

        /**
         * Builds a date dialog with this fragment as listener and limits it to birth dates between
         * 105 and 8 years ago. The reference is kept so onPause can dismiss it.
         */
        public void showBirthDatePicker(int year, int month, int day) {

            Context contextWrapper = getActivity();

            // When AppUtils.isSamsungLollipop() returns true, the dialog is built on a Holo light
            // dialog theme wrapped around the activity.
            if (AppUtils.isSamsungLollipop()) {

                contextWrapper = new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo_Light_Dialog);
            }

            datePickerDialog = new DatePickerDialog(contextWrapper, this, year, month, day);

            // A year is taken as 365 days: 365 × 86,400,000 ms = 31,536,000,000 ms. Leap days are
            // ignored, so each bound is off by a few days.
            final long ONE_YEAR_IN_MILLIS = 31536000000L;
            final long MIN_AGE_IN_MILLIS = 8 * ONE_YEAR_IN_MILLIS;
            final long MAX_AGE_IN_MILLIS = 105 * ONE_YEAR_IN_MILLIS;

            // maxDate is the latest allowed birth date, now minus 8 years, so the user is at least
            // 8. minDate is now minus 105 years.
            long maxDate = System.currentTimeMillis() - MIN_AGE_IN_MILLIS;
            long minDate = System.currentTimeMillis() - MAX_AGE_IN_MILLIS;

            datePickerDialog.getDatePicker().setMaxDate(maxDate);
            datePickerDialog.getDatePicker().setMinDate(minDate);

            // Dismiss fires both after a date is set and after a cancel, so the reference is
            // cleared in both cases.
            datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    Log.d(LOG_TAG, "dialog data di nascita dismissed");

                    datePickerDialog = null;
                }
            });

            datePickerDialog.show();
        }

        /**
         * For each known key, reloads only that group into settings and refreshes the matching
         * summary. Some keys also update AppState or send a local broadcast. Every change that
         * gets past the null check, known key or not, ends by starting a settings send through
         * TaskIntentService.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {

            Log.d(LOG_TAG, "preference changed, key: " + key);

            // Changes made while settings is null get no summary update here; onResume rebuilds
            // most summaries when the screen returns.
            if (null == settings) {

                return;
            }

            if (key.equals("pref_personal_weight")) {

                Preference weightPref = findPreference(key);

                // Reloads before reading, because settings holds the copy loaded earlier and not
                // the new stored value.
                settings.loadWeight();

                String[] unitsOfMeasureWeight = getResources().getStringArray(R.array.pref_unity_of_measure_weight_options);
                weightPref.setSummary(settings.getWeightSummary(unitsOfMeasureWeight));

            } else if (key.equals("pref_kcal_correction")) {

                Preference kcalCorrectionPref = findPreference(key);

                settings.loadKcalCorrection();

                kcalCorrectionPref.setSummary(settings.getKcalCorrectionSummary());

            } else if (key.equals("pref_distance_correction")) {

                Preference distanceCorrectionPref = findPreference(key);

                settings.loadDistanceCorrection();

                distanceCorrectionPref.setSummary(settings.getDistanceCorrectionSummary());

            } else if (key.equals("pref_personal_name")) {

                EditTextPreference namePref = (EditTextPreference) findPreference(key);

                // After reload, AppState receives its copy of the name and the summary shows it.
                settings.loadPersonalName();

                // aggiorno il nome nello state dell'applicazione
                AppState.getInstance().setUserName(settings.getPersonalName());

                // aggiorno summary in activity
                namePref.setSummary(settings.getPersonalName());

            } else if (key.equals("pref_unity_of_measure_distance")) {

                ListPreference unitsOfMeasurePref = (ListPreference) findPreference(key);

                // The distance unit group is loaded only here; onResume does not read it.
                settings.loadDistanceUnit();

                String[] unitsOfMeasureDistance = getResources().getStringArray(R.array.pref_unity_of_measure_distance_options);
                unitsOfMeasurePref.setSummary(settings.getDistanceUnitName(unitsOfMeasureDistance));

            } else if (key.equals("pref_personal_gender")) {

                ListPreference genderPref = (ListPreference) findPreference(key);

                settings.loadGender();

                String[] gender = getResources().getStringArray(R.array.pref_personal_gender_options);
                genderPref.setSummary(settings.getGenderName(gender));

            } else if (key.equals("pref_indoor_mode")) {

                // AppState's copy of the indoor mode follows the stored one at once.
                settings.loadIndoorMode();

                // aggiorno tipo di modalità nello state
                AppState.getInstance().setIndoorMode(settings.isIndoorMode());

            } else if (key.equals("pref_gps_time")) {

                Preference gpsTimePref = findPreference(key);

                settings.loadGpsTime();

                long selectedValue = settings.getGpsTime();

                // Whole seconds for the summary, the same conversion as in onResume; 3000 ms shows
                // as 3 seconds.
                int seconds = (int)(selectedValue / 1000);

                gpsTimePref.setSummary(getResources().
                        getQuantityString(R.plurals.numberOfSeconds, seconds, seconds));

                // invio un broadcast per notificare il nuovo gps time
                Intent localIntent = new Intent("it.brivira.rungpstracker.GpsTimeChangedIntent");
                // The intent carries no extras, so local receivers learn only that the interval
                // changed.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);

            } else if (key.equals("pref_gps_distance")) {

                Preference gpsDistancePref = findPreference(key);

                settings.loadGpsDistance();

                float selectedValue = settings.getGpsDistance();

                gpsDistancePref.setSummary(getString(R.string.pref_gps_distance_summary,
                        String.valueOf((int)selectedValue)));

                // invio un broadcast per notificare la nuova gps distance
                Intent localIntent = new Intent("it.brivira.rungpstracker.GpsDistanceChangedIntent");
                // Like the time broadcast, this carries no value, only the action.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localIntent);

            } else if (key.equals("pref_backup_database_auto")) {

                // When auto backup is on and write permission is missing, the request is made with
                // code 202. The answer comes back through SettingsActivity to
                // handlePermissionResult: a denial turns auto backup off, and a grant also runs
                // one backup straight away.
                settings.loadAutoBackupDatabase();

                // se l'auto backup è attivo ma manca il permesso di accesso allo storage
                // mostro una pop-up di richiesta autorizzazioni
                if (settings.isAutoBackupDatabaseEnabled() &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {

                    Log.d(LOG_TAG, "richiedo permessi di accesso allo storage necessari per auto backup db");

                    // richiedo i permessi necessari
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            202);
                }

            } else if (key.equals("pref_unity_of_measure_weight")) {

                // The weight unit also shapes the weight summary, so both summaries are refreshed
                // with the same unit names.
                ListPreference unitsOfMeasureWeightPref = (ListPreference) findPreference(key);

                settings.loadWeightUnit();

                String[] unitsOfMeasureWeight = getResources().getStringArray(R.array.pref_unity_of_measure_weight_options);
                unitsOfMeasureWeightPref.setSummary(settings.getWeightUnitName(unitsOfMeasureWeight));

                Preference weightPref = findPreference("pref_personal_weight");
                if (null != weightPref) {

                    weightPref.setSummary(settings.getWeightSummary(unitsOfMeasureWeight));
                }
            }

            // Runs after every key that reaches this point, matched or not.
            TaskIntentService.startSendWearSettings(getContext(), 1);
        }

        /**
         * Handles only 1013, the Fit authorization result forwarded by SettingsActivity. With
         * RESULT_OK and a client present, the client connects again and onConnected finishes the
         * toggle. Any other outcome drops the client with an error toast, unchecks the box and
         * clears the stored connection and authorization time.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            Log.d(LOG_TAG, "onActivity result su fragment, requestCode: " + requestCode + " resultCode: " + resultCode);

            if (requestCode == 1013) {

                // Cleared first, so a later failed connect can start a new resolution.
                authPending = false;

                boolean authResult;

                if (resultCode == Activity.RESULT_OK) {

                    // se ho un client api riprovo la connessione
                    // per verificare se oauth è andato ok

                    if (null != fitClient) {

                        // A client that is already connecting or connected is left alone, and its
                        // callbacks will follow.
                        if (!fitClient.isConnecting() && !fitClient.isConnected()) {

                            Log.d(LOG_TAG, "provo riconnessione google client dopo auth ok");
                            fitClient.connect();

                        } else {
                            Log.d(LOG_TAG, "google client già connesso dopo auth ok");
                        }

                        authResult = true;

                    } else {

                        // Without a client there is nothing to reconnect, so the path is treated
                        // as a failed authorization.
                        authResult = false;

                        Log.w(LOG_TAG, "google api client null, impossibile connettersi dopo autenticazione ok");
                    }

                } else {

                    authResult = false;

                    Log.w(LOG_TAG, "autenticazione fallita per invio su google fit");
                }

                if (!authResult) {

                    // ho fallito oauth, mostro messaggio all'utente
                    Log.w(LOG_TAG, "oauth non ok, mostro errore");

                    // ensureDisconnected and showError are both true: the client is dropped and
                    // the user sees the generic error toast.
                    cleanUpFit(true, true);

                    CheckBoxPreference googleFitPref = (CheckBoxPreference) findPreference("pref_google_fit_connection");
                    if (null != googleFitPref) {
                        googleFitPref.setChecked(false);
                    }

                    // Both values are cleared, so onResume finds no enabled connection without an
                    // authorization time.
                    if (null != settings) {
                        settings.setGoogleFitConnection(false);
                        settings.clearGoogleFitAuthTime();
                    }
                }
            }
        }

        /**
         * Started from onConnected when fitWanted is false. It disables Fit for the app off the
         * main thread, then on the main thread drops the client and updates the checkbox and the
         * stored state.
         */
        private class DisconnectFitTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected void onPreExecute() {

                // The dialog cannot be cancelled; it closes in onPostExecute or in onPause.
                showProgressDialog(false, getString(R.string.sending_in_progress),
                        getString(R.string.loading_message));
            }

            @Override
            protected Boolean doInBackground(Void... requestID) {

                // Copied into a local, because the main thread may set the field to null while the
                // blocking call runs.
                GoogleApiClient client = fitClient;

                if (null == client) {

                    Log.w(LOG_TAG, "google client null, impossibile cambiare stato");
                    return false;
                }

                // await blocks for up to one minute, which is why the call sits in doInBackground.
                // A timeout also returns a Status whose isSuccess() is false.
                com.google.android.gms.common.api.Status stopStatus = Fitness.ConfigApi.disableFit(
                        client).await(1, TimeUnit.MINUTES);

                boolean disconnectResult;

                // A status for which isSuccess() is false is logged and reported as a failed disconnect.
                if (!stopStatus.isSuccess()) {

                    Log.w(LOG_TAG, "errore disconnessione google fit: " + stopStatus.getStatusMessage());

                    disconnectResult = false;
                } else {

                    disconnectResult = true;
                }

                return disconnectResult;
            }

            /**
             * On failure the checkbox and stored connection stay as they were; the box is still
             * checked because the change listener returned false. On success both are cleared.
             */
            @Override
            protected void onPostExecute(Boolean result) {

                dismissProgressDialog();

                // Wrapped in try because the fragment may be detached by now, and then
                // getActivity() or getString can fail.
                try {

                    // The client is dropped in both outcomes, so the next toggle builds a fresh
                    // one.
                    cleanUpFit(true, false);

                    CheckBoxPreference googleFitPref = (CheckBoxPreference) findPreference("pref_google_fit_connection");

                    if (!result) {

                        Log.i(LOG_TAG, "There was a problem disconnecting app");

                        AppUtils.showToast(getActivity(),
                                getString(R.string.google_fit_disconnect_error),
                                Toast.LENGTH_LONG);

                    } else {

                        Log.i(LOG_TAG, "App disconnected successful!");

                        AppUtils.showToast(getActivity(),
                                getString(R.string.google_fit_disconnect_ok),
                                Toast.LENGTH_SHORT);

                        if (null != settings) {

                            settings.clearGoogleFitAuthTime();
                            settings.setGoogleFitConnection(false);
                        }

                        if (null != googleFitPref) {
                            googleFitPref.setChecked(false);
                        }
                    }

                } catch (Exception e) {

                    Log.w(LOG_TAG, "impossibile eseguire post execute activities: " +
                            e.getMessage());
                }
            }
        }

        /**
         * Writes the preferences to a file, then asks the content provider's BACKUPDB method to
         * back up the database. The Result flag in the returned Bundle becomes the task result,
         * reported in a toast and a local broadcast.
         */
        private class BackupDatabaseTask extends AsyncTask<Void, Void, Boolean> {

            @Override
            protected void onPreExecute() {

                // Not cancelable, and replaces any progress dialog already shown.
                showProgressDialog(false, getString(R.string.running),
                        getString(R.string.loading_message));
            }

            @Override
            protected Boolean doInBackground(Void... requestID) {

                // A separate instance is used because settings may be closed while the task runs.
                // saveToFile runs before the provider call.
                AppPreferences appPreferences = new AppPreferences(getActivity());
                appPreferences.saveToFile();
                appPreferences.release();

                // ContentResolver.call runs the provider method synchronously on this background
                // thread. A null Bundle, or one without Result, counts as a failure.
                Bundle result = getActivity().getContentResolver().
                        call(RunGpsContentProvider.CALL_URI,
                                "BACKUPDB", null, null);

                if (result != null && result.containsKey("Result")) {

                    return result.getBoolean("Result");

                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {

                try {

                    dismissProgressDialog();

                    if (result) {

                        // mostro toast informativo
                        String backupPath = "/" + getString(R.string.app_name) + "/backup/db/";
                        // The path in the toast is relative to external storage, for example
                        // "/<app_name>/backup/db/".
                        AppUtils.showToast(getActivity(), getString(R.string.backup_db_completed, backupPath), Toast.LENGTH_SHORT);

                    } else {

                        AppUtils.showToast(getActivity(), getString(R.string.backup_db_error), Toast.LENGTH_LONG);
                    }

                    // invio un broadcast per notificare che il backup del database è stato eseguito
                    Intent localIntent = new Intent("it.brivira.rungpstracker.DatabaseBackupIntent");
                    // The Result extra holds the same boolean that chose the toast, so local
                    // listeners can tell success from failure.
                    localIntent.putExtra("Result", result);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(localIntent);

                } catch (Exception e) {
                    Log.w(LOG_TAG, "eccezione post execute db backup: " + e.getMessage());
                }
            }
        }

        /**
         * Does nothing once progressDialog is null. If dismiss throws, for example because the
         * window is already gone, the reference is still cleared so a new dialog can be shown.
         */
        private void dismissProgressDialog() {

            try {

                if (progressDialog != null) {

                    progressDialog.dismiss();
                    progressDialog = null;
                }

            } catch (Exception e) {

                Log.w(LOG_TAG, "eccezione dismiss progress dialog: " + e.getMessage());
                progressDialog = null;
            }
        }

        /**
         * Shows an indeterminate spinner with the given title and message. With cancelable false,
         * the back key does not close it, so only dismissProgressDialog closes it.
         */
        private void showProgressDialog(boolean cancelable, String title, String msg) {

            dismissProgressDialog();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }

        /**
         * Builds the client once, with the sessions and config APIs and write scopes for activity
         * and location data, then connects it unless it is already connecting or connected.
         * Results arrive later: onConnected applies fitWanted, onConnectionFailed may start
         * authorization with code 1013, and onConnectionSuspended drops the client with an error.
         */
        private void buildFitClient() {

            // Create the Google API Client
            if (null == fitClient) {

                Log.d(LOG_TAG, "costruisco nuovo google api client");

                fitClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(Fitness.SESSIONS_API)
                        .addApi(Fitness.CONFIG_API)
                        .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                        .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            // Runs each time the client connects, including reconnects from
                            // onStart and after authorization, and reads fitWanted at that moment.
                            @Override
                            public void onConnected(Bundle bundle) {

                                Log.d(LOG_TAG, "Google Fit connesso");

                                final CheckBoxPreference googleFitPref = (CheckBoxPreference) findPreference("pref_google_fit_connection");

                                // attivazione da parte dell'utente
                                if (fitWanted) {

                                    // When settings is null, the stored state is left untouched,
                                    // but the toast and the checkbox update still happen.
                                    if (null != settings) {

                                        // se non ancora salvata registro quando
                                        // l'autenticazione è andata a buon fine

                                        if (settings.getGoogleFitAuthTime() == 0) {
                                            // Records the first successful authorization only, so
                                            // an existing authorization time is kept.
                                            settings.markGoogleFitConnected();
                                        }

                                        settings.setGoogleFitConnection(true);
                                    }

                                    AppUtils.showToast(getActivity(),
                                            getString(R.string.google_fit_connect_ok),
                                            Toast.LENGTH_SHORT);

                                    if (null != googleFitPref) {
                                        // The box is checked in code because the change listener
                                        // returned false and left it unchecked.
                                        googleFitPref.setChecked(true);
                                    }

                                    // Once connected, the client is disconnected and dropped; the
                                    // next toggle builds a new one and connects again.
                                    cleanUpFit(true, false);

                                } else {

                                    // l'utente ha richiesto la disconnessione da Google Fit

                                    SettingsFragment.DisconnectFitTask disconnectTask = new SettingsFragment.DisconnectFitTask();
                                    // With fitWanted false, the client is kept, because
                                    // DisconnectFitTask uses it for disableFit and drops it only
                                    // afterwards.
                                    disconnectTask.execute((Void[]) null);
                                }
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                // The connection has been interrupted.

                                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                    Log.d(LOG_TAG, "Connection lost.  Cause: Network Lost.");

                                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED){
                                    Log.d(LOG_TAG, "Connection lost.  Reason: Service Disconnected");
                                }

                                // Any cause of suspension drops the client and shows the error
                                // toast; the checkbox keeps its previous state.
                                cleanUpFit(true, true);
                            }})

                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {

                                Log.d(LOG_TAG, "Connection failed. Cause: " + result.toString());

                                // When hasResolution() is false, no resolution is attempted. The library error
                                // dialog is shown with request code 0, which onActivityResult does
                                // not handle, and the client is dropped.
                                if (!result.hasResolution()) {

                                    // Show the localized error dialog.
                                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result.getErrorCode(), 0).show();

                                    cleanUpFit(true, true);

                                    return;
                                }

                                // While a resolution is pending, further failures are ignored
                                // until onActivityResult for 1013 clears the flag.
                                if (!authPending) {

                                    try {

                                        Log.d(LOG_TAG, "Attempting to resolve failed connection");

                                        authPending = true;
                                        // The launched activity answers through
                                        // SettingsActivity.onActivityResult, which forwards code
                                        // 1013 to this fragment.
                                        result.startResolutionForResult(getActivity(), 1013);

                                    } catch (IntentSender.SendIntentException e) {

                                        Log.e(LOG_TAG, "Exception while starting resolution activity", e);
                                        cleanUpFit(true, true);
                                    }
                                }
                            }})
                        .build();

            } else {

                Log.d(LOG_TAG, "google api client precedentemente costruito");
            }

            if (null != fitClient) {

                if (!fitClient.isConnecting() && !fitClient.isConnected()) {

                    Log.d(LOG_TAG, "provo connessione google client dopo attivazione check");
                    // Set just before connect(), so a toggle made while connecting is taken as a
                    // fresh request by the change listener.
                    fitConnecting = true;
                    fitClient.connect();

                } else {
                    Log.d(LOG_TAG, "google client già connesso dopo auth ok");
                }
            }
        }
    }

    /**
     * Lets the user pick a weight in the current unit as an integer part and a tenth, and stores
     * it as the string "integer.tenth" when OK is pressed.
     */
    public static class WeightDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            AppPreferences appPreferences = new AppPreferences(getActivity());
            appPreferences.loadUnitsOfMeasure();
            appPreferences.loadWeight();

            String weight = appPreferences.getWeight();
            // The unit code decides the picker range below.
            int unitOfMeasureWeight = appPreferences.getWeightUnit();

            String[] unitsOfMeasureWeight = getResources().getStringArray(R.array.pref_unity_of_measure_weight_options);
            // The title adds the lower-cased unit name, for example "Weight (kg)" when the unit
            // array holds that name.
            builder.setTitle(getString(R.string.pref_personal_weight) + " (" + appPreferences.getWeightUnitName(unitsOfMeasureWeight).toLowerCase() + ")");

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_weight, null);

            NumberPicker numberPickerIntegers = (NumberPicker) v.findViewById(R.id.numberPickerIntegers);
            NumberPicker numberPickerDecimals = (NumberPicker) v.findViewById(R.id.numberPickerDecimals);
            // The second picker holds a single tenths digit, 0 to 9.
            numberPickerDecimals.setMinValue(0);
            numberPickerDecimals.setMaxValue(9);

            // The cast truncates, for example 72.9 becomes 72; the tenth is taken from the string
            // below.
            int defaultWeight = (int) appPreferences.getWeightValue();

            // Unit 0 uses 35 to 200 with a fallback of 80; any other unit uses 75 to 450 with a
            // fallback of 175. A stored integer part outside the range is replaced by the
            // fallback.
            if (unitOfMeasureWeight == 0) {

                numberPickerIntegers.setMinValue(35);
                numberPickerIntegers.setMaxValue(200);

                if (defaultWeight > 200 ||
                        defaultWeight < 35) {

                    defaultWeight = 80;
                }

            } else {

                numberPickerIntegers.setMinValue(75);
                numberPickerIntegers.setMaxValue(450);

                if (defaultWeight > 450 ||
                        defaultWeight < 75) {

                    defaultWeight = 175;
                }
            }

            // set default value

            numberPickerIntegers.setValue(defaultWeight);
            // The tenth starts at 0 and changes only when the stored string has a non-zero first
            // decimal digit.
            numberPickerDecimals.setValue(0);

            try {

                // split takes a regex, so the dot is quoted; an unquoted "." would match every
                // character. The picker holds tenths, so "72.5" and "72.50" give 5, and "72.25"
                // gives 2.
                String[] cifre = weight.split(Pattern.quote("."));
                if (cifre.length > 1) {

                    String decimals = cifre[1].substring(0, 1);
                    // A non-digit first character makes parseInt throw, and the catch puts the
                    // picker back to 0.
                    int iValue = Integer.parseInt(decimals);

                    // 0 is already set, so only 1 to 9 are applied.
                    if (iValue > 0 && iValue <= 9) {

                        numberPickerDecimals.setValue(iValue);
                    }
                }

            } catch (Exception e) {

                // fallito sistema di estrazione valore, reimposto 0
                Log.w(LOG_TAG, "eccezione impostazioni valori decimali peso: " + e.getMessage());
                numberPickerDecimals.setValue(0);
            }

            // Released after reading; the OK handler opens its own instance for the write.
            appPreferences.release();

            builder.setView(v)
                    // Add action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                // Both pickers are read from the live dialog when OK is clicked,
                                // so the values the user last spun are taken.
                                Dialog f = WeightDialogFragment.this.getDialog();

                                NumberPicker numberPickerIntegers = (NumberPicker) f.findViewById(R.id.numberPickerIntegers);
                                NumberPicker numberPickerDecimals = (NumberPicker) f.findViewById(R.id.numberPickerDecimals);

                                int integers = numberPickerIntegers.getValue();
                                int decimals = numberPickerDecimals.getValue();

                                // Builds the stored text, for example 72 and 5 give "72.5", and a
                                // tenth of 0 gives "72.0".
                                String nextWeight = Integer.toString(integers) + "." + Integer.toString(decimals);

                                Log.d(LOG_TAG, "nuovo peso impostato: " + nextWeight);

                                AppPreferences appPreferences = new AppPreferences(getActivity());
                                appPreferences.setWeight(nextWeight);
                                appPreferences.release();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "eccezione gestione click su dialog peso: " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                // Cancel closes the dialog without writing anything.
                                WeightDialogFragment.this.getDialog().cancel();

                            } catch (Exception e) {

                                Log.w(LOG_TAG, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Lets the user pick an integer kcal correction from 20 to 200 and stores it when OK is
     * pressed.
     */
    public static class KcalCorrectionDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.pref_kcal_correction));

            // leggo il valore corrente
            AppPreferences appPreferences = new AppPreferences(getActivity());
            appPreferences.loadKcalCorrection();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_kcal_correction, null);

            NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.numberPickerKCalCorrection);
            numberPicker.setMinValue(20);
            numberPicker.setMaxValue(200);

            // The stored correction starts the picker; it is read before the instance is released.
            numberPicker.setValue(appPreferences.getKcalCorrection());

            appPreferences.release();

            builder.setView(v)
                    // Add action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                Dialog f = KcalCorrectionDialogFragment.this.getDialog();

                                NumberPicker numberPicker = (NumberPicker) f.findViewById(R.id.numberPickerKCalCorrection);
                                int kcalCorrection = numberPicker.getValue();

                                Log.d(LOG_TAG, "nuova kcal correction impostata a: " + kcalCorrection);

                                AppPreferences appPreferences = new AppPreferences(getActivity());
                                // The write goes through a fresh instance, and
                                // onSharedPreferenceChanged refreshes the summary when the
                                // pref_kcal_correction key changes.
                                appPreferences.setKcalCorrection(kcalCorrection);
                                appPreferences.release();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "eccezione gestione click su dialog kcal correction: " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                KcalCorrectionDialogFragment.this.getDialog().cancel();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Lets the user pick an integer distance correction from 80 to 120 and stores it when OK is
     * pressed.
     */
    public static class DistanceCorrectionDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.pref_distance_correction));

            // leggo il valore corrente
            AppPreferences appPreferences = new AppPreferences(getActivity());
            appPreferences.loadDistanceCorrection();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_distance_correction, null);

            NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.numberPickerDistanceCorrection);
            numberPicker.setMinValue(80);
            numberPicker.setMaxValue(120);

            // The stored correction starts the picker, which is limited to the 80 to 120 range set
            // above.
            numberPicker.setValue(appPreferences.getDistanceCorrection());

            appPreferences.release();

            builder.setView(v)
                    // Add action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                Dialog f = DistanceCorrectionDialogFragment.this.getDialog();

                                NumberPicker numberPicker = (NumberPicker) f.findViewById(R.id.numberPickerDistanceCorrection);
                                int distanceCorrection = numberPicker.getValue();

                                Log.d(LOG_TAG, "nuova distance correction impostata a: " + distanceCorrection);

                                AppPreferences appPreferences = new AppPreferences(getActivity());
                                // As with the kcal dialog, the summary follows the
                                // pref_distance_correction key.
                                appPreferences.setDistanceCorrection(distanceCorrection);
                                appPreferences.release();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "eccezione gestione click su dialog distance correction: " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                DistanceCorrectionDialogFragment.this.getDialog().cancel();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shows the GPS interval in whole seconds on a 1 to 60 picker. OK stores seconds × 1000 in
     * milliseconds, for example 5 becomes 5000.
     */
    public static class GpsTimeDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.pref_gps_time);

            // leggo il valore corrente
            AppPreferences appPreferences = new AppPreferences(getActivity());
            appPreferences.loadGpsTime();

            // Milliseconds become whole seconds, for example 1000 ms shows as 1.
            int secondsFromDb = (int)(appPreferences.getGpsTime() / 1000);

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_gps_time, null);

            NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.numberPickerGpsTime);
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(60);

            numberPicker.setValue(secondsFromDb);

            builder.setView(v)
                    // Add action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                Dialog f = GpsTimeDialogFragment.this.getDialog();

                                NumberPicker numberPicker = (NumberPicker) f.findViewById(R.id.numberPickerGpsTime);
                                int seconds = numberPicker.getValue();

                                Log.d(LOG_TAG, "nuovo gps time impostato a: " + seconds);

                                AppPreferences appPreferences = new AppPreferences(getActivity());
                                // The 1000L literal keeps the product a long, matching
                                // setGpsTimeMillis; 60 × 1000 = 60000.
                                appPreferences.setGpsTimeMillis(seconds * 1000L);
                                appPreferences.release();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "eccezione gestione click su dialog gps time: " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                GpsTimeDialogFragment.this.getDialog().cancel();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            // Released once the builder is set up; the OK handler uses its own instance.
            appPreferences.release();

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Shows the GPS minimum distance in whole metres on a 5 to 100 picker. OK stores the value as
     * a float, for example 20 becomes 20.0.
     */
    public static class GpsDistanceDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.pref_gps_distance);

            // leggo il valore corrente
            AppPreferences appPreferences = new AppPreferences(getActivity());
            appPreferences.loadGpsDistance();

            // The float is truncated for the picker, for example 7.8 becomes 7.
            int metersFromDb = (int)appPreferences.getGpsDistance();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_gps_distance, null);

            NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.numberPickerGpsDistance);
            numberPicker.setMinValue(5);
            numberPicker.setMaxValue(100);

            numberPicker.setValue(metersFromDb);

            builder.setView(v)
                    // Add action buttons
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                Dialog f = GpsDistanceDialogFragment.this.getDialog();

                                NumberPicker numberPicker = (NumberPicker) f.findViewById(R.id.numberPickerGpsDistance);
                                int meters = numberPicker.getValue();

                                Log.d(LOG_TAG, "nuovo gps distance impostato a: " + meters);

                                AppPreferences appPreferences = new AppPreferences(getActivity());
                                // Multiplying by 1.0f turns the int into the float that
                                // setGpsDistance takes.
                                appPreferences.setGpsDistance(meters * 1.0f);
                                appPreferences.release();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "eccezione gestione click su dialog gps distance: " + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                GpsDistanceDialogFragment.this.getDialog().cancel();

                            } catch (Exception e) {
                                Log.w(LOG_TAG, "impossibile cancellare dialog: " + e.getMessage());
                            }
                        }
                    });

            // Released after setup, as in the time dialog.
            appPreferences.release();

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
