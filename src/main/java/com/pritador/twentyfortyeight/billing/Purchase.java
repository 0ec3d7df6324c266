/*
 * Parses the billing service's purchase data JSON and keeps only its product id, which Inventory
 * uses as the key.
 */
package com.pritador.twentyfortyeight.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app product, read from the billing service's purchase data JSON.
 */
public class Purchase {

    private final String sku;

    /** Reads the product id ("productId") from the purchase data JSON. */
    public Purchase(String json) throws JSONException {
        // optString means a missing productId does not throw; only JSON that fails to parse raises
        // JSONException.
        sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
