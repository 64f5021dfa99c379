/*
 * Robolectric tests for the billing bridge: each test starts the game activity, makes AsyncTask
 * work run inline, calls GoogleBridge.initSDK so messages go to GameRoot's OnBilling, and idles
 * the main looper, and @After destroys the activity. Tests act as the game does, through
 * GoogleBridge, BillingClient helpers and referrer broadcasts, then read what reached the game
 * through UnityMessages, matching whole messages or parsing the JSON after the first brace.
 * Purchases made with buy stay unconsumed until consumeProduct, so each test that buys consumes
 * what it bought.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.brarotra.billing.BillingClientLifecycle;
import com.brarotra.billing.BillingUtilities;
import com.brarotra.googleplatform.GoogleReferReceiver;
import com.brarotra.throne.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeTest {

    /**
     * Only the start of a paid message: act 4, err 1, pt google. The JSON goes on with ext, so
     * messages are matched by prefix.
     */
    private static final String PAID = "GameRoot OnBilling {\"act\":4,\"err\":1,\"pt\":\"google\"";

    private ActivityController<UnityPlayerActivity> controller;
    private Application app;

    @Before
    public void launchGame() {
        // Any AsyncTask the code starts now runs on the calling thread, so its result is there
        // when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Every later message goes to this object and method until changeUnityListener names
        // others.
        GoogleBridge.initSDK("GameRoot", "OnBilling");
        idle();
    }

    /** onDestroy quits billing, as when the game closes. */
    @After
    public void closeGame() {
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The count grows by one each time a purchase is sent again while still unconsumed.
     */
    private static List<String> paidMessages() {
        List<String> paid = new ArrayList<String>();
        for (String message : UnityMessages.received()) {
            if (message.startsWith(PAID)) {
                paid.add(message);
            }
        }
        return paid;
    }

    private static JSONObject lastJson() throws Exception {
        String last = UnityMessages.last();
        // Messages read "object method json", so the JSON starts at the first '{'; with no brace,
        // substring(-1) throws.
        return new JSONObject(last.substring(last.indexOf('{')));
    }

    /** The game lists the products, the store answers, and the player pays for one. */
    private void buy(String sku) {
        BillingClient.listProduct(sku, "$1.99");
        GoogleBridge.initProductList(sku);
        idle();
        // Without payNextFlow, pay reports the user-canceled error, as payFailures shows.
        BillingClient.payNextFlow();
        GoogleBridge.pay("order-" + sku, sku);
        idle();
    }

    private void referrer(String referrer) {
        // setPackage makes the broadcast reach only this app's receivers.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
    }

    @Test
    public void initSdkReportsSupportAdvertisingIdAndAnEarlierReferSource() {
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        List<String> messages = UnityMessages.received();
        assertTrue(messages.contains("GameRoot OnBilling {\"act\":1,\"err\":1,\"supportGP\":true}"));
        // Both messages came from initSDK in setup; the expected id is read from the same
        // AdvertisingIdClient.
        assertTrue(messages.contains("GameRoot OnBilling {\"act\":102,\"err\":1,\"ext\":\"" + adId + "\"}"));

        // The source is stored first; changeUnityListener then sends it as act 101 to the new
        // object and method.
        GoogleBridge.setReferSource("early_source");
        GoogleBridge.changeUnityListener("Lobby", "OnRefer");
        assertEquals("Lobby OnRefer {\"act\":101,\"err\":1,\"ext\":\"early_source\"}", UnityMessages.last());
    }

    @Test
    public void installReferrerBroadcastReachesTheGame() {
        referrer("utm_source=google-play&utm_medium=organic");
        assertEquals("GameRoot OnBilling {\"act\":101,\"err\":1,\"ext\":\"google-play\"}", UnityMessages.last());
    }

    @Test
    public void referReceiverChoosesTheSource() throws Exception {
        // Each pair is the referrer extra and the expected ext: utm_source wins, else pid with c
        // joined by '|', else "cgnature". camel_u_id is appended after ';' for 42 and 99 but not
        // for 7, and a fully percent-encoded referrer is decoded first.
        String[][] cases = {
                {"utm_source=ads&pid=partner&c=spring", "ads"},
                {"pid=partner&c=spring", "partner|spring"},
                {"pid=partner", "partner"},
                {"utm_medium=cpc", "cgnature"},
                {"", "cgnature"},
                {null, "cgnature"},
                {"utm_source=ads&camel_u_id=42", "ads;42"},
                {"utm_source=ads&camel_u_id=7", "ads"},
                {"utm_source%3Dmail%26camel_u_id%3D99", "mail;99"},
        };
        for (String[] c : cases) {
            Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
            if (c[0] != null) {
                intent.putExtra("referrer", c[0]);
            }
            // onReceive is called directly, with no broadcast routing in between; c[0] then serves
            // as the assertion message so a failure names the referrer.
            new GoogleReferReceiver().onReceive(app, intent);
            assertEquals(c[0], c[1], lastJson().getString("ext"));
        }
    }

    @Test
    public void initProductListSendsEachPriceTheStoreHas() {
        BillingClient.listProduct("gem_small", "$0.99");
        BillingClient.listProduct("gem_large", "$9.99");

        // not_sold has no listing and is left out; the products keep the order of the request.
        GoogleBridge.initProductList("gem_small,gem_large,not_sold");

        assertEquals("GameRoot OnBilling {\"act\":100,\"err\":1,\"products\":["
                + "{\"sku\":\"gem_small\",\"pri\":\"$0.99\"},{\"sku\":\"gem_large\",\"pri\":\"$9.99\"}]}", UnityMessages.last());
    }

    @Test
    public void paidPurchaseIsSentWithReceiptUntilConsumed() throws Exception {
        buy("gem_pack");

        JSONObject paid = lastJson();
        assertEquals(4, paid.getInt("act"));
        assertEquals(1, paid.getInt("err"));
        assertEquals("google", paid.getString("pt"));
        JSONObject ext = new JSONObject(paid.getString("ext"));
        assertEquals("gem_pack", new JSONObject(ext.getString("d_rep")).getString("productId"));
        // The receipt JSON sits under d_rep as a string, and d_sig is empty here.
        assertEquals("", ext.getString("d_sig"));

        // Every later pay re-sends the purchase that is still unconsumed.
        GoogleBridge.pay("order-2", "gem_pack");
        assertEquals(2, paidMessages().size());
        // After consume and idle, neither pay nor OnResume sends the purchase again, so the count
        // stays at two.
        GoogleBridge.consumeProduct("gem_pack");
        idle();
        GoogleBridge.pay("order-3", "gem_pack");
        assertEquals(2, paidMessages().size());
        GoogleBridge.OnResume();
        assertEquals(2, paidMessages().size());
    }

    @Test
    public void payFailures() throws Exception {
        // Before any product list, pay fails at once with err -100 and no ext.
        GoogleBridge.pay("order-1", "gem_pack");
        assertEquals("GameRoot OnBilling {\"act\":4,\"err\":-100}", UnityMessages.last());

        BillingClient.listProduct("gem_pack", "$1.99");
        GoogleBridge.initProductList("gem_pack");
        idle();
        // Listed but with no payNextFlow, the flow answers canceled: err -200 with the reason
        // text.
        GoogleBridge.pay("order-2", "gem_pack");
        assertEquals("GameRoot OnBilling {\"act\":4,\"err\":-200,\"ext\":\"User canceled the purchase\"}", UnityMessages.last());

        buy("gem_owned");
        // A second pay for the still-unconsumed product ends with the already-owned reason as the
        // last message.
        GoogleBridge.pay("order-3", "gem_owned");
        assertEquals("GameRoot OnBilling {\"act\":4,\"err\":-200,\"ext\":\"The user already owns this item\"}", UnityMessages.last());
        GoogleBridge.consumeProduct("gem_owned");
        idle();

        BillingClientLifecycle billing = BillingClientLifecycle.getInstance(app);
        // Result codes can be fed to onPurchasesUpdated directly; DEVELOPER_ERROR with a null list
        // gives err -200 and that text.
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, ""), null);
        assertEquals("GameRoot OnBilling {\"act\":4,\"err\":-200,\"ext\":\"Developer error\"}", UnityMessages.last());

        // A failed product-details response is reported as act 104 with err -100.
        billing.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, ""), null);
        assertEquals(104, lastJson().getInt("act"));
        assertEquals(-100, lastJson().getInt("err"));
    }

    @Test
    public void onResumeQueriesPurchasesAgain() {
        buy("gem_resume");
        // After quit, the first OnResume must set billing up again before it queries purchases.
        GoogleBridge.quit();

        // Billing is set up again and the unconsumed purchase is re-sent.
        GoogleBridge.OnResume();
        assertEquals(2, paidMessages().size());
        // Ready now: only the purchases are queried.
        GoogleBridge.OnResume();
        assertEquals(3, paidMessages().size());

        GoogleBridge.consumeProduct("gem_resume");
        idle();
    }

    @Test
    public void promoCodeBroadcastQueriesPurchases() {
        buy("gem_promo");

        // This broadcast makes the bridge query purchases, so the unconsumed one is sent a second
        // time.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName()));
        assertEquals(2, paidMessages().size());

        GoogleBridge.consumeProduct("gem_promo");
        idle();
    }

    @Test
    public void quitStopsPayingAndSubscriptionLookup() throws Exception {
        BillingClient.listProduct("gem_pack", "$1.99");
        GoogleBridge.initProductList("gem_pack");
        idle();

        GoogleBridge.quit();
        // After quit, pay fails as if nothing were listed: err -100.
        GoogleBridge.pay("order-1", "gem_pack");
        assertEquals("GameRoot OnBilling {\"act\":4,\"err\":-100}", UnityMessages.last());

        Purchase vip = new Purchase("{\"productId\":\"vip_month\",\"purchaseToken\":\"t1\"}", "");
        Purchase gems = new Purchase("{\"productId\":\"gem_pack\",\"purchaseToken\":\"t2\"}", "");
        // The check looks for a purchase with the given productId; an empty or null list gives
        // false.
        assertTrue(BillingUtilities.deviceHasGooglePlaySubscription(Arrays.asList(gems, vip), "vip_month"));
        assertFalse(BillingUtilities.deviceHasGooglePlaySubscription(Arrays.asList(gems), "vip_month"));
        assertFalse(BillingUtilities.deviceHasGooglePlaySubscription(Collections.<Purchase>emptyList(), "vip_month"));
        assertFalse(BillingUtilities.deviceHasGooglePlaySubscription(null, "vip_month"));
    }
}
