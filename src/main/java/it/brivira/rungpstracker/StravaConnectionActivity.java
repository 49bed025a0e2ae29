/*
 * Shows whether a Strava account is linked, and handles linking and unlinking. Login opens the
 * authorization URL and closes the activity; the OAuth2 redirect reopens it with code and state
 * query parameters. loadAuthState reads these once, guarded by authHandled, and all three survive
 * recreation through the instance state. updateView picks a screen and may start
 * TaskIntentService.startGetStravaUser, while disconnect starts startStravaLogout. Both requests
 * report back as local broadcasts, which StravaReceiver turns into state resets, redraws and
 * toasts.
 */
package it.brivira.rungpstracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.brivira.rungpstracker.model2.AppPreferences;
import it.brivira.rungpstracker.model3.AuthTokens;
import it.brivira.rungpstracker.utils.AppUtils;
import it.brivira.rungpstracker.utils.StravaApi;

/**
 * Activity che mostra lo stato di connessione a Strava e che gestisce la connessione/disconnessione.
 * <br/>
 * <br/>Sono supportate due modalità di funzionamento:
 * <br/>- ricezione di un intent contenente l'url di redirect oauth2 per riattivare l'activity ed ottenere un code
 * <br/>- utilizzo diretto della activity
 */
public class StravaConnectionActivity extends BaseRunGpsActivity {
    private static final String LOG_TAG = StravaConnectionActivity.class.getName();

    /**
     * Exists only between onResume and onPause, so logout and get-user results are delivered only
     * while the activity is resumed.
     */
    private StravaReceiver userReceiver;

