/*
 * Keeps the app's runtime state in one lazily created singleton that screens and the background
 * service share. Most flags and counters sit in atomic fields. The equipment list, the settings
 * profiles and the cached offline map each have their own ReentrantLock, and the last location
 * uses synchronized methods. Load methods query RunGpsContentProvider through a ContentResolver
 * and rebuild the in-memory lists. They then announce the change with a LocalBroadcastManager
 * intent, and receivers read the new state back through the getters. Record, rhythm and
 * heart-rate-zone calls go straight to the RecordManager singleton, speech calls go to a
 * SpeechAnnouncer created by initSpeech, and the methods near the end mostly give other names to
 * the ones above.
 */
package it.brivira.rungpstracker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import it.brivira.rungpstracker.model.RecordManager;
import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model2.Equipment;
import it.brivira.rungpstracker.model2.LocaleInfo;
import it.brivira.rungpstracker.model2.ProfileSettings;
import it.brivira.rungpstracker.model2.RunningData;
import it.brivira.rungpstracker.model2.TrainingInterval;
import it.brivira.rungpstracker.model2.WorkoutRecords;
import it.brivira.rungpstracker.model3.MetricSample;
import it.brivira.rungpstracker.model3.OfflineMap;
import it.brivira.rungpstracker.model3.OfflineMapDetails;
import it.brivira.rungpstracker.model3.TrackDetails;
import it.brivira.rungpstracker.model3.TrackModel;
import it.brivira.rungpstracker.model3.TrackPoint;
import it.brivira.rungpstracker.model3.Waypoint;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.ActivityExporter;
import it.brivira.rungpstracker.utils.SpeechAnnouncer;
import it.brivira.rungpstracker.utils.TrackPathRecorder;
import it.brivira.rungpstracker.utils.TrainingPlanManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Keeps no Context field. Every method that queries the provider, reads resources or sends a
 * broadcast takes one as an argument, and the loaders run on whatever thread calls them.
 */
public class AppState {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = "it.brivira.rungpstracker.e";
    /**
     * Set once by getInstance and then kept for the life of the process.
     */
    private static AppState instance = null;
    private final AtomicBoolean serviceRunning = new AtomicBoolean(false);
    /**
     * Maps a position (0, 1, 2…) to its interval-type title, in the order of the resource string
     * array; it stays empty until the first lookup fills it.
     */
    private final LinkedHashMap<Integer, String> intervalTypeOptions = new LinkedHashMap<>();
    private final AtomicBoolean locationUpdatesActive = new AtomicBoolean(false);
    /**
     * Absolute path of the app's external files directory, cached by getStoragePath after the
     * first successful lookup. It stays null while that lookup fails, so later calls try again.
     */
    private String storagePath = null;
    private final AtomicBoolean bleAvailable = new AtomicBoolean(false);
    private final AtomicBoolean keepScreenOn = new AtomicBoolean(false);
    private final AtomicBoolean locationUpdatesRegistered = new AtomicBoolean(false);
    /**
     * Guards equipmentList and the selectedEquipmentIds reference.
     */
    private final Lock listLock = new ReentrantLock();
    /**
     * Guards profiles; every profile lookup holds it for the whole scan.
     */
    private final Lock profilesLock = new ReentrantLock();
    /**
     * Settings profiles in the order the provider returned them. Lookups take the first match, so
     * this order decides which profile wins when several fit.
     */
    private final ArrayList<ProfileSettings> profiles = new ArrayList<>();
    /**
     * True while loadEquipment rebuilds the list; getEquipmentCount then answers 0 without waiting
     * for listLock.
     */
    private final AtomicBoolean equipmentLoading = new AtomicBoolean(false);
    private final ArrayList<Equipment> equipmentList = new ArrayList<>();
    /**
     * Not final: loadSelectedEquipmentIds swaps in the list read from preferences, while
     * setSelectedEquipments clears and refills the current one.
     */
    private ArrayList<Long> selectedEquipmentIds = new ArrayList<>();
    /**
     * Per-period totals built by the load…Stats methods, newest period first; callers read them
     * through the copy methods.
     */
    private final ArrayList<MetricSample> weeklyStats = new ArrayList<>();
    private final ArrayList<MetricSample> monthlyStats = new ArrayList<>();
    private final ArrayList<MetricSample> yearlyStats = new ArrayList<>();
    /**
     * Each flag is true from the start of its loader until that loader's finally block, so a
     * screen can tell an empty list from one still being built.
     */
    private final AtomicBoolean weeklyStatsLoading = new AtomicBoolean(false);
    private final AtomicBoolean monthlyStatsLoading = new AtomicBoolean(false);
    private final AtomicBoolean yearlyStatsLoading = new AtomicBoolean(false);
    private String personalName = "";
    /**
     * Read and written only through the synchronized location methods, which lock on this
     * singleton.
     */
    private Location lastLocation = null;
    private final AtomicBoolean countdownRunning = new AtomicBoolean(false);
    private final AtomicBoolean locationStarted = new AtomicBoolean(false);
    private final AtomicBoolean activityPaused = new AtomicBoolean(false);
    /**
     * The interval after the current one; setNextInterval sets it and
     * setLocationUpdatesActive(false) clears it.
     */
    private TrainingInterval nextTrainingInterval = null;
    private final AtomicBoolean dbMaintenanceRunning = new AtomicBoolean(false);
    private final AtomicBoolean tabletLayout = new AtomicBoolean(false);
    private final AtomicBoolean mapHidden = new AtomicBoolean(false);
    private final AtomicBoolean vocalSettingsChanged = new AtomicBoolean(false);
    private final AtomicBoolean heartRateMonitorConfigured = new AtomicBoolean(false);
    private final AtomicBoolean indoorMode = new AtomicBoolean(false);
    private final AtomicInteger indoorOrientation = new AtomicInteger(0);
    private final AtomicInteger antPlusHeartRateState = new AtomicInteger(0);
    /**
     * Starts at 1; getMapType gives the meaning of each value.
     */
    private final AtomicInteger mapType = new AtomicInteger(1);
    private final AtomicBoolean storageUnavailable = new AtomicBoolean(false);
    private final TrainingPlanManager trainingPlanManager = new TrainingPlanManager();
    private final ActivityExporter exporter = new ActivityExporter();
    private final AtomicBoolean runParametersChanged = new AtomicBoolean(false);
    /**
     * SystemClock.elapsedRealtime of the last non-null setLastLocation, 0 before any.
     */
    private final AtomicLong lastLocationTime = new AtomicLong(0);
    private final AtomicBoolean waitingForGps = new AtomicBoolean(false);
    /**
     * Starts at -1, so the first setNoAdsPurchase with any other value counts as a change and may
     * be written to preferences.
     */
    private final AtomicInteger noAdsPurchase = new AtomicInteger(-1);
    /**
     * Starts at -2. That value passes the <= 1 test in isStepTrackingSupported and matches
     * profiles only through their -1 wildcard, unless a profile stores -2.
     */
    private final AtomicInteger activityType = new AtomicInteger(-2);
    /**
     * 0 until the ads init task moves it on; getAdsInitState gives the meaning of each value.
     */
    private final AtomicInteger adsInitState = new AtomicInteger(0);
    private final AtomicBoolean stepCounterSensor = new AtomicBoolean(false);
    private final AtomicBoolean stepDetectorSensor = new AtomicBoolean(false);
    /**
     * Recorded route: addRoutePoint appends to it, clearRoute empties it and getRoute reads it.
     */
    private final TrackPathRecorder routePoints = new TrackPathRecorder();
    private final AtomicBoolean locationSettingsCheckStarted = new AtomicBoolean(false);
    private final AtomicBoolean pendingAdsUpdate = new AtomicBoolean(false);
    private final AtomicBoolean externalSdksInitialized = new AtomicBoolean(false);
    private final AtomicBoolean indoorParametersChanged = new AtomicBoolean(false);
    private final AtomicBoolean indoorLandscapeParametersChanged = new AtomicBoolean(false);
    private String stravaAthleteName = "";
    /**
     * Public, so it can be read or written directly as well as through setMessage and getMessage.
     */
    public String message = "";

    /**
     * Set once initOfflineMaps has created the graphic factory, which stops later calls from
     * creating it again.
     */
    private final AtomicBoolean offlineMapsInitialized = new AtomicBoolean(false);
    /**
     * Cached active offline map, guarded by offlineMapLock; null means it has not been loaded yet
     * or the last load threw.
     */
    private OfflineMap offlineMap = null;
    /**
     * Holds the points and waypoints of the active track; loadActiveTrack replaces both lists
     * together.
     */
    private TrackDetails activeTrack = new TrackDetails();
    private final Lock offlineMapLock = new ReentrantLock();
    private final AtomicBoolean activityRecovered = new AtomicBoolean(false);
    private final AtomicBoolean trackingSupported = new AtomicBoolean(false);
    private final AtomicInteger antPlusCadenceState = new AtomicInteger(0);
    private final AtomicBoolean autoPause = new AtomicBoolean(false);
    private final AtomicBoolean altitudeEnabled = new AtomicBoolean(false);
    /**
     * Not final: replaceRunningData swaps it and turns null into a fresh store.
     */
    private RunningData runningData = new RunningData();
    /**
     * Record, rhythm, zone, gender, indoor-recording and profile-photo calls below are forwarded
     * to this shared instance.
     */
    private RecordManager recordManager = RecordManager.getInstance();
    /**
     * Null until initSpeech. Before that, each speech method does nothing or returns a default
     * value.
     */
    private SpeechAnnouncer speechSynthesizer = null;
    private final AtomicBoolean personalizedAds = new AtomicBoolean(false);
    private final AtomicBoolean heartRateScreenActive = new AtomicBoolean(false);
    private final AtomicBoolean sensorsScreenActive = new AtomicBoolean(false);
    /**
     * Last beats per minute passed to setLastHeartRate.
     */
    private final AtomicInteger lastHeartRate = new AtomicInteger(0);


