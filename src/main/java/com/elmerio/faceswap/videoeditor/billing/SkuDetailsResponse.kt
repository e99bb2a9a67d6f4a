/*
 * Bundles a BillingResult with the SkuDetails list that came back alongside it.
 */
package com.elmerio.faceswap.videoeditor.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

data class SkuDetailsResponse(
    val response: BillingResult,
    val skuDetailsList: List<SkuDetails>
)
