package it.brivira.rungpstracker.exception;

/** Test-only: what the Play store would report as bought by this user (the app never owns a product). */
public final class PlayStoreRecord {

    /** purchaseState: 0 completed, 1 cancelled, 2 refunded. */
    public static void own(String sku, int purchaseState) {
        BillingHelper.storePurchases.add(new Purchase(sku, "GPA.1234-5678", "token", 1700000000000L, purchaseState));
    }

    public static void clear() {
        BillingHelper.storePurchases.clear();
    }
}
