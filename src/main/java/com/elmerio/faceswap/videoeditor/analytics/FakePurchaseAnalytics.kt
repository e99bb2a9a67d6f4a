/*
 * Overrides the purchase reports of RealAnalytics for release builds that the store did not
 * install. Trial starts and subscription successes both set the user property from_store to false
 * and then log one subscribe_suspicious_attempt event. Onboarding subscriptions are dropped.
 */
package com.elmerio.faceswap.videoeditor.analytics

import android.content.Context

class FakePurchaseAnalytics(context: Context) : RealAnalytics(context) {
  override fun logStartTrial(sku: String, price: Double, previousScreen: String, screenType: String) =
    logSuspicion(sku, price, previousScreen, screenType)

  override fun logSubscribeSuccess(sku: String, price: Double, previousScreen: String, screenType: String) =
    logSuspicion(sku, price, previousScreen, screenType)

  override fun logSubscribeOnboarding(sku: String, screenType: String) = Unit

  /**
   * Both overridden calls share this body, so trials and subscriptions cannot be told apart in the
   * event. The currency is always sent as USD.
   */
  private fun logSuspicion(sku: String, price: Double, previousScreen: String, screenType: String) {
    setUserProperty("from_store", "false")
    logEvent(
      "subscribe_suspicious_attempt",
      "product_id" to sku,
      "previous_screen" to previousScreen,
      "screen_type" to screenType,
      "revenue" to price,
      "currency" to "USD"
    )
  }
}
