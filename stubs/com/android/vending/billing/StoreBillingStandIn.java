/*
 * Stand-in for the store's billing service. It answers as for a user who has paid nothing: it
 * lists the one product with its price, owns nothing, lets no purchase through and consumes
 * nothing.
 */

package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingStandIn extends IInAppBillingService.Stub {

    private static final String PRODUCT_ID = "com.tallelia.tele7solitaire.adfree";
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (asked != null && asked.contains(PRODUCT_ID)) {
            details.add("{\"productId\":\"" + PRODUCT_ID + "\",\"type\":\"inapp\",\"price\":\"2,99 €\","
                    + "\"price_currency_code\":\"EUR\",\"price_amount_micros\":2990000}");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Every sku and API version gets BILLING_UNAVAILABLE (3) and no BUY_INTENT here, unlike the
     * store, which answers 0 with a BUY_INTENT PendingIntent for a product it sells.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }
}
