/*
 * Parses one entry of the store's details list into a product id and a display price, which
 * callers look up through Inventory.
 */
package com.pritador.twentyfortyeight.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of an in-app product, read from the billing service's details JSON.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    /** Reads the product id ("productId") and the formatted price ("price") from the JSON. */
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Missing fields do not throw because of optString; only JSON that fails to parse raises
        // JSONException, which IabHelper reports as response 6.
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /** The price formatted for display, including its currency. */
    public String getPrice() {
        return price;
    }
}
