/*
 * Finds the first purchase whose product list contains the given sku, returning null for a null
 * list or no match; deviceHasGooglePlaySubscription is true exactly when such a purchase exists.
 */
package com.brarotra.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public  class BillingUtilities {
    public static Purchase getPurchaseForSku(List<Purchase> purchases, String sku) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    public static boolean deviceHasGooglePlaySubscription(List<Purchase> purchases, String sku) {
        Purchase p = getPurchaseForSku(purchases, sku);
        return p != null;
    }
}