    /**
     * Private, so getInstance is the only way to obtain the state.
     */
    private AppState() {}

    /**
     * Synchronized on the class, so two threads calling it at the same time cannot each build an
     * instance.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }

        return instance;
    }

    /**
     * Creates the announcer on the first call only; a later call with another Context keeps the
     * first announcer.
     */
    public synchronized void initSpeech(final Context ctx) {
        if (this.speechSynthesizer == null) {
            Log.d(TAG, "inizializzo TTS");
            this.speechSynthesizer = new SpeechAnnouncer(ctx);
        }
    }

    /**
     * Returns 0 before initSpeech, which reads as no speech yet.
     */
    public long getLastSpeechTime() {
        if (this.speechSynthesizer == null)
            return 0;

        return this.speechSynthesizer.getLastSpeechTime();
    }

    public boolean isSpeechReady() {
        if (this.speechSynthesizer != null)
            return this.speechSynthesizer.isReady();

        return false;
    }

    /**
     * Text passed before initSpeech is dropped without error.
     */
    public void speak(final String text) {
        if (this.speechSynthesizer != null)
            this.speechSynthesizer.speak(text);
    }

    public void setLastSpeechTime(final long time) {
        if (this.speechSynthesizer != null)
            this.speechSynthesizer.setLastSpeechTime(time);
    }

    public void stopSpeech() {
        if (this.speechSynthesizer != null)
            this.speechSynthesizer.stopSpeaking();
    }

    public boolean isServiceRunning() {
        return serviceRunning.get();
    }

    public void setServiceRunning(final boolean val) {
        serviceRunning.set(val);
    }

    /**
     * This method and the ones after it, up to reloadHeartRateZones, forward their arguments to
     * recordManager unchanged and add nothing.
     */
    public WorkoutRecords getRecords() {
        return recordManager.getRecords();
    }

    public int getRhythmValue(final int pos, final Context context) {
        return recordManager.getRhythmValue(pos, context);
    }

    public String getHeartRateZoneName(final int pos, final Context context) {
        return recordManager.getHeartRateZoneName(pos, context);
    }

    public int getHeartRateZoneIndex(final String name, final Context context) {
        return recordManager.getHeartRateZoneIndex(name, context);
    }

    public Collection<String> getRhythmNames(final Context context) {
        return recordManager.getRhythmNames(context);
    }

    public void reloadRhythms(final Context context) {
        recordManager.reloadRhythms(context);
    }

    public String getRhythmName(final int rhythmValue, final Context context) {
        return recordManager.getRhythmName(rhythmValue, context);
    }

    public int getRhythmValueForName(final String rhythmName, final Context context) {
        return recordManager.getRhythmValueForName(rhythmName, context);
    }

    public void reloadHeartRateZones(final Context context) {
        recordManager.reloadHeartRateZones(context);
    }

    /**
     * Fills the map on first use. Keys run from 0 to size-1, so size > position means the key
     * exists. With three options, position 2 gives the third title and position 3 gives "".
     */
    public String getIntervalTypeTitle(final int position, final Context ctx) {
        if (this.intervalTypeOptions.size() == 0)
            this.fillIntervalTypes(ctx);

        if (this.intervalTypeOptions.size() > position) {
            return this.intervalTypeOptions.get(position).toString();
        }
        return "";
    }

    /**
     * Linear search by exact, case-sensitive String.equals. An unknown title returns 0, the same
     * value as the first option, so callers cannot tell the two apart.
     */
    public int findIntervalTypePosition(final String title, final Context ctx) {
        if (this.intervalTypeOptions.size() == 0)
            this.fillIntervalTypes(ctx);

        for (Map.Entry<Integer, String> entry : this.intervalTypeOptions.entrySet()) {
            boolean found = entry.getValue().equals(title);
            if (found) {
                return entry.getKey();
            }
        }

        return 0;
    }

    /**
     * The clear is needed because fillIntervalTypes returns at once when the map already holds
     * entries. This is the only way to load the titles again, for example after the language
     * changes.
     */
    public void resetIntervalTypes(final Context ctx) {
        this.intervalTypeOptions.clear();
        this.fillIntervalTypes(ctx);
    }

    private void fillIntervalTypes(final Context ctx) {
        if (this.intervalTypeOptions.size() > 0)
            return;

        // Each title's index in the resource array becomes its key.
        String[] types = ctx.getResources().getStringArray(R.array.trainings_interval_type_options);
        for (int i = 0; i < types.length; i++) {
            this.intervalTypeOptions.put(i, types[i]);
        }
    }

    public boolean isLocationUpdatesRegistered() {
        return locationUpdatesRegistered.get();
    }

    public void setLocationUpdatesRegistered(boolean registered) {
        locationUpdatesRegistered.set(registered);
    }

    public void setActivityType(final int type) {
        activityType.set(type);
    }

    private int getActivityType() {
        return activityType.get();
    }

    /**
     * False when the device has neither a step counter nor a step detector. Otherwise true only for activity
     * types up to 1.
     */
    public boolean isStepTrackingSupported() {
        if (!hasStepSensor()) {
            Log.d(TAG, "tracciamento passi non possibile!");
            return false;
        }

        return activityType.get() <= 1;
    }

    public boolean isLocationUpdatesActive() {
        return locationUpdatesActive.get();
    }

    /**
     * Every call clears the paused flag and broadcasts LocationUpdatesStatusIntent.
     * Turning updates off also drops the stored and next intervals and marks the activity as not
     * indoor.
     */
    public void setLocationUpdatesActive(final boolean value, final Context ctx) {
        locationUpdatesActive.set(value);
        activityPaused.set(false);

        if (!value) {
            runningData.setTrainingInterval(null, null);
            nextTrainingInterval = null;
            recordManager.setIndoorActivity(false);
        }

        // The intent carries no extras; receivers learn the new state by calling
        // isLocationUpdatesActive, isPaused and the other getters.
        final Intent intent = new Intent("it.brivira.rungpstracker.LocationUpdatesStatusIntent");
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.sendBroadcast(intent);
    }

    public boolean isBleAvailable() {
        return bleAvailable.get();
    }

    public void setBleAvailable(boolean avail) {
        bleAvailable.set(avail);
        Log.d(TAG, "bluetooth low energy available: " + bleAvailable.get());
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn.get();
    }

    public void setKeepScreenOn(boolean keep) {
        keepScreenOn.set(keep);
    }

    public boolean isTrackingSupported() {
        return trackingSupported.get();
    }

    public void setTrackingSupported(boolean supported) {
        trackingSupported.set(supported);
    }

    public TrainingPlanManager getTrainingPlanManager() {
        return trainingPlanManager;
    }

    public ActivityExporter getExporter() {
        return exporter;
    }

    public boolean isStorageUnavailable() {
        return storageUnavailable.get();
    }

    /**
     * Resolves the path once and caches it. A null context returns the cache as it is, which is
     * null if no earlier call succeeded.
     */
    public String getStoragePath(final Context context) {

        if (context == null) {
            Log.w(TAG, "richiesto path sd storage passando un context null!!!");
            return storagePath;
        }

        // Only an empty cache triggers a lookup, so a path found once is kept for the rest of the
        // process.
        if (TextUtils.isEmpty(storagePath)) {

            File f = null;

            // An exception here is logged and handled like a null result.
            try {
                f = context.getExternalFilesDir(null);
            } catch (Exception ex) {
                Log.w(TAG, "eccezione get external files dir: " + ex.getMessage());
            }

            if (f != null) {
                storageUnavailable.set(false);
                storagePath = f.getAbsolutePath();
            } else {
                // The storage state is only logged. The flag and the broadcast below follow
                // whether or not the medium is mounted.
                String state = Environment.getExternalStorageState();
                Log.w(TAG, "external files dir null, storage state: " + state);

                if (!Environment.MEDIA_MOUNTED.equals(state)) {
                    Log.w(TAG, "storage esterno non montato! " + state);
                }

                // Nothing is cached on failure, so each failed call sets the flag and sends
                // NoStorageAvailableIntent again; the method then returns the null cache.
                storageUnavailable.set(true);

                final Intent intent = new Intent("it.brivira.rungpstracker.NoStorageAvailableIntent");
                final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
                bm.sendBroadcast(intent);
            }
        }

        return storagePath;
    }

    /**
     * Built from getAdsPath alone, which gives "/ads/metadata.json" with no storage directory in
     * front.
     */
    public String getMetadataPath() {
        return getAdsPath() + "metadata.json";
    }

    /**
     * Uses the cached storagePath without resolving it. getStoragePath must therefore have
     * succeeded first for this to point inside the external files directory.
     */
    public String getUserGuidePath() {
        return storagePath + "/MyRunningAppUserGuide.pdf";
    }

    /**
     * Forwarded unchanged to recordManager, as is getRecordLabels below.
     */
    public String getRecordLabel(final int index, final Context ctx, final int distanceUnit, final boolean extendedFormat, final boolean showKmh) {
        return recordManager.getRecordLabel(index, ctx, distanceUnit, extendedFormat, showKmh);
    }

