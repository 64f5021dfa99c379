// Stand-in for the Play Billing client: a store that answers unpaid; only a test's own call lists products or pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The store's catalogue (product id to formatted price) and the purchases it holds until consumed. */
    private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private static final List<Purchase> purchases = new ArrayList<Purchase>();
    private static boolean nextFlowPaid;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** A test's call: lists a one-time product in the store's catalogue. */
    public static synchronized void listProduct(String productId, String formattedPrice) {
        catalogue.put(productId, formattedPrice);
    }

    /** A test's call: the user pays in the next billing flow. */
    public static synchronized void payNextFlow() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored in this stub; the library records that pending purchases are supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener here, while the library's build throws
         * IllegalArgumentException when no listener is set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once in this stub: isReady is true before the setup callback, and setup always
     * reports OK. In the library the connection to Google Play is asynchronous and can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(result);
            }
        });
    }

    /**
     * Only clears ready in this stub, so a later startConnection connects this client again; the
     * library's client cannot be reused after endConnection.
     */
    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> found = new ArrayList<Purchase>();
        final BillingResult result = connection();
        synchronized (BillingClient.class) {
            if (ready && ProductType.INAPP.equals(params.productType)) {
                found.addAll(purchases);
            }
        }
        mainHandler.post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        final BillingResult result = connection();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                String price = catalogue.get(product.productId);
                if (ready && price != null && ProductType.INAPP.equals(product.productType)) {
                    found.add(new ProductDetails(product.productId, price));
                }
            }
        }
        mainHandler.post(new Runnable() {
            public void run() {
                responseListener.onProductDetailsResponse(result, found);
            }
        });
    }

    /**
     * Launching answers at once; the outcome reaches the PurchasesUpdatedListener later: the
     * purchase when paid, USER_CANCELED when not, ITEM_ALREADY_OWNED while an earlier one is
     * unconsumed.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown here, and the outcome rests only on the catalogue, the held
        // purchases and payNextFlow. The library shows Google Play's purchase UI to the user
        // instead.
        if (!ready) {
            return connection();
        }
        if (params.productDetailsParamsList == null || params.productDetailsParamsList.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "no product");
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final BillingResult outcome;
        final List<Purchase> bought = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            if (!catalogue.containsKey(productId)) {
                outcome = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "not in the catalogue");
            } else if (findByProduct(productId) != null) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned");
            } else if (!nextFlowPaid) {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "not paid");
            } else {
                nextFlowPaid = false;
                Purchase purchase = newPurchase(productId);
                purchases.add(purchase);
                bought.add(purchase);
                outcome = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(outcome, bought.isEmpty() ? null : bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = findByToken(params.purchaseToken);
            if (purchase != null && ready) {
                purchases.remove(purchase);
            }
            result = answerFor(purchase);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            Purchase purchase = findByToken(params.purchaseToken);
            if (purchase != null && ready) {
                purchase.acknowledged = true;
            }
            result = answerFor(purchase);
        }
        mainHandler.post(new Runnable() {
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** The store's signing key is not to be had, so no purchase here is signed. */
    private Purchase newPurchase(String productId) {
        try {
            JSONObject json = new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString());
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private BillingResult connection() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private BillingResult answerFor(Purchase purchase) {
        if (!ready || purchase != null) {
            return connection();
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no such purchase");
    }

    private static Purchase findByToken(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static Purchase findByProduct(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }
}
