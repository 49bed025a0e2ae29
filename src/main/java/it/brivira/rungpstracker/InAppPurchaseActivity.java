/*
 * Lets the user buy the no-ads product through BillingHelper and shows whether it is already
 * owned. onCreate shows the progress panel, creates the helper and starts setup; a successful
 * setup calls queryInventory, whose listener hides the progress panel, records the purchase state
 * through settings.setNoAdsPurchase, and shows either the order details or the buy button with its
 * price. The button starts the purchase flow with request code 1015; the result comes back through
 * onActivityResult into the helper, then into purchaseListener, which shows progress again and
 * re-queries. onDestroy disposes the helper and nulls it, and both listeners and queryInventory
 * return early once it is null.
 */
package it.brivira.rungpstracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.exception.BillingHelper;
import it.brivira.rungpstracker.exception.BillingResult;
import it.brivira.rungpstracker.exception.Inventory;
import it.brivira.rungpstracker.exception.Purchase;
import it.brivira.rungpstracker.exception.SkuDetails;
import it.brivira.rungpstracker.model.TrackerUtils;
import it.brivira.rungpstracker.utils.AppUtils;

import java.util.ArrayList;

public class InAppPurchaseActivity extends BaseRunGpsActivity {

    private static final String LOG_TAG = InAppPurchaseActivity.class.getPackage().getName() +
            "." + InAppPurchaseActivity.class.getSimpleName();

    private BillingHelper billingHelper;

    /**
     * Purchase state 0 counts as purchased and is stored as 0. Any other state is stored as
     * received with the button left visible, and a missing purchase is stored as -1.
     */
    private BillingHelper.BillingInventoryListener inventoryListener = new BillingHelper.BillingInventoryListener() {
        @Override
        public void onInventoryQueried(BillingResult result, Inventory inventory) {
            //controllo iabHelper
            if (billingHelper == null) return;
            if (result.isFailure()) {
                Log.d(LOG_TAG, "errore query inventory");
                showMessage(getString(R.string.in_app_purchase_error), true);
                return;
            }
            //inventory recuperato
            Log.d(LOG_TAG, "query inventory OK");
            LinearLayout progress = (LinearLayout) findViewById(R.id.linearLayoutProgress);
            LinearLayout main = (LinearLayout) findViewById(R.id.linearLayoutMain);
            Button adsButton = (Button) findViewById(R.id.button_no_ads);
            TextView detailViewNoAds = (TextView) findViewById(R.id.textViewNoAdsDetails);
            if (progress != null) progress.setVisibility(View.GONE);
            if (main != null) main.setVisibility(View.VISIBLE);
            //no ads
            Purchase noadsPurchase = null;
            if (inventory.hasPurchase("myrunningapp.noads")) {
                noadsPurchase = inventory.getPurchase("myrunningapp.noads");
            }
            //controllo
            boolean purchased;
            if (noadsPurchase != null) {
                //no ads purchase
                Log.d(LOG_TAG, "no ads acquistato: " + noadsPurchase.toString());
                int pstate = noadsPurchase.getPurchaseState();
                if (pstate == 0) {
                    settings.setNoAdsPurchase(0, getApplicationContext(), false);
                    purchased = true;
                    String ordId = noadsPurchase.getOrderId();
                    // Falls back to the purchase token, marked with " (token)", and then to "---",
                    // so the details text always has an identifier to show.
                    if (TextUtils.isEmpty(ordId)) {
                        String token = noadsPurchase.getToken();
                        if (TextUtils.isEmpty(token)) {
                            ordId = "---";
                        } else {
                            ordId = token + " (token)";
                        }
                    }
                    if (detailViewNoAds != null) {
                        detailViewNoAds.setText(getString(R.string.in_app_purchase_details, ordId,
                                TrackerUtils.formatDateTimeLong(getApplicationContext(), noadsPurchase.getPurchaseTime())));
                    }
                } else {
                    settings.setNoAdsPurchase(noadsPurchase.getPurchaseState(), getApplicationContext(), false);
                    purchased = false;
                }
            } else {
                settings.setNoAdsPurchase(-1, getApplicationContext(), false);
                purchased = false;
            }
            if (purchased) {
                //già acquistato
                if (detailViewNoAds != null) detailViewNoAds.setVisibility(View.VISIBLE);
                if (adsButton != null) adsButton.setVisibility(View.GONE);
            } else {
                //non ancora acquistato
                if (adsButton != null) adsButton.setVisibility(View.VISIBLE);
                if (detailViewNoAds != null) detailViewNoAds.setVisibility(View.GONE);
                //dettagli
                if (inventory.hasDetails("myrunningapp.noads")) {
                    SkuDetails details = inventory.getSkuDetails("myrunningapp.noads");
                    Log.d(LOG_TAG, "dettagli noads: " + details.toString());
                    String price = details.getPrice();
                    if (adsButton != null)
                        adsButton.setText(getString(R.string.annually_subscription, price));
                } else {
                    Log.w(LOG_TAG, "no details per noads sku");
                }
            }
        }
    };

