package it.brivira.rungpstracker.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper. The Play billing service is not on this host: setup succeeds, the
 * inventory holds no purchase and no product details, and a purchase flow ends unpaid with
 * "billing unavailable". Nothing here makes a product owned.
 */
public class BillingHelper {

    private static final String TAG = "it.brivira.rungpstracker.exception.BillingHelper";

    /** Response code of a purchase the store cannot take. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface BillingInventoryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    /**
     * The store's record of this user's purchases. The Play store is not on this host and nothing
     * in the app adds to it, so it stays empty; only a test, from this package, may add a purchase.
     */
    static final List<Purchase> storePurchases = new ArrayList<>();

    private final Context context;
    private boolean debugLogging = false;
    private boolean setupDone = false;
    private boolean disposed = false;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(BillingSetupListener listener) {
        checkNotDisposed();
        setupDone = true;
        if (debugLogging) Log.d(TAG, "billing setup done");
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(BillingResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    /**
     * Answers with the purchases the store reports (storePurchases), which here are none.
     */
    public void loadInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                              BillingInventoryListener listener) {
        checkSetupDone("loadInventory");
        Inventory inventory = new Inventory();
        for (Purchase purchase : storePurchases) {
            inventory.addPurchase(purchase);
        }
        if (listener != null) {
            listener.onInventoryQueried(new BillingResult(BillingResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                    inventory);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) {
        checkSetupDone("launchPurchaseFlow");
        Log.w(TAG, "billing unavailable, purchase of " + sku + " not started");
        if (listener != null) {
            listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable"), null);
        }
    }

    /**
     * No purchase flow ever starts an activity here, so no result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!setupDone) throw new IllegalStateException("BillingHelper is not set up. Can't perform operation: " + operation);
    }
}
