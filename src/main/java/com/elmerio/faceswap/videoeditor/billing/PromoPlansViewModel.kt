/*
 * Runs a face swap on a configured onboarding video with the selected face, then downloads the
 * result into a cache file and publishes its Uri. The swap either returns a path at once or is
 * polled until ready. The bytes are then fetched with retries, written to disk on an IO thread,
 * and posted to the LiveData. The single subscription and the cache file are shared between the
 * lazy property and onCleared, which disposes and deletes them.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.reface.SwapResult
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.elmerio.faceswap.videoeditor.util.RxHttp
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.elmerio.faceswap.videoeditor.util.timeout
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class PromoPlansViewModel(application: Application) : AndroidViewModel(application) {
    private var disposable: Disposable? = null
    private var resultFile = File(refaceApp().cacheDir, "onboarding-swap.mp4")

    /**
     * Nothing starts until the first read of this property, and the lazy delegate makes sure the
     * swap starts at most once per ViewModel.
     */
    val video: LiveData<Uri> by lazy {
        MutableLiveData<Uri>().apply {
            val faceId = refaceApp().prefs.selectedFaceId
            val onboardingScreenGif = refaceApp().config.onboardingScreenGif
            val useAsyncSwaps = refaceApp().config.useAsyncSwaps
            // When the face id is empty, no swap starts and the LiveData never receives a value.
            if (faceId == "") return@apply

            breadcrumb(this@PromoPlansViewModel.javaClass.simpleName, "starting swap on onboarding/weekly promo activity")

            disposable = refaceApp().reface
                .swapVideo(
                    onboardingScreenGif.videoId,
                    mapOf(onboardingScreenGif.personId to arrayOf(faceId)),
                    false,
                    useAsyncSwaps
                )
                .flatMap {
                    when (it) {
                        is SwapResult.Processing -> {
                            // A not-ready status becomes SwapNotReadyException, and the retryWhen
                            // turns only that error into a resubscription one second later. Any
                            // other error goes to the downstream subscriber.
                            refaceApp().reface.checkStatus(it.swapId)
                                .map {
                                    if (it is SwapResult.Ready) {
                                        it.path
                                    } else {
                                        throw SwapNotReadyException()
                                    }
                                }
                                // poll again every second while the swap is still processing
                                .retryWhen { errors ->
                                    errors.flatMap {
                                        when (it) {
                                            is SwapNotReadyException -> Flowable.just(42)
                                            else -> Flowable.error(it)
                                        }
                                    }.delay(1, TimeUnit.SECONDS)
                                }
                                .delaySubscription(it.timeToWait.toLong(), TimeUnit.SECONDS)
                        }
                        is SwapResult.Ready -> Single.just(it.path)
                    }
                }
                .flatMap { path -> RxHttp().getBytes(path)
                    .subscribeOn(Schedulers.io())
                    .retryWhen(RetryWhen
                        .action {e -> breadcrumb(this@PromoPlansViewModel.javaClass.simpleName, "retrying getBytes: ${e.throwable()}") }
                        // client errors (4xx) are not retried
                        .retryIf { it !is HttpException || it.code !in 400..499 }
                        .delay(1, TimeUnit.SECONDS)
                        .maxRetries(5)
                        .build()
                    )
                    .timeout(10, TimeUnit.SECONDS, "fetch onboarding screen swap result video")
                }
                .observeOn(Schedulers.io())
                .map {
                    resultFile.outputStream().use { output ->
                        output.write(it)
                    }
                    resultFile
                }
                .map { Uri.fromFile(resultFile) }
                .doOnError {
                    when (it) {
                        is TimeoutException, is UnknownHostException -> breadcrumb(this@PromoPlansViewModel.javaClass.simpleName, "error onboarding swap1 $it")
                        else -> sentryError(this@PromoPlansViewModel.javaClass.simpleName, "error onboarding swap2", it)
                    }
                }
                .doOnError {
                    resultFile.delete()
                }
                .subscribe({
                    postValue(it)
                }, {})
        }
    }

    /**
     * Disposing stops polling or downloading still in flight, and the cached video is removed
     * along with the ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        resultFile.delete()
    }

    internal class SwapNotReadyException : Exception()
}
