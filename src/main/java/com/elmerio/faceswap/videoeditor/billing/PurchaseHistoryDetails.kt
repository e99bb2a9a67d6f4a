/*
 * Pairs a purchase with its SKU details to work out when the free trial ends: the purchase time
 * plus the SKU's free trial period, returned as a Long.
 */
package com.elmerio.faceswap.videoeditor.billing

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

internal data class PurchaseHistoryDetails(val purchase: Purchase, val sku: SkuDetails) {
    val trialEndsAt: Long
        get() {
            val purchaseDate = purchase.purchaseTime.toDate()
            val trialDuration = sku.freeTrialPeriod.toPeriod()
            return purchaseDate.plus(trialDuration).toLong()
        }
}
