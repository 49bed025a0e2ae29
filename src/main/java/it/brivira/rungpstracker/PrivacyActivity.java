/*
 * Shows the bundled privacy text from a raw HTML resource in a WebView and lets the user choose
 * between personalized and non-personalized ads. The choice controls stay hidden until the page
 * finishes loading. setLoadingState(false) then reveals them and presets the switch from the
 * consent SDK status. Pressing the confirm button writes the switch value to both the consent SDK
 * and the app settings, then closes; a page load error also closes the activity.
 */
package it.brivira.rungpstracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import it.brivira.rungpstracker.utils.AppUtils;

public class PrivacyActivity extends BaseRunGpsActivity {
    private static final String TAG = PrivacyActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        serviceBound = true;

        // Hides the controls first, so the switch is preset only when onPageFinished calls
        // setLoadingState(false).
        setLoadingState(true);
        WebView wv;
        wv = (WebView) findViewById(R.id.webView);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "fine caricamento pagina privacy");
                setLoadingState(false);
            }

            @Override
            public void onReceivedError(WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                Log.w(TAG, "errore caricamento pagina privacy, error code: " + errorCode + " description: " + description);
                // A load error closes the screen without recording any choice.
                finish();
            }
        });
        // The HTML is read as text from the raw privacy resource and loaded as UTF-8 with no base
        // URL, so it does not depend on the network.
        wv.loadDataWithBaseURL(null, AppUtils.readRawResourceText(R.raw.privacy, this), "text/html", "UTF-8", null);
    }

    public void onGotIt(View view) {
        Log.d(TAG, "got it clicked");

        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switchCustomizedAds);

        // Records the choice in both places so the SDK consent status and the app setting agree.
        if (switchCompat.isChecked()) {
            ConsentInformation.getInstance(view.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
            settings.setPersonalizedAds(true);

        } else {
            ConsentInformation.getInstance(view.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            settings.setPersonalizedAds(false);
        }

        finish();
    }

    public void onListPartners(View view) {
        Log.d(TAG, "list partners clicked");

        // Opens the provider list, which also refreshes the stored ads setting from the SDK's
        // consent status.
        startActivity(new Intent(view.getContext(), PartnersListActivity.class));
    }

    public void onAppPrivacy(View view) {
        Log.d(TAG, "app privacy clicked");
        try {
            // A failure to open the link is only logged, and the privacy screen stays open.
            AppUtils.openUrl(this, getString(R.string.app_url_privacy));

        } catch (Exception ex) {
            Log.w(TAG, "eccezione open app web site privacy url: " + ex.getMessage());
        }
    }

    /**
     * true shows only the progress bar. false hides it, shows the four controls and presets the
     * switch.
     */
    private void setLoadingState(boolean showLoading) {
        ProgressBar loadingView = (ProgressBar) findViewById(R.id.loadingAnimation);
        SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.switchCustomizedAds);
        TextView listPartnersButton = (TextView) findViewById(R.id.textViewListPartners);
        TextView privacyButton = (TextView) findViewById(R.id.textViewPrivacy);
        Button gotItButton = (Button) findViewById(R.id.cookie_ok);

        if (showLoading) {
            loadingView.setVisibility(View.VISIBLE);
            switchCompat.setVisibility(View.GONE);
            listPartnersButton.setVisibility(View.GONE);
            gotItButton.setVisibility(View.GONE);
            privacyButton.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            switchCompat.setVisibility(View.VISIBLE);
            listPartnersButton.setVisibility(View.VISIBLE);
            privacyButton.setVisibility(View.VISIBLE);
            gotItButton.setVisibility(View.VISIBLE);
            ConsentStatus current = ConsentInformation.getInstance(this).getConsentStatus();

            // PERSONALIZED shows the switch on; UNKNOWN shows it on only outside the EEA.
            // Pressing the button without touching it then records the choice shown.
            boolean isPersonalized = current.equals(ConsentStatus.PERSONALIZED)
                    || (current.equals(ConsentStatus.UNKNOWN)
                    && !ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown());
            switchCompat.setChecked(isPersonalized);
        }
    }
}
