/*
 * Drives the target, gear, track and offline-map screens through Robolectric activities and checks
 * what ends up in RunGpsContentProvider's tables and on screen. Screens queue work through
 * TaskIntentService, which is read from QueuedTaskWork.work; runQueuedWork runs that work on a
 * service instance and then idles the main looper so the broadcasts it sends are delivered, among
 * them to the RunGpsService that startService creates for each test. Work finished on other
 * threads is awaited with idleUntil, which polls a condition. The last three tests check the rules
 * underneath directly: ActivityTarget's progress percent and GearUsageUpdater's running totals.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

import it.brivira.rungpstracker.model2.Workout;
import it.brivira.rungpstracker.model2.WorkoutActivity;
import it.brivira.rungpstracker.model3.ActivityList;
import it.brivira.rungpstracker.model3.ActivityTarget;
import it.brivira.rungpstracker.model3.OfflineMapDetails;
import it.brivira.rungpstracker.utils.GearUsageUpdater;

/**
 * Jobs 9 to 12 from each screen's Intent as the app sends it: a target and its progress, a pair
 * of shoes and its usage, a GPX file imported as a track, an offline map with its style.
 * TaskIntentService's queued work is handed to the service as the system would; RunGpsService
 * runs to receive the goal and gear broadcasts, as it does in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetsGearTracksMapsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<RunGpsService> runGpsService;

    @Before
    public void startService() throws Exception {
        // The queue of intents is static, so work a previous test left would otherwise run in this
        // one.
        QueuedTaskWork.work.clear();
        // RunGpsServices that other tests left running would hand each run on again: drop their
        // receivers with the process-wide LocalBroadcastManager
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Setting the static field to null makes the next LocalBroadcastManager.getInstance build
        // a new manager with no receivers registered.
        instance.setAccessible(true);
        instance.set(null, null);
        // the provider keeps one database for the process: start each job from an empty one
        for (Uri table : new Uri[]{RunGpsContentProvider.ACTIVITIES_URI,
                RunGpsContentProvider.TARGETS_URI, RunGpsContentProvider.EQUIPMENTS_URI,
                RunGpsContentProvider.TRACKS_URI, RunGpsContentProvider.POINTS_URI,
                RunGpsContentProvider.OFFLINE_MAPS_URI}) {
            // All six tables are emptied, so firstId and the counts below see only this test's
            // rows.
            app.getContentResolver().delete(table, null, null);
        }
        // the running service, which the screens bind to and which hands goals and gear on
        runGpsService = Robolectric.buildService(RunGpsService.class).create();
        RunGpsService service = runGpsService.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RunGpsService.class), service.onBind(null));
    }

    @After
    public void stopService() {
        runGpsService.destroy();
    }

    /** Runs TaskIntentService on the queued work, as the system does, and delivers its broadcasts. */
    private void runQueuedWork() {
        TaskIntentService service = Robolectric.setupService(TaskIntentService.class);
        while (!QueuedTaskWork.work.isEmpty()) {
            service.onHandleWork(QueuedTaskWork.work.remove(0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 5 s) for work done off the main thread: loaders, RunGpsService's database thread. */
    private void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int count(Uri uri, String where) {
        // try-with-resources closes the cursor once its count is read.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Idles first so the click's fragment transaction has committed and findFragmentByTag can find
     * the dialog.
     */
    private AlertDialog dialog(AppCompatActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) ((DialogFragment) f).getDialog();
    }

    /**
     * Opens the chooser dialog with a click on the layout and picks list row number row.
     */
    private void pick(AppCompatActivity activity, int layoutId, String tag, int row) {
        activity.findViewById(layoutId).performClick();
        AlertDialog d = dialog(activity, tag);
        d.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the dialog with a click on the layout, types text into the field editId and confirms
     * with the positive button.
     */
    private void enter(AppCompatActivity activity, int layoutId, String tag, int editId, String text) {
        activity.findViewById(layoutId).performClick();
        AlertDialog d = dialog(activity, tag);
        ((EditText) d.findViewById(editId)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A monthly distance target from today, as the add screen builds it; distance left empty when null. */
    private AddTargetActivity addTarget(String km) {
        AddTargetActivity add = Robolectric.buildActivity(AddTargetActivity.class,
                new Intent(app, AddTargetActivity.class)).setup().get();
        // Row 1 of the type chooser and row 2 of the schedule chooser are the values
        // targetProgressCountsOnlyTheCurrentPeriod sets as typology 1 and schedule 2.
        pick(add, R.id.linearLayoutTypology, app.getString(R.string.choose_type), 1);
        pick(add, R.id.linearLayoutSchedule, app.getString(R.string.choose_schedule), 2);
        add.findViewById(R.id.linearLayoutStartDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) add.getSupportFragmentManager()
                .findFragmentByTag("Date picker start")).getDialog();
        // The start date picker is confirmed as it opens, keeping the date it offers.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With km null the distance is never entered, which targetWithoutItsDistanceIsRefused
        // relies on.
        if (km != null) {
            enter(add, R.id.linearLayoutDistance, "Distance dialog", R.id.editTextDistance, km);
        }
        // Saving only queues work; callers run runQueuedWork or check the queue themselves.
        add.findViewById(R.id.button_save_target).performClick();
        return add;
    }

    /** A run stored as the add-workout screen stores it, with the gear it used. */
    private void storeRun(float meters, long gearId) {
        WorkoutActivity run = new WorkoutActivity();
        run.setActivityType(0);
        run.setStartDateTime(System.currentTimeMillis());
        run.setDuration(1800000L);
        run.setDistance(meters);
        JSONArray gear = new JSONArray();
        // Callers pass -1 for a run with no gear, which leaves the gear array empty.
        if (gearId > 0) {
            gear.put(gearId);
        }
        // The run is stored through the same queued save as the app's, then handled at once.
        TaskIntentService.startSaveActivity(app, run, gear, new JSONArray(), new JSONArray(), 0f);
        runQueuedWork();
    }

    private int targetRuns(long targetId) {
        // The target's extra_data holds the runs credited to it as an ActivityList JSON; its size
        // is the number of those runs.
        try (Cursor c = app.getContentResolver().query(RunGpsContentProvider.TARGETS_URI,
                new String[]{"extra_data"}, "_id=" + targetId, null, null)) {
            c.moveToFirst();
            return new ActivityList(c.getString(0)).getActivities().size();
        }
    }

    /**
     * Sorted by _id DESC, so this returns the highest id, i.e. the newest row, which after the
     * table clear is the row the test just made.
     */
    private long firstId(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, null, null, "_id DESC")) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private File copyResource(String name, File dir) throws Exception {
        dir.mkdirs();
        // Only the resource's file name is kept, so "maps/tiny.map" is written as tiny.map inside
        // dir.
        File out = new File(dir, new File(name).getName());
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name);
             FileOutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, so the loop stops; each chunk of up to
            // 4096 bytes is written as read.
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
            }
        }
        return out;
    }

    @Test
    public void targetOfTwentyKmInAMonthShowsThirteenAfterTwoRuns() throws Exception {
        AddTargetActivity add = addTarget("20");
        runQueuedWork();
        assertTrue(add.isFinishing());

        long targetId = firstId(RunGpsContentProvider.TARGETS_URI);
        storeRun(5000f, -1);
        storeRun(8000f, -1);
        // Credits are added off the main thread, so the test waits until both runs are in the
        // target's list before opening its details.
        idleUntil(() -> targetRuns(targetId) == 2);

        TargetDetailsActivity details = Robolectric.buildActivity(TargetDetailsActivity.class,
                new Intent(app, TargetDetailsActivity.class).putExtra("ElementId", targetId)).setup().get();
        idleUntil(() -> !text(details, R.id.textViewTitle).isEmpty());
        // 5000 m plus 8000 m gives "13 km" of the 20 km target.
        assertEquals("13 km", text(details, R.id.textViewDistanceDetails));
        assertTrue(text(details, R.id.textViewTitle).contains("20 km"));
        assertEquals("2", text(details, R.id.textViewWorkouts));
    }

    @Test
    public void targetWithoutItsDistanceIsRefused() {
        AddTargetActivity add = addTarget(null);
        // Saving without a distance marks the chosen-distance view with an error, queues no
        // InsertTarget work and keeps the screen open.
        assertNotNull(((TextView) add.findViewById(R.id.textViewChosenDistance)).getError());
        for (Intent queued : QueuedTaskWork.work) {
            assertFalse("it.brivira.rungpstracker.action.InsertTarget".equals(queued.getAction()));
        }
        assertFalse(add.isFinishing());
    }

    @Test
    public void shoesWithSixHundredKmLimitShowTheRunAssignedToThem() throws Exception {
        EquipmentActivity add = Robolectric.buildActivity(EquipmentActivity.class,
                new Intent(app, EquipmentActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.editTextEquipmentName)).setText("Trail shoes");
        // The limit is entered as 600 and shown back as "600".
        enter(add, R.id.linearLayoutMaxDistance, "Max distance dialog", R.id.editEquipmentDistance, "600");
        add.findViewById(R.id.button_save_equipment).performClick();
        assertTrue(add.isFinishing());

        long shoesId = firstId(RunGpsContentProvider.EQUIPMENTS_URI);
        storeRun(8000f, shoesId);
        // Usage is written off the main thread; waiting for a row with distance_used above 0 means
        // the run's distance has been added.
        idleUntil(() -> count(RunGpsContentProvider.EQUIPMENTS_URI, "distance_used>0") == 1);

        EquipmentActivity shown = Robolectric.buildActivity(EquipmentActivity.class,
                new Intent(app, EquipmentActivity.class).putExtra("ElementId", shoesId)).setup().get();
        // The 8000 m run is shown as 8 on the shoes' screen.
        assertEquals("8", text(shown, R.id.textViewTraveledDistance));
        assertEquals("600", text(shown, R.id.textViewMaxDistance));
    }

    @Test
    public void gpxOfTenPointsImportedAsTrackShowsItsLength() throws Exception {
        File gpx = copyResource("tracks/park_loop.gpx", app.getFilesDir());
        TaskIntentService.startGpxImport(app, gpx.getPath());
        runQueuedWork();

        long trackId = firstId(RunGpsContentProvider.TRACKS_URI);
        // type=0 selects the track's own points; the imported file gives ten of them.
        assertEquals(10, count(RunGpsContentProvider.POINTS_URI, "track_id=" + trackId + " AND type=0"));
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class,
                new Intent(app, TrackActivity.class).putExtra("ElementId", trackId)).setup().get();
        idleUntil(() -> !text(track, R.id.editTextTrackName).isEmpty());
        assertEquals("Park loop", text(track, R.id.editTextTrackName));
        // The expected text is built from the same format string, with "1.2 km" as the argument.
        assertEquals(app.getString(R.string.estimated_distance, "1.2 km"), text(track, R.id.textViewEstimatedDistance));

        // made the active track, it is the one a run follows
        ((CheckBox) track.findViewById(R.id.checkBoxIsActive)).setChecked(true);
        // onSaveClicked is called directly with a view, as the button's onClick would call it.
        track.onSaveClicked(track.findViewById(R.id.checkBoxIsActive));
        runQueuedWork();
        assertTrue(track.isFinishing());
        // Once saved as active, AppState holds all ten points of the track.
        assertEquals(10, AppState.getInstance().getActiveTrackPoints().size());
    }

    @Test
    public void offlineMapSavedWithItsStyleShowsTheMap() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File map = copyResource("maps/tiny.map", app.getFilesDir());
        // The style file is put in external storage, since the style chooser lists that folder.
        File style = copyResource("maps/tiny_style.xml", Environment.getExternalStorageDirectory());
        TaskIntentService.startMapImport(app, map.getPath());
        runQueuedWork();

        long mapId = firstId(RunGpsContentProvider.OFFLINE_MAPS_URI);
        OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class,
                new Intent(app, OfflineMapActivity.class).putExtra("ElementId", mapId)).setup().get();
        // The map fragment is added off the main thread, so the test waits until main_container
        // has a fragment.
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.map_container) != null);
        Fragment mapFragment = screen.getSupportFragmentManager().findFragmentById(R.id.map_container);
        assertTrue(mapFragment.getView().findViewById(R.id.mapView) instanceof MapView);

        screen.findViewById(R.id.textViewMapStyle).performClick();
        // the chooser lists the storage folder: pick the style file
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The row stays -1 if the style file is not listed.
        int row = -1;
        for (int i = 0; i < chooser.getListView().getCount(); i++) {
            if (style.getName().equals(String.valueOf(chooser.getListView().getItemAtPosition(i)))) {
                row = i;
            }
        }
        chooser.getListView().performItemClick(null, row, row);
        // the Save button's onClick
        screen.onSaveClicked(screen.findViewById(R.id.textViewMapStyle));
        runQueuedWork();

        // The row's details JSON keeps both paths: the map's from the import and the style's from
        // the chooser.
        try (Cursor c = app.getContentResolver().query(RunGpsContentProvider.OFFLINE_MAPS_URI,
                new String[]{"details"}, "_id=" + mapId, null, null)) {
            assertTrue(c.moveToFirst());
            OfflineMapDetails details = new OfflineMapDetails(c.getString(0));
            assertEquals(map.getPath(), details.getMapPath());
            assertEquals(style.getPath(), details.getStylePath());
        }
        assertTrue(screen.isFinishing());
    }

    // The rules the jobs rest on.

    private static WorkoutActivity run(long id, float meters, long start) {
        // Only id, type, distance and start are set; the progress checks below use no more than
        // these.
        WorkoutActivity a = new WorkoutActivity();
        a.setActivityId(id);
        a.setActivityType(0);
        a.setDistance(meters);
        a.setStartDateTime(start);
        return a;
    }

    @Test
    public void targetProgressCountsOnlyTheCurrentPeriod() {
        Calendar monthStart = Calendar.getInstance();
        // Only day and hour are reset, so the month start keeps the current minutes and seconds;
        // one day earlier is still in the previous month either way.
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        long now = System.currentTimeMillis();
        ActivityList runs = new ActivityList();
        runs.addActivity(run(1, 5000f, now));
        runs.addActivity(run(2, 8000f, now));
        runs.addActivity(run(3, 7000f, monthStart.getTimeInMillis() - 86400000L));
        ActivityTarget monthly = new ActivityTarget();
        monthly.setTypology(1);
        monthly.setSchedule(2);
        monthly.setTargetDistance(20000f);
        monthly.setExtraData(runs);
        // Monthly: only runs 1 and 2 fall this month, (5000 + 8000) / 20000 = 65 %.
        assertEquals(65, monthly.getProgressPercent());

        // a one-off target counts runs up to its end date only
        monthly.setSchedule(0);
        monthly.setStartDate(0);
        monthly.setEndDate(now - 1000);
        // One-off from 0 to now minus 1 s: runs 1 and 2 start at now, after the end, so only run 3
        // counts, 7000 / 20000 = 35 %.
        assertEquals(35, monthly.getProgressPercent());
    }

    @Test
    public void gearUsageAddsEachRunAndNamesWornGear() throws Exception {
        Workout limit = new Workout();
        // The limit is kept in the equipment's extra_data JSON; the current usage is in
        // distance_used.
        limit.setMaxDistance(600000f);
        ContentValues shoes = new ContentValues();
        shoes.put("name", "Trail shoes");
        shoes.put("distance_used", 530000f);
        shoes.put("is_active", 1);
        shoes.put("extra_data", limit.toJsonString());
        // The new row's id is taken from the last segment of the URI the insert returns.
        long id = Long.parseLong(app.getContentResolver().insert(RunGpsContentProvider.EQUIPMENTS_URI, shoes).getLastPathSegment());
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(id);

        GearUsageUpdater updater = new GearUsageUpdater(app, 10000f, ids);
        // 530000 + 10000 = 540000, 90 % of the 600000 limit: the shoes are named as nearly full
        // but not yet fully used.
        updater.updateGearUsage();
        assertEquals("Trail shoes", updater.getNearlyFullNames());
        assertEquals("", updater.getFullyUsedNames());
        updater = new GearUsageUpdater(app, 60000f, ids);
        // 540000 + 60000 = 600000 reaches the limit, so the shoes are named as fully used.
        updater.updateGearUsage();
        assertEquals("Trail shoes", updater.getFullyUsedNames());
        // a run taken back away subtracts its distance; nothing goes below zero
        new GearUsageUpdater(app, -100000f, ids).updateGearUsage();
        // After -100000 the usage is 500000; subtracting 900000 would reach -400000, and the value
        // checked below stays at 500000.
        new GearUsageUpdater(app, -900000f, ids).updateGearUsage();
        try (Cursor c = app.getContentResolver().query(RunGpsContentProvider.EQUIPMENTS_URI,
                new String[]{"distance_used"}, "_id=" + id, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(500000f, c.getFloat(0), 0.5f);
        }
    }
}
