/*
 * Keeps an in-memory copy of the app's user settings, read from the default SharedPreferences, and
 * exposes it through load methods that refresh one field or a group of fields, getters that return
 * the cached values, and setters that write a key and then update the matching field. A getter
 * reflects storage only after its load method has run. The constructor loads just the weight, so
 * every other field holds its initializer until then. Settings are exported as a JSON object under
 * the same keys, either as a string or as backup/prefs/prefs.json in the app folder on external
 * storage. They are imported from JSON text or from restore/prefs/prefs.json. Gender and profile
 * photo changes are also pushed to the RecordManager singleton.
 */
package it.brivira.rungpstracker.model2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.brivira.rungpstracker.model.RecordManager;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.model.AppResources.StringResources;

/**
 * Each stored key has one storage type, and its loader, importJson and its setter must agree on
 * it. Option indexes, units, gender and weight are strings parsed on load. Custom distance is an
 * int holding float bits. The rest are native booleans, ints, longs or floats. Reading a key
 * stored under a different type makes SharedPreferences throw ClassCastException.
 */
public class AppPreferences {

    /**
     * Application context, so the instance keeps no reference to an Activity passed to the
     * constructor; used for string resources, the package manager and media scans.
     */
    private final Context appContext;
    /**
     * Not final because release sets it to null; after that every load and set method that touches
     * it throws NullPointerException.
     */
    private SharedPreferences preferences;
    /**
     * Distance unit index, stored as a string; 0 selects the km abbreviation and any other value
     * the mi one.
     */
    private int distanceUnit = 0;
    /**
     * Weight unit index, stored as a string; 0 picks default "80" and makes
     * getPersonalWeightInUnit return personalWeight unchanged, any other value picks "180" and
     * converts with poundsToKg.
     */
    private int weightUnit = 0;
    /**
     * Raw stored weight text returned by getWeight; stays null until loadPersonalWeight has read
     * the key successfully.
     */
    private String weightText;
    /**
     * Fallback weight text, used both as the getString default and by the catch in
     * loadPersonalWeight; only loadWeight changes it.
     */
    private String defaultWeight = "80";
    /**
     * Weight parsed from weightText by loadPersonalWeight, or the fallback number when parsing
     * fails.
     */
    private float personalWeight;
    /**
     * Option index for distance-based notifications, stored as a string; passed to
     * TrackerUtils.intervalLengthMeters and matched against entry values in getDistanceNotifyText.
     */
    private int notifyEachDistance = 2;
    /**
     * Option index for time-based notifications, stored as a string; used directly as an array
     * position by getTimeNotifyText and passed to TrackerUtils.rhythmIntervalMillis.
     */
    private int notifyEachTime = 0;
    private boolean vocalTrainerEnabled = true;
    private boolean notifyDistance = true;
    private boolean notifyTime = true;
    private boolean notifyRhythm = true;
    private boolean notifySpeed = false;
    private boolean notifyCalories = true;
    private boolean notifyHeartbeat = true;
    private boolean notifyActualHeartbeat = true;
    private boolean keepScreenOn = false;
    private boolean notifyRecords = true;
    private boolean notifyNextInterval = false;
    private boolean remainingInterval = true;
    private boolean notifyAltitude = false;
    private String personalName = "";
    /**
     * Birth date in epoch milliseconds, kept under the key pref_personal_age.
     */
    private long personalBirthMillis = 0;
    private int personalGender = 0;
    /**
     * JSON array text of equipment ids, e.g. "[3,7]"; both equipment getters refresh it from
     * storage before use.
     */
    private String selectedEquipmentIds = "";
    private String activityParameters = "";
    private String activityParametersIndoor = "";
    private String activityParametersIndoorLandscape = "";
    private String musicPlayer = "";
    private String stravaAccessToken = "";
    private String runalyzeOauthParams = "";
    private String blePreferredHrm = "";
    private String antPlusPreferredHrm = "";
    private String blePreferredCadenceSensor = "";
    private String antPlusPreferredCadenceSensor = "";
    /**
     * Milliseconds, written and read as a long under pref_gps_time.
     */
    private long gpsTime = 1000;
    /**
     * Written and read as a float under pref_gps_distance.
     */
    private float gpsDistance = 5;
    private String userProfilePhoto = "";
    private boolean shareAtEnd = true;
    private boolean showAtEnd = false;
    private boolean confirmStop = true;
    private boolean autoPause = false;
    /**
     * Epoch milliseconds of the first recorded connection; 0 means none, which is the state that
     * lets markGoogleFitConnected write again.
     */
    private long googleFitConnected = 0;
    private boolean googleFitConnection = false;
    private boolean indoorMode = false;
    private boolean userContentGiven = false;
    private int mapType = 1;
    private boolean backupDatabaseAuto = false;
    private int chosenActivity = 1;
    private boolean initialCountdown = true;
    private boolean coupons = true;
    /**
     * -1 until loadNoAdsPurchaseState or setNoAdsPurchase runs.
     */
    private int noAdsPurchaseState = -1;
    private boolean ttsShowStartup = true;
    private boolean notifyClock = false;
    private boolean mediaKeys = false;
    private boolean nightMode = false;
    private boolean trackSteps = false;
    private boolean notifySteps = false;
    private boolean useStepDetector = false;
    private boolean notifyIntervalRhythm = false;
    private boolean notifyIntervalSpeed = false;
    private boolean notifyWarnCoolRhythm = false;
    private boolean notifyWarnCoolSpeed = false;
    /**
     * Stored as the raw int bits of the float, so an absent key (0 bits) reads back as 0.0f;
     * exported to JSON as a plain decimal.
     */
    private float customDistance = 0;
    private boolean notifyOutOfHeartZone = false;
    private boolean notifyCadence = false;
    private boolean notifyActualCadence = false;
    /**
     * Percentage; getKcalFactor uses it only between 20 and 200 inclusive, e.g. 110 gives a factor
     * of 1.1.
     */
    private int kcalCorrection = 100;
    /**
     * Percentage; getDistanceFactor uses it only between 80 and 120 inclusive.
     */
    private int distanceCorrection = 100;
    private boolean notifyHeartbeatHrMax = false;
    private boolean notifyActualHeartbeatHrMax = false;
    private boolean androidWearEnabled = false;
    private boolean androidWearUseHandledTts = false;
    /**
     * Set only by loadBleSettings; not stored in preferences, not exported and not touched by
     * reloadPreferences.
     */
    private boolean bleAvailable = false;

    /**
     * Tag for every Log call in this class.
     */
    private final static String LOG_TAG = "it.brivira.rungpstracker.b.a.r";

    /**
     * Costruttore passando il context
     */
    public AppPreferences(Context context) {

        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Only the weight is loaded here; every other field keeps its initializer until a single
        // loader or a group loader runs.
        loadWeight();
    }

    /**
     * Aggiorna il peso in base al valore delle preferenze
     */
    public void loadWeight() {

        // The unit must be read first because the default text chosen below depends on it.
        loadWeightUnit();

        if(weightUnit == 0) {

            defaultWeight = "80";

        } else {

            defaultWeight = "180";

        }

        // Parsed last, so both the getString default and the catch fallback see the defaultWeight
        // just chosen.
        loadPersonalWeight();
    }

    /**
     * Rilascia il riferimento alle preferenze condivise.
     */
    public void release() {

        // Drops the reference; cached fields stay readable, but any later call that reads or
        // writes preferences throws NullPointerException.
        preferences = null;
    }

    /**
     * Carica le unita' di misura di distanza e peso
     */
    public void loadUnitsOfMeasure() {

        loadDistanceUnit();
        // Refreshes only the two unit indexes; defaultWeight and personalWeight stay as they were,
        // so a weight unit change needs loadWeight to pick up the new fallback.
        loadWeightUnit();
    }

    /**
     * Carica le impostazioni dei sensori di passo
     */
    public void loadSensorSettings() {

        // Refreshes only the step tracking and step detector flags; the spoken step notification
        // flag is loaded by loadAllPreferences.
        loadTrackSteps();
        loadUseStepDetector();
    }

