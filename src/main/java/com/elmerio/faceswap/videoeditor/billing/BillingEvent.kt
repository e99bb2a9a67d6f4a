/*
 * Describes one billing callback as a plain value. action holds one of the constant names below,
 * and result, purchases and token default to null when not given.
 */
package com.elmerio.faceswap.videoeditor.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class BillingEvent(
  val action: String,
  val result: BillingResult? = null,
  val purchases: List<Purchase>? = null,
  val token: String? = null
) {
  /**
   * Each constant matches the name of a BillingManager.BillingUpdatesListener method.
   */
  companion object {
    const val onBillingClientSetupFinished = "onBillingClientSetupFinished"
    const val onPurchasesUpdated = "onPurchasesUpdated"
    const val onPurchaseCancelled = "onPurchaseCancelled"
    const val onPurchaseError = "onPurchaseError"
    const val onConsumeFinished = "onConsumeFinished"
  }
}
