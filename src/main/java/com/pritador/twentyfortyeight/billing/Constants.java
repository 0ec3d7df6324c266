/*
 * Holds billing string constants: a public key and several product SKUs, each built once by a
 * private helper while the class initializes.
 */
package com.pritador.twentyfortyeight.billing;

public final class Constants {

    public static final String publicKey = buildPublicKey();

    public static final String skuPremium = buildPremiumSku();

    public static final String skuBlitz = buildBlitzSku();
    public static final String skuFibonacci = buildFibonacciSku();
    public static final String sku144 = build144Sku();
    public static final String skuHex = buildHexSku();

    /**
     * Each SKU joins the shared prefix "in_app_purchase_" with a product suffix; here the result
     * is "in_app_purchase_premium", and the other SKU helpers follow the same pattern.
     */
    private static String buildPremiumSku() {
        return "in_" + "app_" + "purchase_" + "premium";
    }

    private static String buildBlitzSku() {
        return "in_" + "app_" + "purchase_" + "buy_blitz";
    }

    private static String buildFibonacciSku() {
        return "in_" + "app_" + "purchase_" + "buy_fibonacci";
    }

    private static String build144Sku() {
        return "in_" + "app_" + "purchase_" + "buy_144";
    }

    private static String buildHexSku() {
        return "in_" + "app_" + "purchase_" + "buy_hex";
    }

    private static String buildPublicKey() {
        return new StringBuilder("YOUR_BASE64_ENCODED_PUBLIC_KEY")
                .toString();
    }
}
