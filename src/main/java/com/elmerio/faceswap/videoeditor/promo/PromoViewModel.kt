/*
 * Runs a promo face swap for the selected face and exposes the resulting video as LiveData that
 * starts as Loading and ends as Success with a content Uri or as Failure. promoId must be set
 * before promoResult is first read, because that first read starts the request. The swap request
 * is chained with a download of the swapped video, which is written to a file in the video
 * directory. A transient download error is retried, and a swap-limit error gets one retry after
 * purchases are synced. Every subscription goes into one CompositeDisposable that onCleared
 * clears, and onCleared also deletes the files produced here.
 */
package com.elmerio.faceswap.videoeditor.promo

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.FileProvider
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.RxHttp
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.cachedBitmap
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.getVideoResolution
import com.elmerio.faceswap.videoeditor.util.makeNewRatio
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.elmerio.faceswap.videoeditor.util.timeout
import com.elmerio.faceswap.videoeditor.util.videoDir
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Singles
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class PromoViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = PromoViewModel::class.java.simpleName
    }

    /**
     * Every subscription in this class is added here, so clearing it in onCleared stops work that
     * is still pending.
     */
    private val subs = CompositeDisposable()

    /**
     * Stays -1 until the swap response arrives, then holds that response's id.
     */
    var promoResultId: Long = -1L
    private var resultFile: File? = null
    private var result8x16File: File? = null

    /**
     * Read only when promoResult is first accessed, so assigning it later does not start another
     * swap.
     */
    var promoId: Long = -1L
    /**
     * Because this is lazy, the swap starts on the first read, and every later read shares the
     * same LiveData.
     */
    val promoResult: LiveData<LiveResult<Uri>> by lazy {
        promoSwap()
    }
    /**
     * Holds a Single<Boolean> backed by a SingleSubject, so a subscriber that arrives after the
     * status has loaded still gets the value.
     */
    val swapsAllowed by lazy { swapsAllowed() }

    private fun promoSwap(): LiveData<LiveResult<Uri>> {
        breadcrumb(this::class.java.simpleName, "starting swap promo id $promoId")

        val result = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading<Uri>())

        val faceId = refaceApp().prefs.selectedFaceId

        // A free swap is allowed only when neither purchase is owned. If either one is owned, this
        // is false.
        val allowFreeSwap = !refaceApp().billing.broPurchased && !refaceApp().billing.removeAdsPurchased

        refaceApp().reface.promo(faceId, promoId, allowFreeSwap).flatMap { promoSwap ->
            promoResultId = promoSwap.id
            // Retries up to five times and skips retries on HTTP 4xx. Delays start at 1s and grow
            // 1.5x each time (1, 1.5, 2.25…), capped at 10s. The timeout bounds the whole fetch,
            // retries included, to 120 seconds.
            timeout(RxHttp().getBytes(promoSwap.swapped_path)
                .subscribeOn(Schedulers.io())
                .retryWhen(
                    RetryWhen
                        .action { err ->
                            breadcrumb(
                                this::class.java.simpleName,
                                "retrying getBytes: ${err.throwable()}")
                        }
                        .retryIf { err ->
                            err !is HttpException || err.code !in 400..499
                        }
                        .exponentialBackoff(1L, 10L, TimeUnit.SECONDS, 1.5)
                        .maxRetries(5)
                        .build()),
                120L, TimeUnit.SECONDS,
                "fetch promo result video"
            )
        }.map { videoContent ->
            val videoFile = File(videoDir(refaceApp()), "doublicat.mp4")
            // Every run writes to the same fixed file name, so a later swap overwrites the earlier
            // video.
            videoFile.outputStream().use {
                it.write(videoContent)
            }
            videoFile
        }.retryWhen { upstream ->
            var broSwapLimitRetried = false
            // When the Single emitted here succeeds, the whole chain is resubscribed, including
            // the promo request. When it errors, the chain ends with that error.
            upstream.flatMapSingle { err ->
                if (
                    err is FreeSwapsLimitException
                    && refaceApp().billing.broPurchased
                    && !err.isBro
                    && !broSwapLimitRetried
                ) {
                    // The flag is captured once per subscription, so the purchase-sync retry
                    // happens at most once. It only applies when billing says bro is owned but the
                    // error's isBro is false. A second limit error falls through to Single.error.
                    broSwapLimitRetried = true
                    // any emitted value triggers a single retry after syncing purchases
                    refaceApp().syncPurchases().doOnError { e ->
                        sentryError(
                            this::class.java.simpleName,
                            "error syncing purchases on promo FreeSwapsLimitException",
                            e
                        )
                    }.toSingleDefault(42)
                } else {
                    // Passes the error on unchanged, which ends the retries and reaches the
                    // subscriber's error handler.
                    Single.error(err)
                }
            }
        }.subscribe(
            {
                // Kept so that onCleared can delete the file.
                resultFile = it
                result.postValue(LiveResult.Success(FileProvider.getUri(refaceApp(), it)))
            },
            { err ->
                when (err) {
                    is TimeoutException,
                    is UnknownHostException,
                    is FreeSwapsLimitException -> {
                        // Timeouts, unknown hosts and swap-limit errors are only recorded as
                        // breadcrumbs. Every other error is reported through sentryError.
                        breadcrumb(this::class.java.simpleName, "error generating promo $err")
                    }
                    else -> {
                        sentryError(this::class.java.simpleName, "error generating promo", err)
                    }
                }
                // postValue can be called from a background thread, and the observer receives the
                // value on the main thread.
                result.postValue(LiveResult.Failure(err))
            }
        ).disposedBy(subs)

        return result
    }

    @Suppress("unused")
    private fun promoSwapWithFrame(): LiveData<LiveResult<Uri>> {
        breadcrumb(this::class.java.simpleName, "starting swap/render promo id $promoId")

        val result = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading<Uri>())

        val faceId = refaceApp().prefs.selectedFaceId

        // Loads the face a second time and fetches its image as a bitmap, for use in the zip
        // below.
        val getFaceSingle = refaceApp().db.faceDao().load(faceId).subscribeOn(Schedulers.io())
            .toSingle().flatMap { cachedBitmap(it.imageUrl) }

        refaceApp().db.faceDao().load(faceId).subscribeOn(Schedulers.io())
            .flatMapSingle {
                // This path always passes false for the free-swap flag.
                refaceApp().reface.promo(it.id, promoId, false)
            }.flatMap { promoSwap ->
                promoResultId = promoSwap.id
                // Waits for the video bytes, the frame bitmap and the face bitmap. If any one of
                // them fails, the whole render fails.
                Singles.zip(
                    timeout(RxHttp().getBytes(promoSwap.swapped_path)
                        .subscribeOn(Schedulers.io())
                        .retryWhen(
                            RetryWhen
                                .action { err ->
                                    breadcrumb(this::class.java.simpleName, "retrying getBytes: ${err.throwable()}")
                                }
                                .retryIf { err ->
                                    err !is HttpException || err.code !in 400..499
                                }
                                .exponentialBackoff(1L, 10L, TimeUnit.SECONDS, 1.5)
                                .maxRetries(5)
                                .build()),
                        120L, TimeUnit.SECONDS,
                        "fetch promo result video"
                    ),
                    cachedBitmap(promoSwap.frame_url),
                    getFaceSingle
                ) { videoContent, frameBitmap, faceBitmap ->
                    PromoRenderer(refaceApp(), promoSwap, videoContent, frameBitmap, faceBitmap)
                }.flatMap {
                    // The file produced by compose becomes the result.
                    it.compose()
                }
            }.subscribe(
                {
                    resultFile = it
                    result.postValue(LiveResult.Success(FileProvider.getUri(refaceApp(), it)))
                },
                {
                    when (it) {
                        is TimeoutException,
                        is UnknownHostException -> {
                            breadcrumb(this::class.java.simpleName, "error generating promo $it")
                        }
                        else -> {
                            sentryError(this::class.java.simpleName, "error generating promo", it)
                        }
                    }
                    result.postValue(LiveResult.Failure(it))
                }
            ).disposedBy(subs)

        return result
    }

    @Suppress("unused")
    private fun promo8x16(): LiveData<LiveResult<Uri>> {
        // Requires resultFile to be set, which means promoResult must already have succeeded.
        val file = resultFile!!

        val res = file.path.getVideoResolution()
        val ratio = 0.5f
        // Divides width/height by 0.5. For example, 720x1280 gives 0.5625/0.5 = 1.125, so a new
        // file is produced. 540x1080 gives exactly 1, so promoResult is reused.
        return if (res.width.toFloat() / res.height / ratio > 1) {
            val result = MutableLiveData<LiveResult<Uri>>(
                LiveResult.Loading<Uri>()
            )

            val newFile = file.resolveSibling("doublicat8x16.mp4")
            // Recorded before the conversion finishes, so onCleared deletes the file even if the
            // conversion is cut short.
            result8x16File = newFile

            file.makeNewRatio(newFile, ratio).subscribe(
                {
                    result.postValue(
                        LiveResult.Success(
                            FileProvider.getUri(
                                refaceApp(),
                                result8x16File!!
                            )
                        )
                    )
                },
                {
                    sentryError(
                        this::class.java.simpleName,
                        "error generating promo 8x16",
                        it
                    )
                    result.postValue(LiveResult.Failure(it))
                }
            ).disposedBy(subs)

            result
        } else {
            // NOTE: no 8x16 needeed because source file is already 8x16 or greater
            promoResult
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Subscriptions are cleared before the files are deleted, so work that is still running
        // stops first.
        subs.clear()
        resultFile?.delete()
        result8x16File?.delete()
    }

    private fun swapsAllowed(): Single<Boolean> {
        // If accountStatus fails, onErrorReturn turns that into true, so the default is to allow
        // swaps.
        val source = SingleSubject.create<Boolean>()

        refaceApp().reface.accountStatus().map {
            // A mismatch between the server's bro flag and local billing is only logged as an
            // analytics event. The returned value still comes from allow_swap.
            if (it.is_bro != refaceApp().billing.broPurchased) {
                refaceApp().analytics.logEvent(
                    "bro_status_mismatch",
                    "instance_user_id" to refaceApp().instanceId.id
                )
            }

            it.allow_swap
        }.onErrorReturn { true }.subscribe(
            {
                source.onSuccess(it)
            },
            {
                Log.e(TAG, "swapsAllowed error", it)
            }
        ).disposedBy(subs)

        return source
    }
}
