/*
 * Connects a Unity game to Google Play Billing and the advertising id service, and reports results
 * to Unity as JSON strings sent to the game object and method registered through initSDK or
 * changeUnityListener. Unity calls the static entry points (initProductList, pay, consumeProduct,
 * quit, OnResume). Most of them hop onto the UI thread and drive one shared
 * BillingClientLifecycle, which calls back into the singleton through the listener methods.
 * Completed purchases are kept in a static map keyed by product id and sent to Unity as receipt
 * and signature. They leave the map only after a consume succeeds.
 */
package com.brarotra;

import android.os.AsyncTask;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brarotra.billing.BillingClientLifeListener;
import com.brarotra.billing.BillingClientLifecycle;
import com.brarotra.device.DebugUtil;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance exists to act as the billing listener; all state is static, so the listener
 * callbacks and the static entry points read and write the same fields.
 */
public class GoogleBridge implements BillingClientLifeListener {
    private static volatile GoogleBridge INSTANCE = null;

    private static final String TAG = "JavaDebug: GoogleBridge";

    /**
     * Set by OnBillingSetupFinished and cleared on disconnect or quit; while it is false, pay
     * replies with -100 instead of starting a purchase.
     */
    private static boolean billingSupported;
    private static BillingClientLifecycle billingClientLifecycle;
    /**
     * Receiver names for UnitySendMessage; until initSDK or changeUnityListener sets them,
     * sendReferSource holds back the referral message.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    /**
     * Comma-separated product ids remembered by initProductList, so the price query can run once
     * the asynchronous billing setup finishes.
     */
    private static String waitingProductList;
    /**
     * Kept so that a referral set before the Unity receiver is known can still be delivered later.
     */
    private static String referSource;

    /**
     * Maps each product id to the purchase that contains it; a purchase listing two products is
     * stored under both keys, and removal drops every key of that purchase.
     */
    private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock allows only one instance to be created when two threads race.
     */
    public static GoogleBridge getInstance() {
        if (INSTANCE == null) {
            synchronized (GoogleBridge.class) {
                if (INSTANCE == null)
                    INSTANCE = new GoogleBridge();
            }
        }
        return INSTANCE;
    }

    /**
     * Stores the receiver names before building the reply, because every later send uses them; the
     * reply then looks like {"act":1,"err":1,"supportGP":true}.
     */
    public static void initSDK(String u3DNotifyClassName, String u3DNotifyMethodName) {
        DebugUtil.LogDebug(TAG, "initSDK=> u3DNotifyClassName: " + u3DNotifyClassName + " u3DNotifyMethodName: "
                + u3DNotifyMethodName);
        //更换Unity监听
        changeUnityListener(u3DNotifyClassName, u3DNotifyMethodName);

        // callback result function
        JSONObject jsonObj = new JSONObject();
        try {
            //切入点
            jsonObj.put(CommonDefine.action, CommonDefine.Action_init);
            //错误stat 1:completed -100:not supported -200:unknown
            jsonObj.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
            //扩展数据 json
            boolean supportGoogle = GoogleConnector.instance.isGooglePlayAvailable();
            jsonObj.put(CommonDefine.supportGP, supportGoogle);
            // fetch the advertising id
            if (supportGoogle) {
                // The advertising id comes later as a separate act 102 message, since the lookup
                // finishes on a background thread.
                getGoogleAdID();
            }

            unity3dSendMessage(jsonObj.toString());

        } catch (JSONException e) {
        }

    }

    /**
     * Setting the receiver re-sends any stored referral, so each change of listener also delivers
     * the referral to the new receiver.
     */
    public static void changeUnityListener(String u3DNotifyClassName, String u3DNotifyMethodName) {
        DebugUtil.LogDebug(TAG, "changeUnityListener=> u3DNotifyClassName" + u3DNotifyClassName + " u3DNotifyMethodName" + u3DNotifyMethodName);
        U3DNotifyClass = u3DNotifyClassName;
        U3DNotifyMethod = u3DNotifyMethodName;
        sendReferSource();
    }

    public static void setReferSource(String source){
        DebugUtil.LogDebug(TAG, "setReferSource=> source" + source);
        referSource = source;
        sendReferSource();
    }