    /**
     * Rileva se il dispositivo supporta bluetooth low energy
     */
    public void loadBleSettings() {

        // Asks the package manager for the BLE system feature; the answer is kept only in memory.
        bleAvailable = appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleAvailable() {

        // False until loadBleSettings has run.
        return bleAvailable;
    }

    /**
     * Carica modalita' indoor e tipo di attivita' scelto
     */
    public void loadGeneralSettings() {

        loadIndoorMode();
        loadActivitySettings();
    }

    /**
     * Carica le preferenze delle notifiche vocali
     */
    public void loadAllPreferences() {

        // Both option loaders at the top parse stored strings with Integer.parseInt without a
        // catch, so a non-numeric value throws NumberFormatException and the loads after it in
        // this list do not run.
        loadNotifyEachTime();
        loadNotifyEachDistance();
        loadVocalTrainerEnabled();
        loadNotifyDistance();
        loadNotifyTime();
        loadNotifyRhythm();
        loadNotifySpeed();
        loadNotifyIntervalRhythm();
        loadNotifyIntervalSpeed();
        loadNotifyCalories();
        loadNotifyHeartbeat();
        loadNotifyActualHeartbeat();
        loadNotifyRecords();
        loadNotifyClock();
        loadNotifyNextInterval();
        loadRemainingInterval();
        loadNotifySteps();
        loadNotifyAltitude();
        loadNotifyWarnCoolRhythm();
        loadNotifyWarnCoolSpeed();
        loadCustomDistance();
        loadNotifyOutOfHeartZone();
        loadNotifyCadence();
        loadNotifyActualCadence();
        loadNotifyActualHeartbeatHrMax();
        loadNotifyHeartbeatHrMax();
    }

    /**
     * Ricarica tutte le preferenze. I valori e i riferimenti vengono reinizializzati
     */
    public void reloadPreferences() {

        // Map type, equipment ids, activity parameters, music player, tokens, sensor ids, purchase
        // state and user consent are not reloaded here. defaultWeight is not recomputed either; it
        // keeps the value from the last loadWeight call.
        loadAllPreferences();

        // Loaders run in this order; loadDistanceUnit, loadWeightUnit and loadGender also parse
        // strings and can stop the sequence the same way, while the weight, age and correction
        // loaders catch their own errors.
        loadDistanceUnit();
        loadWeightUnit();
        loadPersonalWeight();
        loadKeepScreenOn();
        loadPersonalName();
        loadPersonalAge();
        loadGender();
        loadUserProfilePhoto();
        loadShareAtEnd();
        loadShowAtEnd();
        loadConfirmationSettings();
        // Also rereads indoorMode, which isAutoPauseActive combines with autoPause.
        loadAutoPauseSettings();
        loadGoogleFitConnected();
        loadGoogleFitConnection();
        loadIndoorMode();
        loadAutoBackupDatabase();
        loadActivitySettings();
        loadCountdownSettings();
        loadCoupons();
        loadTtsShowStartup();
        loadMediaKeys();
        loadNightMode();
        loadTrackSteps();
        loadUseStepDetector();
        loadKcalCorrection();
        loadAndroidWearEnabled();
        // Also rereads androidWearEnabled, so both wear flags come from the same moment.
        loadAndroidWearUseHandledTts();
        loadGpsTime();
        loadGpsDistance();
        loadDistanceCorrection();
    }

    /**
     * Crea oggetto JSON con le preferenze.
     * Non includiamo blePreferredCadenceSensor e antPlusPreferredCadenceSensor
     * Non includiamo weightText in quanto si ricarica con la weightUnit
     * @throws JSONException
     */
    private JSONObject toJson() throws JSONException {

        // Keys match the SharedPreferences keys so importJson can write each value back under the
        // same name. Values go in with their in-memory types, so ints that storage keeps as
        // strings appear here as JSON numbers.
        final JSONObject json = new JSONObject();

        json.put("pref_vocal_notify_each_time", notifyEachTime);
        json.put("pref_vocal_notify_each_distance", notifyEachDistance);
        json.put("pref_vocal_trainer_enabled", vocalTrainerEnabled);
        json.put("pref_vocal_notify_distance", notifyDistance);
        json.put("pref_vocal_notify_time", notifyTime);
        json.put("pref_vocal_notify_rhythm", notifyRhythm);
        json.put("pref_vocal_notify_speed", notifySpeed);
        json.put("pref_vocal_notify_calories", notifyCalories);
        json.put("pref_vocal_notify_heartbeat", notifyHeartbeat);
        json.put("pref_vocal_notify_actual_heartbeat", notifyActualHeartbeat);
        json.put("pref_vocal_notify_records", notifyRecords);
        json.put("pref_unity_of_measure_distance", distanceUnit);
        json.put("pref_unity_of_measure_weight", weightUnit);
        json.put("pref_personal_weight", personalWeight);
        json.put("pref_keep_screen_on", keepScreenOn);
        json.put("pref_personal_name", personalName);
        // The birth date in milliseconds goes under the key named age, matching storage.
        json.put("pref_personal_age", personalBirthMillis);
        json.put("pref_personal_gender", personalGender);
        json.put("pref_user_profile_photo", userProfilePhoto);
        json.put("pref_share_at_end", shareAtEnd);
        json.put("pref_confirm_stop", confirmStop);
        json.put("pref_auto_pause", autoPause);
        // Exported, but importJson reads neither of the two connection keys, so they do not
        // survive a round trip.
        json.put("pref_google_fit_connected", googleFitConnected);
        json.put("pref_google_fit_connection", googleFitConnection);
        json.put("pref_indoor_mode", indoorMode);
        json.put("pref_backup_database_auto", backupDatabaseAuto);
        json.put("pref_map_type", mapType);
        // Written as a JSON array read fresh from storage, not as the cached string.
        json.put("pref_selected_equipment_ids", getSelectedEquipmentsArray());
        json.put("pref_chosen_activity", chosenActivity);
        json.put("pref_activity_parameters", activityParameters);
        json.put("pref_initial_countdown", initialCountdown);
        json.put("pref_coupons", coupons );
        json.put("pref_tts_show_startup", ttsShowStartup);
        json.put("pref_vocal_notify_clock", notifyClock);
        json.put("pref_show_at_end", showAtEnd);
        json.put("pref_media_keys", mediaKeys);
        json.put("pref_vocal_notify_next_interval", notifyNextInterval);
        json.put("pref_remaining_interval", remainingInterval);
        json.put("pref_night_mode", nightMode);
        json.put("pref_track_steps", trackSteps);
        json.put("pref_vocal_notify_steps", notifySteps);
        json.put("pref_use_step_detector", useStepDetector);
        json.put("pref_activity_parameters_indoor", activityParametersIndoor);
        json.put("pref_activity_parameters_indoor_landscape", activityParametersIndoorLandscape);
        json.put("pref_vocal_notify_altitude", notifyAltitude);
        json.put("pref_vocal_notify_interval_rhythm", notifyIntervalRhythm);
        json.put("pref_vocal_notify_interval_speed", notifyIntervalSpeed);
        json.put("pref_vocal_notify_warn_cool_rhythm", notifyWarnCoolRhythm);
        json.put("pref_vocal_notify_warn_cool_speed", notifyWarnCoolSpeed);
        // A plain decimal here; the bit encoding is used only in storage.
        json.put("pref_vocal_notify_custom_distance", customDistance);
        json.put("pref_vocal_notify_out_of_heart_zone", notifyOutOfHeartZone);
        json.put("pref_vocal_notify_cadence", notifyCadence);
        json.put("pref_vocal_notify_actual_cadence", notifyActualCadence);
        json.put("pref_kcal_correction", kcalCorrection);
        json.put("pref_vocal_notify_heartbeat_hr_max", notifyHeartbeatHrMax);
        json.put("pref_vocal_notify_actual_heartbeat_hr_max", notifyActualHeartbeatHrMax);
        json.put("pref_android_wear_enabled", androidWearEnabled);
        json.put("pref_android_wear_use_handled_tts", androidWearUseHandledTts);
        json.put("pref_gps_distance", gpsDistance);
        json.put("pref_gps_time", gpsTime);
        json.put("pref_distance_correction", distanceCorrection);

        return json;
    }

    /**
     * Ricarica le preferenze e le serializza come stringa JSON, null in caso di errore
     */
    private String buildJsonString() {

        try {

            // Rereads storage first so the JSON reflects saved values rather than fields changed
            // only in memory; this also updates RecordManager through loadGender.
            reloadPreferences();

            // Loaded here so the exported map type matches storage as well.
            loadMapType();

            return toJson().toString();

        } catch (Exception e) {

            // Any failure, including a NumberFormatException from a string-parsing loader, ends up
            // here and the caller gets null.
            Log.w(LOG_TAG, "eccezione serializzazione oggetto come stringa: " + e.getMessage());

            return null;
        }
    }

    /**
     * Carica il testo json passato nelle preferenze correnti. Non carica quelle riguardanti
     * servizi esterni
     * @throws JSONException
     */
    public void importJson(String text) throws JSONException {

        // Null or empty text returns before any field or key changes.
        if(TextUtils.isEmpty(text)) return;

        // Malformed text throws JSONException here, also before anything changes.
        final JSONObject json = new JSONObject(text);
        // Each key present updates its field at once but reaches storage only at apply. If a getX
        // call throws on a wrong JSON type, the fields set so far stay changed in memory and
        // nothing is persisted.
        SharedPreferences.Editor editor = preferences.edit();

        // qui carichiamo tutte le preferenze, eccetto quelle dei servizi esterni, tipo google
        // fit activation e similari

        if(json.has("pref_vocal_notify_each_time")) {

            notifyEachTime = json.getInt("pref_vocal_notify_each_time");
            // Stored as a string because loadNotifyEachTime parses it from getString; e.g. 3 is
            // written as "3".
            editor.putString("pref_vocal_notify_each_time", Integer.toString(notifyEachTime));
        }

        if(json.has("pref_vocal_notify_each_distance")) {

            notifyEachDistance = json.getInt("pref_vocal_notify_each_distance");
            editor.putString("pref_vocal_notify_each_distance", Integer.toString(notifyEachDistance));
        }

        if(json.has("pref_vocal_trainer_enabled")) {

            vocalTrainerEnabled = json.getBoolean("pref_vocal_trainer_enabled");
            editor.putBoolean("pref_vocal_trainer_enabled", vocalTrainerEnabled);
        }

        if(json.has("pref_vocal_notify_distance")) {

            notifyDistance = json.getBoolean("pref_vocal_notify_distance");
            editor.putBoolean("pref_vocal_notify_distance", notifyDistance);
        }

        if(json.has("pref_vocal_notify_time")) {

            notifyTime = json.getBoolean("pref_vocal_notify_time");
            editor.putBoolean("pref_vocal_notify_time", notifyTime);
        }

        if(json.has("pref_vocal_notify_rhythm")) {

            notifyRhythm = json.getBoolean("pref_vocal_notify_rhythm");
            editor.putBoolean("pref_vocal_notify_rhythm", notifyRhythm);
        }

        if(json.has("pref_vocal_notify_speed")) {

            notifySpeed = json.getBoolean("pref_vocal_notify_speed");
            editor.putBoolean("pref_vocal_notify_speed", notifySpeed);
        }

        if(json.has("pref_vocal_notify_calories")) {

            notifyCalories = json.getBoolean("pref_vocal_notify_calories");
            editor.putBoolean("pref_vocal_notify_calories", notifyCalories);
        }

        if(json.has("pref_vocal_notify_heartbeat")) {

            notifyHeartbeat = json.getBoolean("pref_vocal_notify_heartbeat");
            editor.putBoolean("pref_vocal_notify_heartbeat", notifyHeartbeat);
        }

        if(json.has("pref_vocal_notify_actual_heartbeat")) {

            notifyActualHeartbeat = json.getBoolean("pref_vocal_notify_actual_heartbeat");
            editor.putBoolean("pref_vocal_notify_actual_heartbeat", notifyActualHeartbeat);
        }

        if(json.has("pref_vocal_notify_records")) {

            notifyRecords = json.getBoolean("pref_vocal_notify_records");
            editor.putBoolean("pref_vocal_notify_records", notifyRecords);
        }

        if(json.has("pref_unity_of_measure_distance")) {

            distanceUnit = json.getInt("pref_unity_of_measure_distance");
            // String form for the same reason as the option indexes; distanceUnit 1 is stored as
            // "1".
            editor.putString("pref_unity_of_measure_distance", Integer.toString(distanceUnit));
        }

        if(json.has("pref_unity_of_measure_weight")) {

            weightUnit = json.getInt("pref_unity_of_measure_weight");
            editor.putString("pref_unity_of_measure_weight", Integer.toString(weightUnit));
        }

        if(json.has("pref_personal_weight")) {

            // JSON numbers are read as double; the cast keeps the in-memory float.
            personalWeight = (float) json.getDouble("pref_personal_weight");
            // Float.toString gives text such as "72.5", which loadPersonalWeight can split on the
            // dot again; weightText itself is not updated here.
            editor.putString("pref_personal_weight", Float.toString(personalWeight));
        }

        if(json.has("pref_keep_screen_on")) {

            keepScreenOn = json.getBoolean("pref_keep_screen_on");
            editor.putBoolean("pref_keep_screen_on", keepScreenOn);
        }

        if(json.has("pref_personal_name")) {

            personalName = json.getString("pref_personal_name");
            editor.putString("pref_personal_name", personalName);
        }

        if(json.has("pref_personal_age")) {

            // Written as a long to match the getLong in loadPersonalAge.
            personalBirthMillis = json.getLong("pref_personal_age");
            editor.putLong("pref_personal_age", personalBirthMillis);
        }

        if(json.has("pref_personal_gender")) {

            personalGender = json.getInt("pref_personal_gender");
            editor.putString("pref_personal_gender", Integer.toString(personalGender));
        }

        if(json.has("pref_user_profile_photo")) {

            // The new photo value is also sent to RecordManager right away, before apply runs.
            userProfilePhoto = json.getString("pref_user_profile_photo");
            editor.putString("pref_user_profile_photo", userProfilePhoto);

            // ricarico la status su manager
            RecordManager.getInstance().setUserProfilePhoto(userProfilePhoto);
        }

        if(json.has("pref_share_at_end")) {

            shareAtEnd = json.getBoolean("pref_share_at_end");
            editor.putBoolean("pref_share_at_end", shareAtEnd);
        }

        if(json.has("pref_confirm_stop")) {

            confirmStop = json.getBoolean("pref_confirm_stop");
            editor.putBoolean("pref_confirm_stop", confirmStop);
        }

        if(json.has("pref_auto_pause")) {

            autoPause = json.getBoolean("pref_auto_pause");
            editor.putBoolean("pref_auto_pause", autoPause);
        }

        if(json.has("pref_indoor_mode")) {

            indoorMode = json.getBoolean("pref_indoor_mode");
            editor.putBoolean("pref_indoor_mode", indoorMode);
        }

        if(json.has("pref_backup_database_auto")) {

            backupDatabaseAuto = json.getBoolean("pref_backup_database_auto");
            editor.putBoolean("pref_backup_database_auto", backupDatabaseAuto);
        }

        if(json.has("pref_map_type")) {

            mapType = json.getInt("pref_map_type");
            // Map type is an int key, unlike the string-typed option indexes.
            editor.putInt("pref_map_type", mapType);
        }

        if(json.has("pref_selected_equipment_ids")) {

            // getJSONArray throws if the value is not an array; the array's text is stored, and
            // the cached selectedEquipmentIds is left for the getters, which reread storage.
            final JSONArray array = json.getJSONArray("pref_selected_equipment_ids");

            editor.putString("pref_selected_equipment_ids", array.toString());
        }

        if(json.has("pref_chosen_activity")) {

            chosenActivity = json.getInt("pref_chosen_activity");
            editor.putInt("pref_chosen_activity", chosenActivity);
        }

        if(json.has("pref_activity_parameters")) {

            activityParameters = json.getString("pref_activity_parameters");
            editor.putString("pref_activity_parameters", activityParameters);
        }

        if(json.has("pref_initial_countdown")) {

            initialCountdown = json.getBoolean("pref_initial_countdown");
            editor.putBoolean("pref_initial_countdown", initialCountdown);
        }

        if(json.has("pref_coupons")) {

            coupons = json.getBoolean("pref_coupons");
            editor.putBoolean("pref_coupons", coupons);
        }

        if(json.has("pref_tts_show_startup")) {

            ttsShowStartup = json.getBoolean("pref_tts_show_startup");
            editor.putBoolean("pref_tts_show_startup", ttsShowStartup);
        }

        if(json.has("pref_vocal_notify_clock")) {

            notifyClock = json.getBoolean("pref_vocal_notify_clock");
            editor.putBoolean("pref_vocal_notify_clock", notifyClock);
        }

        if(json.has("pref_show_at_end")) {

            showAtEnd = json.getBoolean("pref_show_at_end");
            editor.putBoolean("pref_show_at_end", showAtEnd);
        }

        if(json.has("pref_media_keys")) {

            mediaKeys = json.getBoolean("pref_media_keys");
            editor.putBoolean("pref_media_keys", mediaKeys);
        }

        if(json.has("pref_vocal_notify_next_interval")) {

            notifyNextInterval = json.getBoolean("pref_vocal_notify_next_interval");
            editor.putBoolean("pref_vocal_notify_next_interval", notifyNextInterval);
        }

        if(json.has("pref_remaining_interval")) {

            remainingInterval = json.getBoolean("pref_remaining_interval");
            editor.putBoolean("pref_remaining_interval", remainingInterval);
        }

        if(json.has("pref_night_mode")) {

            nightMode = json.getBoolean("pref_night_mode");
            editor.putBoolean("pref_night_mode", nightMode);
        }

        if(json.has("pref_track_steps")) {

            trackSteps = json.getBoolean("pref_track_steps");
            editor.putBoolean("pref_track_steps", trackSteps);
        }

        if(json.has("pref_vocal_notify_steps")) {

            notifySteps = json.getBoolean("pref_vocal_notify_steps");
            editor.putBoolean("pref_vocal_notify_steps", notifySteps);
        }

        if(json.has("pref_use_step_detector")) {

            useStepDetector = json.getBoolean("pref_use_step_detector");
            editor.putBoolean("pref_use_step_detector", useStepDetector);
        }

        if(json.has("pref_activity_parameters_indoor")) {

            activityParametersIndoor = json.getString("pref_activity_parameters_indoor");
            editor.putString("pref_activity_parameters_indoor", activityParametersIndoor);
        }

        if(json.has("pref_activity_parameters_indoor_landscape")) {

            activityParametersIndoorLandscape = json.getString("pref_activity_parameters_indoor_landscape");
            editor.putString("pref_activity_parameters_indoor_landscape", activityParametersIndoorLandscape);
        }

        if(json.has("pref_vocal_notify_altitude")) {

            notifyAltitude = json.getBoolean("pref_vocal_notify_altitude");
            editor.putBoolean("pref_vocal_notify_altitude", notifyAltitude);
        }

        if(json.has("pref_vocal_notify_interval_rhythm")) {

            notifyIntervalRhythm = json.getBoolean("pref_vocal_notify_interval_rhythm");
            editor.putBoolean("pref_vocal_notify_interval_rhythm", notifyIntervalRhythm);
        }

        if(json.has("pref_vocal_notify_interval_speed")) {

            notifyIntervalSpeed = json.getBoolean("pref_vocal_notify_interval_speed");
            editor.putBoolean("pref_vocal_notify_interval_speed", notifyIntervalSpeed);
        }

        if(json.has("pref_vocal_notify_warn_cool_rhythm")) {

            notifyWarnCoolRhythm = json.getBoolean("pref_vocal_notify_warn_cool_rhythm");
            editor.putBoolean("pref_vocal_notify_warn_cool_rhythm", notifyWarnCoolRhythm);
        }

        if(json.has("pref_vocal_notify_warn_cool_speed")) {

            notifyWarnCoolSpeed = json.getBoolean("pref_vocal_notify_warn_cool_speed");
            editor.putBoolean("pref_vocal_notify_warn_cool_speed", notifyWarnCoolSpeed);
        }

        if(json.has("pref_vocal_notify_custom_distance")) {

            // nel JSON la distanza e' salvata come numero decimale
            customDistance = (float) json.getDouble("pref_vocal_notify_custom_distance");
            // Encoded as float bits so loadCustomDistance's intBitsToFloat reads back the same
            // value.
            editor.putInt("pref_vocal_notify_custom_distance", Float.floatToRawIntBits(customDistance));
        }

        if(json.has("pref_vocal_notify_out_of_heart_zone")) {
            notifyOutOfHeartZone = json.getBoolean("pref_vocal_notify_out_of_heart_zone");
            editor.putBoolean("pref_vocal_notify_out_of_heart_zone", notifyOutOfHeartZone);
        }

        if(json.has("pref_vocal_notify_cadence")) {
            notifyCadence = json.getBoolean("pref_vocal_notify_cadence");
            editor.putBoolean("pref_vocal_notify_cadence", notifyCadence);
        }

        if(json.has("pref_vocal_notify_actual_cadence")) {
            notifyActualCadence = json.getBoolean("pref_vocal_notify_actual_cadence");
            editor.putBoolean("pref_vocal_notify_actual_cadence", notifyActualCadence);
        }

        if(json.has("pref_kcal_correction")) {

            kcalCorrection = json.getInt("pref_kcal_correction");
            editor.putInt("pref_kcal_correction", kcalCorrection);
        }

        if(json.has("pref_vocal_notify_heartbeat_hr_max")) {

            notifyHeartbeatHrMax = json.getBoolean("pref_vocal_notify_heartbeat_hr_max");
            editor.putBoolean("pref_vocal_notify_heartbeat_hr_max", notifyHeartbeatHrMax);
        }

        if(json.has("pref_vocal_notify_actual_heartbeat_hr_max")) {

            notifyActualHeartbeatHrMax = json.getBoolean("pref_vocal_notify_actual_heartbeat_hr_max");
            editor.putBoolean("pref_vocal_notify_actual_heartbeat_hr_max", notifyActualHeartbeatHrMax);
        }

        if(json.has("pref_android_wear_enabled")) {

            androidWearEnabled = json.getBoolean("pref_android_wear_enabled");
            editor.putBoolean("pref_android_wear_enabled", androidWearEnabled);
        }

        if(json.has("pref_android_wear_use_handled_tts")) {

            androidWearUseHandledTts = json.getBoolean("pref_android_wear_use_handled_tts");
            editor.putBoolean("pref_android_wear_use_handled_tts", androidWearUseHandledTts);
        }

        if(json.has("pref_gps_time")) {

            // Long and float types here match loadGpsTime and loadGpsDistance.
            gpsTime = json.getLong("pref_gps_time");
            editor.putLong("pref_gps_time", gpsTime);
        }

        if(json.has("pref_gps_distance")) {

            gpsDistance = (float)json.getDouble("pref_gps_distance");
            editor.putFloat("pref_gps_distance", gpsDistance);
        }

        if(json.has("pref_distance_correction")) {

            distanceCorrection = json.getInt("pref_distance_correction");
            editor.putInt("pref_distance_correction", distanceCorrection);
        }

        // apply updates the in-memory SharedPreferences map at once and writes to disk in the
        // background, so later loads in this process see the new values.
        editor.apply();
    }

    /**
     * Proviamo a caricare le preferenze dal file json contenuto nella cartella restore prefs
     */
    public void restoreFromFile() {

        // The two templates build <external storage>/<app name>/restore/prefs/prefs.json.
        final String restoreTemplate = "%s/restore/prefs";
        final String restoreFileTemplate = "%s/prefs.json";

        String fullPath;

        try {

            final File externalDirectory = Environment.getExternalStorageDirectory();

            // The app folder is named after the common_app_name string resource.
            final File baseDirectory = new File(externalDirectory, appContext.getString(StringResources.common_app_name));

            fullPath = baseDirectory.getAbsolutePath();

            final String filePath = String.format(restoreTemplate, fullPath);
            final String filePathFull = String.format(restoreFileTemplate, filePath);

            File restoreFile = new File(filePathFull);

            // Only this folder is read; saveToFile writes to backup/prefs, so a backup is restored
            // only after its file is placed here.
            if(restoreFile.exists()) {

                Log.d(LOG_TAG, "file preferenze trovato avvio restore");

                // rinomino il file di modo da non rifare il restore ad ogni avvio
                final String newFileNamePath = filePathFull.replace(".json", "_restored.json");

                // recuperiamo il contenuto del file

                final String jsonString = TrackerUtils.readFileToString(filePathFull);

                // importiamo i parametri

                importJson(jsonString);

                // rinomino

                final File newFile = new File(newFileNamePath);
                // The rename happens only after a successful import. If reading or importJson
                // throws, control jumps to the catch, the file keeps its name and the next call
                // imports it again. A failed rename likewise leaves the file to be imported again.
                final boolean restoreRenameSuccess = restoreFile.renameTo(newFile);

                if(restoreRenameSuccess) {

                    Log.d(LOG_TAG, "file preferenze da ripristinare rinominato");

                    // Makes the renamed file visible to media scanning under its new path.
                    TrackerUtils.scanMediaFile(appContext, newFileNamePath);

                } else {

                    Log.w(LOG_TAG, "errore rinomina file preferenze da ripristinare");
                }

                Log.d(LOG_TAG, "restore preferenze terminato");

            } else {

                Log.d(LOG_TAG,"file per il restore delle preferenze non esiste");
            }

        } catch (Exception e) {

            // Any exception, including JSONException from a malformed file, is logged and
            // swallowed, so the caller gets no signal.
            Log.w(LOG_TAG, "eccezione restore da file: " + e.getMessage());
        }
    }

    /**
     * Funzione che salva i parametri su file, non nelle preferenze ma in un json
     */
    public boolean saveToFile() {

        // The backup is written under backup/prefs; the restore folder is only created here, never
        // written.
        final String backupTemplate = "%s/backup/prefs";
        final String restoreTemplate = "%s/restore/prefs";
        final String backupFileTemplate = "%s/prefs.json";

        Log.d(LOG_TAG, "inizio salvataggio preferenze su file");

        final File externalDirectory = Environment.getExternalStorageDirectory();

        final File baseDirectory = new File(externalDirectory, appContext.getString(StringResources.common_app_name));

        final String fullPathBackup = baseDirectory.getAbsolutePath();
        // Same base as fullPathBackup; the two differ only in the template applied to them.
        final String fullPathRestore = baseDirectory.getAbsolutePath();

        // creo directory

        TrackerUtils.createDirectory(String.format(backupTemplate, fullPathBackup) + "/", true);
        // Both folders are created before any file work, so the restore folder exists for a file
        // to be placed in later.
        TrackerUtils.createDirectory(String.format(restoreTemplate, fullPathRestore) + "/", true);

        final String filePath = String.format(backupTemplate, fullPathBackup);

        try {

            final String filePathFull = String.format(backupFileTemplate, filePath);

            File oldFile = new File(filePathFull);

            // se il file esiste lo rinomino di modo da tenere nel backup la versione che c'era prima

            if(oldFile.exists()) {

                // The current prefs.json is renamed to prefs_old.json before the new one is
                // written.
                final String newFilePath = filePathFull.replace(".json", "_old.json");

                Log.d(LOG_TAG, "rinomino backup precedente in: " + newFilePath);

                final File newFileName = new File(newFilePath);

                final boolean renamingSuccess = oldFile.renameTo(newFileName);

                if(renamingSuccess) {

                    TrackerUtils.scanMediaFile(appContext, newFilePath);

                } else {

                    Log.w(LOG_TAG, "errore rinomina vecchio file di backup");
                }
            }

        } catch (Exception e) {

            // Caught on its own so a failed rename does not stop the new backup from being
            // written.
            Log.w(LOG_TAG, "eccezione rinomina vecchio backup: " + e.getMessage());
        }

        // carichiamo la stringa json delle preferenze

        Log.d(LOG_TAG, "carico preferenze e creo stringa da salvare");

        // Reloads from storage and serializes; null when that fails.
        final String jsonString = buildJsonString();

        // scrivo

        Log.d(LOG_TAG, "scrivo preferenze su file");

        // Written to the same prefs.json path renamed away above; the result of writeStringToFile
        // is what this method returns.
        final boolean succeeded = TrackerUtils.writeStringToFile(jsonString, String.format(backupTemplate, fullPathBackup) + "/prefs.json");

        // Scanned even when the write failed.
        TrackerUtils.scanMediaFile(appContext, String.format(backupTemplate, fullPathBackup) + "/prefs.json");

        Log.d(LOG_TAG, "fine salvataggio preferenze su file, esito: " + succeeded);

        return succeeded;
    }

    /**
     * Carica i parametri dell'attivita'
     */
    public void loadActivityParameters() {

        // Empty string when the key is absent.
        activityParameters = preferences.getString("pref_activity_parameters", "");
    }

    /**
     * Carica i parametri dell'attivita' indoor
     */
    public void loadActivityParametersIndoor() {

        activityParametersIndoor = preferences.getString("pref_activity_parameters_indoor", "");
    }

    /**
     * Carica i parametri dell'attivita' indoor in orizzontale
     */
    public void loadActivityParametersIndoorLandscape() {

        activityParametersIndoorLandscape = preferences.getString("pref_activity_parameters_indoor_landscape", "");
    }

    /**
     * Carica il player
     */
    public void loadMusicPlayer() {

        // Music player, tokens and sensor ids are left out of the JSON export and import.
        musicPlayer = preferences.getString("pref_music_player", "");
    }

    /**
     * Carica l'access token di Strava
     */
    public void loadStravaAccessToken() {

        stravaAccessToken = preferences.getString("pref_strava_access_token", "");
    }

    /**
     * Carica i parametri di autenticazione ad Runalyze
     */
    public void loadRunalyzeOauthParams() {

        runalyzeOauthParams = preferences.getString("pref_runalyze_oauth_params", "");
    }

    /**
     * Carica il tempo di ricezione dati gps, espresso in millisecondi
     */
    public void loadGpsTime() {

        // getLong matches the putLong used by importJson and setGpsTimeMillis.
        gpsTime = preferences.getLong("pref_gps_time", 1000);
    }

    /**
     * Carica l'intervallo di ricezione dati gps
     */
    public void loadGpsDistance() {

        gpsDistance = preferences.getFloat("pref_gps_distance", 5f);
    }

    /**
     * Carica l'id del sensore ble preferito
     */
    public void loadBlePreferredHrm() {

        blePreferredHrm = preferences.getString("pref_ble_preferred_hrm", "");
    }

    /**
     * Carica il device id dell'hrm ant plus preferito
     */
    public void loadAntPlusPreferredHrm() {

        antPlusPreferredHrm = preferences.getString("pref_ant_plus_preferred_hrm", "");
    }

    /**
     * Carica l'id del sensore di cadenza ble preferito
     */
    public void loadBlePreferredCadenceSensor() {

        blePreferredCadenceSensor = preferences.getString("pref_ble_preferred_cadence_sensor", "");
    }

    /**
     * Carica il device id del sensore di cadenza ant plus preferito
     */
    public void loadAntPlusPreferredCadenceSensor() {

        antPlusPreferredCadenceSensor = preferences.getString("pref_ant_plus_preferred_cadence_sensor", "");
    }

    public void loadActivitySettings() {

        // Int key with default 1, the same value as the field initializer.
        chosenActivity = preferences.getInt("pref_chosen_activity", 1);
    }

    public void loadAutoBackupDatabase() {

        backupDatabaseAuto = preferences.getBoolean("pref_backup_database_auto", false);
    }

    public void loadMapType() {

        mapType = preferences.getInt("pref_map_type", 1);
    }

    /**
     * Not part of reloadPreferences or the JSON export.
     */
    public void loadUserContentGiven() {

        userContentGiven = preferences.getBoolean("pref_user_content_given", false);
    }

    public void loadIndoorMode() {

        indoorMode = preferences.getBoolean("pref_indoor_mode", false);
    }

    public void loadGoogleFitConnection() {

        googleFitConnection = preferences.getBoolean("pref_google_fit_connection", false);
    }

    public void loadGoogleFitConnected() {

        googleFitConnected = preferences.getLong("pref_google_fit_connected", 0);
    }

    public void loadNoAdsPurchaseState() {

        // -1 when the key has never been written.
        noAdsPurchaseState = preferences.getInt("no_ads_purchase_state", -1);

        Log.d(LOG_TAG, "noads purchase caricato dalle preferenze: " + noAdsPurchaseState);
    }

    public void loadAutoPauseSettings() {

        // Reloaded here because isAutoPauseActive needs both values current.
        loadIndoorMode();

        autoPause = preferences.getBoolean("pref_auto_pause", false);
    }

    public void loadNotifyNextInterval() {

        notifyNextInterval = preferences.getBoolean("pref_vocal_notify_next_interval", false);
    }

    public void loadRemainingInterval() {

        remainingInterval = preferences.getBoolean("pref_remaining_interval", true);
    }

    public void loadNotifyAltitude() {

        notifyAltitude = preferences.getBoolean("pref_vocal_notify_altitude", false);
    }

    public void loadNotifyClock() {

        notifyClock = preferences.getBoolean("pref_vocal_notify_clock", false);
    }

    public void loadNotifySteps() {

        notifySteps = preferences.getBoolean("pref_vocal_notify_steps", false);
    }

    public void loadUseStepDetector() {
        useStepDetector = preferences.getBoolean("pref_use_step_detector", false);
    }

    public void loadMediaKeys() {

        mediaKeys = preferences.getBoolean("pref_media_keys", false);
    }

    public void loadNightMode() {

        nightMode = preferences.getBoolean("pref_night_mode", false);
    }

    public void loadTrackSteps() {

        trackSteps = preferences.getBoolean("pref_track_steps", false);
    }

    public void loadCountdownSettings() {

        initialCountdown = preferences.getBoolean("pref_initial_countdown", true);
    }

    public void loadCoupons() {

        coupons = preferences.getBoolean("pref_coupons", true);
    }

    public void loadTtsShowStartup() {

        ttsShowStartup = preferences.getBoolean("pref_tts_show_startup", true);
    }

    public void loadConfirmationSettings() {

        confirmStop = preferences.getBoolean("pref_confirm_stop", true);
    }

    public void loadUserProfilePhoto() {

        userProfilePhoto = preferences.getString("pref_user_profile_photo", "");
    }

    public void loadPersonalName() {

        personalName = preferences.getString("pref_personal_name", "");
    }

    public String getPersonalName() {

        return personalName;
    }

    public String getActivityParameters() {

        return activityParameters;
    }

    public String getActivityParametersIndoor() {

        return activityParametersIndoor;
    }

    public String getActivityParametersIndoorLandscape() {

        return activityParametersIndoorLandscape;
    }

    public String getMusicPlayer() {

        return musicPlayer;
    }

    public String getStravaAccessToken() {
        return stravaAccessToken;
    }

    public String getRunalyzeOauthParams() {
        return runalyzeOauthParams;
    }

    public float getGpsDistance() {

        return gpsDistance;
    }

    public long getGpsTime() {

        return gpsTime;
    }

    public String getBlePreferredHrm() {

        return blePreferredHrm;
    }

    public String getAntPlusPreferredHrm() {

        return antPlusPreferredHrm;
    }

    public String getBlePreferredCadenceSensor() {

        return blePreferredCadenceSensor;
    }

    public String getAntPlusPreferredCadenceSensor() {

        return antPlusPreferredCadenceSensor;
    }

    /**
     * Epoch milliseconds; 0 until loadPersonalAge or setBirthDate runs.
     */
    public long getBirthDate() {

        return personalBirthMillis;
    }

    /**
     * Writes with apply under pref_personal_age, the same key loadPersonalAge reads, then updates
     * the cache.
     */
    public void setBirthDate(long birthMillis) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_personal_age", birthMillis);
        editor.apply();

        personalBirthMillis = birthMillis;
    }

