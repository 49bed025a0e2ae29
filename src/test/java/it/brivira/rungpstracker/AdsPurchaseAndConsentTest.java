/*
 * Robolectric tests of the no-ads purchase and of the ad-consent screen. Before each test, the
 * real RunGpsService's binder is registered for binding. PlayStoreRecord is seeded with
 * own(product, state) and wiped after each test. With no purchase, the buy button stays and
 * AppState reads -1. State 0 hides the button, shows the details and turns the banner off. State 1
 * keeps both the offer and the banner. The consent test checks the stored status in the consent
 * SDK and in AppState, and checks that another screen copies it back.
 */
package it.brivira.rungpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.brivira.rungpstracker.exception.PlayStoreRecord;

/** The no-ads purchase gates the ad banner; the privacy screen records the ad consent. */
@RunWith(RobolectricTestRunner.class)
public class AdsPurchaseAndConsentTest {

    @Before
    public void bindRunGpsService() {
        // The application and the service are both created fresh for each test.
        Application app = RuntimeEnvironment.getApplication();
        RunGpsService service = Robolectric.buildService(RunGpsService.class).create().get();
        // Any bindService call for this component now receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RunGpsService.class), service.onBind(new Intent(app, RunGpsService.class)));
    }

    @After
    public void storeForgetsPurchases() {
        // Runs after every test, so a purchase seeded by one test never reaches the next.
        PlayStoreRecord.clear();
    }

    @Test
    public void unpaidTheProductIsOfferedAndAdsStayOn() throws Exception {
        InAppPurchaseActivity shop = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.button_no_ads).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.textViewNoAdsDetails).getVisibility());

        // Buying ends unpaid here: the product is still offered and the banner still shows.
        shop.findViewById(R.id.button_no_ads).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.button_no_ads).getVisibility());
        // With nothing owned, the purchase state that AppState holds is -1.
        assertEquals(-1, AppState.getInstance().getNoAdsPurchase());
        assertTrue(bannerShown());
    }

    @Test
    public void paidTheAdsGoOff() throws Exception {
        // Owning the product in state 0 is what removes the offer and the banner.
        PlayStoreRecord.own("myrunningapp.noads", 0);
        InAppPurchaseActivity shop = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        assertEquals(View.GONE, shop.findViewById(R.id.button_no_ads).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.textViewNoAdsDetails).getVisibility());
        assertFalse(bannerShown());
    }

    @Test
    public void onlyACompletedPurchaseRemovesTheAds() throws Exception {
        // State 1 is copied into AppState as-is, yet the offer and the banner both remain.
        PlayStoreRecord.own("myrunningapp.noads", 1);
        InAppPurchaseActivity shop = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.button_no_ads).getVisibility());
        assertEquals(1, AppState.getInstance().getNoAdsPurchase());
        assertTrue(bannerShown());
    }

    @Test
    public void nonPersonalizedConsentIsStoredAndReadBack() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // The switch is read only after the page load has been completed by hand.
        SwitchCompat personalized = loaded(privacy);
        assertFalse(personalized.isChecked());
        // The switch starts unchecked and is left that way, so OK records the non-personalized
        // choice.
        personalized.setChecked(false);
        privacy.findViewById(R.id.cookie_ok).performClick();

        assertEquals(ConsentStatus.NON_PERSONALIZED,
                ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).getConsentStatus());
        assertFalse(AppState.getInstance().isPersonalizedAdsAllowed());
        // A newly built privacy screen reads the stored status, so its switch is still off.
        assertFalse(loaded(Robolectric.buildActivity(PrivacyActivity.class).setup().get()).isChecked());

        // The partners screen reads the stored consent back into the app's setting.
        AppState.getInstance().setPersonalizedAds(true);
        Robolectric.buildActivity(PartnersListActivity.class).setup();
        // Idling the main looper runs the work the partners screen posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppState.getInstance().isPersonalizedAdsAllowed());
    }

    private static SwitchCompat loaded(PrivacyActivity privacy) {
        WebView page = privacy.findViewById(R.id.webView);
        // The shadow's web view client is sent onPageFinished with a null URL, standing for the
        // page having loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        return privacy.findViewById(R.id.switchCustomizedAds);
    }

    /** Whether a screen with a banner shows it, once the service has started the ads SDK. */
    private static boolean bannerShown() throws InterruptedException {
        // Polls up to 250 times with a 20 ms pause, about 5 s, for the ads init state to become 2.
        // After that it checks anyway instead of failing.
        for (int i = 0; i < 250 && AppState.getInstance().getAdsInitState() != 2; i++) {
            Thread.sleep(20);
        }
        // A new screen is built on each call, so the banner reflects the current purchase and init
        // state.
        ManageAntPlusActivity screen = Robolectric.buildActivity(ManageAntPlusActivity.class).setup().get();
        return screen.findViewById(R.id.adView).getVisibility() == View.VISIBLE;
    }
}
