// Stand-in for Google Play Billing (not the real library), written for this app's calls: a
// product read from the store's JSON ("productId", "type", "price", "freeTrialPeriod").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String freeTrialPeriod;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        this.sku = json.getString("productId");
        this.type = json.getString("type");
        this.price = json.getString("price");
        this.freeTrialPeriod = json.optString("freeTrialPeriod");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    /**
     * ISO 8601 period, e.g. "P7D"; empty when the product has no trial.
     */
    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
