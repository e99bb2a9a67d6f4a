/*
 * Base Analytics implementation whose methods all have empty bodies, so calls through it record
 * nothing. It is open so that FakePurchaseAnalytics can override the purchase methods while
 * reusing logEvent and setUserProperty.
 */
package com.elmerio.faceswap.videoeditor.analytics

import android.content.Context
import io.intercom.android.sdk.Intercom

open class RealAnalytics(private val context: Context) : Analytics {

  private var intercom: Intercom? = null

  override fun logEvent(name: String) {}

  override fun setUserProperty(key: String, value: String) {}

  override fun logStartTrial(sku: String, price: Double, previousScreen: String, screenType: String) {}

  override fun logSubscribeSuccess(
    sku: String,
    price: Double,
    previousScreen: String,
    screenType: String
  ) {
  }

  override fun logSubscribeOnboarding(sku: String, screenType: String) {}

  override fun logEvent(name: String, vararg params: Pair<String, Any>) {}

  override fun subscriptionType(type: String, name: String?) {}
}
