package net.mivatix.brokenbrush.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them, from the details JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    /** The formatted price, currency included. */
    public String getPrice() {
        return mPrice;
    }
}