    public void setActivityType(int chosenActivity) {

        // Compares with the cached field only. If loadActivitySettings has not run, the cache
        // still holds 1, so a call with 1 writes nothing even when storage holds another id.
        if(chosenActivity != this.chosenActivity) {

            // mettiamo a livello di app preferences l'elemento

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pref_chosen_activity", chosenActivity);
            editor.apply();

            this.chosenActivity = chosenActivity;

            Log.d(LOG_TAG, "preferred activity impostata a: " + this.chosenActivity);
        }
    }

    public void loadShareAtEnd() {

        shareAtEnd = preferences.getBoolean("pref_share_at_end", true);
    }

    public void loadShowAtEnd() {

        // Defaults to true when the key is absent.
        showAtEnd = preferences.getBoolean("pref_show_at_end", true);
    }

    public boolean isShareAtEnd() {

        return shareAtEnd;
    }

    public boolean isShowAtEnd() {

        return showAtEnd;
    }

    public boolean isConfirmStop() {

        return confirmStop;
    }

    public boolean isAutoPauseActive() {

        // Auto pause counts only outdoors: autoPause true with indoorMode true gives false.
        return autoPause && !indoorMode;
    }

    public boolean isNotifyClock() {

        return notifyClock;
    }

    public boolean isNotifySteps() {

        return notifySteps;
    }

