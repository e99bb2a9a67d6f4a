/*
 * Declares the analytics calls the app makes and chooses an implementation at startup. create
 * returns RealAnalytics when the Play Store installed the app or the build type is not release.
 * Otherwise it returns FakePurchaseAnalytics, which reports purchase events as suspicious
 * attempts.
 */
package com.elmerio.faceswap.videoeditor.analytics

import android.content.Context
import com.elmerio.faceswap.videoeditor.BuildConfig

interface Analytics {

  fun logEvent(name: String, vararg params: Pair<String, Any>)
  fun logEvent(name: String)
  fun logSubscribeSuccess(sku: String, price: Double, previousScreen: String, screenType: String)
  fun logStartTrial(sku: String, price: Double, previousScreen: String, screenType: String)
  fun logSubscribeOnboarding(sku: String, screenType: String)
  fun subscriptionType(type: String, name: String?)
  fun setUserProperty(key: String, value: String)

  companion object {
    fun create(context: Context): Analytics {
      val isStore = fromStore(context)
      return if (isStore || BuildConfig.BUILD_TYPE != "release") {
        RealAnalytics(context)
      } else {
        FakePurchaseAnalytics(context)
      }
    }

    fun fromStore(context: Context): Boolean {
      val packageManager = context.packageManager
      // A null installer, as for a package installed outside a store, compares unequal, so
      // fromStore returns false.
      val installer = packageManager.getInstallerPackageName(context.packageName)
      return installer == "com.android.vending"
    }
  }
}
