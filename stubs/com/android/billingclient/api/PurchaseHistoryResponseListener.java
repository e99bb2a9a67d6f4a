// Stand-in for Google Play Billing Library 4.0.0's com.android.billingclient.api.PurchaseHistoryResponseListener (the Play store can't run here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