    public boolean isUseStepDetector() {
        return useStepDetector;
    }

    public boolean isNotifyNextInterval() {

        return notifyNextInterval;
    }

    public boolean isRemainingInterval() {

        return remainingInterval;
    }

    public boolean isNotifyAltitude() {

        return notifyAltitude;
    }

    public boolean isMediaKeys() {

        return mediaKeys;
    }

    public boolean isNightMode() {

        return nightMode;
    }

    public boolean isTrackSteps() {

        return trackSteps;
    }

    public boolean isCountdownEnabled() {

        return initialCountdown;
    }

    public boolean isTtsShowStartup() {

        return ttsShowStartup;
    }

    public int getActivityType() {

        return chosenActivity;
    }

    public void loadKeepScreenOn() {

        keepScreenOn = preferences.getBoolean("pref_keep_screen_on", false);
    }

    public boolean isKeepScreenOn() {

        return keepScreenOn;
    }

    public void loadNotifyRecords() {

        notifyRecords = preferences.getBoolean("pref_vocal_notify_records", true);
    }

    public boolean isNotifyRecords() {

        return notifyRecords;
    }

    public void loadNotifyHeartbeat() {

        notifyHeartbeat = preferences.getBoolean("pref_vocal_notify_heartbeat", true);
    }

    public boolean isNotifyHeartbeat() {

        return notifyHeartbeat;
    }

