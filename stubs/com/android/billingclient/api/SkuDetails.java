// Stand-in for Play Billing Library 1.x com.android.billingclient.api.SkuDetails: the product JSON
// and its getters.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gives only these getters; the library's class also returns the type, currency code, original
 * JSON and subscription fields.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }
}
