// Stand-in for Google Play Billing Library 4.0.0's com.android.billingclient.api.PurchasesResponseListener (the Play store can't run here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
