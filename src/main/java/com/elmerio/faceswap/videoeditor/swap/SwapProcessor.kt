/*
 * Runs one face swap for a video and returns lazily built Rx pipelines for three outputs: the
 * swapped MP4, a GIF made from it, and a story-format MP4. The MP4 chain requests the swap and, if
 * the server is still processing, polls its status. It then downloads the result with retries and
 * writes it to a fixed file in the video directory. The GIF chain starts from the MP4 chain, and
 * the story chain starts from the GIF chain. The MP4 and GIF chains are replayed through refCount,
 * so concurrent subscribers share one upstream run. A new call reuses the same file names, so it
 * overwrites earlier outputs.
 */
package com.elmerio.faceswap.videoeditor.swap

import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.reface.SwapResult
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.elmerio.faceswap.videoeditor.util.RxHttp
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.convertToGif
import com.elmerio.faceswap.videoeditor.util.makeNewRatio
import com.elmerio.faceswap.videoeditor.util.repeatIfShort
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.elmerio.faceswap.videoeditor.util.timeout
import com.elmerio.faceswap.videoeditor.util.videoDir
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class SwapProcessor(private val refaceApp: RefaceApp) {

    fun swap(videoId: String, personFaceMapping: Map<String, Array<String>>, watermark: Boolean): SwappedFiles {
        val dir = videoDir(refaceApp)

        val mp4File = File(dir, "doublicat.mp4")
        val gifFile = mp4File.resolveSibling("doublicat.gif")
        val story8x16File = mp4File.resolveSibling("doublicat8x16.mp4")
        val storyFile = mp4File.resolveSibling("doublicat-story.mp4")

        // Gets a value only when the swap is reported as Processing; an immediate Ready result
        // never emits here.
        val timeToWaitSubject = SingleSubject.create<Int>()

        val mp4Rx: Single<File> = refaceApp.reface.swapVideo(videoId, personFaceMapping, watermark, refaceApp.config.useAsyncSwaps)
            .flatMap<String> { result ->
                when (result) {
                    is SwapResult.Processing -> {
                        // Publishes the server's wait estimate before polling, and polling itself
                        // is delayed by the same number of seconds.
                        timeToWaitSubject.onSuccess(result.timeToWait)
                        refaceApp.reface.checkStatus(result.swapId)
                            .map { status ->
                                when (status) {
                                    is SwapResult.Ready -> status.path
                                    else -> throw SwapNotReadyException()
                                }
                            }
                            .retryWhen { err ->
                                err.flatMap {
                                    // Not-ready status resubscribes to checkStatus after one
                                    // second, with no retry limit in this chain; the emitted 42
                                    // only triggers the retry.
                                    when (it) {
                                        is SwapNotReadyException -> Flowable.just(42)
                                        else -> Flowable.error(it)
                                    }
                                }.delay(1, TimeUnit.SECONDS)
                            }
                            .delaySubscription(result.timeToWait.toLong(), TimeUnit.SECONDS)
                    }
                    is SwapResult.Ready -> Single.just(result.path)
                }
            }
            .flatMap {
                RxHttp().getBytes(it)
                    .subscribeOn(Schedulers.io())
                    .retryWhen(
                        RetryWhen.action {
                            breadcrumb(javaClass.simpleName, "retrying getBytes: ${it.throwable()}")
                        }
                            .retryIf {
                                // Only HTTP 4xx errors stop retrying, so a 404 fails at once while
                                // a 503 or network failure retries. Backoff starts at 1s, grows by
                                // 1.5x, is capped at 10s, allows 5 retries, and the 120s timeout
                                // wraps the whole retried fetch.
                                it !is HttpException  ||  it.code !in 400..499
                            }
                            .exponentialBackoff(1, 10, TimeUnit.SECONDS, 1.5)
                            .maxRetries(5)
                            .build()
                    )
                    .timeout(120, TimeUnit.SECONDS, "fetch swap result video")
            }
            .observeOn(Schedulers.io())
            .map { bytes ->
                FileOutputStream(mp4File).use { it.write(bytes) }
                mp4File
            }
            .doOnError {
                // Removes a partly written file so a truncated MP4 is not left behind.
                mp4File.delete()
            }
            .retryWhen { err ->
                var broSwapLimitRetried = false
                // Retries the whole chain, including swapVideo, at most once per subscription:
                // only for a free-swap limit error when billing shows bro purchased but the server
                // did not treat the user as bro. If syncPurchases fails, the error is logged and
                // still ends the chain.
                err.flatMapSingle<Int> {
                    if (
                        it is FreeSwapsLimitException &&
                        refaceApp.billing.broPurchased &&
                        !it.isBro &&
                        !broSwapLimitRetried
                    ) {
                        broSwapLimitRetried = true
                        refaceApp.syncPurchases()
                            .doOnError {
                                sentryError(javaClass.simpleName, "error syncing purchases on swap FreeSwapsLimitException", it)
                            }
                            .toSingleDefault(42)
                    } else {
                        Single.error(it)
                    }
                }
            }
            .toObservable().replay(1).refCount()
            .singleOrError() // share one upstream and replay its result

        // Any MP4 failure is replaced by DoNotLogThisUpstreamError, so later stages can tell an
        // upstream failure from a GIF failure.
        val gifRx: Single<File> = mp4Rx
            .onErrorResumeNext(Single.error<File>(DoNotLogThisUpstreamError()))
            .flatMap {
                convertToGif(mp4File, gifFile, GIF_MAX_FPS)
                    .subscribeOn(Schedulers.io())
                    .doOnError {
                        gifFile.delete()
                    }
                    .toSingleDefault(gifFile)
            }
            .toObservable().replay(1).refCount()
            .singleOrError() // share one upstream and replay its result

        val storyRx: Single<File> = gifRx
            .onErrorResumeNext(Function {
                // MP4 failures still propagate, but a GIF failure is ignored so the story is still
                // built; the next step reads mp4File, not the emitted value.
                if (it is DoNotLogThisUpstreamError) {
                    Single.error<File>(it)
                } else {
                    Single.just(gifFile) // swallow gif creation error
                }
            })
            .flatMap {
                // Produces an intermediate file with the new ratio, then repeats it into
                // storyFile; on error both files are deleted.
                makeNewRatio(mp4File, story8x16File, 0.5f)
                    .subscribeOn(Schedulers.io())
                    .andThen(repeat(story8x16File, storyFile))
                    .doOnError {
                        story8x16File.delete()
                        storyFile.delete()
                    }
                    .toSingleDefault(storyFile)
            }

        // storyRx is not replayed, so each subscriber reruns the story conversion while sharing
        // mp4Rx and gifRx.
        return SwappedFiles(timeToWaitSubject, mp4Rx, storyRx, gifRx)
    }

    private class SwapNotReadyException : Exception()
    /**
     * Public so subscribers outside this class can match on it.
     */
    class DoNotLogThisUpstreamError : Exception()

    /**
     * doFinally deletes the intermediate file on success, error or dispose.
     */
    private fun repeat(file: File, fileStory: File): Completable {
        return repeatIfShort(file, fileStory, STORY_DURATION)
            .doFinally {
                file.delete()
            }
            .subscribeOn(Schedulers.io())
    }

    companion object {
        private val TAG = SwapProcessor::class.java.simpleName
        private const val GIF_MAX_FPS = 17f
        private const val STORY_DURATION = 10f
    }
}
