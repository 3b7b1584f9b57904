/*
 * Stand-in for the Google Play in-app billing helper classes (not served here): SkuDetails, a
 * product's store listing. The stand-in store lists no products, so it never makes one.
 */
package com.melravio.melravio.inappbilling;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    /** The formatted price, currency included. */
    public String getPrice() {
        return mPrice;
    }
}
