package com.elmerio.faceswap.videoeditor.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.elmerio.faceswap.videoeditor.util.toJSONObjectOrNull

// Reads the state from the raw purchase JSON; -42 marks a missing field
fun Purchase.purchaseState(): Int? {
    // An unparsable JSON gives null, and isActive then returns false.
    return originalJson.toJSONObjectOrNull()?.optInt("purchaseState", -42)
}

// In the purchase JSON, state 0 means purchased
fun Purchase.isActive(): Boolean = purchaseState() == 0

/**
 * Names a billing response code for logs. An unlisted code such as 99 renders as UNKNOWN(99).
 */
fun Int.toNiceString(): String = when (this) {
  BillingResponseCode.OK -> "OK"
  BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
  BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
  BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
  BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
  BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
  BillingResponseCode.ERROR -> "ERROR"
  BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
  BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
  BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
  BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
  else -> "UNKNOWN($this)"
}