    public void loadNotifyActualHeartbeat() {

        // Defaults to false when the key is absent.
        notifyActualHeartbeat = preferences.getBoolean("pref_vocal_notify_actual_heartbeat", false);
    }

    public boolean isNotifyActualHeartbeat() {

        return notifyActualHeartbeat;
    }

    public void loadNotifyCalories() {

        notifyCalories = preferences.getBoolean("pref_vocal_notify_calories", true);
    }

    public boolean isNotifyCalories() {

        return notifyCalories;
    }

    public void loadNotifySpeed() {

        notifySpeed = preferences.getBoolean("pref_vocal_notify_speed", false);
    }

    public boolean isNotifySpeed() {

        return notifySpeed;
    }

    public void loadNotifyRhythm() {

        notifyRhythm = preferences.getBoolean("pref_vocal_notify_rhythm", true);
    }

    public boolean isNotifyRhythm() {

        return notifyRhythm;
    }

    public void loadNotifyIntervalRhythm() {
        notifyIntervalRhythm = preferences.getBoolean("pref_vocal_notify_interval_rhythm", false);
    }

    public void loadNotifyOutOfHeartZone() {
        notifyOutOfHeartZone = preferences.getBoolean("pref_vocal_notify_out_of_heart_zone", false);
    }

    public void loadNotifyCadence() {
        notifyCadence = preferences.getBoolean("pref_vocal_notify_cadence", false);
    }