    /**
     * Sends only once both the referral and the receiver are known; whichever of setReferSource or
     * changeUnityListener is called second triggers delivery.
     */
    private static void sendReferSource(){
        DebugUtil.LogDebug(TAG, "setReferSource()");
        if(referSource == null || U3DNotifyClass == null){
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(CommonDefine.action, CommonDefine.Action_Refer);
            jsonObj.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
            jsonObj.put(CommonDefine.extData, referSource);
            unity3dSendMessage(jsonObj.toString());

        } catch (JSONException e) {
        }

    }

    /**
     * Lifecycle hook: with a ready client it queries purchases again; otherwise it builds the
     * client if needed and starts connecting it.
     */
    public static void OnResume(){
        DebugUtil.LogDebug(TAG, "OnResume()");
        if (billingClientLifecycle != null
                && billingClientLifecycle.IsBillReady()) {
            // check purchases
            billingClientLifecycle.queryPurchases();
        }else{
            // InitBillingClientLifecycle has to run first, because create is called on the shared
            // field, which is null on the first resume.
            InitBillingClientLifecycle();
            billingClientLifecycle.create();
        }
    }

    // /////////////// BillingClientLifecycleListener implements
    @Override
    public void OnBillingSetupFinished(boolean success) {
        DebugUtil.LogDebug(TAG, "OnBillingSetupFinished() success:"+success);
        // After a successful setup, the list remembered by initProductList gets its prices
        // queried; if no list was given, the query runs with an empty id list.
        billingSupported = success;
        if (billingSupported) {
            syncProductPrice(waitingProductList);
        }

    }

    @Override
    public void onBillingServiceDisconnected() {
        DebugUtil.LogDebug(TAG, "onBillingServiceDisconnected()");
        billingSupported = false;
    }

