// Stand-in for Google Play Billing Library 4.0.0's com.android.billingclient.api.PurchasesUpdatedListener (the Play store can't run here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null unless the result is OK. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
