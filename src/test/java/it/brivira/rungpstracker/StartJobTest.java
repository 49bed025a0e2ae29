/*
 * Robolectric tests that drive the running app as a user would: each test starts the process's
 * content providers, binds MainActivity to a real RunGpsService, launches MainActivity and then
 * clicks views, feeds simulated GPS fixes or step-counter events, and reads back what is shown,
 * spoken or stored. The main looper is paused, so after every click or sensor event the test idles
 * it, sometimes for several simulated seconds, to let posted work and timers run. clearRuns
 * empties the activity and position tables before each test, so counts such as the journal's
 * single entry refer only to that test's runs.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import it.brivira.rungpstracker.model.RecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void clearRuns() throws Exception {
        // the provider's tables and the app state (process singletons) outlive a test
        FreshAppState.clear(AppState.class, RecordManager.class);
        // Only activities and positions are deleted here; the other tables the provider serves
        // keep any rows earlier tests left.
        Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().delete(RunGpsContentProvider.ACTIVITIES_URI, null, null);
        app.getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, null, null);
    }

    /** What Android does at process start and Robolectric does not: the manifest's content providers come up. */
    static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // GET_PROVIDERS fills PackageInfo.providers from the merged manifest, so every
            // provider declared there is created, not only RunGpsContentProvider.
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                // create(provider) attaches the ProviderInfo, including its authority, so
                // ContentResolver calls on that authority reach this instance.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A provider class missing from the classpath or an unknown package is a broken setup,
            // so it ends the test at once rather than leaving the provider unregistered.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared by the tests here and usable from other tests in the package; callers that depend on
     * preferences must write them before calling, because the activity reads them while it is
     * being set up.
     */
    static MainActivity startApp() {
        startProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front so the activity can use location without showing a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // One service instance is created here, and its binder is registered so that any
        // bindService call for RunGpsService connects to it; tests then reach the same instance
        // through main.service.
        RunGpsService svc = Robolectric.buildService(RunGpsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunGpsService.class),
                svc.onBind(new Intent(app, RunGpsService.class)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and the bind to the service has been requested on return.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The drawer lists the sections and each entry opens its own. */
    @Test
    public void drawerOpensEverySection() {
        MainActivity main = startApp();
        ListView drawer = main.findViewById(R.id.drawer_listview);
        // Ten entries: the nine fragment sections listed below plus a last one that opens a
        // separate activity.
        assertEquals(10, drawer.getAdapter().getCount());
        // Indexed by drawer position; positions 1 and 5 both show MainActivity.SectionFragment.
        Class<?>[] expected = {SupportMapFragment.class, MainActivity.SectionFragment.class,
                TargetsFragment.class, JournalFragment.class, ExecutedPlansFragment.class,
                MainActivity.SectionFragment.class, EquipmentFragment.class, TracksFragment.class,
                OfflineMapsFragment.class};
        // Positions are clicked from 8 down to 0, and the looper is idled after each click so the
        // fragment transaction commits before main_container is read.
        for (int position = 8; position >= 0; position--) {
            drawer.performItemClick(null, position, position);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(expected[position], shown.getClass());
        }
        // Position 9 starts InAppPurchaseActivity instead of replacing the fragment, so the check
        // reads the next started intent.
        drawer.performItemClick(null, 9, 9);
        assertEquals(InAppPurchaseActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each fix moves only in latitude at 5 m accuracy, and the 2 s of looper time after it spaces
     * successive fixes by the same interval as the times the callers pass.
     */
    private static void fix(double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(9.19);
        l.setAccuracy(5f);
        l.setTime(time);
        // Elapsed realtime comes from the shadowed SystemClock, which moves forward as the looper
        // is idled.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An outdoor run from the run screen, fed by the system location manager. */
    @Test
    public void outdoorRunRecordsAndSaves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirm-stop is turned off so the stop button ends the run immediately;
        // countdownAndConfirmations shows that with the default a dialog is shown first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_confirm_stop", false).commit();
        MainActivity main = startApp();
        // the voice coach's engine reports ready, as the device's would
        ShadowTextToSpeech.addLanguageAvailability(main.getResources().getConfiguration().getLocales().get(0));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is called by hand, since the shadow engine does not report it by
        // itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        long t = System.currentTimeMillis();
        // A fix before start gives the service a position when the run begins.
        fix(45.4600, t);
        main.findViewById(R.id.button_start_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The countdown dialog is looked up by the string R.string.start; touching its text starts
        // the run without waiting for the countdown to run out.
        DialogFragment countdown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.start));
        countdown.getDialog().findViewById(R.id.textViewTouchToStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 25 fixes 0.00005° of latitude apart span 0.00125°, about 139 m, over 25 × 2 s = 50 s; 50
        // s over about 0.139 km is about 360 s per km, i.e. 06:00.
        for (int i = 1; i <= 25; i++) fix(45.4600 + i * 0.00005, t + i * 2000);
        AppState state = AppState.getInstance();
        assertEquals("0.13 km", ((TextView) main.findViewById(R.id.textViewRow1Pos2)).getText().toString());
        assertEquals("06:00", ((TextView) main.findViewById(R.id.textViewRow3Pos2)).getText().toString());

        main.findViewById(R.id.button_pause_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.isActivityPaused());
        main.findViewById(R.id.button_pause_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state.isActivityPaused());
        // the headset button, as the media session hands it on, pauses and resumes too
        Field button = RunGpsService.class.getDeclaredField("mediaButtonCallback");
        button.setAccessible(true);
        for (int press = 0; press < 2; press++) {
            ((MediaSessionCompat.Callback) button.get(main.service)).onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
            shadowOf(Looper.getMainLooper()).idle();
            // First press pauses (paused is true when press is 0), second press resumes.
            assertEquals(press == 0, state.isActivityPaused());
        }
        // One more fix after resuming, before the run is stopped.
        fix(45.4600 + 26 * 0.00005, t + 26 * 2000);

        main.findViewById(R.id.button_stop_activity).performClick();
        // Five seconds of looper time give the stop's saving work time to finish before the
        // journal is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ListView drawer = main.findViewById(R.id.drawer_listview);
        // Drawer position 3 is JournalFragment, as in drawerOpensEverySection.
        drawer.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ListView journal = main.findViewById(R.id.listview);
        assertEquals(1, journal.getAdapter().getCount());
        // The run is paused twice, once by the button and once by the headset, yet the expected
        // speech holds a single pause and a single resume.
        assertEquals(java.util.Arrays.asList("15", "Activity started", "Activity paused", "Activity resumed", "Activity ended"),
                shadowOf(tts).getSpokenTextList());
    }

    /** Indoor runs count the step counter's events, each from its own start. */
    @Test
    public void indoorRunCountsSteps() {
        Application app = RuntimeEnvironment.getApplication();
        // Indoor mode with step tracking, and no countdown or stop confirmation, so the start and
        // stop buttons act at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_indoor_mode", true)
                .putBoolean("pref_track_steps", true).putBoolean("pref_initial_countdown", false)
                .putBoolean("pref_confirm_stop", false).commit();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The step counter sensor has to be added before startApp, so it exists when the app looks
        // it up.
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);
        MainActivity main = startApp();
        // the second run counts from its own start, not from the first run's
        int[][] runs = {{1000, 1050}, {1100, 1160}};
        for (int[] run : runs) {
            main.findViewById(R.id.button_start_activity).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Totals go up in steps of 10: 1000 to 1050 is six events, 1100 to 1160 seven; 15 s of
            // looper time pass after each.
            for (int total = run[0]; total <= run[1]; total += 10) {
                shadowOf(sm).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(counter, new float[]{total}).build());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            }
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof IndoorFragment);
            main.findViewById(R.id.button_stop_activity).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // Sorted by _id, so rows come in the order the runs were saved and match runs in order.
        Cursor saved = app.getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI, null, null, null, "_id");
        for (int[] run : runs) {
            assertTrue(saved.moveToNext());
            assertEquals(run[1] - run[0], saved.getInt(saved.getColumnIndexOrThrow("steps")));
        }
        saved.close();
    }

    /** The statistics section shows this week's totals of two runs recorded here. */
    @Test
    public void statisticsShowTheWeeksTwoRuns() {
        Application app = RuntimeEnvironment.getApplication();
        // Neither a countdown nor a stop confirmation, so each run starts and ends on a single
        // click.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_confirm_stop", false)
                .putBoolean("pref_initial_countdown", false).commit();
        MainActivity main = startApp();
        long t = System.currentTimeMillis();
        for (int run = 0; run < 2; run++) {
            fix(45.4600, t);
            main.findViewById(R.id.button_start_activity).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // t += 2000 carries time on across both runs; each run spans 25 fixes, about 139 m, so
            // two runs give roughly 0.28 km in all, shown as "0.27 km".
            for (int i = 1; i <= 25; i++) fix(45.4600 + i * 0.00005, t += 2000);
            main.findViewById(R.id.button_stop_activity).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        ListView drawer = main.findViewById(R.id.drawer_listview);
        // Drawer position 5 is the second SectionFragment, the statistics section.
        drawer.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The first child of the recycler is the current week's entry.
        View week = ((RecyclerView) main.findViewById(R.id.recyclerLayoutStats)).getChildAt(0);
        assertEquals("2", ((TextView) week.findViewById(R.id.textViewActivityNumberDetails)).getText().toString());
        assertEquals("0.27 km", ((TextView) week.findViewById(R.id.textViewDistanceDetails)).getText().toString());
        assertEquals("01m 36s", ((TextView) week.findViewById(R.id.textViewTimeDetails)).getText().toString());
    }

    /** Statistics: runs on New Year's Eve and New Year's Day, one calendar week, make one entry. */
    @Test
    public void statisticsKeepAWeekAcrossNewYear() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Providers are started on their own here so runs can be inserted before the activity
        // exists.
        startProcess();
        // Day 32 of December is rolled over by the lenient Calendar to the first of January of the
        // next year, so the two runs fall on consecutive days either side of the year's end.
        for (int day : new int[] {31, 32}) {
            java.util.Calendar start = java.util.Calendar.getInstance();
            // Seconds are set but milliseconds keep their current value, which does not matter
            // here since the runs start at 08:00.
            start.set(2025, java.util.Calendar.DECEMBER, day, 8, 0, 0);
            ContentValues run = new ContentValues();
            run.put("type", 0);
            run.put("start_datetime", start.getTimeInMillis());
            run.put("start_monotonic_time", 0);
            // Each row is a finished run of 5000 m and 30 min (1800000 ms); type 0 is the type the
            // outdoor runs are stored with.
            run.put("distance", 5000);
            run.put("duration", 1800000);
            run.put("calories", 300);
            run.put("is_ended", 1);
            app.getContentResolver().insert(RunGpsContentProvider.ACTIVITIES_URI, run);
        }
        MainActivity main = startApp();
        ListView drawer = main.findViewById(R.id.drawer_listview);
        drawer.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView weeks = main.findViewById(R.id.recyclerLayoutStats);
        // the service loads the statistics on its own thread
        for (int i = 0; i < 100 && weeks.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // One adapter item for both runs: they are grouped into a single week rather than split by
        // year.
        assertEquals(1, weeks.getAdapter().getItemCount());
        assertEquals("2", ((TextView) weeks.getChildAt(0).findViewById(R.id.textViewActivityNumberDetails)).getText().toString());
    }

    /** The voice coach: an engine without the device's Italian speaks British English. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "it-rIT")
    public void voiceCoachFallsBackToBritishEnglish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_initial_countdown", false).commit();
        MainActivity main = startApp();
        // Only British English is registered as available, so the engine has no Italian voice.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.UK);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        fix(45.4600, System.currentTimeMillis());
        main.findViewById(R.id.button_start_activity).performClick();
        // the service speaks from its own thread
        for (int i = 0; i < 100 && shadowOf(tts).getSpokenTextList().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one utterance, in English text, and no countdown speech, since the countdown
        // preference is off.
        assertEquals(java.util.Arrays.asList("Activity started"), shadowOf(tts).getSpokenTextList());
    }

    /** With location off, the start shows the app's own GPS-disabled prompt. */
    @Test
    public void locationOffPromptsForSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is switched off in the shadow before the app starts, so the start button meets
        // a disabled provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity main = startApp();
        main.findViewById(R.id.button_start_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is found by the tag R.string.gps_disabled_title.
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.gps_disabled_title));
        assertTrue(prompt instanceof MainActivity.GpsDisabledDialog);
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened, last = null;
        while ((opened = shadowOf(main).getNextStartedActivity()) != null) last = opened;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, last.getAction());
    }

    /** Rules of the run screen: the countdown takes added time and starts the run when it ends;
     *  with the confirm-stop setting on, stop and pause ask first. */
    @Test
    public void countdownAndConfirmations() {
        // No preferences are written here, so countdown and stop confirmation keep their default
        // values.
        MainActivity main = startApp();
        fix(45.4600, System.currentTimeMillis());
        main.findViewById(R.id.button_start_activity).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DialogFragment countdown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.start));
        TextView left = countdown.getDialog().findViewById(R.id.textViewTimeoutText);
        // The seconds left are read as shown before time is added.
        int before = Integer.parseInt(left.getText().toString());
        countdown.getDialog().findViewById(R.id.button_add_time).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Adding time puts 10 s on the count and 1 s then passes, so before + 9 is expected, with
        // a tolerance of 1 for where the tick falls.
        assertEquals(before + 10 - 1, Integer.parseInt(left.getText().toString()), 1);
        // 30 s is enough for the lengthened countdown to run out; the dialog is then gone and the
        // run is running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(countdown.getDialog());
        assertTrue(AppState.getInstance().isActivityRunning());
        main.findViewById(R.id.button_stop_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With confirm-stop on, stop only shows the "Confirm stop" dialog; the run is left
        // running, so the pause button that follows also gets a dialog.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Confirm stop") instanceof RunActivity.StopRunDialog);
        main.findViewById(R.id.button_pause_activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Confirm pause/resume") instanceof RunActivity.PauseResumeDialog);
    }

    /** With an offline map active, the run screen shows the mapsforge map (provider 1). */
    @Test
    public void activeOfflineMapShowsMapsforge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted so the map file under the app's files directory can be
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File map = new File(app.getFilesDir(), "city.map");
        // An empty file is enough here: only its path is stored in the row's details JSON.
        map.createNewFile();
        ContentValues row = new ContentValues();
        row.put("name", "city");
        row.put("is_active", 1);
        row.put("details", "{\"MapPath\":\"" + map.getPath() + "\",\"StylePath\":\"\",\"MapDate\":0}");
        // The row is inserted before the app starts, so MainActivity sees an active offline map
        // while it is set up.
        app.getContentResolver().insert(RunGpsContentProvider.OFFLINE_MAPS_URI, row);
        MainActivity main = startApp();
        // The fragment in main_container is the app's own mapsforge MapFragment rather than a
        // SupportMapFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof it.brivira.rungpstracker.utils.map.MapFragment);
    }
}
