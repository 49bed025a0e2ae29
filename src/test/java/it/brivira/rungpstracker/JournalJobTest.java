/*
 * Robolectric tests that store two finished runs directly through the content provider. They then
 * drive the journal detail, share, export, analysis and hand-entry screens against those runs.
 * setUp drops the singletons, binds a real RunGpsService, empties the shared work queue and writes
 * a small PNG as the first run's photo. runQueuedWork runs queued work on the test thread. waitFor
 * awaits asynchronous loading, idling the main looper between polls. The @After method is also
 * called first in setUp, so each test starts from a fresh AppState and database helper.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import it.brivira.rungpstracker.model2.ActivityRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

/** Jobs 4, 5, 6 on two runs of our own stored through the provider: 5 km in 30 min, 3 km in 20 min. */
@RunWith(RobolectricTestRunner.class)
public class JournalJobTest {
    /**
     * Start of the first run in epoch ms. The second run starts one day, 86400000 ms, later.
     */
    private static final long START = 1700000000000L;
    private Application app;
    private long first, second;
    private String photo;
    private ServiceController<RunGpsService> service;

    @Before
    public void setUp() throws Exception {
        // In a new test instance service is still null, so this call only drops the singletons.
        freshAppState();
        StartJobTest.startProcess();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RunGpsService.class).create();
        // Any bindService for the service component gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunGpsService.class),
                service.get().onBind(null));
        // work is a static list shared by all tests, so work left behind by an earlier test is
        // dropped here.
        QueuedTaskWork.work.clear();
        photo = new File(app.getCacheDir(), "run.png").getPath();
        // An 8x8 PNG in the cache dir gives the first run a real image file. Its path is expected
        // back from the photo click.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityRecord record = new ActivityRecord();
        record.setNotes("Giro del parco");
        record.addImagePath(photo);
        // First run: 30 min, 5000 m, with the note and the photo. Second run: 20 min, 3000 m, with
        // no extras.
        first = store(START, 30, 5000, record);
        second = store(START + 86400000L, 20, 3000, new ActivityRecord());
    }

    /** The service stopped; the app's state and database as at a fresh start (both keep this test's storage path). */
    @After
    public void freshAppState() throws Exception {
        if (service != null) service.destroy();
        FreshAppState.clear(AppState.class, RunGpsContentProvider.DatabaseHelper.class);
    }

    /** A run of the given minutes and metres at an even pace, with a position a minute. */
    private long store(long start, int minutes, int meters, ActivityRecord record) {
        ContentValues v = new ContentValues();
        v.put("type", 1);
        v.put("start_datetime", start);
        v.put("start_monotonic_time", 0);
        // For example, 30 min gives 1800000 ms, which the TCX check reads back as 1800 s.
        v.put("duration", minutes * 60000L);
        // 5000 m gives 5000*70/1000 = 350, the calories the detail screen must show. 3000 m gives
        // 210.
        v.put("calories", meters * 70 / 1000);
        v.put("is_ended", 1);
        v.put("distance", meters);
        // The record's JSON carries the note and the image path into the row.
        v.put("extra_datas", record.toJsonString());
        long id = ContentUris.parseId(app.getContentResolver().insert(RunGpsContentProvider.ACTIVITIES_URI, v));
        // i runs from 0 to minutes inclusive, so 30 minutes store 31 positions, the count the GPX
        // and TCX checks expect.
        for (int i = 0; i <= minutes; i++) {
            ContentValues p = new ContentValues();
            p.put("activity_id", id);
            p.put("datetime", start + i * 60000L);
            // Latitude grows by metres-per-minute over 111195 each minute. 111195 is about the
            // metres in one degree on a sphere of radius 6371 km, so the legs add up to about the
            // run's distance.
            p.put("latitude", 45.0 + i * ((double) meters / minutes) / 111195);
            p.put("longitude", 9.0);
            p.put("altitude", 120);
            p.put("bearing", 0);
            p.put("accuracy", 5);
            // In metres per second: 5000/30/60 is about 2.78.
            p.put("gps_speed", (double) meters / minutes / 60);
            // The product is taken before the division, so i=1 gives 166, i=6 gives 1000 and i=30
            // gives exactly 5000.
            p.put("distance", i * meters / minutes);
            // At i=30 this gives 30*70*5000/1000/30 = 350, matching the run's total.
            p.put("calories", i * 70 * meters / 1000 / minutes);
            p.put("heartbeat", 140);
            // For the first run, i=0 to 5 (under 1000 m) read 150, and from i=6 (1000 m) on they
            // read 170.
            p.put("cadence", i * meters / minutes < 1000 ? 150 : 170);
            app.getContentResolver().insert(RunGpsContentProvider.POSITIONS_URI, p);
        }
        return id;
    }

    @Test
    public void journalDetailShowsTheRunAndDeletesIt() throws Exception {
        JournalDetailActivity d = detail(new Intent(app, JournalDetailActivity.class).putExtra("ElementId", first));
        // Type 1 is shown as Running.
        assertEquals("Running", text(d, R.id.textViewActivity));
        assertEquals("30:00", text(d, R.id.textViewDuration));
        assertEquals("5 km", text(d, R.id.textViewDistance));
        // This 350 is the stored calories for 5000 m.
        assertEquals("350", text(d, R.id.textViewCalories));
        assertEquals("Giro del parco", text(d, R.id.textViewNotes));
        d.findViewById(R.id.imageViewPhoto).performClick();
        Intent image = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityDisplayImage.class.getName(), image.getComponent().getClassName());
        // The photo's path comes from the record stored in setUp.
        assertEquals(photo, image.getStringExtra("ImagePath"));

        // menu() fills a RoboMenu with the screen's options, so real item objects can be passed to
        // onOptionsItemSelected.
        d.onOptionsItemSelected(menu(d).findItem(R.id.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the main looper and the queued work are drained before the rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        runQueuedWork();
        assertTrue(d.isFinishing());
        assertEquals(0, count(RunGpsContentProvider.ACTIVITIES_URI, "_id=" + first));
        // The positions of the deleted run are removed too, while the other run is kept.
        assertEquals(0, count(RunGpsContentProvider.POSITIONS_URI, "activity_id=" + first));
        assertEquals(1, count(RunGpsContentProvider.ACTIVITIES_URI, "_id=" + second));
    }

    /** Each run's Share item opens its share screen; a note and a photo added there are kept. */
    @Test
    public void shareScreenKeepsNoteAndPhoto() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each run's share screen is opened once, and the test waits until its summary text has
        // loaded.
        for (long run : new long[] {first, second}) {
            ShareActivity share = share(run).get();
            waitFor(() -> text(share, R.id.textViewSummary).length() > 0);
        }
        ActivityController<ShareActivity> opened = share(second);
        ShareActivity share = opened.get();
        ((EditText) share.findViewById(R.id.editTextNotes)).setText("Ripetute");
        ((Spinner) share.findViewById(R.id.add_media_spinner)).setSelection(1);  // gallery
        share.findViewById(R.id.image_add).performClick();
        // The gallery request is answered by hand with a file URI of the test photo.
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(photo))));
        // The screen goes through its full lifecycle. A new share screen for the same run must
        // show one image and the note.
        opened.pause().stop().destroy();
        ShareActivity again = share(second).get();
        waitFor(() -> ((ViewPager) again.findViewById(R.id.imagePager)).getAdapter().getCount() == 1);
        assertEquals("Ripetute", text(again, R.id.editTextNotes));
    }

    /** The detail's export items write the run as GPX and TCX files and tell where by toast. */
    @Test
    public void detailExportsGpxAndTcx() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JournalDetailActivity d = detail(new Intent(app, JournalDetailActivity.class).putExtra("ElementId", first));
        // Exports are expected under <external storage>/<app name>/export, in gpx and tcx
        // subfolders.
        File exports = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/export");
        d.onOptionsItemSelected(menu(d).findItem(R.id.action_export_gpx));
        runQueuedWork();
        // The first file listed is taken as the export just written.
        File gpxFile = new File(exports, "gpx").listFiles()[0];
        assertEquals(app.getString(R.string.export_ok, gpxFile.getPath()), ShadowToast.getTextOfLatestToast());
        NodeList points = xml(gpxFile).getElementsByTagName("trkpt");
        // 31 track points, one for each stored position.
        assertEquals(31, points.getLength());
        float[] leg = new float[1];
        double meters = 0;
        for (int i = 1; i < points.getLength(); i++) {
            Element a = (Element) points.item(i - 1), b = (Element) points.item(i);
            Location.distanceBetween(Double.parseDouble(a.getAttribute("lat")), Double.parseDouble(a.getAttribute("lon")),
                    Double.parseDouble(b.getAttribute("lat")), Double.parseDouble(b.getAttribute("lon")), leg);
            // leg[0] holds the distance in metres between the pair of points.
            meters += leg[0];
        }
        // Allows 10 m of tolerance on the summed legs.
        assertEquals(5000, meters, 10);
        assertEquals(START, Instant.parse(text((Element) points.item(0), "time")).toEpochMilli());
        // The last point is 30 minutes, 1800000 ms, after the start.
        assertEquals(START + 1800000L, Instant.parse(text((Element) points.item(30), "time")).toEpochMilli());

        d.onOptionsItemSelected(menu(d).findItem(R.id.action_export_tcx));
        runQueuedWork();
        File tcxFile = new File(exports, "tcx").listFiles()[0];
        assertEquals(app.getString(R.string.export_ok, tcxFile.getPath()), ShadowToast.getTextOfLatestToast());
        Document tcx = xml(tcxFile);
        NodeList trackpoints = tcx.getElementsByTagName("Trackpoint");
        assertEquals(31, trackpoints.getLength());
        // The last trackpoint's distance is 5000 within 1 m.
        assertEquals(5000, Double.parseDouble(text((Element) trackpoints.item(30), "DistanceMeters")), 1);
        // 1800 s exactly, the stored 30 minutes.
        assertEquals(1800, Double.parseDouble(text(tcx.getDocumentElement(), "TotalTimeSeconds")), 0);
        assertEquals(START + 1800000L, Instant.parse(text((Element) trackpoints.item(30), "Time")).toEpochMilli());
    }

    @Test
    public void analysisChartsSplitsAndComparison() throws Exception {
        AnalyzeWorkoutActivity a = analysis();
        LineChart chart = (LineChart) a.findViewById(R.id.lineChart);
        // The first data set has 30 values for the 31 stored positions.
        assertEquals(30, chart.getData().getDataSets().get(0).getValues().size());
        List<String> splits = splits(a);
        assertEquals(5, splits.size());
        // At an even pace, each 1 km split of 30 min over 5 km takes 6:00.
        assertEquals("0 - 1 km 06:00", splits.get(0));
        assertEquals("4 - 5 km 06:00", splits.get(4));
        // cadence 150 below 1 km, 170 after: each split averages only its own readings
        assertEquals("170", cadence(a, 2));
        ((Spinner) a.findViewById(R.id.abscissa_spinner)).setSelection(1);
        // Changing the abscissa leaves the split's cadence unchanged.
        assertEquals("170", cadence(a, 2));

        // compare item -> journal in selection mode -> the second run's detail -> its id back
        Menu m = menu(a);
        assertTrue(m.findItem(R.id.action_compare).isVisible());
        a.onOptionsItemSelected(m.findItem(R.id.action_compare));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, pick).setup().get();
        ListView list = (ListView) journal.findViewById(R.id.listview);
        // The list is measured and laid out by hand so it has child views. waitFor retries until
        // rows appear.
        waitFor(() -> { list.measure(0, 0); list.layout(0, 0, 480, 4000); return list.getChildCount() > 0; });
        int row = 0;
        while (list.getItemIdAtPosition(row) != second) row++;
        list.performItemClick(list.getChildAt(row), row, second);
        Intent select = shadowOf(journal).getNextStartedActivityForResult().intent;
        JournalDetailActivity chosen = detail(select);
        chosen.findViewById(R.id.buttonSelect).performClick();
        // Each result is handed back by hand from the started screen to the one that started it.
        shadowOf(journal).receiveResult(select, shadowOf(chosen).getResultCode(), shadowOf(chosen).getResultIntent());
        assertTrue(journal.isFinishing());
        shadowOf(a).receiveResult(pick, shadowOf(journal).getResultCode(), shadowOf(journal).getResultIntent());
        waitFor(() -> chart.getData().getDataSets().size() == 2);
        // The second run adds a data set of 20 values.
        assertEquals(20, chart.getData().getDataSets().get(1).getValues().size());
        assertTrue(text(a, R.id.textViewCompareDescription).endsWith("20m 00s, 3 km"));
    }

    @Test
    public void handEnteredWorkoutIsSaved() throws Exception {
        // as the journal's add button opens it
        AddWorkoutActivity w = Robolectric.buildActivity(AddWorkoutActivity.class, new Intent(app, AddWorkoutActivity.class)).setup().get();
        click(w, R.id.linearLayoutActivity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        click(w, R.id.linearLayoutActivityDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MARCH, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1 h 15 min, which is stored as 4500000 ms.
        duration(w, "1", "15", "0");
        // 30 km, which is stored as 30000 m.
        distance(w, "30");
        assertEquals("Cycling", text(w, R.id.textViewChosenActivity));
        click(w, R.id.button_save_activity);
        runQueuedWork();
        assertTrue(w.isFinishing());

        Cursor c = app.getContentResolver().query(RunGpsContentProvider.ACTIVITIES_URI,
                new String[]{"type", "start_datetime", "duration", "distance", "calories"}, "_id>" + second, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        Calendar day = Calendar.getInstance();
        // The calendar uses the default time zone, so only the date and month are compared.
        day.setTimeInMillis(c.getLong(1));
        assertEquals(10, day.get(Calendar.DATE));
        assertEquals(Calendar.MARCH, day.get(Calendar.MONTH));
        assertEquals(4500000L, c.getLong(2));
        assertEquals(30000, c.getInt(3));
        // No calories are entered, yet the saved count is positive.
        assertTrue(c.getInt(4) > 0);
        c.close();
    }

    /** Split length (2 km: the last split holds what is left) and the hand-entry checks. */
    @Test
    public void splitLengthsAndHandEntryChecks() throws Exception {
        AnalyzeWorkoutActivity a = analysis();
        ((Spinner) a.findViewById(R.id.split_spinner)).setSelection(1);
        // Splitting 5 km into 2 km parts gives 0-2, 2-4 and a last 1 km split, each at the same
        // 6:00 pace.
        assertEquals("[0 - 2 km 06:00, 2 - 4 km 06:00, 4 - 5 km 06:00]", splits(a).toString());

        // Cleared so that isEmpty below shows the failed saves queued nothing.
        QueuedTaskWork.work.clear();
        AddWorkoutActivity w = Robolectric.buildActivity(AddWorkoutActivity.class, new Intent(app, AddWorkoutActivity.class)).setup().get();
        distance(w, "5");
        distance(w, "");
        // An empty distance entry is ignored, so 5 km is still shown.
        assertEquals("5 km", text(w, R.id.textViewActivityDistance));
        duration(w, "0", "0", "0");
        click(w, R.id.button_save_activity);
        // A zero duration blocks the save: nothing is queued and the screen stays open.
        assertTrue(QueuedTaskWork.work.isEmpty());
        assertFalse(w.isFinishing());
        assertEquals(app.getString(R.string.activity_duration_error), ((TextView) w.findViewById(R.id.textViewActivityDuration)).getError());
        duration(w, "0", "30", "0");
        click(w, R.id.linearLayoutActivityCalories);
        // In the calories dialog, the input field also has the id editTextDistance. A value of 0
        // is rejected on save.
        dialogText(R.id.editTextDistance, "0");
        click(w, R.id.button_save_activity);
        assertTrue(QueuedTaskWork.work.isEmpty());
        assertEquals(app.getString(R.string.activity_calories_error), ((TextView) w.findViewById(R.id.textViewActivityCalories)).getError());
        // Once a valid duration is set, its error is cleared.
        assertNull(((TextView) w.findViewById(R.id.textViewActivityDuration)).getError());
    }

    private JournalDetailActivity detail(Intent intent) throws Exception {
        JournalDetailActivity d = Robolectric.buildActivity(JournalDetailActivity.class, intent).setup().get();
        // The detail is taken as loaded once its duration text is filled.
        waitFor(() -> text(d, R.id.textViewDuration).length() > 0);
        return d;
    }

    /** A run's share screen, opened from its detail screen's Share item. */
    private ActivityController<ShareActivity> share(long run) throws Exception {
        JournalDetailActivity d = detail(new Intent(app, JournalDetailActivity.class).putExtra("ElementId", run));
        d.onOptionsItemSelected(menu(d).findItem(R.id.action_share));
        // The share screen is built from the intent that the Share item started.
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(d).getNextStartedActivity()).setup();
    }

    private static Document xml(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static String text(Element parent, String tag) {
        // Returns the trimmed text of the first descendant with that tag.
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /** The first run's analysis, opened from its detail screen's analyse item. */
    private AnalyzeWorkoutActivity analysis() throws Exception {
        JournalDetailActivity d = detail(new Intent(app, JournalDetailActivity.class).putExtra("ElementId", first));
        d.onOptionsItemSelected(menu(d).findItem(R.id.action_analyze));
        AnalyzeWorkoutActivity a = Robolectric.buildActivity(AnalyzeWorkoutActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // Waits until at least one split row is shown.
        waitFor(() -> splits(a).size() > 0);
        return a;
    }

    /** Each split row of the analysis as "title pace". */
    private static List<String> splits(Activity a) {
        // Idles first, so that updates posted to the adapter are applied before layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerLayout);
        // A 480 by 20000 exact size is large enough that every split row gets a child view.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        rv.layout(0, 0, 480, 20000);
        List<String> rows = new ArrayList<>();
        // Starts from child 1, skipping child 0, so the row numbers passed to cadence() are split
        // numbers.
        for (int i = 1; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.textViewTitle)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewPaceDetails)).getText());
        }
        return rows;
    }

    /** The cadence shown on the given split row (1 is the first split). */
    private static String cadence(Activity a, int row) {
        // Called only to idle and lay out the recycler before the row is read.
        splits(a);
        View split = ((RecyclerView) a.findViewById(R.id.recyclerLayout)).getChildAt(row);
        return ((TextView) split.findViewById(R.id.textViewCadenceDetails)).getText().toString();
    }

    private static Menu menu(Activity a) {
        Menu m = new RoboMenu(a);
        // The activity inflates its own options into the RoboMenu.
        a.onCreateOptionsMenu(m);
        return m;
    }

    private static void duration(Activity w, String h, String min, String s) {
        click(w, R.id.linearLayoutActivityDuration);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextHours)).setText(h);
        ((EditText) d.findViewById(R.id.editTextMinutes)).setText(min);
        ((EditText) d.findViewById(R.id.editTextSeconds)).setText(s);
        // Confirming the dialog runs the screen's positive handler, then the looper is idled.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void distance(Activity w, String km) {
        click(w, R.id.linearLayoutActivityDistance);
        // Used by distance() and directly with the calories dialog's field.
        dialogText(R.id.editTextDistance, km);
    }

    private static void dialogText(int id, String value) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(id)).setText(value);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int count(android.net.Uri uri, String where) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, where, null, null)) {
            // The number of rows that match where.
            return c.getCount();
        }
    }

    /** Hands the work the screens queued to TaskIntentService, as the job scheduler would. */
    private static void runQueuedWork() {
        // Each item is taken from the head and handled by a new service. Work queued during
        // handling is picked up by this same loop.
        while (!QueuedTaskWork.work.isEmpty()) {
            Robolectric.setupService(TaskIntentService.class).onHandleWork(QueuedTaskWork.work.remove(0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 polls 10 ms apart, about 3 s, then the test fails with "not reached".
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("not reached");
    }
}
