/*
 * Implements the billing service interface inside the test process for CheckoutTest to bind. It
 * reports billing as supported for every type and answers the purchase-history query with one
 * owned remove_ads purchase. The other methods return null or 0 and only satisfy the interface.
 */
package com.quabedor.checkout;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test-only billing service: billing is supported and the purchase history holds "remove_ads". */
public class FakeBillingService extends IInAppBillingService.Stub {

    @Override
    public Bundle getPurchaseHistory(int v, String p, String t, String c, Bundle e) {
        Bundle b = new Bundle();
        // Response code 0 is the billing API's success result.
        b.putInt("RESPONSE_CODE", 0);
        // The data list and the signature list are parallel, entry for entry, so each holds
        // exactly one item.
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(
                "{\"productId\":\"remove_ads\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\"}")));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("")));
        return b;
    }

    /**
     * Returning 0 from both support checks makes billing count as supported.
     */
    @Override public int isBillingSupported(int v, String p, String t) { return 0; }
    @Override public int isBillingSupportedExtraParams(int v, String p, String t, Bundle e) { return 0; }
    @Override public Bundle getSkuDetails(int v, String p, String t, Bundle s) { return null; }
    @Override public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return null; }
    @Override public Bundle getPurchases(int v, String p, String t, String c) { return null; }
    @Override public int consumePurchase(int v, String p, String t) { return 0; }
    @Override public int stub(int v, String p, String t) { return 0; }
    @Override public Bundle getBuyIntentToReplaceSkus(int v, String p, List<String> o, String n, String t, String d) { return null; }
    @Override public Bundle getBuyIntentExtraParams(int v, String p, String s, String t, String d, Bundle e) { return null; }
}
