/*
 * Callbacks through which BillingClientLifecycle reports setup, disconnection, product queries,
 * purchases and consumption; OnConsumeSucess receives the consumed purchase token.
 */
package com.brarotra.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingClientLifeListener {
    void OnBillingSetupFinished(boolean succeed);
    void onBillingServiceDisconnected();
    void OnQuerySkuFeatureNotSupported(String err);
    void OnQuerySkuSucess(List<ProductDetails> skuDetailsList);
    void OnPurchaseSucess(List<Purchase> purchases);
    void OnPurchaseFailed(String err);
    void OnConsumeSucess(String itemID);
}
