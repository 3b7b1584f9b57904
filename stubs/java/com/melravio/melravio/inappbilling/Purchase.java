/*
 * Stand-in for the Google Play in-app billing helper classes (not served here): Purchase, one
 * completed order. The stand-in store never completes a purchase, so it never makes one.
 */
package com.melravio.melravio.inappbilling;

public class Purchase {

    private final String mOrderId;
    private final String mSku;

    Purchase(String orderId, String sku) {
        mOrderId = orderId;
        mSku = sku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }
}
