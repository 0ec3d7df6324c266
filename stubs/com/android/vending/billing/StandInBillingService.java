/*
 * Stand-in for the store's in-app billing service (the store is not rebuilt). It answers unpaid:
 * billing is supported, nothing is owned, no product has details, and a purchase request is
 * answered as item unavailable. Only a test's own call may give it products or owned purchases.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-process billing service, bound by the host as the store's service.
 */
public class StandInBillingService extends IInAppBillingService.Stub {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** Prices of the products given by a test, keyed by SKU. */
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** SKUs that a test gave as owned. */
    private final ArrayList<String> ownedSkus = new ArrayList<>();

    /** For a test only: lists a product with its formatted price. */
    public synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /** For a test only: records the product as owned. */
    public synchronized void addOwnedPurchase(String sku) {
        ownedSkus.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        ArrayList<String> detailsList = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                // Each details entry holds only productId, type and price, while the store's
                // service also gives title, description and other fields.
                detailsList.add(toJson("productId", sku, "type", type, "price", prices.get(sku)));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", detailsList);
        return bundle;
    }

    /** No purchase screen exists, so every request is answered as item unavailable. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        return bundle;
    }

    /** Returns every owned SKU at once, so there is no continuation token. */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> dataList = new ArrayList<>();
        ArrayList<String> signatureList = new ArrayList<>();
        for (String sku : ownedSkus) {
            // Purchase data holds no purchaseToken, orderId or purchaseTime, which the store's
            // service includes, and the type and continuation token are ignored, so every owned
            // SKU is listed for any type.
            dataList.add(toJson("packageName", packageName, "productId", sku,
                    "purchaseState", 0));
            // The stand-in signs nothing.
            signatureList.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
        return bundle;
    }

    /** Builds a JSON object from name, value pairs. */
    private static String toJson(Object... namesAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                o.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
