/*
 * Wraps loading and showing an interstitial ad in a Single that emits true once the ad step
 * finishes, whether the ad closed or failed to load. Its TAG labels the breadcrumbs written by
 * AdDoneListener.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class RxInterstitialAd(context: Context) {

    /**
     * The ad is created and loaded on the main thread. replay(1).refCount() lets concurrent
     * subscribers share one load and one result.
     */
    val adDone: Single<Boolean> = Single.create<Boolean> {
        val interstitialAd = InterstitialAd(context)
        interstitialAd.adUnitId = "AD_UNIT_ID_PLACEHOLDER"
        interstitialAd.adListener = AdDoneListener(context, interstitialAd, it)
        AdRequest.Builder().build().let { interstitialAd.loadAd(it) }
    }.subscribeOn(AndroidSchedulers.mainThread())
        .toObservable()
        .replay(1).refCount()
        .singleOrError()

    companion object {
        internal val TAG = RxInterstitialAd::class.java.simpleName
    }
}
