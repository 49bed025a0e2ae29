/*
 * Builds the OAuth2 authorization-code URLs and the athlete and upload endpoints of the Runalyze
 * service on baseUrl, and sends each request through the inherited httpGet, httpPost and
 * httpPostMultipart helpers. getAuthorizationUrl starts the flow; its redirect delivers a code
 * that requestAccessToken exchanges for a token, and refreshAccessToken renews it. The constructor
 * or setAuthToken stores the token in the inherited authToken field.
 */
package it.brivira.rungpstracker.utils;

import android.content.Context;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model3.ApiResponse;

import java.util.HashMap;

public class RunalyzeApi extends HttpRequester {

    /** Scheme and host of every request; a run or test here points it at stubs' FitnessApiServer. */
    public static String baseUrl = "https://runalyze.com";

    public RunalyzeApi(String authToken) {
        this.authToken = authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public static String getAuthorizationUrl(Context context) {
        // The client id and redirect_uri come from string resources; the same redirect_uri is sent
        // again in the token and refresh bodies below.
        String authUrl = baseUrl + "/oauth/v2/auth?client_id=" + context.getString(R.string.runalyze_client_id) + "&scope=activity_push&response_type=code&redirect_uri=" + context.getString(R.string.runalyze_oauth2_redirect_url);
        return authUrl;
    }

    public ApiResponse requestAccessToken(Context context, String authCode) {
        String requestUrl = baseUrl + "/oauth/v2/token";
        // Form-style body for the token endpoint; authCode is the code handed to the redirect_uri
        // after the user approves access.
        String requestBody = "grant_type=authorization_code&code=" + authCode + "&client_id=" + context.getString(R.string.runalyze_client_id) + "&client_secret=" + context.getString(R.string.runalyze_client_secret) + "&redirect_uri=" + context.getString(R.string.runalyze_oauth2_redirect_url);
        return httpPost(requestUrl, requestBody);
    }

    /**
     * Per aggiornare il token di autorizzazione
     */
    public ApiResponse refreshAccessToken(Context context, String refreshToken) {

        String requestUrl = baseUrl + "/oauth/v2/token";

        String requestBody = "grant_type=refresh_token" +
                "&refresh_token=" + refreshToken +
                "&client_id=" + context.getString(R.string.runalyze_client_id) +
                "&client_secret=" + context.getString(R.string.runalyze_client_secret) +
                "&redirect_uri=" + context.getString(R.string.runalyze_oauth2_redirect_url);

        return httpPost(requestUrl, requestBody);
    }

    public ApiResponse getAthlete() {
        String athleteUrl = baseUrl + "/api/v1/athlete";
        return httpGet(athleteUrl);
    }


    public ApiResponse uploadActivity(String fileName) {

        String uploadUrl = baseUrl + "/api/v1/activities/uploads";
        HashMap<String, String> uploadParams = new HashMap<>();
        // The parameter map stays empty, so the upload carries only the file, unlike the Strava
        // upload, which adds data_type.
        return httpPostMultipart(uploadUrl, uploadParams, fileName);
    }

    public ApiResponse getUploadStatus(String idUpload) {
        // https://runalyze.com/api/v1/activities/uploads/$uploadId

        String uploadStatusUrl = new String(baseUrl + "/api/v1/activities/uploads");
        // The constant path ends in "uploads" without a slash, so one is always added: id 42 gives
        // baseUrl + /api/v1/activities/uploads/42.
        if (!uploadStatusUrl.endsWith("/")) {
            uploadStatusUrl = uploadStatusUrl + "/";
        }
        uploadStatusUrl = uploadStatusUrl + idUpload;
        return httpGet(uploadStatusUrl);
    }
}
