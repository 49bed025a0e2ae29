package it.brivira.rungpstracker.exception;

/**
 * An owned product as the store reports it.
 */
public class Purchase {

    private final String sku;
    private final String orderId;
    private final String token;
    private final long purchaseTime;
    private final int purchaseState;

    public Purchase(String sku, String orderId, String token, long purchaseTime, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: sku " + sku + " order " + orderId + " state " + purchaseState;
    }
}
