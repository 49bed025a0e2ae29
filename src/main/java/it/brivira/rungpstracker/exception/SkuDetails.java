/*
 * Immutable pair of a product code and its price text. Only the price can be read back, and
 * toString joins both after a label.
 */
package it.brivira.rungpstracker.exception;

/**
 * A product's store listing.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + sku + " " + price;
    }
}