    public void loadNotifyActualCadence() {
        notifyActualCadence = preferences.getBoolean("pref_vocal_notify_actual_cadence", false);
    }

    public void loadNotifyHeartbeatHrMax() {
        notifyHeartbeatHrMax = preferences.getBoolean("pref_vocal_notify_heartbeat_hr_max", false);
    }

    public void loadNotifyActualHeartbeatHrMax() {
        notifyActualHeartbeatHrMax = preferences.getBoolean("pref_vocal_notify_actual_heartbeat_hr_max", false);
    }

    public void loadAndroidWearEnabled() {
        androidWearEnabled = preferences.getBoolean("pref_android_wear_enabled", false);
    }

    public void loadAndroidWearUseHandledTts() {
        // Loads the enabled flag too, so both wear values are current together.
        loadAndroidWearEnabled();
        androidWearUseHandledTts = preferences.getBoolean("pref_android_wear_use_handled_tts", false);
    }

    public boolean isNotifyIntervalRhythm() {

        return notifyIntervalRhythm;
    }

    public boolean isNotifyOutOfHeartZone() {
        return notifyOutOfHeartZone;
    }

    public boolean isNotifyCadence() {
        return notifyCadence;
    }

    public boolean isNotifyActualCadence() {
        return notifyActualCadence;
    }

    public boolean isNotifyHeartbeatHrMax() {
        return notifyHeartbeatHrMax;
    }

    public boolean isNotifyActualHeartbeatHrMax() {
        return notifyActualHeartbeatHrMax;
    }

    public boolean isAndroidWearEnabled() {
        return androidWearEnabled;
    }

    public void loadNotifyIntervalSpeed() {
        notifyIntervalSpeed = preferences.getBoolean("pref_vocal_notify_interval_speed", false);
    }

    public boolean isNotifyIntervalSpeed() {

        return notifyIntervalSpeed;
    }

    public void loadNotifyWarnCoolRhythm() {
        notifyWarnCoolRhythm = preferences.getBoolean("pref_vocal_notify_warn_cool_rhythm", false);
    }

    public boolean isNotifyWarnCoolRhythm() {

        return notifyWarnCoolRhythm;
    }

    public void loadNotifyWarnCoolSpeed() {
        notifyWarnCoolSpeed = preferences.getBoolean("pref_vocal_notify_warn_cool_speed", false);
    }

    public boolean isNotifyWarnCoolSpeed() {

        return notifyWarnCoolSpeed;
    }

    public void loadNotifyTime() {

        notifyTime = preferences.getBoolean("pref_vocal_notify_time", true);
    }

    public boolean isNotifyTime() {

        return notifyTime;
    }

    public void loadNotifyDistance() {

        notifyDistance = preferences.getBoolean("pref_vocal_notify_distance", true);
    }

    public boolean isNotifyDistance() {

        return notifyDistance;
    }

    public void loadVocalTrainerEnabled() {

        vocalTrainerEnabled = preferences.getBoolean("pref_vocal_trainer_enabled", true);
    }

    public boolean isVocalTrainerEnabled() {

        return vocalTrainerEnabled;
    }

    public void loadNotifyEachTime() {

        // Integer.parseInt on the stored string, "0" when absent; non-numeric text throws
        // NumberFormatException, which is not caught.
        notifyEachTime = Integer.parseInt(preferences.getString("pref_vocal_notify_each_time", "0"));
    }

    public void loadNotifyEachDistance() {

        notifyEachDistance = Integer.parseInt(preferences.getString("pref_vocal_notify_each_distance", "2"));
    }

    public void loadCustomDistance() {

        // The key holds float bits; an absent key gives bits 0, which is 0.0f.
        customDistance = Float.intBitsToFloat(preferences.getInt("pref_vocal_notify_custom_distance", 0));
    }

    public String getWeight() {

        return weightText;
    }

    /**
     * The part after the dot is read as a decimal fraction: "72.5" gives 72 + 5/10 = 72.5, "72.25"
     * gives 72 + 25/100, and "80" gives 80 with a decimal part of 0. An empty text, a non-numeric
     * text, or a value stored under
     * another type throws and falls back to defaultWeight. For that reason defaultWeight must
     * already match the unit; loadWeight sets it first.
     */
    public void loadPersonalWeight() {

        try {

            // The stored text is kept in weightText even when parsing below fails.
            weightText = preferences.getString("pref_personal_weight", defaultWeight);

            Log.d(LOG_TAG, "peso caricato dalle preferenze: " + weightText);

            int intPart = 0;
            int decimalPart = 0;

            // split takes a regex, so the dot is quoted; an unquoted "." matches every character,
            // and "72.5" would split into an empty array.
            final String[] parts = weightText.split(Pattern.quote("."));

            // Text "." splits into an empty array, so the else branch runs and parseInt(".")
            // throws, leading to the fallback.
            if(parts.length > 0) {

                intPart = Integer.parseInt(parts[0]);

            } else {

                intPart = Integer.parseInt(weightText);
            }

            if(parts.length > 1) {

                decimalPart = Integer.parseInt(parts[1]);
            }

            // decimalPart is divided by 10 raised to the number of fraction digits; "72.05" gives
            // 5 / 100 = 0.05, for 72.05 in total.
            personalWeight = intPart + (parts.length > 1 ? (float)decimalPart / (float)Math.pow(10, parts[1].length()) : 0f);

            Log.d(LOG_TAG, "peso ricavato da preferenze come float: " + personalWeight);

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione caricamento peso: " + e.getMessage());

            try {

                // Fallback is 80 for weight unit 0 and 180 otherwise, as set by loadWeight.
                personalWeight = Integer.valueOf(defaultWeight) * 1f;

            } catch (Exception e1) {

                Log.w(LOG_TAG, "eccezione parsing default personal weigth: " + e1.getMessage());

                // Reached only if defaultWeight itself is not an integer string; both values
                // loadWeight assigns do parse.
                personalWeight = 80f;
            }
        }
    }

    public void loadPersonalAge() {

        try {

            // getLong throws ClassCastException if the key holds another type; the catch turns
            // that into 0.
            personalBirthMillis = preferences.getLong("pref_personal_age", 0);

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione caricamento age: " + e.getMessage());

            personalBirthMillis = 0;
        }
    }

    public void loadKcalCorrection() {

        try {

            // Same guard for a non-int value under the key, falling back to 100.
            kcalCorrection = preferences.getInt("pref_kcal_correction", 100);

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione caricamento kcal correction: " + e.getMessage());

            kcalCorrection = 100;
        }
    }

    public void loadDistanceCorrection() {

        try {

            distanceCorrection = preferences.getInt("pref_distance_correction", 100);

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione caricamento distance correction: " + e.getMessage());

            distanceCorrection = 100;
        }
    }

    public void loadDistanceUnit() {

        // Parsed without a catch; "0" when the key is absent.
        distanceUnit = Integer.parseInt(preferences.getString("pref_unity_of_measure_distance", "0"));
    }

    public void loadWeightUnit() {

        weightUnit = Integer.parseInt(preferences.getString("pref_unity_of_measure_weight", "0"));
    }

    /**
     * Gender is a string key parsed to an int; a non-numeric value throws NumberFormatException
     * before RecordManager is updated.
     */
    public void loadGender() {

        // Every gender load also calls RecordManager's setPersonalGender, so reloadPreferences,
        // toJsonString and saveToFile reach it as well.
        personalGender = Integer.parseInt(preferences.getString("pref_personal_gender", "0"));

        // aggiorno il genere sul singleton
        RecordManager.getInstance().setPersonalGender(personalGender);
    }

    public int getDistanceUnit() {

        return distanceUnit;
    }

    public int getWeightUnit() {

        return weightUnit;
    }

    /**
     * The value as parsed, in whatever unit it was stored; getPersonalWeightInUnit applies the
     * conversion.
     */
    public float getWeightValue() {

        return personalWeight;
    }

    public int getKcalCorrection() {
        return kcalCorrection;
    }

