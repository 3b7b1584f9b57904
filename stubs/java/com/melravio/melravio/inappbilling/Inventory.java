/*
 * Stand-in for the Google Play in-app billing helper classes (not served here): Inventory, the
 * answer to an inventory query.
 * The stand-in store has no product listings and no purchases, so every inventory is empty:
 * the app then shows the prices from its own database.
 */
package com.melravio.melravio.inappbilling;

public class Inventory {

    Inventory() {
    }

    public boolean hasDetails(String sku) {
        return false;
    }

    /** Null, as for any SKU without details. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
