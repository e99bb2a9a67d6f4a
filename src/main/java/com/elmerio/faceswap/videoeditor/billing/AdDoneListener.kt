/*
 * Turns an interstitial ad's lifecycle into the result of a Single. A successful load shows the ad
 * right away, and opens and clicks are logged as analytics events. Either a load failure or the ad
 * closing completes the emitter with true, so the caller only learns that the ad step has ended.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.content.Context
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import io.reactivex.SingleEmitter

class AdDoneListener(
    private val context: Context,
    private val interstitialAd: InterstitialAd,
    private val emitter: SingleEmitter<Boolean>
) : AdListener() {
    override fun onAdLoaded() {
        interstitialAd.show()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        breadcrumb(RxInterstitialAd.TAG, "ad error: ${error.code}")
        // A failed load completes with success rather than an error, so the waiting flow carries
        // on without an ad.
        emitter.onSuccess(true)
    }

    override fun onAdOpened() {
        breadcrumb(RxInterstitialAd.TAG, "ad shown")
        (context.applicationContext as RefaceApp).analytics.logEvent(
            "ad_banner_shown",
            "advertiser" to true
        )
    }

    override fun onAdLeftApplication() {

    }

    override fun onAdClicked() {
        (context.applicationContext as RefaceApp).analytics.logEvent(
            "ad_banner_click",
            "advertiser" to true
        )
    }

    override fun onAdClosed() {
        breadcrumb(RxInterstitialAd.TAG, "ad closed")
        emitter.onSuccess(true)
    }
}
