/*
 * Supplies a BillingManager listener that ignores every callback, for callers that must pass one
 * but need no billing updates.
 */
package com.elmerio.faceswap.videoeditor.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * заглушка для колбэка BillingManager'а
 */
object NoopBillingUpdatesListener : BillingManager.BillingUpdatesListener {
    /**
     * Each override is empty and returns Unit.
     */
    override fun onBillingClientSetupFinished() {}
    override fun onConsumeFinished(token: String, result: BillingResult) {}
    override fun onPurchasesUpdated(purchases: List<Purchase>) {}
    override fun onPurchaseError(result: BillingResult) {}
    override fun onPurchaseCancelled() {}
}
