// Stand-in for Google Play Billing Library 4.0.0's com.android.billingclient.api.SkuDetailsResponseListener (the Play store can't run here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