    /**
     * A successful purchase of the no-ads product stores state 0 right away. Success or failure,
     * the inventory is then queried again, so the screen is rebuilt from the inventory rather than
     * from this callback alone.
     */
    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            //controllo iabHelper
            if (billingHelper == null) return;
            if (result.isFailure()) {
                Log.d(LOG_TAG, "acquisto fallito!");
            } else {
                Log.d(LOG_TAG, "acquisto OK");
                //acquisto effettuato
                if (info != null && info.getSku().equals("myrunningapp.noads")) {
                    Log.d(LOG_TAG, "no ads acquistato!");
                    settings.setNoAdsPurchase(0, getApplicationContext(), false);
                }
            }
            //query dell'inventory per verificare i nuovi acquisti
            LinearLayout progress = (LinearLayout) findViewById(R.id.linearLayoutProgress);
            LinearLayout main = (LinearLayout) findViewById(R.id.linearLayoutMain);
            if (progress != null) progress.setVisibility(View.VISIBLE);
            if (main != null) main.setVisibility(View.GONE);
            // Passing false means that an exception while starting this query closes the activity
            // instead of showing the error dialog.
            queryInventory(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);
        //iniziale
        LinearLayout progress = (LinearLayout) findViewById(R.id.linearLayoutProgress);
        LinearLayout main = (LinearLayout) findViewById(R.id.linearLayoutMain);
        progress.setVisibility(View.VISIBLE);
        main.setVisibility(View.GONE);
        Button adsButton = (Button) findViewById(R.id.button_no_ads);
        adsButton.setText(getString(R.string.annually_subscription, "---"));
        //helper
        billingHelper = new BillingHelper(this, AppUtils.getEncodedKeyString());
        try {
            billingHelper.setDebugLogging(false);
            billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (result.isSuccess()) {
                        Log.d(LOG_TAG, "app billing inizializzato correttamente, chiedo inventory");
                        queryInventory(true);
                    } else {
                        Log.w(LOG_TAG, "errore inizializzazione in app billing");
                        showMessage(getString(R.string.in_app_purchase_error), true);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione inizializzazione iab helper");
            showMessage(getString(R.string.in_app_purchase_error), true);
        }
    }

    private void queryInventory(boolean firstCall) {
        if (billingHelper == null) {
            Log.w(LOG_TAG, "iab helper null, impossibile effettuare query inventory");
            return;
        }
        try {
            Log.d(LOG_TAG, "inizio query inventory");
            // Names the no-ads product so that the listener can read its price through hasDetails
            // and getSkuDetails.
            ArrayList<String> additionalSKuList = new ArrayList<String>();
            additionalSKuList.add("myrunningapp.noads");
            billingHelper.loadInventory(true, null, additionalSKuList, inventoryListener);
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione query inventory listener: " + e.getMessage());
            // On the first query, failure shows a closing error dialog; after a purchase, the
            // activity just finishes.
            if (firstCall) {
                showMessage(getString(R.string.in_app_purchase_error), true);
            } else {
                finish();
            }
        }
    }

    /**
     * Disposing and then nulling the helper makes any late billing callback return at its null
     * check instead of touching a disposed helper or a destroyed layout.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        try {
            if (billingHelper != null) {
                Log.d(LOG_TAG, "finalizzo in app billing");
                billingHelper.dispose();
                billingHelper = null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione finalizzazione in app billing: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult, requestCode: " + requestCode + " resultCode: " + resultCode);
        // 1015 must match the request code passed to launchPurchaseFlow; any other code goes to
        // default handling without involving the helper.
        if (requestCode != 1015) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Pass on the activity result to the helper for handling
            if (billingHelper == null) return;
            try {
                if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled by the helper, use the default handling
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "eccezione activity result: " + e.getMessage());
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Public with a single View parameter, the form used by a layout onClick attribute; no
     * listener is set in code. Exceptions are only logged, so a failed launch leaves the screen
     * unchanged.
     */
    public void onButtonNoAdsClicked(View v) {
        if (billingHelper == null) return;
        try {
            billingHelper.launchPurchaseFlow(this, "myrunningapp.noads", 1015,
                    purchaseListener, "---");
        } catch (Exception e) {
            Log.w(LOG_TAG, "eccezione avvio acquisto: " + e.getMessage());
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. With close set, OK also finishes
     * the activity; this is how every billing error ends the screen.
     */
    private void showMessage(String message, final boolean close) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        if (close) {
            dialogBuilder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        finish();
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "eccezione chiusura activity: " + e.getMessage());
                    }
                }
            });
        } else {
            dialogBuilder.setNeutralButton(getString(R.string.ok), null);
        }
        Log.d(LOG_TAG, "mostro messaggio: " + message);
        dialogBuilder.show();
    }
}