    /**
     * Ritorna 1 se la correzione e' fuori intervallo, altrimenti la correzione rapportata a 100
     */
    public float getKcalFactor() {

        // Out-of-range corrections are ignored rather than clamped: 250 gives 1 while 200 gives 2.
        if(kcalCorrection < 20 || kcalCorrection > 200) {

            return 1f;

        } else {

            // e.g. 85 gives 0.85.
            final float factor = (float)kcalCorrection / 100f;
            return factor;
        }
    }

    public String getKcalCorrectionSummary() {

        // e.g. 110 gives "110%"; the raw value is shown even when getKcalFactor ignores it.
        String text = String.valueOf(kcalCorrection);
        text += "%";

        return text;
    }

    public int getDistanceCorrection() {
        return distanceCorrection;
    }

    /**
     * Ritorna 1 se la correzione e' fuori intervallo, altrimenti la correzione rapportata a 100
     */
    public float getDistanceFactor() {

        // Bounds are inclusive: 80 gives 0.8, 79 gives 1.
        if(distanceCorrection < 80 || distanceCorrection > 120) {

            return 1f;

        } else {

            final float factor = (float)distanceCorrection / 100f;
            return factor;
        }
    }

    public String getDistanceCorrectionSummary() {

        String text = String.valueOf(distanceCorrection);
        text += "%";

        return text;
    }

    public int getEachDistance() {

        return this.notifyEachDistance;
    }

    public int getEachTime() {

        return this.notifyEachTime;
    }

    public float getCustomDistance() {

        return this.customDistance;
    }

    public long getTimeNotifyValue() {

        // Converts the stored time option index through TrackerUtils.
        return TrackerUtils.rhythmIntervalMillis(this.notifyEachTime);
    }

    public float getDistanceNotifyValue() {

        // Passes the option index, unit and custom distance to TrackerUtils, which works out the
        // length in meters.
        return TrackerUtils.intervalLengthMeters(this.notifyEachDistance, this.distanceUnit, this.customDistance);
    }

    public String getCustomDistanceText() {

        String distanceText = "";

        // Only a positive custom distance produces text; 0 or a negative value gives "".
        if(customDistance > 0) {

            // formatDecimal with false, then a space and the unit abbreviation.
            distanceText += TrackerUtils.formatDecimal(this.customDistance, false);
            distanceText += " ";
            distanceText += getDistanceUnitAbbreviation();
        }

        return distanceText;
    }

    public String getDistanceNotifyText(String[] entriesArray, String[] entryValuesArray) {

        String distanceText = "";

        try {

            // Looks up the entry value equal to the stored option index as text, e.g. index 2
            // matches "2".
            final int notifyDistanceIndex = TrackerUtils.indexOfDistanceOption(entryValuesArray, String.valueOf(notifyEachDistance));

            // An out-of-range position throws here and the catch returns "".
            distanceText = entriesArray[notifyDistanceIndex];

            // Positions 0 and 1 are shown bare; from position 2 on, a space and the unit
            // abbreviation are appended, e.g. the entry at position 3 plus the km abbreviation
            // when distanceUnit is 0.
            if(notifyDistanceIndex > 0 && notifyDistanceIndex != 1) {

                distanceText += " ";
                distanceText += getDistanceUnitAbbreviation();
            }

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione get notifica distanza: " + e.getMessage());

            distanceText = "";
        }

        return distanceText;
    }

    public String getTimeNotifyText(String[] entriesArray) {

        String timeText = "";

        try {

            // notifyEachTime is the array position itself; an out-of-range value is caught and ""
            // returned.
            timeText = entriesArray[notifyEachTime];

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione get notifica tempo: " + e.getMessage());
        }

        return timeText;
    }

    public String getDistanceUnitAbbreviation() {

        String abbreviation;

        // stabiliamo gli elementi stringa

        if(distanceUnit == 0) {

            abbreviation = appContext.getString(StringResources.common_km_abbreviation);

        } else {

            abbreviation = appContext.getString(StringResources.common_mi_abbreviation);
        }

        return  abbreviation;
    }

    /**
     * Ricava nome unita' distanza
     * @param distanceNames array
     */
    public String getDistanceUnitName(String[] distanceNames) {

        // An empty array returns early; otherwise an out-of-range unit index is caught below and
        // gives "".
        if(distanceNames.length == 0) return "";

        String distanceUnitName = "";

        try {

            distanceUnitName = distanceNames[distanceUnit];

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione get unita' di distanza: " + e.getMessage());
        }

        return distanceUnitName;
    }

    /**
     * Ritorna genere
     */
    public int getPersonalGender() {

        return personalGender;
    }

    /**
     * Ritorna nome genere
     */
    public String getGenderName(String[] genderNames) {

        if(genderNames.length == 0) return "";

        String genderName = "";

        try {

            // The gender index is used directly as the array position.
            genderName = genderNames[personalGender];

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione get genere: " + e.getMessage());
        }

        return genderName;
    }

    public String getWeightUnitName(String[] weightUnitNames) {

        if(weightUnitNames.length == 0) return "";

        String weightUnit = "";

        try {

            // The local name shadows the weightUnit field, so this.weightUnit selects the
            // position.
            weightUnit = weightUnitNames[this.weightUnit];

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione get unita' di peso: " + e.getMessage());
        }

        return weightUnit;
    }

    public float getPersonalWeightInUnit() {

        if(weightUnit == 0) {

            return personalWeight;
        }

        // Any nonzero unit goes through poundsToKg; unit 0 returns the value as stored.
        return TrackerUtils.poundsToKg(personalWeight);
    }

    /**
     * Ottieni testo peso personale
     */
    public String getWeightSummary(String[] weightUnits) {

        String weightText;

        // At most one decimal, with DecimalFormat's default HALF_EVEN rounding and the default
        // locale's separator: 72.25 gives "72.2", 80 gives "80".
        final DecimalFormat format = new DecimalFormat("###.#");

        weightText = format.format(this.personalWeight);
        weightText += " ";
        weightText += this.getWeightUnitName(weightUnits);

        return weightText;
    }

    public String getAgeSummary() {

        String birthDayText = "";

        try {

            // Formatting errors are logged with the raw millis and give "".
            birthDayText = TrackerUtils.formatDateShort(appContext, personalBirthMillis);

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione get birth day: " + e.getMessage() + " " + personalBirthMillis);
        }

        return birthDayText;
    }

    /**
     * Eta' in anni; se non superiore a 6 si usa 30
     */
    public long getAgeYears() {

        final long millisAge;

        // Milliseconds since birth; a birth value of 0 gives the time since the epoch.
        millisAge = (System.currentTimeMillis() - personalBirthMillis);

        // Divides by a 365-day year in milliseconds (365 × 86,400,000). Leap days are ignored, so
        // the count can step up a few days before a birthday.
        long yearsAge = millisAge / 31536000000L;

        // Ages of 6 or less, including a negative result from a birth date in the future, become
        // 30.
        if(yearsAge <= 6) yearsAge = 30;

        return yearsAge;
    }

    /**
     * Salva le preferenze col valore indicato in mt
     * @param distanceMt
     */
    public void setCustomDistance(float distanceMt) {

        SharedPreferences.Editor editor = preferences.edit();
        // Float bits again, matching loadCustomDistance.
        editor.putInt("pref_vocal_notify_custom_distance", Float.floatToRawIntBits(distanceMt));
        editor.apply();

        customDistance = distanceMt;
    }

    public void setKcalCorrection(int kcalCorrection) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_kcal_correction", kcalCorrection);
        // commit writes synchronously, so the reload that follows reads the new value; an
        // out-of-range value is stored as given and only ignored by getKcalFactor.
        editor.commit();

