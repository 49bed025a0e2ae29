package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import it.brivira.rungpstracker.model.RecordManager;
import it.brivira.rungpstracker.model2.TrainingDetails;
import it.brivira.rungpstracker.model2.TrainingInterval;

/**
 * Through the service's own members: a run recorded by RunGpsService from fixes of the
 * system location manager and saved through the provider; then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RunServiceTest {
    private static final double STEP = 0.0002; // about 22 m of latitude
    private Application app;
    private ServiceController<RunGpsService> controller;
    private RunGpsService service;
    private AppState state;
    private double lat = 45.46;

    @Before
    public void setUp() throws Exception {
        clearSingletons();
        app = RuntimeEnvironment.getApplication();
        app.getContentResolver().delete(RunGpsContentProvider.ACTIVITIES_URI, null, null);
        app.getContentResolver().delete(RunGpsContentProvider.POSITIONS_URI, null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_pause", true).commit();
        // started as MainActivity starts it, then the run screen asks for fixes
        controller = Robolectric.buildService(RunGpsService.class).create().startCommand(0, 1);
        service = controller.get();
        drain(); // its start-up tasks (the search for unfinished runs among them) end before a run
        state = AppState.getInstance();
        state.setLocationStarted(true, app);
        service.startLocationUpdates();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy(); // its receivers would count later tests' runs again
        clearSingletons(); // the next test's provider opens its database where its AppState says
    }

    private static void clearSingletons() throws Exception {
        // the app state, the records (the running activity's indoor flag) and the database helper
        // outlive a test
        FreshAppState.clear(AppState.class, RecordManager.class, RunGpsContentProvider.DatabaseHelper.class);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Fixes each STEP north of the last (the first where the runner stood), secondsApart apart. */
    private void move(int fixes, int secondsApart) {
        for (int i = 0; i < fixes; i++) {
            if (i > 0) lat += STEP;
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(9.19);
            l.setAccuracy(5f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(l);
            idle(secondsApart);
        }
    }

    /** Lets the service's database and background threads finish what they were given. */
    private void drain() throws Exception {
        for (String name : new String[]{"dbExecutor", "backgroundExecutor"}) {
            Field f = RunGpsService.class.getDeclaredField(name);
            f.setAccessible(true);
            ExecutorService executor = (ExecutorService) f.get(service);
            if (executor != null) executor.submit(() -> { }).get();
        }
        idle(1);
    }

    private Cursor savedRun() {
        Cursor c = app.getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI,
                new String[]{"_id", "distance", "duration", "is_ended", "training_session_details"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    private void selectSession(TrainingInterval... intervals) {
        TrainingDetails details = new TrainingDetails();
        for (int i = 0; i < intervals.length; i++) details.addInterval(intervals[i], i);
        details.setRepetitions(1);
        ContentValues row = new ContentValues();
        row.put("name", "S");
        row.put("user_defined", 1);
        row.put("details", details.toJsonString());
        Uri uri = app.getContentResolver().insert(RunGpsContentProvider.TRAINING_SESSIONS_URI, row);
        state.getTrainingPlanManager().setSelectedTraining(Long.parseLong(uri.getLastPathSegment()), "S", true, app);
    }

    /** The run button's path: a dry start, the countdown, then the real start when it ends. */
    private void startRun() {
        move(1, 1);
        assertTrue(service.startTraining(1, false));
        service.startCountdown(3000);
        idle(4);
        assertTrue(state.isLocationUpdatesActive());
    }

    @Test
    public void outdoorRunIsSavedWithItsPositions() throws Exception {
        startRun();
        move(12, 4);
        service.pauseActivity();
        idle(20);
        assertTrue(state.isActivityPaused());
        service.resumeActivity();
        assertFalse(state.isActivityPaused());
        move(6, 4);
        service.stopActivity("", false);
        drain();

        Cursor run = savedRun();
        long id = run.getLong(0);
        // 16 hops of 22.2 m; 16 x 4 s moving and the gap across the pause, the pause left out
        assertEquals(355, run.getInt(1), 2);
        assertEquals(70000, run.getLong(2), 2000);
        assertEquals(1, run.getInt(3));
        run.close();
        Cursor positions = app.getContentResolver().query(RunGpsContentProvider.POSITIONS_URI,
                new String[]{"latitude", "datetime"}, "activity_id=?", new String[]{String.valueOf(id)}, "datetime");
        assertTrue(positions.getCount() >= 3);
        positions.close();
        assertFalse(state.isLocationUpdatesActive());
    }

    @Test
    public void autoPauseOnSilenceAndResumeOnMovement() throws Exception {
        startRun();
        move(6, 3);
        assertFalse(state.isActivityPaused());
        idle(30); // no fix for longer than the location timeout
        assertTrue(state.isActivityPaused());
        move(6, 3);
        assertFalse(state.isActivityPaused());
        service.stopActivity("", false);
        drain();
        Cursor run = savedRun();
        // the silent 30 s are paused time
        assertEquals(30000, run.getLong(2), 4000);
        run.close();
    }

    private static TrainingInterval interval(int type, int minutes, float km, int laps) {
        TrainingInterval i = new TrainingInterval();
        i.setType(type);
        i.setMinutes(minutes);
        i.setSeconds(0);
        i.setDistance(km);
        i.setLaps(laps);
        return i;
    }

    @Test
    public void intervalEndsByTimeThenDistanceLapsEndTheSession() throws Exception {
        selectSession(interval(1, 1, 0f, 1), interval(2, 0, 0.05f, 2));
        startRun();
        assertEquals(1, state.getTrainingInterval().getType());
        move(17, 4); // the minute is over
        assertEquals(2, state.getTrainingInterval().getType());
        move(8, 4); // two laps of 50 m end the interval and the session
        drain();
        assertFalse(state.isLocationUpdatesActive());
        Cursor run = savedRun();
        assertEquals(1, run.getInt(3));
        TrainingDetails done = new TrainingDetails(run.getString(4));
        run.close();
        assertEquals(1, done.getInterval(0).getRepetitions().size());
        assertEquals(2, done.getInterval(1).getExecutedLaps().size());
        assertEquals(1, done.getInterval(1).getRepetitions().size());
    }

    @Test
    public void manualLapsSplitAndEndTheSession() throws Exception {
        selectSession(interval(3, 0, 0f, 2));
        startRun();
        idle(10);
        service.startLap(0);
        assertEquals(1, state.getTrainingInterval().getExecutedLaps().size());
        idle(12);
        service.startLap(0);
        drain();
        assertFalse(state.isLocationUpdatesActive());
        Cursor run = savedRun();
        TrainingDetails done = new TrainingDetails(run.getString(4));
        assertEquals(22000, run.getLong(2), 1500);
        run.close();
        assertEquals(2, done.getInterval(0).getExecutedLaps().size());
        assertEquals(12000, done.getInterval(0).getExecutedLaps().get(1).getLapTime(), 1500);
        Cursor indoor = app.getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI,
                new String[]{"is_indoor"}, null, null, null);
        indoor.moveToFirst();
        assertEquals(4, indoor.getInt(0)); // manual laps, no heart rate
        indoor.close();
    }
}
