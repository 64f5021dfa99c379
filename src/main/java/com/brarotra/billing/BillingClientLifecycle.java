/*
 * Wraps a single Play Billing client behind a process-wide singleton. The instance is the client's
 * own listener for connection, purchase, product-detail and consume callbacks, and it forwards
 * outcomes to one BillingClientLifeListener. SetListener and then create must be called before
 * anything else, because the callbacks dereference billingListener and every other method uses
 * billingClient. The usual path is create, then onBillingSetupFinished, then queryPurchases, which
 * reports owned purchases. Buying runs through querySkuDetails, whose response fills
 * skusWithSkuDetails, then Purchase, which looks up that cache; results arrive in
 * onPurchasesUpdated and, after ConsumePurchase, in onConsumeResponse.
 */
package com.brarotra.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingClientLifecycle implements
        PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, ConsumeResponseListener
        {

    private static final String TAG = "BillingLifecycle";



    public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<List<Purchase>>();
    /**
     * Unlike the other properties in this class that contain SKUs, this property contains SKUs with SkuDetails info.
     * It is a map of SKUs to SkuDetails containing additional information about an item (such as price and title).
     */
    public MutableLiveData<Map<String, ProductDetails>> skusWithSkuDetails = new MutableLiveData<Map<String, ProductDetails>>();
    private List<String> waitingSearchSkus;

    private BillingClient billingClient;


    /**
     * volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile BillingClientLifecycle INSTANCE;
    private Application app;

    private BillingClientLifeListener billingListener;

    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    /**
     * The Application argument is used only by the call that creates the instance; later calls
     * ignore it and return the existing one.
     */
    public static  BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null)
                    INSTANCE = new BillingClientLifecycle(app);
            }
        }
        return INSTANCE;
    }

    public void SetListener(BillingClientLifeListener listener){
        billingListener = listener;
    }

    /**
     * Returns true only after create has built a client and its connection is currently ready.
     */
    public boolean IsBillReady(){
        if (billingClient != null)
        {
            if (billingClient.isReady()) {
                return true;
            }
        }
        return false;
    }

    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // Ends the connection but keeps the client reference; create builds a brand-new client on
        // each call.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    public void create() {
        // setListener(this) routes every purchase update from the billing UI to onPurchasesUpdated
        // on this instance.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");

            // Connection outcomes come back asynchronously through onBillingSetupFinished or
            // onBillingServiceDisconnected on this instance.
            billingClient.startConnection(this);
        }
    }

    /**
     * 货币安装结束
     * @param billingResult
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);

        // The listener hears the setup outcome before queryPurchases starts, so it always sees
        // readiness before any purchases reported from that query.
        billingListener.OnBillingSetupFinished(response == BillingClient.BillingResponseCode.OK);
        if (response == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready; query existing purchases.
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnect is attempted here; the listener is only informed.
        billingListener.onBillingServiceDisconnected();
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                if (skuDetailsList == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    // A successful response with a null list replaces the cache with an empty map
                    // and does not notify the listener. After that, Purchase returns -100 for any
                    // sku.
                    skusWithSkuDetails.postValue(Collections.<String, ProductDetails>emptyMap());
                } else {
                    // The map is keyed by product id, and a repeated id keeps its last entry; for
                    // example, details for "coin_100" and "gem_5" become {coin_100→…, gem_5→…}.
                    Map<String, ProductDetails> newSkusDetailList = new HashMap<>();
                    for (ProductDetails details : skuDetailsList) {
                        newSkusDetailList.put(details.getProductId(), details);
                    }
                    // The whole cache is replaced rather than merged. postValue applies the map
                    // later on the main thread, so a Purchase call made right afterwards can still
                    // read the previous map.
                    skusWithSkuDetails.postValue(newSkusDetailList);
                    Log.i(TAG, "onSkuDetailsResponse: count " + newSkusDetailList.size());
                    billingListener.OnQuerySkuSucess( skuDetailsList);
                }
                break;
            // These failures are only logged and the listener gets no callback; among the failure
            // codes, only FEATURE_NOT_SUPPORTED reaches the listener.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                billingListener.OnQuerySkuFeatureNotSupported("Please update your google play store to latest version.");
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
        }
    }

    /**
     *
     * Fetch new entitlements from Play by querying purchases for the user.
     *
     */
    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        // Only in-app products are queried. The returned list goes to processPurchases whatever
        // the result code, so even an empty list reaches OnPurchaseSucess.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                        processPurchases(purchases);
                    }
                }
        );
    }
    //
    //  PurchasesUpdatedListener implementation
    //
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated:" + response + " msg: " + debugMessage);
        // OK hands the list to processPurchases. The three listed failures reach OnPurchaseFailed
        // with a message, and any other code, such as ERROR or SERVICE_UNAVAILABLE, is only
        // logged.
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                // Both branches pass the list on unchanged; a null list ends in processPurchases
                // without any listener call.
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                billingListener.OnPurchaseFailed("User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                billingListener.OnPurchaseFailed("The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                billingListener.OnPurchaseFailed("Developer error");
                break;
        }
    }
    //
    //  Internal implementation
    //
    /**
     * Logs the purchases and reports them to the listener.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if(purchasesList!=null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        }else{
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // isUnchangedPurchaseList returns false for any input, so this check never stops
        // processing.
        if (isUnchangedPurchaseList(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        if (purchasesList != null) {
            // Purchases are reported as they are, without acknowledging or consuming them; that
            // happens only through acknowledgePurchase or ConsumePurchase.
            logAcknowledgementStatus(purchasesList);
            billingListener.OnPurchaseSucess(purchasesList);
        }

    }
    /** Logs the number of acknowledged purchases and unacknowledged purchases. */
    private  void logAcknowledgementStatus(List<Purchase> purchasesList) {
        // Counts only; for example, three purchases with one acknowledged log acknowledged=1
        // unacknowledged=2.
        int unacknowledgedPurchases = 0;
        int acknowledgedPurchases = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                acknowledgedPurchases++;
            } else {
                unacknowledgedPurchases++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + acknowledgedPurchases +
                " unacknowledged=" + unacknowledgedPurchases);
    }

    /**
     * Returns false for every list, null included.
     */
    private boolean isUnchangedPurchaseList(List<Purchase> purchasesList) {
        return false;
    }
    //
    //  Query SkuDetails
    //
    public void querySkuDetails(List<String>  skuList) {
        // A null list returns before any query. Each id becomes an INAPP product, and the answer
        // arrives in onProductDetailsResponse, which replaces the whole cache. Querying ["a","b"]
        // and then ["c"] therefore leaves only the details for "c" available to Purchase.
        Log.d(TAG, "querySkuDetails");
        if(skuList==null){
            return;
        }
        List<QueryProductDetailsParams.Product> list = new LinkedList<>();
        for (int i = 0; i < skuList.size(); i++) {
            String id = skuList.get(i);
            list.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }
        // Returns before building params when the input list was empty.
        if(list.size()<=0){
            return;
        }


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(list)
                        .build();

        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }
    //
    //  Launching the billing flow
    //
    public int Purchase(Activity activity, final String sku) {
        // The sku must have been part of the most recent successful product-details response.
        // Otherwise the method returns -100 instead of a billing response code and no flow is
        // launched.
        ProductDetails skuDetails = null;
        if (skusWithSkuDetails.getValue() != null) {
            skuDetails = skusWithSkuDetails.getValue().get(sku);
        }
        if (skuDetails == null) {
            Log.e("Billing", "Could not find SkuDetails to make purchase.");
            return -100;
        }


        List<BillingFlowParams.ProductDetailsParams> list = new LinkedList<>();
        // Each flow covers exactly one product.
        list.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(skuDetails)
                .build());
        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(list)
                        .build();
        return launchBillingFlow(activity, purchaseParams);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + response + " " + debugMessage);
        // OK only means the purchase screen was launched; whether anything was bought arrives
        // later in onPurchasesUpdated.
        return response;
    }

    /**
     * Acknowledge a purchase.
     *
     * @param purchaseToken Token provided by PurchasesResult.
     */
    public  void acknowledgePurchase(@NonNull String purchaseToken) {
        // The acknowledgement outcome is only logged; the listener is never told whether it
        // succeeded.
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() +
                        " " + billingResult.getDebugMessage()
                );
            }
        };
        billingClient.acknowledgePurchase(params, listener);
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
        // Only a successful consume reaches the listener, passing the purchase token; failed
        // consumes produce no callback.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
               billingListener.OnConsumeSucess(purchaseToken);
        }
    }

    /**
     * Consumes asynchronously by the purchase's token, which allows the same in-app product to be
     * bought again; the outcome comes to onConsumeResponse on this instance.
     */
    public void ConsumePurchase(Purchase purchase){
       ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
               billingClient.consumeAsync(consumeParams,this);
    }

}
