/*
 * Decides whether a swap shows an ad from the swap counter, the build and the purchases.
 */
package com.elmerio.faceswap.videoeditor.swap

import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.analytics.Analytics

const val GIF_EXTRA = "com.elmerio.faceswap.videoeditor.GIF"

/**
 * With an interval of 3, counts 3 and 6 show ads and 4 does not; either purchase blocks ads.
 */
fun RefaceApp.showSwapAds() = (
    prefs.promoAndGifSwapsCount % config.swapAdsInterval == 0L) &&
        (Analytics.fromStore(this) || "release" !in arrayOf("debug", "staging")) &&
       !billing.broPurchased && !billing.removeAdsPurchased

@JvmName("showSwapAdsOf") fun showSwapAds(app: RefaceApp) = app.showSwapAds()