    public ArrayList<String> getRecordLabels(final Context ctx, final int distanceUnit, final boolean extendedFormat, final boolean showKmh) {
        return recordManager.getRecordLabels(ctx, distanceUnit, extendedFormat, showKmh);
    }

    /**
     * Returns 0 when the device has no step sensor and -1 when no profile matches. Otherwise it
     * returns 1 or 0 from the profile, so callers must treat -1 as "not set" and not as false.
     */
    public int getTrackSteps() {
        if (!hasStepSensor()) {
            Log.d(TAG, "tracciamento passi non possibile!");
            return 0;
        }

        // Activity type and indoor mode are read before the lock is taken. A profile matches when
        // its mode equals the indoor flag (1 indoor, 0 outdoor) and its activity is -1 or equals
        // the type. Example: indoor on, type 3, profiles [(mode 0, activity -1), (mode 1, activity
        // 3, steps on)]. The first fails on mode, the second matches, and 1 is returned.
        final int aType = this.getActivityType();
        final int iMode = this.isIndoorMode() ? 1 : 0;
        int ret = -1;

        profilesLock.lock();

        try {
            if (this.profiles.size() > 0) {
                for (ProfileSettings profile : this.profiles) {
                    if (profile.getMode() == iMode
                            && (profile.getActivity() == -1 || profile.getActivity() == aType)) {
                        ret = profile.isTrackSteps() ? 1 : 0;
                        break;
                    }
                }
            }
        } finally {
            profilesLock.unlock();
        }

        Log.d(TAG, "trackSteps ricavato da profile settings: " + ret + " activity: " + aType + " indoor mode: " + iMode);

        return ret;
    }

    /**
     * Uses the same first-match rule as getTrackSteps but skips the step-sensor check. Returns 1
     * or 0 from the matched profile's night-mode setting, or -1 when nothing matches.
     */
    public int getNightMode() {
        final int aType = this.getActivityType();
        final int iMode = this.isIndoorMode() ? 1 : 0;
        int ret = -1;

        profilesLock.lock();

        try {
            if (this.profiles.size() > 0) {
                for (ProfileSettings profile : this.profiles) {
                    if (profile.getMode() == iMode
                            && (profile.getActivity() == -1 || profile.getActivity() == aType)) {
                        ret = profile.isNightMode() ? 1 : 0;
                        break;
                    }
                }
            }
        } finally {
            profilesLock.unlock();
        }

        Log.d(TAG, "night mode ricavato da profile settings: " + ret + " activity: " + aType + " indoor mode: " + iMode);

        return ret;
    }

    /**
     * Uses the same first-match rule and returns the matched profile's keep-screen-on setting as 1
     * or 0, or -1 when no profile matches.
     */
    public int getKeepScreenOnMode() {
        final int aType = this.getActivityType();
        final int iMode = this.isIndoorMode() ? 1 : 0;
        int ret = -1;

        profilesLock.lock();

        try {
            if (this.profiles.size() > 0) {
                for (ProfileSettings profile : this.profiles) {
                    if (profile.getMode() == iMode
                            && (profile.getActivity() == -1 || profile.getActivity() == aType)) {
                        ret = profile.isKeepScreenOn() ? 1 : 0;
                        break;
                    }
                }
            }
        } finally {
            profilesLock.unlock();
        }

        Log.d(TAG, "keep screen on ricavato da profile settings: " + ret + " activity: " + aType + " indoor mode: " + iMode);

        return ret;
    }

    /**
     * Matches like the methods above, but with the activity and mode chosen by the caller. Returns
     * null when no profile matches.
     */
    public ProfileSettings getProfile(final int activity, final int indoorMode) {
        ProfileSettings ret = null;

        profilesLock.lock();

        try {
            if (this.profiles.size() > 0) {
                for (ProfileSettings profile : this.profiles) {
                    if (profile.getMode() == indoorMode
                            && (profile.getActivity() == -1 || profile.getActivity() == activity)) {
                        // The result is a new ProfileSettings rebuilt from the match's JSON while
                        // the lock is held, so the caller does not receive the object stored in
                        // profiles.
                        ret = new ProfileSettings(profile.getActivity(), profile.getMode(),
                                profile.getId(), profile.toJsonString(false));
                        break;
                    }
                }
            }
        } finally {
            profilesLock.unlock();
        }

        return ret;
    }

    /**
     * Passes the current indoorMode as 1 when true and 0 when false.
     */
    public ProfileSettings getProfileForActivity(final int activity) {
        return this.getProfile(activity, this.isIndoorMode() ? 1 : 0);
    }

