// Stand-in for Play Billing's purchase; none of its strings is null.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    /** Play Billing's purchase state for a paid purchase. */
    private static final int PURCHASED = 1;

    private final String productId;
    private final String purchaseToken;
    private final String packageName;
    private final long purchaseTime;
    private final String originalJson;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken, String packageName, long purchaseTime) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", PURCHASED);
            json.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.originalJson = json.toString();
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The store's signing key is not to be had, so no purchase here is signed. */
    public String getSignature() {
        return "";
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloperPayload() {
        return "";
    }

    public int getPurchaseState() {
        return PURCHASED;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