    @Override
    public void OnQuerySkuSucess(List<ProductDetails> skuDetailsList) {
        DebugUtil.LogDebug(TAG, "OnQuerySkuSucess()");
        // Each product becomes {"sku":id,"pri":formatted price}. An exception while reading a
        // product ends the loop: products already added are still sent and the rest are dropped.
        // An empty array sends nothing at all.
        JSONArray sku_array = new JSONArray();
        try {
            // each product's details
            Iterator<ProductDetails> it = skuDetailsList.iterator();
            while (it.hasNext()) {
                ProductDetails skuDetails = it.next();

                JSONObject product = new JSONObject();
                product.put(CommonDefine.productSKU, skuDetails.getProductId());
                product.put(CommonDefine.productPrice, skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                sku_array.put(product);
            }
        } catch (Exception e) {
        }

        // callback result function
        if (sku_array.length() > 0) {
            //success
            JSONObject jsonObj = new JSONObject();
            try {
                //切入点
                jsonObj.put(CommonDefine.action, CommonDefine.Action_product);
                //错误stat 1:completed -100:not supported -200:unknown
                jsonObj.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                //扩展数据 json
                jsonObj.put(CommonDefine.products, sku_array);

                unity3dSendMessage(jsonObj.toString());

            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void OnQuerySkuFeatureNotSupported(String extJson) {
        // Reported as act 104 with err -100, with the lifecycle's extra JSON passed on unchanged
        // under "ext".
        DebugUtil.LogErr(TAG, "Feature Not Supported");
        JSONObject jsonObj = new JSONObject();
        try {
            //切入点
            jsonObj.put(CommonDefine.action, CommonDefine.Action_FeatureNotSupport);
            //错误stat
            jsonObj.put(CommonDefine.error, CommonDefine.ERROR_NOT_SUPPORT);
            //扩展数据 json
            jsonObj.put(CommonDefine.extData, extJson);

            unity3dSendMessage(jsonObj.toString());

        } catch (JSONException e) {
        }
    }

    @Override
    public void OnPurchaseFailed(String extJson) {
        // A failed purchase reaches Unity as act 4 with err -200, the same action as a receipt, so
        // Unity has to read "err" to tell them apart.
        DebugUtil.LogDebug(TAG, "OnPurchaseFailed()");
        JSONObject jsonObj = new JSONObject();
        try {
            //切入点
            jsonObj.put(CommonDefine.action, CommonDefine.Action_pay);
            //错误stat
            jsonObj.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
            //扩展数据 json
            jsonObj.put(CommonDefine.extData, extJson);

            unity3dSendMessage(jsonObj.toString());

        } catch (JSONException e) {
        }
    }

    @Override
    public void OnPurchaseSucess(List<Purchase> purchaseList) {
        DebugUtil.LogDebug(TAG, "OnPurchaseSucess()");
        // Every purchase is stored before any is sent, and consumeAll then resends the whole map,
        // including earlier purchases that are not yet consumed.
        for (Purchase purchase : purchaseList) {
            addPurchase(purchase);
        }
        consumeAll();
    }

    @Override
    public void OnConsumeSucess(String token) {
        DebugUtil.LogDebug(TAG, "OnConsumeSucess() token"+token);
        // The token is mapped back to the stored purchase so that all of its product keys are
        // removed; an unknown token yields null, which removePurchase ignores.
        removePurchase(GetPurchase(token));
    }

    private Purchase GetPurchase(String token) {
        DebugUtil.LogDebug(TAG, "GetPurchase=> token" + token);
        Iterator<Map.Entry<String, Purchase>> it = purchases.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Purchase> pair = it.next();

            String purchaseToken = pair.getValue().getPurchaseToken();
            // The reference check covers the case where both tokens are null; otherwise equals
            // compares the text.
            if (purchaseToken == token || (purchaseToken != null && purchaseToken.equals(token))) {
                return pair.getValue();
            }
        }
        return null;
    }

    // /////////////// BillingClientLifecycle
    private static void syncProductPrice(final String productlist) {
        DebugUtil.LogDebug(TAG, "syncProductPrice=> productlist" + ((productlist == null) ? "null" : productlist));
        // billingSupported is checked inside the UI-thread task, so its value at run time decides
        // whether the query happens.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (billingSupported) {
                    // query sku
                    List<String> skuList = new LinkedList<String>();
                    if (productlist != null) {
                        // For example, "a,b" becomes the two ids a and b; entries are not trimmed,
                        // so "a, b" yields " b", and a null list leaves skuList empty.
                        String[] products = productlist.split(",");
                        if (products != null) {
                            for (String sku : products) {
                                skuList.add(sku);
                            }
                        }
                    }
                    billingClientLifecycle.querySkuDetails(skuList);
                }
            }
        });
    }

    private static void InitBillingClientLifecycle() {
        DebugUtil.LogDebug(TAG, "InitBillingClientLifecycle()");
        // The lifecycle is created once and reused; its listener is the singleton, so billing
        // callbacks land in the handlers of this class.
        if (billingClientLifecycle == null) {
            // set up the BillingClient lifecycle
            billingClientLifecycle = BillingClientLifecycle
                    .getInstance(UnityPlayer.currentActivity.getApplication());
            billingClientLifecycle.SetListener(getInstance());
        }
    }

    public static void initProductList(final String productlist) {
        DebugUtil.LogDebug(TAG, "initProductList=> productlist" + ((productlist == null) ? "null" : productlist));
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // set up the BillingClient lifecycle
                InitBillingClientLifecycle();
                // Stored before create so that OnBillingSetupFinished can use the list once the
                // connection completes; if the client is already ready, the query runs right away
                // instead.
                waitingProductList = productlist;

                if (!billingClientLifecycle.IsBillReady()) {
                    billingClientLifecycle.create();
                } else {
                    syncProductPrice(productlist);
                }
            }
        });
    }

    /**
     * orderId is only logged; the outcome of a started purchase comes later through
     * OnPurchaseSucess or OnPurchaseFailed, and this method replies directly only on its early
     * exits.
     */
    public static void pay(final String orderId, final String packId) {
        DebugUtil.LogDebug(TAG, "pay=> orderId" + orderId + " packId=>" + packId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // send pending purchases for verification.
                consumeAll();

                // Pending purchases have already been resent by consumeAll above, even when the
                // new purchase is refused here.
                if (!billingSupported) {
                    // not support billing
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // switch point
                        jsonObj.put(CommonDefine.action, CommonDefine.Action_pay);
                        // error stat
                        jsonObj.put(CommonDefine.error, CommonDefine.ERROR_NOT_SUPPORT);
                        unity3dSendMessage(jsonObj.toString());
                    } catch (JSONException e) {
                    }
                    return;
                }

                // A -200 reply covers a missing or unready client, and the catch below gives the
                // same reply when the purchase call throws.
                if (billingClientLifecycle == null
                        || !billingClientLifecycle.IsBillReady()) {
                    // clientlifecycle is null or not ready
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // switch point
                        jsonObj.put(CommonDefine.action, CommonDefine.Action_pay);
                        // error stat
                        jsonObj.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
                        unity3dSendMessage(jsonObj.toString());
                    } catch (JSONException e) {
                    }
                    return;
                }

                try {
                    // pay
                    billingClientLifecycle.Purchase(
                            UnityPlayer.currentActivity, packId);
                } catch (Exception ex) {
                    // error
                    JSONObject jsonObj = new JSONObject();
                    try {
                        // switch point
                        jsonObj.put(CommonDefine.action, CommonDefine.Action_pay);
                        // error stat
                        jsonObj.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
                        unity3dSendMessage(jsonObj.toString());
                    } catch (JSONException e) {
                    }
                }

            }
        });
    }

    /**
     * Consumes only on request by product id, after Unity has had the receipt; nothing is sent
     * back to Unity, and a missing purchase or unready client is only logged.
     */
    public static void consumeProduct(final String productId) {
        DebugUtil.LogDebug(TAG, "consumeProduct=> productId" + productId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug(TAG, "consumeProduct=> run purchases.isEmpty():" + purchases.isEmpty());
                if (!purchases.isEmpty()) {
                    Purchase purchase = purchases.get(productId);
                    if (purchase != null) {
                        DebugUtil.LogDebug(TAG, "consumeProduct=> purchases.get(productId):" + purchase.toString()
                                + "/n" +
                                "getPackageName:" + purchase.getPackageName().toString() + "/n" +
                                "getOriginalJson:" + purchase.getOriginalJson().toString() + "/n" +
                                "getPurchaseToken:" + purchase.getPurchaseToken().toString() + "/n" +
                                "getDeveloperPayload:" + purchase.getDeveloperPayload().toString() + "/n" +
                                "getPurchaseState:" + purchase.getPurchaseState() + "/n" +
                                "getPurchaseTime:" + purchase.getPurchaseTime() + "/n");
                        try {
                            if (billingClientLifecycle != null
                                    && billingClientLifecycle.IsBillReady()) {
                                DebugUtil.LogDebug(TAG, "consumeProduct=> Call ConsumePurchase");
                                // On success, OnConsumeSucess removes the purchase from the map;
                                // until then it stays there and is resent by each consumeAll.
                                billingClientLifecycle.ConsumePurchase(purchase);
                            } else if (billingClientLifecycle == null) {
                                DebugUtil.LogDebug(TAG, "consumeProduct=> billingClientLifecycle is null");
                            } else {
                                DebugUtil.LogDebug(TAG, "consumeProduct=> billingClientLifecycle.IsBillReady()="+billingClientLifecycle.IsBillReady());
                            }
                        } catch (IllegalStateException ex) {
                            DebugUtil.LogException(TAG, ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Clears state on the UI thread; the lifecycle field is kept, so a later OnResume or
     * initProductList reuses that object rather than building a new one.
     */
    public static void quit() {
        DebugUtil.LogDebug(TAG, "quit()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                billingSupported = false;
                if (billingClientLifecycle != null) {
                    billingClientLifecycle.destroy();
                }
                if (purchases != null) {
                    purchases.clear();
                }

            }
        });
    }

    // /////////////// purchases
    private static void addPurchase(Purchase purchase) {
        DebugUtil.LogDebug(TAG, "addPurchase=> purchase:" + ((purchase == null) ? "null" : purchase.toString()));
        if (purchase == null) {
            return;
        }
        // Stores the same purchase under each of its product ids; a repeated id overwrites the
        // older purchase under that key.
        List<String> productIds = purchase.getProducts();
        int i = 0;
        while (i < productIds.size()) {
            String productId = productIds.get(i);
            purchases.put(productId, purchase);
            i++;
        }
    }

    private static void removePurchase(Purchase purchase) {
        DebugUtil.LogDebug(TAG, "removePurchase=> purchase:" + ((purchase == null) ? "null" : purchase.toString()));
        if (purchase == null) {
            return;
        }
        List<String> productIds = purchase.getProducts();
        int i = 0;
        while (i < productIds.size()) {
            String productId = productIds.get(i);
            purchases.remove(productId);
            i++;
        }
    }

    /**
     * Works on an array copy of the values; a purchase stored under two product ids appears twice
     * in values() and is therefore sent twice.
     */
    private static void consumeAll() {
        DebugUtil.LogDebug(TAG, "consumeAll()");
        if (!purchases.isEmpty()) {
            int count = purchases.size();
            Purchase[] purchaseList = new Purchase[count];
            purchases.values().toArray(purchaseList);
            for (int i = 0; i < count; i++) {
                checkWithServer(purchaseList[i]);
            }
        }
    }

    /**
     * Sends nothing to a server itself. It hands Unity act 4, err 1, pt "google", and under "ext"
     * a nested JSON string that holds the purchase's original JSON as d_rep and its signature as
     * d_sig.
     */
    private static void checkWithServer(Purchase purchase) {
        DebugUtil.LogDebug(TAG, "checkWithServer=> purchase:" + ((purchase == null) ? "null" : purchase.toString()));
        JSONObject jsonObj = new JSONObject();
        try {
            // switch point
            jsonObj.put(CommonDefine.action, CommonDefine.Action_pay);
            // error stat 1:completed
            jsonObj.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);

            // payType
            jsonObj.put(CommonDefine.payType, "google");

            // extData
            JSONObject extJsonObj = new JSONObject();
            extJsonObj.put(CommonDefine.receipt, purchase.getOriginalJson());
            extJsonObj.put(CommonDefine.signature, purchase.getSignature());

            // ext holds a string rather than an object, so the Unity side has to parse it a second
            // time.
            jsonObj.put(CommonDefine.extData, extJsonObj.toString());

            unity3dSendMessage(jsonObj.toString());
        } catch (JSONException e) {
        }
    }

    private static void unity3dSendMessage(final String json) {
        DebugUtil.LogDebug(TAG, "unity3dSendMessage=> U3DNotifyClass:" + U3DNotifyClass + " U3DNotifyMethod:" + U3DNotifyMethod + " json:" + ((json == null) ? "" : json));
        // UnitySendMessage delivers the string to the named method of the named game object in the
        // Unity scene.
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, json);
    }

    private static void getGoogleAdID() {
        DebugUtil.LogDebug(TAG, "getGoogleAdID()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // getAdvertisingIdInfo must not run on the main thread, so the lookup runs in
                // doInBackground and the result comes back on the UI thread in onPostExecute.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        AdvertisingIdClient.Info adInfo = null;
                        // Any exception from the lookup or from getId only leaves advertId null.
                        try {
                            // Initialize an AdvertisingIdClient.Info object
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String advertId = null;
                        if (adInfo != null) {
                            try {
                                // got the value for Advertising ID
                                advertId = adInfo.getId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        DebugUtil.LogDebug(TAG, "unity3dSendMessage=> return advertId:" + advertId);
                        return advertId;
                    }

                    @Override
                    protected void onPostExecute(String advertId) {
                        DebugUtil.LogDebug(TAG, "onPostExecute=> advertId" + advertId);
                        // When the lookup failed and the id is null, no act 102 message is sent at
                        // all.
                        if (advertId != null) {
                            JSONObject json = new JSONObject();
                            try {
                                // switch point
                                json.put(CommonDefine.action, CommonDefine.Action_GAID);
                                // error stat
                                json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                                // extData
                                json.put(CommonDefine.extData, advertId);
                                unity3dSendMessage(json.toString());
                            } catch (JSONException e) {
                            }
                        }
                    }

                }.execute();
            }
        });
    }
}