    /**
     * Callers hold offlineMapLock. The query takes the newest row with is_active=1 (highest _id).
     * With no active row, offlineMap stays a new empty OfflineMap, so the cache counts as filled
     * and is not queried again. When the query throws, offlineMap is set to null.
     */
    private void loadOfflineMap(Context ctx) {
        Log.d(TAG, "inizio caricamento mappa offline");

        Cursor cursor = null;

        try {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = new String[]{"_id", "name", "is_active", "details"};

            cursor = resolver.query(RunGpsContentProvider.OFFLINE_MAPS_URI, projection, "is_active=1", null, "_id DESC LIMIT 1");

            // Created before the row is read, so the no-row case leaves an empty map instead of
            // null.
            offlineMap = new OfflineMap();

            if (cursor != null && cursor.moveToFirst()) {
                offlineMap.setId(cursor.getLong(0));
                offlineMap.setName(cursor.getString(1));
                offlineMap.setStatus(cursor.getInt(2));

                OfflineMapDetails details = new OfflineMapDetails(cursor.getString(3));
                offlineMap.setDetails(details);
            }
        } catch (Exception ex) {
            Log.w(TAG, "eccezione caricamento mappa offline");
            offlineMap = null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        Log.d(TAG, "mappa offline caricata");
    }

    /**
     * Loads on first use, then returns a new OfflineMap rebuilt from the cached one's JSON, so
     * callers cannot change the cache. After a failed load it returns an empty OfflineMap, and the
     * next call tries the query again.
     */
    public OfflineMap getOfflineMap(Context ctx) {
        offlineMapLock.lock();

        try {
            if (offlineMap == null) {
                this.loadOfflineMap(ctx);
            }

            if (offlineMap == null) {
                Log.w(TAG, "errore caricamento mappa offline!");
                return new OfflineMap();
            }

            return new OfflineMap(offlineMap.toJsonString());
        } finally {
            offlineMapLock.unlock();
        }
    }

    /**
     * Drops the cache and queries again under the lock, so the next readers see the current active
     * map row.
     */
    public void reloadOfflineMap(Context ctx) {
        offlineMapLock.lock();

        try {
            offlineMap = null;
            this.loadOfflineMap(ctx);
        } finally {
            offlineMapLock.unlock();
        }
    }

    // 0: Google Maps, 1: mappa offline
    public int getMapProvider(final Context ctx) {
        // Loads the map the same way getOfflineMap does. Returns 1 only when the cached map's
        // status is 1, and 0 on a failed load or on any exception.
        int ret = 0;
        offlineMapLock.lock();

        try {
            if (offlineMap == null) {
                this.loadOfflineMap(ctx);
            }

            if (offlineMap == null) {
                Log.w(TAG, "errore caricamento mappa offline, torno provider google maps");
                return ret;
            }

            if (offlineMap.getStatus() == 1)
                ret = 1;
        } catch (Exception ex) {
            Log.w(TAG, "eccezione get map provider, torno google maps: " + ex.getMessage());
        } finally {
            offlineMapLock.unlock();
        }

        return ret;
    }

    /**
     * Replaces profiles with every row of the settings-profiles table. The lock is taken before
     * clearing, so lookups wait until the list is complete. There is no catch: a failing query
     * leaves profiles empty or partly filled. The finally block still releases the lock and closes
     * the cursor, and the exception then reaches the caller.
     */
    public void loadProfiles(Context ctx) {
        Log.d(TAG, "inizio caricamento profili impostazioni");
        Cursor cursor = null;

        profilesLock.lock();
        this.profiles.clear();

        try {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = new String[]{"_id", "activity", "mode", "settings"};

            cursor = resolver.query(RunGpsContentProvider.SETTINGS_PROFILES_URI, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    long profileId = cursor.getLong(0);
                    int activity = cursor.getInt(1);
                    int mode = cursor.getInt(2);
                    String settings = cursor.getString(3);

                    ProfileSettings profile = new ProfileSettings(activity, mode, profileId, settings);
                    profiles.add(profile);
                } while (cursor.moveToNext());
            }

        } finally {
            profilesLock.unlock();

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        Log.d(TAG, "profili impostazioni caricati");
    }

    /**
     * Returns new MetricSample objects with the same six values, so callers can change the result
     * without touching weeklyStats. The monthly and yearly copies below work the same way.
     */
    public ArrayList<MetricSample> copyWeeklyStats() {
        ArrayList<MetricSample> ret = new ArrayList<>();
        for (MetricSample sample : weeklyStats) {
            ret.add(new MetricSample(sample.getTitle(), sample.getActivityCount(),
                    sample.getDistance(), sample.getDuration(),
                    sample.getCalories(), sample.getSteps()));
        }

        return ret;
    }

    public ArrayList<MetricSample> copyMonthlyStats() {
        ArrayList<MetricSample> ret = new ArrayList<>();
        for (MetricSample sample : monthlyStats) {
            ret.add(new MetricSample(sample.getTitle(), sample.getActivityCount(),
                    sample.getDistance(), sample.getDuration(),
                    sample.getCalories(), sample.getSteps()));
        }

        return ret;
    }

    public ArrayList<MetricSample> copyYearlyStats() {
        ArrayList<MetricSample> ret = new ArrayList<>();
        for (MetricSample sample : yearlyStats) {
            ret.add(new MetricSample(sample.getTitle(), sample.getActivityCount(),
                    sample.getDistance(), sample.getDuration(),
                    sample.getCalories(), sample.getSteps()));
        }

        return ret;
    }

    /**
     * Groups ended activities, newest first, into weeks and rebuilds weeklyStats with at most 12
     * samples. The first row opens a group and each later row of the same week adds to it. The
     * first row of another week closes the open group as a sample and opens a new group seeded
     * with itself. The finally block clears the loading flag and sends StatsLoadedIntent with
     * SectionNumber 1, even when the query throws.
     */
    private void loadWeeklyStats(Context ctx) {
        weeklyStatsLoading.set(true);
        weeklyStats.clear();

        Cursor cursor = null;

        try {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = new String[]{"_id",
                    "type",
                    "start_datetime",
                    "distance",
                    "duration",
                    "calories",
                    "steps"};

            // Only ended activities count, and sorting by descending start time makes the rows of
            // one week arrive together.
            String selection = "is_ended=1";
            String[] args = null;

            String sortOrder = "start_datetime DESC";

            Log.d(TAG, "inizio caricamento weekly stats da db");
            cursor = resolver.query(RunGpsContentProvider.ACTIVITIES_URI, projection, selection, args, sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                Calendar recordWeek;
                long durataSettimana = 0;
                int recordsSettimana = 0;
                Calendar weekCalendar = null;
                float distanzaSettimana = 0;
                int caloriesSettimana = 0;
                int tracciamentoPassiSettimana = 0;
                int weeks = 0;

                do {
                    Date record = new Date(cursor.getLong(2));
                    float distanza = cursor.getFloat(3);
                    long durata = cursor.getLong(4);
                    int calories = cursor.getInt(5);
                    // A null steps column counts as 0 steps.
                    int tracciamentoPassi = cursor.isNull(6) ? 0 : cursor.getInt(6);

                    recordWeek = Calendar.getInstance();
                    recordWeek.setTime(record);

                    // The group calendar keeps the time of the group's newest activity, not the
                    // start of its week; the title code below walks back from it.
                    if (cursor.isFirst() || weekCalendar == null) {
                        // primo record
                        weekCalendar = (Calendar) recordWeek.clone();
                    }

                    if (weekCalendar == null) {
                        Log.w(TAG, "periodCal null, salto record");
                        continue;
                    }

                    // A row joins the open group only when its week of year matches the group's and
                    // it lies within a few days of it, so a week spanning New Year stays whole.
                    if (weekCalendar.get(Calendar.WEEK_OF_YEAR) == recordWeek.get(Calendar.WEEK_OF_YEAR) &&
                            Math.abs(weekCalendar.getTimeInMillis() - recordWeek.getTimeInMillis()) < 8L * 24 * 60 * 60 * 1000) {
                        recordsSettimana++;
                        caloriesSettimana += calories;
                        tracciamentoPassiSettimana += tracciamentoPassi;
                        distanzaSettimana += distanza;
                        durataSettimana += durata;
                    } else if (recordsSettimana > 0) {
                        // Steps back one day at a time to the locale's first day of the week, then
                        // formats that day and the day six days later. Example: a group dated on a
                        // Thursday, with Monday as the first day, goes back three days, and the
                        // title runs from that Monday to the following Sunday.
                        Calendar weekStart = (Calendar) weekCalendar.clone();
                        while (weekStart.get(Calendar.DAY_OF_WEEK) != weekStart.getFirstDayOfWeek()) {
                            weekStart.add(Calendar.DATE, -1);
                        }

                        String titleStart = AppUtils.formatDate(ctx, weekStart.getTimeInMillis());
                        String title = titleStart + " -> ";
                        weekStart.add(Calendar.DATE, 6);
                        title += AppUtils.formatDate(ctx, weekStart.getTimeInMillis());

                        MetricSample sample = new MetricSample(title, recordsSettimana, distanzaSettimana, durataSettimana,
                                caloriesSettimana, tracciamentoPassiSettimana);
                        weeklyStats.add(sample);

                        weeks++;

                        // The break leaves the loop before the current row starts a new group. The
                        // list therefore never exceeds 12 samples, and rows older than the twelfth
                        // week are ignored.
                        if (weeks >= 12) {
                            Log.d(TAG, "interrompo calcolo statistiche per raggiungimento limite, showedWeeks: " + weeks);
                            break;
                        }

                        // è una nuova settimana
                        weekCalendar = (Calendar) recordWeek.clone();
                        distanzaSettimana = distanza;
                        durataSettimana = durata;
                        caloriesSettimana = calories;
                        tracciamentoPassiSettimana = tracciamentoPassi;
                        recordsSettimana = 1;
                    }

                    // Runs after the branch above, so on the last row it flushes whatever group is
                    // open, including one that row just started. Example: rows A and B in one week
                    // and C in the week before. A opens the group and B makes it 2. C emits the
                    // group of 2 and opens its own, and since C is last, its group is emitted with
                    // a count of 1.
                    if (cursor.isLast() && recordsSettimana > 0) {
                        Calendar weekStart = (Calendar) weekCalendar.clone();
                        Log.d(TAG, "day of week: " + weekStart.get(Calendar.DAY_OF_WEEK) +
                                " first day of week: " + weekStart.getFirstDayOfWeek());
                        while (weekStart.get(Calendar.DAY_OF_WEEK) != weekStart.getFirstDayOfWeek()) {
                            weekStart.add(Calendar.DATE, -1);
                        }
                        String titleStart = AppUtils.formatDate(ctx, weekStart.getTimeInMillis());
                        String title = titleStart + " -> ";

                        weekStart.add(Calendar.DATE, 6);
                        title += AppUtils.formatDate(ctx, weekStart.getTimeInMillis());

                        MetricSample sample = new MetricSample(title, recordsSettimana, distanzaSettimana, durataSettimana,
                                caloriesSettimana, tracciamentoPassiSettimana);
                        weeklyStats.add(sample);
                    }

                } while (cursor.moveToNext());
            }

            Log.d(TAG, "fine caricamento weekly stats da db, numero: " + weeklyStats.size());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            weeklyStatsLoading.set(false);

            // SectionNumber tells receivers which list is ready: 1 weekly, 2 monthly, 3 yearly, 4
            // records.
            final Intent intent = new Intent("it.brivira.rungpstracker.StatsLoadedIntent");
            intent.putExtra("SectionNumber", 1);
            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
            bm.sendBroadcast(intent);
        }
    }

    /**
     * Groups rows the same way as loadWeeklyStats, but by calendar month, with at most 12 samples.
     * Each title is the full month name and four-digit year in the default locale. The finally
     * block sends SectionNumber 2.
     */
    private void loadMonthlyStats(Context ctx) {
        monthlyStatsLoading.set(true);
        monthlyStats.clear();
        Cursor cursor = null;

        try {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = new String[]{"_id",
                    "type",
                    "start_datetime",
                    "distance",
                    "duration",
                    "calories",
                    "steps"};

            String selection = "is_ended=1";
            String[] args = null;

            String sortOrder = "start_datetime DESC";
            SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");

            Log.d(TAG, "inizio caricamento monthly stats da db");
            cursor = resolver.query(RunGpsContentProvider.ACTIVITIES_URI, projection, selection, args, sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                Calendar recordMonth;
                long durataMensile = 0;
                int caloriesMensili = 0;
                int recordsMensili = 0;
                Calendar monthCalendar = null;
                float distanzaMensile = 0;
                int tracciamentoPassiMensili = 0;
                int months = 0;

                do {
                    Date record = new Date(cursor.getLong(2));
                    float distanza = cursor.getFloat(3);
                    long durata = cursor.getLong(4);
                    int calories = cursor.getInt(5);
                    int tracciamentoPassi = cursor.isNull(6) ? 0 : cursor.getInt(6);

                    recordMonth = Calendar.getInstance();
                    recordMonth.setTime(record);

                    if (cursor.isFirst() || monthCalendar == null) {
                        monthCalendar = (Calendar) recordMonth.clone();
                    }

                    if (monthCalendar == null) {
                        Log.w(TAG, "periodCal null, salto record");
                        continue;
                    }

                    // Month and year are both compared, so the same month in two different years
                    // forms two groups.
                    if (monthCalendar.get(Calendar.MONTH) == recordMonth.get(Calendar.MONTH) &&
                            monthCalendar.get(Calendar.YEAR) == recordMonth.get(Calendar.YEAR)) {
                        recordsMensili++;
                        caloriesMensili += calories;
                        tracciamentoPassiMensili += tracciamentoPassi;
                        distanzaMensile += distanza;
                        durataMensile += durata;
                    } else if (recordsMensili > 0) {
                        MetricSample sample = new MetricSample(format.format(monthCalendar.getTime()), recordsMensili,
                                distanzaMensile, durataMensile, caloriesMensili, tracciamentoPassiMensili);
                        monthlyStats.add(sample);

                        months++;

                        if (months >= 12) {
                            Log.d(TAG, "interrompo calcolo statistiche per raggiungimento limite, showedMoths: " + months);
                            break;
                        }

                        // è un nuovo mese
                        monthCalendar = (Calendar) recordMonth.clone();
                        distanzaMensile = distanza;
                        durataMensile = durata;
                        caloriesMensili = calories;
                        tracciamentoPassiMensili = tracciamentoPassi;
                        recordsMensili = 1;
                    }

                    if (cursor.isLast() && recordsMensili > 0) {
                        MetricSample sample = new MetricSample(format.format(monthCalendar.getTime()), recordsMensili,
                                distanzaMensile, durataMensile, caloriesMensili, tracciamentoPassiMensili);
                        monthlyStats.add(sample);
                    }

                } while (cursor.moveToNext());
            }

            Log.d(TAG, "fine caricamento monthly stats da db, numero: " + monthlyStats.size());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            monthlyStatsLoading.set(false);

            final Intent intent = new Intent("it.brivira.rungpstracker.StatsLoadedIntent");
            intent.putExtra("SectionNumber", 2);
            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
            bm.sendBroadcast(intent);
        }
    }

    /**
     * Rebuilds yearlyStats, one entry per year with no limit. It also feeds every ended activity
     * to the personal-record checks in recordManager.
     */
    private void loadYearlyStats(Context ctx, boolean recalc) {
        // Rebuilds yearlyStats with one sample per year. For every ended activity it also asks
        // recordManager whether the activity beats a stored record. With recalc true, the records
        // are reset first, so they are rebuilt from the activities alone.
        yearlyStatsLoading.set(true);
        yearlyStats.clear();
        Cursor cursor = null;
        boolean updated = false;

        try {
            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = new String[]{"_id",
                    "type",
                    "start_datetime",
                    "distance",
                    "duration",
                    "calories",
                    "steps"};

            String selection = "is_ended=1";
            String[] args = null;

            String sortOrder = "start_datetime DESC";
            SimpleDateFormat format = new SimpleDateFormat("yyyy");

            Log.d(TAG, "inizio caricamento yearly stats da db, threadId: " + Thread.currentThread().getId());

            if (recalc)
                recordManager.resetRecords();

            cursor = resolver.query(RunGpsContentProvider.ACTIVITIES_URI, projection, selection, args, sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                Calendar recordYear;
                long durataAnnuale = 0;
                int caloriesAnnuali = 0;
                int annualRecords = 0;
                Calendar yearCalendar = null;
                float distanzaAnnuale = 0;
                int tracciamentoPassiAnnuali = 0;

                do {
                    Date record = new Date(cursor.getLong(2));
                    float distanza = cursor.getFloat(3);
                    long durata = cursor.getLong(4);
                    int calories = cursor.getInt(5);
                    int tracciamentoPassi = cursor.isNull(6) ? 0 : cursor.getInt(6);
                    // Float division, so a duration of 0 gives Infinity, or NaN when the distance
                    // is also 0, and that value goes to checkSpeedRecord unchanged. Example:
                    // distance 10 and duration 4000 give 1000 × 10 / 4000 = 2.5.
                    float speed = 1000 * distanza / durata;

                    recordYear = Calendar.getInstance();
                    recordYear.setTime(record);

                    // Every record check runs before the year grouping, so each row is checked. A
                    // single true result from any check is enough to set updated.
                    if (this.recordManager.checkDistanceRecord(distanza, record)) {
                        updated = true;
                    }

                    if (this.recordManager.checkDurationRecord(durata, record)) {
                        updated = true;
                    }

                    if (this.recordManager.checkCaloriesRecord(calories, record)) {
                        updated = true;
                    }

                    if (this.recordManager.checkSpeedRecord(speed, record)) {
                        updated = true;
                    }

                    if (this.recordManager.checkStepsRecord(tracciamentoPassi, record)) {
                        updated = true;
                    }

                    if (cursor.isFirst() || yearCalendar == null) {
                        Log.d(TAG, "clono istanza calendario periodo iniziale");
                        yearCalendar = (Calendar) recordYear.clone();
                    }

                    if (yearCalendar == null) {
                        Log.w(TAG, "periodCal null, salto record");
                        continue;
                    }

                    // This loader has no sample limit, unlike the weekly and monthly loaders.
                    if (yearCalendar.get(Calendar.YEAR) == recordYear.get(Calendar.YEAR)) {
                        annualRecords++;
                        caloriesAnnuali += calories;
                        distanzaAnnuale += distanza;
                        durataAnnuale += durata;
                        tracciamentoPassiAnnuali += tracciamentoPassi;
                    } else if (annualRecords > 0) {
                        String title = format.format(yearCalendar.getTime());
                        Log.d(TAG, "aggiungo statistiche per anno: " + yearCalendar.get(Calendar.YEAR) + " titolo: " + title);
                        MetricSample sample = new MetricSample(title, annualRecords, distanzaAnnuale,
                                durataAnnuale, caloriesAnnuali, tracciamentoPassiAnnuali);
                        yearlyStats.add(sample);

                        yearCalendar = (Calendar) recordYear.clone();

                        // è un nuovo anno
                        distanzaAnnuale = distanza;
                        durataAnnuale = durata;
                        caloriesAnnuali = calories;
                        tracciamentoPassiAnnuali = tracciamentoPassi;
                        annualRecords = 1;
                    }

                    // Flushes the open year on the last row, as the weekly loader does.
                    if (cursor.isLast() && annualRecords > 0) {
                        String title = format.format(yearCalendar.getTime());
                        Log.d(TAG, "aggiungo statistiche per anno: " + yearCalendar.get(Calendar.YEAR) + " titolo: " + title + " is_last record");
                        MetricSample sample = new MetricSample(title, annualRecords, distanzaAnnuale,
                                durataAnnuale, caloriesAnnuali, tracciamentoPassiAnnuali);
                        yearlyStats.add(sample);
                    }

                } while (cursor.moveToNext());
            }

            Log.d(TAG, "fine caricamento yearly stats da db, numero: " + yearlyStats.size());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            yearlyStatsLoading.set(false);

            final Intent intent = new Intent("it.brivira.rungpstracker.StatsLoadedIntent");
            intent.putExtra("SectionNumber", 3);
            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
            bm.sendBroadcast(intent);

            // Sent after the yearly broadcast, and only when some record check returned true. The
            // wear-settings send through TaskIntentService happens only in that case.
            if (updated) {
                final Intent intentRecords = new Intent("it.brivira.rungpstracker.StatsLoadedIntent");
                intentRecords.putExtra("SectionNumber", 4);
                final LocalBroadcastManager bmRecords = LocalBroadcastManager.getInstance(ctx);
                bmRecords.sendBroadcast(intentRecords);

                TaskIntentService.startSendWearSettings(ctx, 3);
            }
        }
    }

    /**
     * Runs the three loaders one after another on the calling thread, yearly first, and each one
     * sends its own StatsLoadedIntent. An exception in one loader stops the loaders after it.
     */
    public void loadAllStats(Context ctx, boolean recalc) {
        this.loadYearlyStats(ctx, recalc);
        this.loadWeeklyStats(ctx);
        this.loadMonthlyStats(ctx);
    }

    /**
     * These report the flags the loaders set, read without any lock.
     */
    public boolean isWeeklyStatsLoading() {
        return weeklyStatsLoading.get();
    }

    public boolean isMonthlyStatsLoading() {
        return monthlyStatsLoading.get();
    }

    public boolean isYearlyStatsLoading() {
        return yearlyStatsLoading.get();
    }

    public String getUserProfilePhoto() {
        return recordManager.getUserProfilePhoto();
    }

    public void setUserProfilePhoto(String path) {
        recordManager.setUserProfilePhoto(path);
    }

    /**
     * Never returns null, even after setPersonalName(null).
     */
    public String getPersonalName() {
        if (personalName == null)
            return "";

        return personalName;
    }

    public void setPersonalName(String name) {
        personalName = name;
    }

    /**
     * Stamps the time with elapsedRealtime, which wall-clock changes do not move. A null location
     * clears the stored location but keeps the previous time.
     */
    public synchronized void setLastLocation(Location loc) {
        lastLocation = loc;
        if (loc != null)
            lastLocationTime.set(SystemClock.elapsedRealtime());
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public int getPersonalGender() {
        return recordManager.getPersonalGender();
    }

    /**
     * Sends the same LocationUpdatesStatusIntent as setLocationUpdatesActive, so one receiver can
     * follow the countdown, the start and the running state.
     */
    public void setCountdownRunning(boolean value, Context ctx) {
        countdownRunning.set(value);

        final Intent intent = new Intent("it.brivira.rungpstracker.LocationUpdatesStatusIntent");
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.sendBroadcast(intent);
    }

    public boolean isCountdownRunning() {
        return countdownRunning.get();
    }

    /**
     * Also sends LocationUpdatesStatusIntent on every call, whether or not the value changed.
     */
    public void setLocationStarted(boolean value, Context ctx) {
        locationStarted.set(value);

        final Intent intent = new Intent("it.brivira.rungpstracker.LocationUpdatesStatusIntent");
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.sendBroadcast(intent);
    }

    public boolean isLocationStarted() {
        return locationStarted.get();
    }

    /**
     * Keeps this flag and the running data's paused state in step; setLocationUpdatesActive clears
     * only this flag.
     */
    public void setActivityPaused(boolean value, final Context ctx) {
        activityPaused.set(value);
        runningData.setPaused(value, ctx);
    }

    public boolean isPaused() {
        return activityPaused.get();
    }

    /**
     * The current interval lives in runningData, so replacing the store with replaceRunningData
     * also replaces the interval.
     */
    public void setTrainingInterval(final TrainingInterval ti, final Context ctx) {
        runningData.setTrainingInterval(ti, ctx);
    }

    public TrainingInterval getTrainingInterval() {
        return runningData.getActualTrainingInterval();
    }

    /**
     * Stores the interval, null included, and sends TrainingIntervalChangedIntent without extras.
     */
    public void setNextInterval(final TrainingInterval interval, final Context ctx) {
        nextTrainingInterval = interval;

        final Intent intent = new Intent("it.brivira.rungpstracker.TrainingIntervalChangedIntent");
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.sendBroadcast(intent);
    }

    public TrainingInterval getNextTrainingInterval() {
        return nextTrainingInterval;
    }

    public boolean isDbMaintenanceRunning() {
        return dbMaintenanceRunning.get();
    }

    /**
     * getAndSet returns the old value, so DbMaintenanceIntent is sent only on a real change: false
     * to true sends it, true to true does not.
     */
    public void setDbMaintenanceRunning(final boolean value, final Context ctx) {
        final boolean previous = dbMaintenanceRunning.getAndSet(value);

        if (previous != value) {
            final Intent intent = new Intent("it.brivira.rungpstracker.DbMaintenanceIntent");
            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
            bm.sendBroadcast(intent);
        }
    }

    public void setTabletLayout(boolean value) {
        tabletLayout.set(value);
    }

    public boolean isTabletLayout() {
        return tabletLayout.get();
    }

    public void setMapHidden(boolean val) {
        mapHidden.set(val);
    }

    public boolean isMapHidden() {
        return mapHidden.get();
    }

    public void setVocalSettingsChanged(boolean val) {
        vocalSettingsChanged.set(val);
    }

    public boolean isVocalSettingsChanged() {
        return vocalSettingsChanged.get();
    }

    /**
     * Indoor recording is kept by recordManager and is separate from indoorMode, which drives the
     * profile lookups.
     */
    public boolean isRecordingIndoor() {
        return recordManager.isIndoorActivity();
    }

    public void setRecordingIndoor(boolean val) {
        recordManager.setIndoorActivity(val);
    }

    public boolean isHeartRateMonitorConfigured() {
        return heartRateMonitorConfigured.get();
    }

    public void setHeartRateMonitorConfigured(boolean val) {
        heartRateMonitorConfigured.set(val);
    }

    /**
     * Read by the profile lookups to pick mode 1 when true and mode 0 when false.
     */
    public boolean isIndoorMode() {
        return indoorMode.get();
    }

    public void setIndoorMode(boolean val) {
        indoorMode.set(val);
    }

    public void setIndoorOrientation(int orientation) {
        indoorOrientation.set(orientation);
    }

    public int getIndoorScreenOrientation() {
        return indoorOrientation.get();
    }

    public void setAntPlusHeartRateState(int val) {
        antPlusHeartRateState.set(val);
    }

    public int getAntPlusHeartRateState() {
        return antPlusHeartRateState.get();
    }

    public void setAntPlusCadenceState(int value) {
        antPlusCadenceState.set(value);
    }

    public int getAntPlusCadenceSensorState() {
        return antPlusCadenceState.get();
    }

    public int getSelectedMapType() {
        return mapType.get();
    }

    public void setSelectedMapType(final int mapType) {
        this.mapType.set(mapType);
    }

    /**
     * Swaps in the list that AppPreferences returns while holding listLock. release runs in
     * finally whether or not the read succeeds.
     */
    public void loadSelectedEquipmentIds(Context ctx) {
        final AppPreferences dm = new AppPreferences(ctx);

        listLock.lock();

        try {
            selectedEquipmentIds = dm.getSelectedEquipmentIds();
        } finally {
            listLock.unlock();
            dm.release();
        }
    }

    /**
     * Positions are indexes into equipmentList in load order. The result follows that order,
     * ignores out-of-range positions and holds each item once. Example: positions [2, 0, 5] on a
     * list of three give items 0 and 2, in that order. The returned list holds the stored
     * Equipment objects themselves.
     */
    public ArrayList<Equipment> getEquipmentAt(ArrayList<Integer> positions) {

        listLock.lock();

        try {
            ArrayList<Equipment> selected = new ArrayList<>();
            for (int i = 0; i < equipmentList.size(); i++) {
                if (positions.contains(i)) {
                    selected.add(equipmentList.get(i));
                }
            }

            return selected;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Uses the same selection rule as getEquipmentAt but returns the ids.
     */
    public ArrayList<Long> getEquipmentIdsAt(ArrayList<Integer> positions) {

        listLock.lock();

        try {
            ArrayList<Long> selected = new ArrayList<>();
            for (int i = 0; i < equipmentList.size(); i++) {
                if (positions.contains(i)) {
                    selected.add(equipmentList.get(i).getId());
                }
            }

            return selected;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Clears and refills the current id list in place, then saves it through AppPreferences while
     * still holding listLock. Positions beyond the list are dropped.
     */
    public void setSelectedEquipments(ArrayList<Integer> positions, Context ctx) {

        listLock.lock();

        try {
            selectedEquipmentIds.clear();

            for (int i = 0; i < equipmentList.size(); i++) {
                if (positions.contains(i)) {
                    Equipment eq = equipmentList.get(i);
                    selectedEquipmentIds.add(eq.getId());
                }
            }

            AppPreferences dm = new AppPreferences(ctx);
            dm.setSelectedEquipmentIds(selectedEquipmentIds);
            dm.release();
        } finally {
            listLock.unlock();
        }

    }

    /**
     * Returns the stored list itself, so a later setSelectedEquipments clears and refills this
     * same object. loadSelectedEquipmentIds replaces it with a new list.
     */
    public ArrayList<Long> getSelectedEquipmentIds() {

        listLock.lock();

        try {
            return selectedEquipmentIds;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Keeps the list's order, not the order of ids. Long.equals makes an id match by value.
     */
    public ArrayList<Equipment> getEquipmentByIds(ArrayList<Long> ids) {

        listLock.lock();

        try {
            ArrayList<Equipment> selected = new ArrayList<>();
            for (Equipment eq : equipmentList) {
                if (ids.contains(eq.getId())) {
                    selected.add(eq);
                }
            }

            return selected;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Filters the loaded equipment by the selected ids, so ids of equipment missing from the last
     * load are left out.
     */
    public ArrayList<Equipment> getSelectedEquipment() {

        listLock.lock();

        try {
            ArrayList<Equipment> selected = new ArrayList<>();
            for (Equipment eq : equipmentList) {
                if (selectedEquipmentIds.contains(eq.getId())) {
                    selected.add(eq);
                }
            }

            return selected;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Builds new Equipment objects, copies only the id and name, and sets active to true.
     */
    public ArrayList<Equipment> copyEquipment() {

        listLock.lock();

        try {
            ArrayList<Equipment> equipmentClone = new ArrayList<>();

            for (Equipment eq : equipmentList) {
                Equipment e = new Equipment();
                e.setId(eq.getId());
                e.setName(eq.getName());
                e.setActive(true);
                equipmentClone.add(e);
            }

            return equipmentClone;
        } finally {
            listLock.unlock();
        }
    }

    public ArrayList<Long> getEquipmentIds() {

        listLock.lock();

        try {
            ArrayList<Long> ids = new ArrayList<>();

            for (Equipment eq : equipmentList) {
                ids.add(eq.getId());
            }

            return ids;
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Joins the names of selected equipment with ", " in list order, for example "A, B"; the
     * result is empty when nothing is selected.
     */
    public String getSelectedEquipmentNames() {
        StringBuilder sb = new StringBuilder();

        listLock.lock();

        try {
            for (Equipment eq : equipmentList) {
                if (this.selectedEquipmentIds.contains(eq.getId())) {
                    if (sb.length() == 0)
                        sb.append(eq.getName());
                    else {
                        sb.append(", ").append(eq.getName());
                    }
                }
            }
        } finally {
            listLock.unlock();
        }

        return sb.toString();
    }

    /**
     * Returns 0 during a reload without waiting for listLock, so a caller on another thread is not
     * blocked by the query.
     */
    public int getEquipmentCount() {
        if (equipmentLoading.get())
            return 0;

        listLock.lock();

        try {
            return equipmentList.size();
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Replaces equipmentList with active equipment (is_active > 0) from the provider. The loading
     * flag is set before the lock and cleared after the lock is released. An exception is printed
     * and leaves the list as far as it got. The finally block still sends EquipmentReloadIntent
     * with listSize, the number of rows added, and then closes the cursor.
     */
    public void loadEquipment(Context ctx) {
        Cursor cursor = null;
        int size = 0;
        equipmentLoading.set(true);

        listLock.lock();

        try {
            equipmentList.clear();

            ContentResolver resolver = ctx.getContentResolver();
            String[] projection = new String[]{"_id", "name"};

            cursor = resolver.query(RunGpsContentProvider.EQUIPMENTS_URI, projection, "is_active > 0", null, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    long eqId = cursor.getLong(0);
                    String eqName = cursor.getString(1);

                    Equipment eq = new Equipment();
                    eq.setId(eqId);
                    eq.setName(eqName);
                    eq.setActive(true);

                    equipmentList.add(eq);

                    size++;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            listLock.unlock();
            equipmentLoading.set(false);

            final Intent intent = new Intent("it.brivira.rungpstracker.EquipmentReloadIntent");
            intent.putExtra("listSize", size);
            final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
            bm.sendBroadcast(intent);

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    public void setRunParametersChanged(boolean val) {
        runParametersChanged.set(val);
    }

    public boolean isRunParametersChanged() {
        return runParametersChanged.get();
    }

    public void setIndoorParametersChanged(boolean value) {
        indoorParametersChanged.set(value);
    }

    public boolean isIndoorParametersChanged() {
        return indoorParametersChanged.get();
    }

    public void setIndoorLandscapeParametersChanged(boolean value) {
        indoorLandscapeParametersChanged.set(value);
    }

    public boolean isIndoorLandscapeParametersChanged() {
        return indoorLandscapeParametersChanged.get();
    }

    public int getNoAdsPurchase() {
        return noAdsPurchase.get();
    }

    /**
     * Always stores the new value in memory. It also writes the value to AppPreferences when it
     * differs from the old one and preferencesNoAdsValue is false. Example: old -1, new 1, flag
     * false writes 1; the same call with the flag true changes only memory.
     */
    public void setNoAdsPurchase(int val, Context ctx, boolean preferencesNoAdsValue) {
        int prev = noAdsPurchase.getAndSet(val);

        if (prev != val && !preferencesNoAdsValue) {
            Log.d(TAG, "no ads purchase modificato, aggiorno preferenze, nuovo valore: " + val + " valore precedente: " + prev);
            AppPreferences dm = new AppPreferences(ctx);
            dm.setNoAdsPurchase(val);
        }

        Log.d(TAG, "no ads purchase impostato a: " + noAdsPurchase.get() + " newvalue: " + val);
    }

    /**
     * Before initSpeech, a new LocaleInfo is returned instead of null.
     */
    public LocaleInfo getSpeechSettings() {
        if (this.speechSynthesizer != null)
            return this.speechSynthesizer.getTtsStatus();

        return new LocaleInfo();
    }

    /**
     * Any positive state means the ads SDK init has started.
     */
    public boolean isAdsInitStarted() {
        return adsInitState.get() > 0;
    }

    public int getAdsSdkInitState() {
        return adsInitState.get();
    }

    public void setAdsInitState(int state) {
        adsInitState.set(state);
    }

    public boolean isStepCounterSensorAvailable() {
        return stepCounterSensor.get();
    }


    public void setStepCounterSensorAvailable(boolean val) {
        stepCounterSensor.set(val);

    }

    public boolean isStepDetectorSensorAvailable() {
        return stepDetectorSensor.get();
    }

    public void setStepDetectorSensorAvailable(boolean val) {
        stepDetectorSensor.set(val);
    }

    /**
     * True when the device has a step counter or a step detector.
     */
    public boolean hasStepSensor() {
        return this.isStepCounterSensorAvailable() || this.isStepDetectorSensorAvailable();
    }

    public boolean isAutoPause() {
        return this.autoPause.get();
    }

    public void setAutoPause(boolean val) {
        this.autoPause.set(val);
    }

    /**
     * Empties the recorded route that getRoute returns.
     */
    public void clearRoute() {
        routePoints.clear();
    }

    /**
     * This flag and the two that follow can only be set. This class offers no way to clear them
     * back to false, so they last for the process.
     */
    public void setLocationSettingsCheckStarted() {
        locationSettingsCheckStarted.set(true);
    }

    public boolean isLocationSettingsCheckStarted() {
        return locationSettingsCheckStarted.get();
    }

    public void setPendingAdsUpdate() {
        pendingAdsUpdate.set(true);
    }

    public boolean isPendingAdsUpdate() {
        return pendingAdsUpdate.get();
    }

    public void setExternalSdksInitialized() {
        externalSdksInitialized.set(true);
    }

    public boolean isExternalSdksInitialized() {
        return externalSdksInitialized.get();
    }

    /**
     * Stored as given, null included.
     */
    public void setStravaAthleteName(String name) {
        stravaAthleteName = name;
    }

    public String getStravaAthleteName() {
        return stravaAthleteName;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns whatever activeTrack holds, as last set by loadActiveTrack.
     */
    public ArrayList<TrackPoint> getActiveTrackPoints() {
        return this.activeTrack.getPoints();
    }

    public boolean isRecoveryNoticePending() {
        return activityRecovered.get();
    }

    public void setRecoveryNoticePending(boolean val) {
        this.activityRecovered.set(val);
    }

    public boolean isAltitudeEnabled() {
        return this.altitudeEnabled.get();
    }

    public void setAltitudeEnabled(final boolean val) {
        this.altitudeEnabled.set(val);
    }

    /**
     * Returns the current store. replaceRunningData may swap it later, and holders of an earlier
     * reference keep the old object.
     */
    public RunningData getRunningData() {
        return this.runningData;
    }

    /**
     * Null is replaced by a new empty store, so getRunningData never returns null.
     */
    public void replaceRunningData(final RunningData store) {
        if (store == null) {
            this.runningData = new RunningData();
        } else {
            this.runningData = store;
        }
    }

    /**
     * Creates the mapsforge AndroidGraphicFactory from the Activity's Application, not from the
     * Activity itself, and does so once per process.
     */
    public void initOfflineMaps(final Activity act) {
        if (!this.offlineMapsInitialized.get()) {
            Log.d(TAG, "inizializzo mappe offline");
            AndroidGraphicFactory.createInstance(act.getApplication());
            this.offlineMapsInitialized.set(true);
        } else
            Log.d(TAG, "mappe offline precedentemente inizializzate");
    }

    /**
     * Finds the newest active track, then loads its rows from the points table. A null name reads
     * as "" and a null distance as 0. When no track is active, both lists stay empty, so the
     * previous track's points are cleared. ActiveTrackChangedIntent is sent whenever the method
     * reaches its end.
     */
    public void loadActiveTrack(Context ctx) {
        ContentResolver resolver = ctx.getContentResolver();
        String[] projection = new String[]{"_id", "name", "is_active", "distance"};
        Cursor cursor = resolver.query(RunGpsContentProvider.TRACKS_URI, projection, "is_active=1", null, "_id DESC LIMIT 1");
        TrackModel track = new TrackModel();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                track.setId(cursor.getLong(0));
                track.setName(cursor.getString(1));
                track.setIsActive(cursor.getInt(2));
                track.setDistance(cursor.getFloat(3));
            }
        } catch (Exception ex) {
            Log.w(TAG, "eccezione query percorso attivo");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        ArrayList<TrackPoint> list = new ArrayList<>();
        ArrayList<Waypoint> waypoints = new ArrayList<>();

        // The points query runs only when the first query returned a positive is_active.
        if (track.getIsActive() > 0) {
            Log.d(TAG, "trovato percoso attivo, id: " + track.getId() + " nome: " + track.getName() + " ricavo punti");
            projection = new String[]{"_id", "latitude", "longitude", "type", "name", "distance"};
            // The numeric id is written into the selection string instead of being passed as a
            // selection argument.
            cursor = resolver.query(RunGpsContentProvider.POINTS_URI, projection,
                    "track_id=" + track.getId(), null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        long pointId = cursor.getLong(0);
                        double latitude = cursor.getDouble(1);
                        double longitude = cursor.getDouble(2);
                        int type = cursor.getInt(3);
                        String name = "";
                        float dist = 0;

                        if (!cursor.isNull(4)) {
                            name = cursor.getString(4);
                        }

                        if (!cursor.isNull(5)) {
                            dist = cursor.getFloat(5);
                        }

                        // Type 0 marks a plain track coordinate; any other type is stored as a
                        // named waypoint.
                        if (type == 0) {
                            TrackPoint coord = new TrackPoint();
                            coord.setTrackId(track.getId());
                            coord.setPointId(pointId);
                            coord.setLatitude(latitude);
                            coord.setLongitude(longitude);
                            coord.setDistance(dist);
                            list.add(coord);
                        } else {
                            Waypoint wp = new Waypoint();
                            wp.setTrackId(track.getId());
                            wp.setPointId(pointId);
                            wp.setLatitude(latitude);
                            wp.setLongitude(longitude);
                            wp.setName(name);
                            wp.setDistance(dist);
                            waypoints.add(wp);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Log.w(TAG, "eccezione query punti percorso attivo: " + ex.getMessage());
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            if (list.size() > 0) {
                Log.d(TAG, "punti ricavati per percorso attivo, numero coordinate: " + list.size() + " numero waypoints: " + waypoints.size());
            }
        }

        // Both lists replace the track's content together, and then listeners are told to read it
        // again.
        this.activeTrack.setPoints(list, waypoints);
        final Intent intent = new Intent("it.brivira.rungpstracker.ActiveTrackChangedIntent");
        final LocalBroadcastManager bm = LocalBroadcastManager.getInstance(ctx);
        bm.sendBroadcast(intent);
    }

    /**
     * Precedence is addAnyway || (updates active && !indoor). With addAnyway true the point
     * is always added.
     */
    public void addRoutePoint(Location loc, boolean addAnyway) {
        if (addAnyway || this.isLocationUpdatesActive() && !this.isRecordingIndoor()) {
            routePoints.addPoint(loc);
        }
    }

    /**
     * A null location, or one with latitude or longitude exactly 0, returns what the recorder
     * gives, as it is.
     */
    public ArrayList<LatLng> getRoute(Location loc) {

        if (loc == null || loc.getLatitude() == 0 || loc.getLongitude() == 0) {

            return routePoints.getPoints();
        }

        // The points are copied, so adding the current position below does not change the
        // recorder's data.
        ArrayList<LatLng> coords = new ArrayList<>(routePoints.getPoints());

        if (coords.size() > 0) {
            LatLng last = coords.get(coords.size() - 1);

            if (last.latitude != loc.getLatitude() && last.longitude != loc.getLongitude()) {
                coords.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
        } else
            coords.add(new LatLng(loc.getLatitude(), loc.getLongitude()));

        return coords;
    }

    /**
     * A fixed relative folder name; getMetadataPath shows getAdsPath being used on its own.
     */
    public String getDbPath() {
        return "/db/";
    }

    public String getAdsPath() {
        return "/ads/";
    }

    // The screens read the state above under these names.

    /**
     * An activity is being recorded: location updates run from its start to its end.
     */
    public boolean isActivityRunning() {
        return isLocationUpdatesActive();
    }

    /**
     * Another name for isActivityRunning.
     */
    public boolean isActivityInProgress() {
        return isActivityRunning();
    }

    /**
     * Another name for isActivityRunning.
     */
    public boolean isExecutingActivity() {
        return isActivityRunning();
    }

    /**
     * The paused state, kept by setActivityPaused together with the store's.
     */
    public boolean isActivityPaused() {
        return isPaused();
    }

    /**
     * The activity being recorded is indoor (set by the service when the activity starts).
     */
    public boolean isIndoorActivity() {
        return isRecordingIndoor();
    }

    /**
     * The interval being run, kept in the running data.
     */
    public TrainingInterval getActualInterval() {
        return getTrainingInterval();
    }

    /**
     * The interval that follows, announced with TrainingIntervalChangedIntent.
     */
    public TrainingInterval getNextInterval() {
        return getNextTrainingInterval();
    }

    /**
     * Set from the layout: true when the run screen shows the tablet pane.
     */
    public boolean isTablet() {
        return isTabletLayout();
    }

    /**
     * The run details are shown in place of the map (hide-map button).
     */
    public boolean isRunDetailsShown() {
        return isMapHidden();
    }

    /**
     * Set before the location settings check starts.
     */
    public boolean isLocationSettingsChecked() {
        return isLocationSettingsCheckStarted();
    }

    /**
     * Set when the run screen's labels must be built again.
     */
    public boolean isLabelsReloadRequired() {
        return isRunParametersChanged();
    }

    /**
     * 1..4: normal, satellite, hybrid, terrain.
     */
    public int getMapType() {
        return getSelectedMapType();
    }

    /**
     * Stores the value in mapType through setSelectedMapType.
     */
    public void setMapType(final int mapType) {
        setSelectedMapType(mapType);
    }

    /**
     * 0 portrait, 1 landscape, 2 reverse landscape, as the indoor run screen sets it.
     */
    public int getIndoorOrientation() {
        return getIndoorScreenOrientation();
    }

    /**
     * Gives the same -1, 0 or 1 result as getNightMode.
     */
    public int getNightThemeMode() {
        return getNightMode();
    }

    /**
     * 0 not started, 1 running, 2 done: set by the ads sdk init task.
     */
    public int getAdsInitState() {
        return getAdsSdkInitState();
    }

    /**
     * State of the ANT+ heart rate monitor (2 connected).
     */
    public int getAntPlusState() {
        return getAntPlusHeartRateState();
    }

    /**
     * State of the ANT+ cadence sensor (2 connected).
     */
    public int getAntPlusCadenceState() {
        return getAntPlusCadenceSensorState();
    }

    /**
     * Backed by the activityRecovered flag, through the recovery-notice methods.
     */
    public boolean isActivityRecovered() {
        return isRecoveryNoticePending();
    }

    public void setActivityRecovered(final boolean val) {
        setRecoveryNoticePending(val);
    }

    /**
     * Reports the flag set by setStepCounterSensorAvailable.
     */
    public boolean hasStepCounterSensor() {
        return isStepCounterSensorAvailable();
    }

    public boolean hasStepDetectorSensor() {
        return isStepDetectorSensorAvailable();
    }

    /**
     * A null name is stored; getPersonalName then returns "".
     */
    public void setUserName(final String name) {
        setPersonalName(name);
    }

    /**
     * Returns the same TrainingPlanManager instance as getTrainingPlanManager.
     */
    public TrainingPlanManager getTrainingPreferences() {
        return trainingPlanManager;
    }

    /**
     * False until setPersonalizedAds(true) is called.
     */
    public boolean isPersonalizedAdsAllowed() {
        return personalizedAds.get();
    }

    public void setPersonalizedAds(final boolean val) {
        personalizedAds.set(val);
    }

    /**
     * This flag is also set through setAntPlusActivityVisible and read as
     * isHeartRateMonitorActive.
     */
    public boolean isHeartRateScreenActive() {
        return heartRateScreenActive.get();
    }

    public void setHeartRateScreenActive(final boolean val) {
        heartRateScreenActive.set(val);
    }

    /**
     * Writes the heart-rate screen flag.
     */
    public void setAntPlusActivityVisible(final boolean val) {
        setHeartRateScreenActive(val);
    }

    /**
     * This flag is also read as isCadenceMonitorActive.
     */
    public boolean isSensorsScreenActive() {
        return sensorsScreenActive.get();
    }

    public void setSensorsScreenActive(final boolean val) {
        sensorsScreenActive.set(val);
    }

    // The service reads and sets the state above under these names.

    public boolean isRunning() {
        // Same as isActivityRunning, that is, whether location updates are active.
        return isActivityRunning();
    }

    /**
     * Goes through setLocationUpdatesActive, so it also unpauses, clears the intervals on a stop
     * and sends the status broadcast.
     */
    public void setRunning(final boolean val, final Context ctx) {
        setLocationUpdatesActive(val, ctx);
    }

    /**
     * The countdown before the start is running.
     */
    public boolean isActivityPending() {
        return isCountdownRunning();
    }

    /**
     * Sends TrainingIntervalChangedIntent, as setNextInterval does.
     */
    public void setNextTrainingInterval(final TrainingInterval interval, final Context ctx) {
        setNextInterval(interval, ctx);
    }

    /**
     * A null store becomes a new RunningData.
     */
    public void setRunningData(final RunningData store) {
        replaceRunningData(store);
    }

    /**
     * Starts the running data from zero, for a new activity or after one ends.
     */
    public void resetActivityData() {
        runningData.reset();
    }

    /**
     * Resets the current running data object through runningData.reset(); the object itself is not
     * replaced.
     */
    public void resetActivity() {
        resetActivityData();
    }

    /**
     * Another name for resetActivityData.
     */
    public void clearActivityData() {
        resetActivityData();
    }

    /**
     * Returns the same state value as getAntPlusHeartRateState.
     */
    public int getAntPlusHeartRateStatus() {
        return getAntPlusHeartRateState();
    }

    public void setAntPlusHeartRateStatus(final int state) {
        setAntPlusHeartRateState(state);
    }

    public int getAntPlusCadenceStatus() {
        return getAntPlusCadenceSensorState();
    }

    /**
     * Stores the value in antPlusCadenceState.
     */
    public void setAntPlusCadenceStatus(final int state) {
        setAntPlusCadenceState(state);
    }

    /**
     * Returns the heart-rate screen flag, not the state of a sensor connection.
     */
    public boolean isHeartRateMonitorActive() {
        return isHeartRateScreenActive();
    }

    /**
     * Returns the sensors screen flag.
     */
    public boolean isCadenceMonitorActive() {
        return isSensorsScreenActive();
    }

    /**
     * Sets the flag that isHeartRateMonitorConfigured reads.
     */
    public void setHeartRateMonitorConnected(final boolean val) {
        setHeartRateMonitorConfigured(val);
    }

    /**
     * The value is only stored; this class defines no getter for it.
     */
    public void setLastHeartRate(final int bpm) {
        lastHeartRate.set(bpm);
    }

    /**
     * Reads the same flag as isVocalSettingsChanged.
     */
    public boolean isVocalPreferencesChanged() {
        return isVocalSettingsChanged();
    }

    public void setVocalPreferencesChanged(final boolean val) {
        setVocalSettingsChanged(val);
    }

    /**
     * Same as hasStepCounterSensor.
     */
    public boolean hasStepCounter() {
        return hasStepCounterSensor();
    }

    public boolean hasStepDetector() {
        return hasStepDetectorSensor();
    }

    /**
     * Applies both the step-sensor check and the activity-type limit of isStepTrackingSupported.
     */
    public boolean isStepTrackingAvailable() {
        return isStepTrackingSupported();
    }

    /**
     * With a step detector the profile may leave the step counter out.
     */
    public boolean isStepCounterPreferenceEnabled() {
        return hasStepDetectorSensor();
    }

    /**
     * -1 not set by the profile, 0 step tracking off, 1 on.
     */
    public int getStepTrackingMode() {
        return getTrackSteps();
    }

    /**
     * Looks up the profile with the current indoor mode and returns a copy, or null, as
     * getProfileForActivity does.
     */
    public ProfileSettings getProfileSettings(final int activity) {
        return getProfileForActivity(activity);
    }

    /**
     * elapsedRealtime of the last location set, 0 before any.
     */
    public long getLastLocationTime() {
        return lastLocationTime.get();
    }
}