        // ricarichiamo le preferenze
        loadKcalCorrection();
    }

    public void setDistanceCorrection(int distanceCorrection) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pref_distance_correction", distanceCorrection);
        // Stored as given; only getDistanceFactor applies the 80 to 120 range.
        editor.commit();

        // ricarichiamo le preferenze
        loadDistanceCorrection();
    }

    public void setWeight(String personalWeight) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_personal_weight", personalWeight);
        // Committed before loadPersonalWeight reparses it, which refreshes weightText and
        // personalWeight; unparsable text leaves personalWeight at the defaultWeight number.
        editor.commit();

        // ricarichiamo le preferenze
        loadPersonalWeight();

    }

    public void setActivityParameters(String activityParameters) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_activity_parameters", activityParameters);
        // apply writes asynchronously; the cache then holds the same text.
        editor.apply();

        this.activityParameters = activityParameters;
    }

    public void setActivityParametersIndoor(String activityParametersIndoor) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_activity_parameters_indoor", activityParametersIndoor);
        editor.apply();

        this.activityParametersIndoor = activityParametersIndoor;
    }

    public void setActivityParametersIndoorLandscape(String activityParametersIndoorLandscape) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_activity_parameters_indoor_landscape", activityParametersIndoorLandscape);
        editor.apply();

        this.activityParametersIndoorLandscape = activityParametersIndoorLandscape;
    }

    public void setMusicPlayer(String musicPlayer) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_music_player", musicPlayer);
        editor.apply();

        this.musicPlayer = musicPlayer;
    }

    public void setStravaAccessToken(String stravaAccessToken) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_strava_access_token", stravaAccessToken);
        // commit rather than apply, so the value is on disk when this returns.
        editor.commit();

        this.stravaAccessToken = stravaAccessToken;
    }

    public void setRunalyzeOauthParams(String runalyzeOauthParams) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_runalyze_oauth_params", runalyzeOauthParams);
        editor.commit();

        this.runalyzeOauthParams = runalyzeOauthParams;
    }

    public void setGpsTimeMillis(long gpsTime) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_gps_time", gpsTime);
        // Committed synchronously like the other GPS setter.
        editor.commit();

        this.gpsTime = gpsTime;
    }

    public void setGpsDistance(float gpsDistance) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("pref_gps_distance", gpsDistance);
        editor.commit();

        this.gpsDistance = gpsDistance;
    }

    public void setBlePreferredCadenceSensor(String mac) {

        Log.d(LOG_TAG, "imposto preferred cadence sensor address a: " + mac);

        SharedPreferences.Editor editor = preferences.edit();
        // A non-empty BLE sensor clears the ANT+ one in both storage and cache, so at most one
        // cadence source stays set; an empty value clears BLE and leaves ANT+ untouched.
        editor.putString("pref_ble_preferred_cadence_sensor", mac);

        if(!TextUtils.isEmpty(mac)) {

            editor.putString("pref_ant_plus_preferred_cadence_sensor", "");
        }

        editor.apply();

        this.blePreferredCadenceSensor = mac;

        if(!TextUtils.isEmpty(mac)) {

            this.antPlusPreferredCadenceSensor = "";
        }
    }

    /**
     * Imposta il device di ble preferito.
     * Se non vuoto azzera l'hrm ant plus preferito
     * @param mac
     */
    public void setBlePreferredHrm(String mac) {

        Log.d(LOG_TAG, "imposto preferred ble address a: " + mac);

        SharedPreferences.Editor editor = preferences.edit();
        // Same pairing as the cadence setter: a non-empty BLE address clears the ANT+ HRM, while
        // an empty one clears only BLE.
        editor.putString("pref_ble_preferred_hrm", mac);

        // metto a zero l'altro
        if(!TextUtils.isEmpty(mac)) {

            editor.putString("pref_ant_plus_preferred_hrm", "");
        }

        editor.apply();

        this.blePreferredHrm = mac;

        if(!TextUtils.isEmpty(mac)) {

            this.antPlusPreferredHrm = "";
        }
    }

    public void setAntPlusPreferredCadenceSensor(String ant) {

        Log.d(LOG_TAG, "imposto preferred ant plus cadence address a: " + ant);

        SharedPreferences.Editor editor = preferences.edit();

        // Mirror of setBlePreferredCadenceSensor: a non-empty ANT+ id clears the BLE cadence
        // sensor in storage and cache.
        if(!TextUtils.isEmpty(ant)) {

            editor.putString("pref_ble_preferred_cadence_sensor", "");
        }

        editor.putString("pref_ant_plus_preferred_cadence_sensor", ant);
        editor.apply();

        if(!TextUtils.isEmpty(ant)) {

            this.blePreferredCadenceSensor = "";
        }

        this.antPlusPreferredCadenceSensor = ant;
    }

    /**
     * Imposta l'hrm ant plus preferito
     * @param ant
     */
    public void setAntPlusPreferredHrm(String ant) {

        Log.d(LOG_TAG, "imposto preferred ant plus address a: " + ant);

        SharedPreferences.Editor editor = preferences.edit();

        // A non-empty ANT+ id clears the BLE HRM; an empty one clears only ANT+.
        if(!TextUtils.isEmpty(ant)) {

            editor.putString("pref_ble_preferred_hrm", "");
        }

        editor.putString("pref_ant_plus_preferred_hrm", ant);
        editor.apply();

        if(!TextUtils.isEmpty(ant)) {

            this.blePreferredHrm = "";

        }

        this.antPlusPreferredHrm = ant;
    }

    public void setUserProfilePhoto(String userProfilePhoto) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_user_profile_photo", userProfilePhoto);
        // Only stores the value; unlike importJson, this setter does not pass the photo to
        // RecordManager.
        editor.apply();

        this.userProfilePhoto = userProfilePhoto;
    }

    /**
     * Imposta le attrezzature selezionate
     * @param equipmentsIds
     */
    public void setSelectedEquipmentIds(ArrayList<Long> equipmentsIds) {

        final JSONArray jsonArray = new JSONArray();

        // Each element is unboxed, so a null entry throws NullPointerException before anything is
        // stored; e.g. ids 3 and 7 are stored as "[3,7]".
        for(Long equipmentId : equipmentsIds) {

            jsonArray.put(equipmentId.longValue());
        }

        this.selectedEquipmentIds = jsonArray.toString();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_selected_equipment_ids", this.selectedEquipmentIds);
        editor.apply();
    }

    /**
     * Ritorna l'array di attrezzatura selezionata
     */
    public ArrayList<Long> getSelectedEquipmentIds() {

        final ArrayList<Long> equipmentIds = new ArrayList<>();

        // Reads storage on each call instead of trusting the cache, so ids written by importJson
        // are seen.
        this.selectedEquipmentIds = preferences.getString("pref_selected_equipment_ids", "");

        if(!TextUtils.isEmpty(selectedEquipmentIds)) {

            try {

                // Malformed text throws here and the list comes back empty.
                final JSONArray jsonArray = new JSONArray(selectedEquipmentIds);

                for(int i = 0; i < jsonArray.length(); i++) {

                    // A non-numeric element throws mid-loop; ids added before it are still
                    // returned.
                    final Long id = jsonArray.getLong(i);
                    equipmentIds.add(id);
                }

            } catch (Exception e) {

                Log.w(LOG_TAG, "eccezione caricamento attrezzature: " + e.getMessage());
            }
        }

        return equipmentIds;
    }

    /**
     * Restituisce l'array di attrezzature selezionate
     */
    private JSONArray getSelectedEquipmentsArray() {

        // Same fresh read; an empty or malformed value yields an empty array rather than an
        // exception, so toJson always gets an array.
        this.selectedEquipmentIds = preferences.getString("pref_selected_equipment_ids", "");

        if(TextUtils.isEmpty(selectedEquipmentIds)) return new JSONArray();

        try {

            final JSONArray jsonArray = new JSONArray(selectedEquipmentIds);

            return jsonArray;

        } catch (Exception e) {

            Log.w(LOG_TAG, "eccezione caricamento attrezzature: " + e.getMessage());
        }

        return new JSONArray();
    }

    public String getUserProfilePhoto() {

        return userProfilePhoto;
    }

    public void setNoAdsPurchase(int purchaseState) {

        // Cache first, then an asynchronous write.
        this.noAdsPurchaseState = purchaseState;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("no_ads_purchase_state", noAdsPurchaseState);
        editor.apply();
    }

    /**
     * Salva l'orario di connessione google fit
     */
    public void markGoogleFitConnected() {

        // Only the first connection time is kept. Later calls do nothing until
        // clearGoogleFitAuthTime resets the value to 0.
        if(googleFitConnected == 0) {

            // salvo ora connessione google fit
            final long now = System.currentTimeMillis();

            // The check above uses the cached value, which stays 0 until loadGoogleFitConnected
            // runs; without that load an existing stored time is replaced.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("pref_google_fit_connected", now);
            editor.apply();

            googleFitConnected = now;
        }
    }

    /**
     * Rimette a zero l'orario di connessione, in pratica lo disabilita
     */
    public void clearGoogleFitAuthTime() {

        // Writes 0, the same value loadGoogleFitConnected returns when the key is absent.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pref_google_fit_connected", 0);
        editor.apply();

        googleFitConnected = 0;
    }

    public long getGoogleFitAuthTime() {

        return googleFitConnected;
    }

    public int getNoAdsPurchaseState() {

        return this.noAdsPurchaseState;
    }

    public void setGoogleFitConnection(boolean value) {

        this.googleFitConnection = value;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_google_fit_connection", googleFitConnection);
        editor.apply();
    }

    /**
     * The on/off flag, kept apart from the connection time.
     */
    public boolean isGoogleFitEnabled() {

        return this.googleFitConnection;
    }

    public void setMapType(int mapType) {

        this.mapType = mapType;

        SharedPreferences.Editor editor = preferences.edit();
        // Unlike setIndoorMode, this writes on every call.
        editor.putInt("pref_map_type", mapType);
        editor.apply();
    }

    /**
     * Disabilita backup automatico database
     */
    public void disableAutoBackupDatabase() {

        // Uses the cached flag; if loadAutoBackupDatabase has not run, the cache is false and
        // nothing is written.
        if(backupDatabaseAuto) {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pref_backup_database_auto", false);
            editor.apply();

            backupDatabaseAuto = false;

            Log.d(LOG_TAG,"backup automatico db disabilitato");

        } else {

            Log.d(LOG_TAG,"backup automatico db gia' disabilitato");
        }
    }

    public int getMapType() {

        return this.mapType;
    }

    public boolean isIndoorMode() {

        return indoorMode;
    }

    public boolean isAutoBackupDatabaseEnabled() {

        return backupDatabaseAuto;
    }

    public void setIndoorMode(boolean indoorMode) {

        // Writes only on change relative to the cached field, like setActivityType.
        if(indoorMode != this.indoorMode) {

            this.indoorMode = indoorMode;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("pref_indoor_mode", indoorMode);
            editor.apply();
        }
    }

    public String toJsonString() {

        // Same result as buildJsonString, including the reload from storage and null on failure.
        return buildJsonString();
    }

    /**
     * Restituisce sempre false
     */
    public boolean isNotSupported() {

        return false;
    }
}
