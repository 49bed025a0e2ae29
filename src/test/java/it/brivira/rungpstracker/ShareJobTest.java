package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import it.brivira.rungpstracker.model2.ActivityRecord;
import it.brivira.rungpstracker.stubs.FitnessApiServer;
import it.brivira.rungpstracker.utils.RunalyzeApi;
import it.brivira.rungpstracker.utils.StravaApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/** Sharing, on a run of our own (5 km, 30 min, a position a minute) stored through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {


    private static final long START = 1700000000000L;
    private FitnessApiServer server;
    private Application app;
    private long runId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = FitnessApiServer.start();
        StravaApi.baseUrl = server.baseUrl();
        RunalyzeApi.baseUrl = server.baseUrl();
        QueuedTaskWork.work.clear();
        // the app's state as at a fresh start (it keeps the connected user names)
        FreshAppState.clear(AppState.class);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ContentValues v = new ContentValues();
        v.put("type", 1);
        v.put("start_datetime", START);
        v.put("start_monotonic_time", 0);
        v.put("duration", 1800000L);
        v.put("calories", 350);
        v.put("is_ended", 1);
        v.put("distance", 5000);
        v.put("extra_datas", new ActivityRecord().toJsonString());
        runId = ContentUris.parseId(app.getContentResolver().insert(RunGpsContentProvider.ACTIVITIES_URI, v));
        for (int i = 0; i <= 30; i++) {
            ContentValues p = new ContentValues();
            p.put("activity_id", runId);
            p.put("datetime", START + i * 60000L);
            p.put("latitude", 45.0 + i * (5000.0 / 30) / 111195);
            p.put("longitude", 9.0);
            p.put("altitude", 120);
            p.put("bearing", 0);
            p.put("accuracy", 5);
            p.put("gps_speed", 2.78);
            p.put("distance", i * 5000 / 30);
            p.put("calories", i * 350 / 30);
            app.getContentResolver().insert(RunGpsContentProvider.POSITIONS_URI, p);
        }
        main = StartJobTest.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the queued TaskIntentService work as the service does, then delivers its broadcasts. */
    private void runTasks() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!QueuedTaskWork.work.isEmpty()) {
            Robolectric.setupService(TaskIntentService.class).onHandleWork(QueuedTaskWork.work.remove(0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Turns on a share switch of the screen and runs what it starts. */
    private void check(Activity screen, int switchId) {
        ((SwitchCompat) screen.findViewById(switchId)).setChecked(true);
        runTasks();
    }

    /**
     * The connection screen's login, the service's authorize page (as a browser would open it) and
     * its redirect back into the app through the manifest's filter; returns the connected screen.
     */
    private Activity connect(Intent opening, int loginId) throws Exception {
        Activity screen = Robolectric.buildActivity(
                Class.forName(opening.getComponent().getClassName()).asSubclass(Activity.class), opening).setup().get();
        screen.findViewById(loginId).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(opening.getComponent().getClassName(),
                app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        redirect.setComponent(opening.getComponent());
        Activity connected = Robolectric.buildActivity(screen.getClass(), redirect).setup().get();
        runTasks();
        return connected;
    }

    /** With no account the upload asks for the connection, and its OK opens the connection screen. */
    private Intent askedConnection(ShareActivity share, int switchId, String dialogTag) {
        check(share, switchId);
        assertFalse(((SwitchCompat) share.findViewById(switchId)).isChecked());
        DialogFragment ask = (DialogFragment) share.getSupportFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(share).getNextStartedActivity();
    }

    /** The run's share screen as a user opens it: the journal, the run, its Share item. */
    private ShareActivity openShare() throws Exception {
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView journal = main.findViewById(R.id.listview);
        for (int i = 0; i < 100 && journal.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int row = 0;
        while (journal.getAdapter().getItemId(row) != runId) row++;
        journal.performItemClick(journal.getAdapter().getView(row, null, journal), row, runId);
        JournalDetailActivity detail = Robolectric.buildActivity(JournalDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && !detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    @Test
    public void exportsConnectsUploadsAndPosts() throws Exception {
        // Strava: no account asks for the connection; connect, upload, the server holds the file
        ShareActivity share = openShare();
        Activity strava = connect(askedConnection(share, R.id.switchStrava, "strava auth needed"), R.id.button_strava_login);
        assertEquals(strava.getString(R.string.strava_connected_user, "Mario Rossi"),
                ((TextView) strava.findViewById(R.id.textViewUserDesc)).getText().toString());
        check(share, R.id.switchStrava);
        assertEquals(share.getString(R.string.strava_upload_ok), ShadowToast.getTextOfLatestToast());
        FitnessApiServer.Upload sent = server.upload(1000);
        assertTrue(sent.fileName.endsWith(".tcx"));
        assertEquals(31, xml(sent).getElementsByTagName("Trackpoint").getLength());

        // Runalyze the same way
        Activity runalyze = connect(askedConnection(share, R.id.switchRunalyze, "runalyze auth needed"), R.id.button_login);
        assertEquals(runalyze.getString(R.string.runalyze_connected_user, "mario.rossi"),
                ((TextView) runalyze.findViewById(R.id.textViewUserDesc)).getText().toString());
        check(share, R.id.switchRunalyze);
        assertEquals(share.getString(R.string.runalyze_upload_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(31, xml(server.upload(1001)).getElementsByTagName("Trackpoint").getLength());

        // the screen shows both sends
        share = openShare();
        assertEquals(View.VISIBLE, share.findViewById(R.id.textViewStravaSend).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.textViewRunalyzeSend).getVisibility());

        // Google Fit (its app installed) gets the session
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        shadowOf(app.getPackageManager()).installPackage(fit);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        check(share, R.id.switchGoogleFit);
        assertEquals(share.getString(R.string.google_fit_share_ok), ShadowToast.getTextOfLatestToast());

        // Facebook and Twitter posts reach their share intents (with no Facebook app here the SDK's
        // dialog activity gets the post; its photos need the app, not the web dialog)
        check(share, R.id.switchFacebook);
        // the run's positions load on the loader's own thread before the post is shown
        Intent facebook = shadowOf(share).getNextStartedActivity();
        for (int i = 0; i < 100 && facebook == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            facebook = shadowOf(share).getNextStartedActivity();
        }
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        check(share, R.id.switchTwitter);
        Intent tweet = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains(
                ((TextView) share.findViewById(R.id.textViewSummary)).getText()));
    }

    /**
     * Rules of the uploads: each first trades the stored refresh token for a new pair, so a stale
     * access token still uploads; then the upload's status is polled until the service decides,
     * and a file sent before is reported as a duplicate.
     */
    @Test
    public void uploadsRefreshTokensAndPollStatus() throws Exception {
        ShareActivity share = openShare();
        connect(new Intent(app, StravaConnectionActivity.class), R.id.button_strava_login);
        connect(new Intent(app, RunalyzeConnectionActivity.class), R.id.button_login);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String[] keys = {"pref_strava_access_token", "pref_runalyze_oauth_params"};
        for (String key : keys) {
            prefs.edit().putString(key, new JSONObject(prefs.getString(key, "")).put("access_token", "stale").toString()).commit();
        }
        check(share, R.id.switchStrava);
        assertEquals(share.getString(R.string.strava_upload_ok), ShadowToast.getTextOfLatestToast());
        check(share, R.id.switchRunalyze);
        assertEquals(share.getString(R.string.runalyze_upload_ok), ShadowToast.getTextOfLatestToast());
        for (String key : keys) {
            assertNotEquals("stale", new JSONObject(prefs.getString(key, "")).getString("access_token"));
        }
        check(share, R.id.switchStrava);
        assertEquals(share.getString(R.string.strava_activity_duplicate_error), ShadowToast.getTextOfLatestToast());
        check(share, R.id.switchRunalyze);
        assertEquals(share.getString(R.string.runalyze_activity_duplicate_error), ShadowToast.getTextOfLatestToast());
    }

    private static Document xml(FitnessApiServer.Upload upload) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(upload.fileBytes));
    }
}
