/*
 * Runs the Strava and Runalyze clients against a local FitnessApiServer. Before each test it
 * points each class's static baseUrl at that server, and afterwards it restores the saved values,
 * so later tests see the original endpoints. Each test follows the same order: fetch an
 * authorization code, trade it for tokens, set the access token, then call the API. Uploads are
 * polled until the server reports them processed. The bytes the server stored are then compared
 * with the GPX written to the app cache.
 */
package it.brivira.rungpstracker.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.brivira.rungpstracker.model3.ApiResponse;
import it.brivira.rungpstracker.model3.AuthTokens;
import it.brivira.rungpstracker.stubs.FitnessApiServer;

/** Connect and upload through StravaApi and RunalyzeApi, against stubs' FitnessApiServer. */
@RunWith(RobolectricTestRunner.class)
public class WebApiUploadTest {

    /**
     * Two points 30 s apart make a minimal valid track; these bytes are also what the server must
     * have kept.
     */
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg>"
            + "<trkpt lat=\"45.0\" lon=\"9.0\"><time>2024-05-01T08:00:00Z</time></trkpt>"
            + "<trkpt lat=\"45.001\" lon=\"9.0\"><time>2024-05-01T08:00:30Z</time></trkpt>"
            + "</trkseg></trk></gpx>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are captured at construction, before startServer changes the static fields, so
     * stopServer can put them back.
     */
    private final String stravaBase = StravaApi.baseUrl, runalyzeBase = RunalyzeApi.baseUrl;
    private FitnessApiServer server;
    private File gpx;

    @Before
    public void startServer() throws Exception {
        server = FitnessApiServer.start();
        StravaApi.baseUrl = server.baseUrl();
        RunalyzeApi.baseUrl = server.baseUrl();
        gpx = new File(context.getCacheDir(), "run.gpx");
        try (FileOutputStream out = new FileOutputStream(gpx)) {
            out.write(GPX.getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void stopServer() {
        server.stop();
        StravaApi.baseUrl = stravaBase;
        RunalyzeApi.baseUrl = runalyzeBase;
    }

    /** Plays the browser: opens the authorization page and reads the code off its redirect. */
    private static String authorize(String authorizationUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable; the code
        // is the code query parameter of that redirect target.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location")).getQueryParameter("code");
    }

    /**
     * Asserts a 200 and complete tokens before returning, so a failed exchange stops the test
     * here.
     */
    private AuthTokens tokens(ApiResponse response) {
        assertEquals(200, response.getStatusCode());
        AuthTokens tokens = new AuthTokens(response.getBody());
        assertFalse(tokens.isIncomplete());
        return tokens;
    }

    @Test
    public void stravaConnectUploadAndPollToReady() throws Exception {
        StravaApi api = new StravaApi("");
        // Reads inside out: authorization URL, then code, then token request, then access token.
        api.setAuthToken(tokens(api.requestAccessToken(context, authorize(StravaApi.getAuthorizationUrl(context)))).getAccessToken());
        assertEquals("Mario Rossi", new it.brivira.rungpstracker.model3.strava.StravaAthlete(api.getAthlete()).getName());

        ApiResponse response = api.uploadActivity(gpx.getAbsolutePath());
        assertEquals(201, response.getStatusCode());
        it.brivira.rungpstracker.model3.strava.StravaUploadResponse upload = new it.brivira.rungpstracker.model3.strava.StravaUploadResponse(response);
        assertTrue(upload.isProcessing());
        // Polls at most 50 times, sleeping 20 ms after each poll, for about a second in all. The
        // ready check runs before every poll, so an upload that is already ready is not polled
        // again.
        for (int i = 0; i < 50 && !upload.isReady(); i++, Thread.sleep(20)) {
            upload = new it.brivira.rungpstracker.model3.strava.StravaUploadResponse(api.getUploadStatus(String.valueOf(upload.getId())));
        }
        assertTrue(upload.isReady());
        // The server keeps each upload under its id, so the test can read back the received file
        // and form fields.
        FitnessApiServer.Upload kept = server.upload(upload.getId());
        assertArrayEquals(GPX.getBytes(StandardCharsets.UTF_8), kept.fileBytes);
        assertEquals("gpx", kept.fields.get("data_type"));

        // The same file again is refused as a duplicate.
        response = api.uploadActivity(gpx.getAbsolutePath());
        // Re-sending the identical file gets 400, which StravaUploadResponse reads as a duplicate.
        assertEquals(400, response.getStatusCode());
        assertTrue(new it.brivira.rungpstracker.model3.strava.StravaUploadResponse(response).isDuplicate());
    }

    @Test
    public void runalyzeConnectUploadAndPollToImported() throws Exception {
        RunalyzeApi api = new RunalyzeApi("");
        api.setAuthToken(tokens(api.requestAccessToken(context, authorize(RunalyzeApi.getAuthorizationUrl(context)))).getAccessToken());
        assertEquals("mario.rossi", new it.brivira.rungpstracker.model3.runalyze.RunalyzeUser(api.getAthlete()).getUsername());

        ApiResponse response = api.uploadActivity(gpx.getAbsolutePath());
        it.brivira.rungpstracker.model3.runalyze.RunalyzeUploadResponse upload = new it.brivira.rungpstracker.model3.runalyze.RunalyzeUploadResponse(response);
        assertEquals(201, response.getStatusCode());
        assertTrue(upload.isSuccess());
        // Runalyze is polled by queue id, the same id used below to fetch the kept upload.
        String queueId = String.valueOf(upload.getQueueId());
        for (int i = 0; i < 50 && !upload.isImported(); i++, Thread.sleep(20)) {
            upload = new it.brivira.rungpstracker.model3.runalyze.RunalyzeUploadResponse(api.getUploadStatus(queueId));
        }
        assertTrue(upload.isImported());
        assertArrayEquals(GPX.getBytes(StandardCharsets.UTF_8), server.upload(upload.getQueueId()).fileBytes);
    }

    /** Tokens: an expired one is refused, refresh replaces the pair, deauthorize revokes it. */
    @Test
    public void tokenExpiryRefreshAndDeauthorize() throws Exception {
        // A 300 ms token lifetime lets the 400 ms sleep expire the access token, so the next call
        // gets a 401.
        server.tokenLifetimeMillis = 300;
        StravaApi api = new StravaApi("");
        AuthTokens first = tokens(api.requestAccessToken(context, authorize(StravaApi.getAuthorizationUrl(context))));
        api.setAuthToken(first.getAccessToken());
        assertEquals(200, api.getAthlete().getStatusCode());
        Thread.sleep(400);
        assertEquals(401, api.getAthlete().getStatusCode());

        // The lifetime is raised again so the refreshed token stays valid for the rest of the
        // test.
        server.tokenLifetimeMillis = 60000;
        AuthTokens second = tokens(api.refreshAccessToken(context, first.getRefreshToken()));
        // The refresh token is single use: once it has been exchanged, the old one is refused with
        // 400.
        assertEquals(400, api.refreshAccessToken(context, first.getRefreshToken()).getStatusCode());
        api.setAuthToken(second.getAccessToken());
        assertEquals(200, api.getAthlete().getStatusCode());

        assertEquals(200, api.deauthorize().getStatusCode());
        // After deauthorize, both the access token and the refresh token are rejected.
        assertEquals(401, api.getAthlete().getStatusCode());
        assertEquals(400, api.refreshAccessToken(context, second.getRefreshToken()).getStatusCode());
    }
}
