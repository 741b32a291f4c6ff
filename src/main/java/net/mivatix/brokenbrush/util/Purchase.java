package net.mivatix.brokenbrush.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it in the purchase JSON, whose signature IabHelper has checked.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }
}
