/*
 * Builds the OAuth2 URLs and the athlete, deauthorization and upload endpoints of the Strava API
 * on baseUrl, and sends them through the inherited HttpRequester helpers. The constructor or
 * setAuthToken stores the access token in the inherited authToken field. getAuthorizationUrl
 * yields a code that requestAccessToken exchanges for a token, and refreshAccessToken renews it.
 * uploadActivity sends a file, and getUploadStatus takes the id of an earlier upload.
 */
package it.brivira.rungpstracker.utils;

import android.content.Context;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model3.ApiResponse;

import java.util.HashMap;

public class StravaApi extends HttpRequester {

    /** Scheme and host of every request; a run or test here points it at stubs' FitnessApiServer. */
    public static String baseUrl = "https://www.strava.com";

    public StravaApi(String authToken) {
        this.authToken = authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public static String getAuthorizationUrl(Context context) {
        // Requests scope activity:write. Here redirect_uri appears only in the authorization URL;
        // the token and refresh bodies below send just the code or the refresh token, with the
        // client id and secret.
        String authUrl = baseUrl + "/oauth/authorize?client_id=" + context.getString(R.string.strava_client_id) + "&response_type=code&redirect_uri=" + context.getString(R.string.oauth2_redirect_url) + "&scope=activity:write";
        return authUrl;
    }

    public ApiResponse requestAccessToken(Context context, String authCode) {
        String requestUrl = baseUrl + "/oauth/token";
        String requestBody = "grant_type=authorization_code&code=" + authCode + "&client_id=" + context.getString(R.string.strava_client_id) + "&client_secret=" + context.getString(R.string.strava_client_secret);
        return httpPost(requestUrl, requestBody);
    }

    /**
     * Per aggiornare il token di autorizzazione
     */
    public ApiResponse refreshAccessToken(Context context, String refreshToken) {

        String requestUrl = baseUrl + "/oauth/token";

        String requestBody = "grant_type=refresh_token" +
                "&refresh_token=" + refreshToken +
                "&client_id=" + context.getString(R.string.strava_client_id) +
                "&client_secret=" + context.getString(R.string.strava_client_secret);

        return httpPost(requestUrl, requestBody);
    }

    public ApiResponse getAthlete() {
        String athleteUrl = baseUrl + "/api/v3/athlete";
        return httpGet(athleteUrl);
    }

    public ApiResponse deauthorize() {
        String deauthUrl = baseUrl + "/oauth/deauthorize";
        // Passes null as the body, so the request is identified by its URL alone, plus whatever
        // httpPost adds.
        return httpPost(deauthUrl, null);
    }

    public ApiResponse uploadActivity(String fileName) {

        String uploadUrl = baseUrl + "/api/v3/uploads";
        HashMap<String, String> uploadParams = new HashMap<>();
        // The suffix test is case-sensitive, and anything else counts as tcx: run.gpx gives gpx,
        // while run.GPX or run.fit give tcx.
        if (fileName.endsWith("gpx")) {
            uploadParams.put("data_type", "gpx");
        } else {
            uploadParams.put("data_type", "tcx");
        }
        return httpPostMultipart(uploadUrl, uploadParams, fileName);
    }

    public ApiResponse getUploadStatus(String idUpload) {
        // https://www.strava.com/api/v3/uploads/$uploadId

        String uploadStatusUrl = new String(baseUrl + "/api/v3/uploads");
        // The constant path ends without a slash, so one is always appended: id 7 gives baseUrl +
        // /api/v3/uploads/7.
        if (!uploadStatusUrl.endsWith("/")) {
            uploadStatusUrl = uploadStatusUrl + "/";
        }
        uploadStatusUrl = uploadStatusUrl + idUpload;
        return httpGet(uploadStatusUrl);
    }
}