    private String authCode;
    /**
     * State parameter from the redirect; it travels with the code to the service and through the
     * instance state.
     */
    private String authState;
    /**
     * Marks the redirect intent as consumed. getIntent keeps returning it, so this saved flag
     * stops its code and state from being read again after recreation or after the receiver clears
     * them.
     */
    private boolean authHandled;
    /**
     * Loaded from preferences on every loadAuthState and passed to both the logout and get-user
     * requests. It is nulled after a successful logout or when a new redirect is read.
     */
    private AuthTokens stravaAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava_connection);
        configureAds();

        // onRestoreInstanceState overwrites these before onResume reads them.
        authCode = null;
        authState = null;
        stravaAccount = null;
        authHandled = false;

        // gestione click pulsante login
        findViewById(R.id.button_strava_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loginUrl = StravaApi.getAuthorizationUrl(v.getContext());

                Log.d(LOG_TAG, "strava login button pressed, login url: " + loginUrl);

                try {
                    // finish is reached only if the URL opened; an exception leaves this screen in
                    // place.
                    AppUtils.openUrl(v.getContext(), loginUrl);

                    // chiudo l'activity
                    finish();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "impossibile aprire url per il login a strava: " + e.getMessage());
                }
            }
        });

        // gestione click pulsante disconnect
        findViewById(R.id.button_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "disconnect clicked");

                // Logout goes through the service with the current tokens, and the progress screen
                // stays until the logout broadcast arrives.
                TaskIntentService.startStravaLogout(v.getContext(), stravaAccount);
                updateView(true, false);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        IntentFilter filter = new IntentFilter();
        // Both completion actions that StravaReceiver distinguishes.
        filter.addAction("it.brivira.rungpstracker.NotifyStravaLogoutFinishedIntent");
        filter.addAction("it.brivira.rungpstracker.NotifyGetStravaUserFinishedIntent");

        userReceiver = new StravaReceiver();

        // Registered before loadAuthState and updateView, because updateView may start the
        // get-user request whose broadcast must be caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver, filter);

        loadAuthState();
        updateView(false, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "on pause");

        // rimozione broadcast receiver
        if (userReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver);
        userReceiver = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "salvo instance state");

        // Empty values are not written, so on restore the keys are absent and both fields become
        // null.
        if (!TextUtils.isEmpty(authCode))
            savedInstanceState.putString("AuthCode", authCode);
        if (!TextUtils.isEmpty(authState))
            savedInstanceState.putString("AuthState", authState);

        savedInstanceState.putBoolean("AuthHandled", authHandled);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("AuthCode")) {
                authCode = savedInstanceState.getString("AuthCode");
                Log.d(LOG_TAG, "authcode ottenuto da savedInstanceState");
            } else
                authCode = null;

            if (savedInstanceState.containsKey("AuthState")) {
                authState = savedInstanceState.getString("AuthState");
                Log.d(LOG_TAG, "authstate ottenuto da savedInstanceState: " + authState);
            } else
                authState = null;

            // An absent key reads as false.
            authHandled = savedInstanceState.getBoolean("AuthHandled");
        }
    }

    /**
     * Ripristina lo stato dell'activity in base alla presenza di authorization code/state.
     */
    private void loadAuthState() {
        AppPreferences appPreferences = new AppPreferences(this);

        // ottengo eventuale strava token da db
        appPreferences.loadStravaAccessToken();
        // Built from the stored token string; isIncomplete on it later decides whether the stored
        // tokens can be used to load the user.
        stravaAccount = new AuthTokens(appPreferences.getStravaAccessToken());

        // gestione intent
        // se authCode non settato e non gestito un intent precedentemente, lo ottengo
        // basta controllare che authCode e state siano vuoti
        // (non si può controllare solo authCode perchè è vuoto anche quando non c'è connessione)
        if (TextUtils.isEmpty(authCode) && TextUtils.isEmpty(authState) && !authHandled) {
            // Reached only with no pending code, no pending state and no consumed redirect.
            Intent intent = this.getIntent();

            if (intent != null) {
                Uri data = intent.getData();

                if (data != null && data.isHierarchical()) {

                    Log.d(LOG_TAG, "activity avviata da link su URL: " + data);

                    // devo controllare che l'uri corrisponda
                    Uri uri = Uri.parse(getString(R.string.oauth2_redirect_url));

                    // Only the path is compared, as a prefix of the configured redirect URL's
                    // path; scheme and host are not checked.
                    if (data.getPath() != null && data.getPath().startsWith(uri.getPath())) {
                        // Both code and state must be present. Otherwise nothing is read and
                        // authHandled stays false, so the intent is checked again on the next
                        // resume.
                        if (data.getQueryParameterNames().contains("code") && data.getQueryParameterNames().contains("state")) {
                            // parametri: code, state
                            authCode = data.getQueryParameter("code");
                            authState = data.getQueryParameter("state");

                            Log.d(LOG_TAG, "parametri ottenuti da parsing url, state: " + authState);

                            // cancello l'account dal db
                            stravaAccount = null;
                            // The stored token is wiped as soon as a new code arrives, so the
                            // service receives a null account along with the code and state.
                            appPreferences.setStravaAccessToken("");

                            authHandled = true;
                        }
                    }
                }
            }
        } else
            Log.d(LOG_TAG, "intent gestito precedentemente");

        // Reached on every path, after any preference change made above.
        appPreferences.release();
    }

    /**
     * Aggiorna la vista.
     *
     * @param progress mostra solo l'animazione di caricamento
     * @param error    mostra se c'è stato un errore
     */
    private void updateView(boolean progress, boolean error) {
        // Every branch sets all six views. Checks run in this order: progress, error, stored
        // athlete name, pending code, complete tokens. The Strava logo is visible only on the
        // error and connected screens.
        ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.loadingAnimation);
        ImageView loginButton = (ImageView) findViewById(R.id.button_strava_login);
        Button disconnectButton = (Button) findViewById(R.id.button_disconnect);
        TextView userDescTextView = (TextView) findViewById(R.id.textViewUserDesc);
        ImageView apiLogo = (ImageView) findViewById(R.id.api_logo);
        TextView infoTextView = (TextView) findViewById(R.id.textViewInfo);

        // se in corso, mostro solo progressbar
        if (progress) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            userDescTextView.setVisibility(View.GONE);
            apiLogo.setVisibility(View.GONE);
            infoTextView.setVisibility(View.GONE);
        } else if (error) {
            String userInfo = getString(R.string.strava_connect_generic_error);
            Log.d(LOG_TAG, "connection error, imposto user desc a: " + userInfo);
            userDescTextView.setText(userInfo);

            loadingProgressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            disconnectButton.setVisibility(View.GONE);
            userDescTextView.setVisibility(View.VISIBLE);
            apiLogo.setVisibility(View.VISIBLE);
            infoTextView.setVisibility(View.GONE);
        } else {
            // A non-empty athlete name in settings counts as connected and takes priority over a
            // pending code or stored tokens.
            if (TextUtils.isEmpty(settings.getStravaAthleteName())) {
                // impostazioni non presenti nel db
                // se authCode presente lo devo elaborare e mostrare progress bar mentre lo faccio
                if (TextUtils.isEmpty(authCode)) {
                    // se account connesso, devo mostrare dettagli utente
                    if (stravaAccount != null && !stravaAccount.isIncomplete()) {
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.GONE);
                        disconnectButton.setVisibility(View.GONE);
                        userDescTextView.setVisibility(View.GONE);
                        apiLogo.setVisibility(View.GONE);
                        infoTextView.setVisibility(View.GONE);

                        // scarico utente
                        Log.d(LOG_TAG, "richiedo utente strava");
                        // authCode and authState are empty in this branch, so the request relies
                        // only on the stored tokens.
                        TaskIntentService.startGetStravaUser(this, stravaAccount, authCode, authState);
                    } else {
                        // mostro il pulsante di login
                        loadingProgressBar.setVisibility(View.GONE);
                        loginButton.setVisibility(View.VISIBLE);
                        disconnectButton.setVisibility(View.GONE);
                        userDescTextView.setVisibility(View.GONE);
                        apiLogo.setVisibility(View.GONE);
                        infoTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    disconnectButton.setVisibility(View.GONE);
                    userDescTextView.setVisibility(View.GONE);
                    apiLogo.setVisibility(View.GONE);
                    infoTextView.setVisibility(View.GONE);

                    // se presente un autorization code, recupero le informazioni dell'account da Strava
                    Log.d(LOG_TAG, "completo autenticazione strava");
                    // The account is normally null here, because loadAuthState cleared it when it
                    // read the code and state.
                    TaskIntentService.startGetStravaUser(this, stravaAccount, authCode, authState);
                }

            } else {
                // impostazioni presenti, devo mostrare utilizzatore connesso
                String userInfo = getString(R.string.strava_connected_user, settings.getStravaAthleteName());

                Log.d(LOG_TAG, "imposto user desc a: " + userInfo);
                userDescTextView.setText(userInfo);

                loadingProgressBar.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                disconnectButton.setVisibility(View.VISIBLE);
                userDescTextView.setVisibility(View.VISIBLE);
                apiLogo.setVisibility(View.VISIBLE);
                infoTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receiver di broadcast.
     */
    private class StravaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("it.brivira.rungpstracker.NotifyStravaLogoutFinishedIntent")) {
                // ottengo risultato
                int result = intent.getIntExtra("Result", 0);

                // A missing Result extra reads as 0, which falls into the logout-error toast
                // below.
                Log.d(LOG_TAG, "esito logout: " + result);

                // svuoto dati logout
                if (result == 1) {
                    // On result 1 the in-memory account and auth values are cleared. With null
                    // tokens and no code, updateView shows the login button unless settings still
                    // holds an athlete name.
                    stravaAccount = null;
                    authCode = null;
                    authState = null;

                    updateView(false, false);
                } else if (result == 3) {
                    // forbidden
                    AppUtils.showToast(context, getString(R.string.strava_forbidden_error), Toast.LENGTH_LONG);
                } else
                    AppUtils.showToast(context, getString(R.string.strava_logout_error), Toast.LENGTH_LONG);
            } else if (action.equals("it.brivira.rungpstracker.NotifyGetStravaUserFinishedIntent")) {
                // ottengo risultato
                int result = intent.getIntExtra("Result", 0);

                // A missing Result extra reads as 0 and is handled as a connection failure.
                Log.d(LOG_TAG, "esito get user: " + result);

                // resetto i parametri
                authCode = null;
                // Code and state are cleared before reloading. authHandled stays true, so the
                // redirect is not parsed again and tokens come only from preferences.
                authState = null;

                loadAuthState();

                // Result 0 gives the error screen and the generic toast. Results 2 and 3 redraw
                // from the reloaded state and add the auth or forbidden toast. Any other value
                // redraws with no toast.
                updateView(false, result == 0);

                if (result == 2)
                    AppUtils.showToast(context, getString(R.string.strava_auth_error), Toast.LENGTH_LONG);
                else if (result == 3)
                    // forbidden
                    AppUtils.showToast(context, getString(R.string.strava_forbidden_error), Toast.LENGTH_LONG);
                else if (result == 0)
                    AppUtils.showToast(context, getString(R.string.strava_connect_generic_error), Toast.LENGTH_LONG);
            } else {
                Log.w(LOG_TAG, "action non gestita: " + action);
            }
        }
    }
}
