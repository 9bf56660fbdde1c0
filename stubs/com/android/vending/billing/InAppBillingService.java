// Stand-in for the store's in-app billing service (the store cannot run here): it answers unpaid: billing is supported, nothing is owned, no product details are known and a purchase does not complete. Only tests add owned purchases, through OWNED.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Keys of the buy-intent bundle and of the purchase result intent. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Purchases the store reports as owned, each {item type ("inapp" or "subs"), purchase data JSON,
     * signature}. Empty, so nothing is owned. The app never writes it; a test may add entries, and
     * the app counts one only when its signature verifies with the public key its PurchaseHelper
     * was given.
     */
    public static final List<String[]> OWNED = new ArrayList<String[]>();

    private InAppBillingService() {
    }

    public static InAppBillingService bind(Context context) {
        return new InAppBillingService();
    }

    public int isBillingSupported(String packageName, String itemType) {
        return RESULT_OK;
    }

    /**
     * Owned purchases of one item type, each {purchase data JSON, signature}.
     */
    public List<String[]> getPurchases(String packageName, String itemType) {
        List<String[]> result = new ArrayList<String[]>();
        for (String[] owned : OWNED) {
            if (owned[0].equals(itemType)) {
                result.add(new String[]{owned[1], owned[2]});
            }
        }
        return result;
    }

    /**
     * Product details as JSON ({"productId", "title", "price"}); the store's catalogue is not
     * known here, so there are none.
     */
    public List<String> getSkuDetails(String packageName, String itemType, List<String> skus) {
        return new ArrayList<String>();
    }

    /**
     * No purchase can start here: the answer carries RESPONSE_CODE billing unavailable and no
     * BUY_INTENT.
     */
    public Bundle getBuyIntent(String packageName, String sku, String itemType) {
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
        return result;
    }
}
