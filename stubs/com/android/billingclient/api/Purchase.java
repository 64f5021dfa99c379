// Stand-in for Play Billing's purchase, read from its original JSON; none of its strings is null.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    /** Play Billing's purchase state for a paid purchase. */
    static final int PURCHASED = 1;

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PURCHASED);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    /**
     * Comes from a package field that starts false, unlike Play Billing, which reads the
     * acknowledged flag from the purchase JSON.
     */
    public boolean isAcknowledged() {
        return acknowledged;
    }
}
