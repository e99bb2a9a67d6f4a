/*
 * Turns a failed BillingResult into an exception whose message reads, for example, error
 * SERVICE_UNAVAILABLE (2) followed by the debug message.
 */
package com.elmerio.faceswap.videoeditor.billing

import com.android.billingclient.api.BillingResult

class BillingServiceException(response: BillingResult) :
  Exception(
    "error ${response.responseCode.toNiceString()} " +
        "(${response.responseCode}) ${response.debugMessage}"
  )
