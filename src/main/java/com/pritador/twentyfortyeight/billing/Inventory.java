/*
 * Holds the owned purchases and store details from IabHelper's queries in two maps keyed by SKU;
 * the adders are package-private, so only the billing package fills an inventory and callers only
 * look entries up.
 */
package com.pritador.twentyfortyeight.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and product details that an inventory query returned, keyed by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    /** Returns the purchase of the given SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** Returns the details of the given SKU, or null if the store returned none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first one.
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
