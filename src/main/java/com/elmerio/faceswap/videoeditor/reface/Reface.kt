/*
 * Wraps RefaceApi and TenorApi calls as RxJava streams and keeps a renewable authorization that
 * most calls wait on. On construction it starts three background chains: one fetches a public key
 * into a cached subject, one resolves a localization string, and one refreshes authorization while
 * the app is in the foreground. Authorization is built from a SafetyNet attestation over a nonce,
 * zipped with the public key, and stored with an expiry in a behavior subject. Calls needing
 * authorization take the first unexpired value, so they wait until one exists, and nearly all
 * requests share one retry-and-timeout policy.
 */
package com.elmerio.faceswap.videoeditor.reface

import android.graphics.Bitmap

import com.elmerio.faceswap.videoeditor.tenor.TenorApi
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.neverDispose
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.elmerio.faceswap.videoeditor.util.timeout
import com.github.davidmoten.rx2.RetryWhen

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

import kotlin.math.max

/**
 * ssaid and instanceId are fixed for the object's life and go into every attestation nonce.
 */
class Reface(
    internal val api: RefaceApi,
    private val ssaid: String,
    private val instanceId: String,
    private val safetyNet: SafetyNetRx,
    private val appForegroundState: Observable<Boolean>
) {
    private val tenorApi = TenorApi()

    /**
     * SingleSubject keeps the first key it receives, so later subscribers, including every auth
     * refresh, get it at once; until then they wait.
     */
    private val publicKeySubject = SingleSubject.create<String>()

    private data class AuthWithExpiry(val auth: Auth, val expiry: Long) {
        fun isValid(): Boolean = System.currentTimeMillis() < expiry
    }

    private val authSubject: BehaviorSubject<AuthWithExpiry> = BehaviorSubject.create()
    /**
     * A new subscription gets the subject's latest value if it is still unexpired, otherwise it
     * waits for the next unexpired one; each call subscribes anew, so nothing is cached per call.
     */
    private val validAuth = authSubject.filter { it.isValid() }
        .map { it.auth }
        .firstOrError()

    private val localizationSubject = SingleSubject.create<String>()

    /**
     * Refresh runs five minutes before the sixty-minute validity ends, leaving that margin for
     * attestation and its retries.
     */
    private val authRefreshMinutes = 55L
    private val authValidMinutes = 60L

    /**
     * Each of these subscribes immediately; requests made before they finish wait on the subjects
     * instead of failing.
     */
    init {
        fetchPublicKey()
        startAuthAutoUpdates()
        localization()
    }

    private fun fetchPublicKey() {
        // Retries with no limit, waiting 1s and then 1.5 times longer each time up to 10s, so the
        // key subject only ever gets a success.
        api.getPublicKey()
            .retryWhen(
                RetryWhen.action { breadcrumb(javaClass.simpleName, "retrying getPublicKey: ${it.throwable()}") }
                    .exponentialBackoff(1, 10, TimeUnit.SECONDS, 1.5)
                    .build()
            )
            .map(fetchPublicKeyMapper)
            .subscribe(publicKeySubject)
    }

    private fun startAuthAutoUpdates() {
        // An error reaching subscribe ends this chain; it is reported and no further refresh is
        // scheduled.
        appForegroundState
            .switchMap {
                breadcrumb(javaClass.simpleName, "app foreground $it")
                // switchMap drops the previous interval when the state changes, so going to
                // background stops refreshes, and coming back recomputes the first delay from the
                // stored expiry.
                if (it) {
                    Observable.interval(
                        minutesTillAuthRefresh(),
                        authRefreshMinutes,
                        TimeUnit.MINUTES
                    )
                } else Observable.empty()
            }
            .flatMap { newAuth().toObservable() }
            .subscribe(
                { breadcrumb(javaClass.simpleName, "got new auth id12"); authSubject.onNext(it) },
                { sentryError(javaClass.simpleName, "error in auth updater", it) }
            )
            .neverDispose()
    }

    /**
     * Gives whole minutes until expiry minus the five-minute margin, never negative. Auth stored
     * 20 minutes ago: 60 − 5 − 20 = 35, so the first tick waits 35 minutes; with no auth yet,
     * expiry is 0 and the result is 0, refreshing at once.
     */
    private fun minutesTillAuthRefresh(): Long =
        max(
            ((authSubject.value?.expiry ?: 0L) - (authValidMinutes - authRefreshMinutes) * 60 * 1000 - System.currentTimeMillis())
                .div(60)
                .div(1000),
            0L
        )

    private fun newAuth(): Single<AuthWithExpiry> {
        breadcrumb(javaClass.simpleName, "requesting SafetyNet attestation")
        // Expiry is counted from this moment, before attestation starts, so retry time shortens
        // the usable window rather than extending it.
        val time = System.currentTimeMillis()
        val nonce = generateNonce(time, instanceId)

        // The 20-second timeout sits after the retries and bounds them all: with waits of 5s and
        // 7.5s, about three attempts fit. A timeout or failure becomes a fixed placeholder string
        // via onErrorReturn, so a refresh still emits and is zipped with the key.
        return safetyNet.attest(nonce.toByteArray())
            .retryWhen(
                RetryWhen.action { breadcrumb(javaClass.simpleName, "safetyNet error. retrying. : ${it.throwable()}") }
                    .exponentialBackoff(5, 60, TimeUnit.SECONDS, 1.5)
                    .build()
            )
            .timeout(20, TimeUnit.SECONDS)
            .doOnSuccess { breadcrumb(javaClass.simpleName, "got new safetyNet response") }
            .onErrorReturn { breadcrumb(javaClass.simpleName, "cannot get safetyNet response. ${it.message}"); "ACHTUNG!" }
            .zipWith(publicKeySubject, NewAuthZipper(nonce))
            .map { AuthWithExpiry(it, time + (authValidMinutes * 60 * 1000)) }
    }

    /**
     * The millisecond timestamp makes each request's nonce distinct.
     */
    private fun generateNonce(timestamp: Long, instanceId: String) =
        "android:5:$ssaid:$timestamp:$instanceId"

    /**
     * The signed URL fetch uses the default policy; UploadFileMapper receives this instance with
     * the bytes, MIME type and extension.
     */
    private fun uploadFile(
        extension: String,
        mime: String,
        data: ByteArray
    ) = api.getSignedUrl(extension).defaultRetry("getSignedUrl")
        .doOnSuccess { breadcrumb(javaClass.simpleName, "got signed url for $extension") }
        .flatMap(UploadFileMapper(this, data, mime, extension))

    /**
     * Bitmap conversion runs on the computation scheduler. zipWith subscribes to the upload and
     * validAuth together, so waiting for auth overlaps the upload. The addImage request keeps the
     * default retry but uses a 15-second timeout instead of 65.
     */
    fun addImage(bitmap: Bitmap) = Single.fromCallable(AddImageCallable(bitmap))
        .subscribeOn(Schedulers.computation())
        .flatMap { data -> uploadFile("jpeg", "image/jpeg", data) }
        .zipWith(validAuth, AddImageZipper())
        .flatMap { (fileId, auth) ->
            api.addImage(fileId, auth)
                .retryWhen(defaultRetryWhen("addImage"))
                .timeout(15, TimeUnit.SECONDS)
        }
        .doOnSuccess { breadcrumb(javaClass.simpleName, "added image") }

    fun addVideo(data: ByteArray): Single<VideoInfo> {
        return uploadFile("mp4", "video/mp4", data)
            .zipWith(validAuth, AddVideoZipper())
            .flatMap { (fileId, auth) ->
                api.addVideo(fileId, auth).defaultRetry("addVideo")
            }
            .doOnSuccess { breadcrumb(javaClass.simpleName, "added video") }
    }

    /**
     * Only addTenorVideo is inside flatMap, yet the retry wraps the whole chain, so each retry
     * resubscribes validAuth and picks up a newer auth if one arrived.
     */
    fun addTenorVideo(url: String, tenorId: String): Single<VideoInfo> {
        return validAuth.flatMap { api.addTenorVideo(url, tenorId, it) }
            .defaultRetry("addTenorVideo")
            .doOnSuccess { breadcrumb(javaClass.simpleName, "added tenor video") }
    }

    /**
     * SwapVideoMapper and CheckStatusMapper receive this instance along with their arguments.
     */
    fun swapVideo(
        videoId: String,
        personFaceMapping: Map<String, Array<String>>,
        watermark: Boolean,
        async: Boolean
    ) = validAuth.flatMap(SwapVideoMapper(this, videoId, personFaceMapping, watermark, async))

    fun checkStatus(swapId: String) = validAuth.flatMap(CheckStatusMapper(this, swapId))

    fun promo(faceId: String, promoId: Long, watermark: Boolean) =
        validAuth.flatMap {
            api.promo(faceId, promoId, watermark, it).defaultRetry("promo")
        }

    /**
     * The catalog and Tenor lookups below need no authorization and start on subscription.
     */
    fun auditorials() = api.auditorial().defaultRetry("auditorial")

    fun videos(auditorialId: Long) =
        api.auditorialVideos(auditorialId).defaultRetry("auditorialVideos")

    fun videosByTag(tag: String) =
        api.tagVideos(tag).defaultRetry("tagVideos")

    fun videosByKeyword(keyword: String) =
        api.keywordVideos(keyword).defaultRetry("keywordVideos")

    fun tags() = api.tagsList().defaultRetry("tagsList")

    fun tenorSearchSuggestions(search: String) =
        tenorApi.tenorSearchSuggestions(search).defaultRetry("tenorSearchSuggestions")

    fun tenorTrendingSearches() =
        tenorApi.tenorTrendingSearches().defaultRetry("tenorTrendingSearches")

    fun tenorTrendingGifs(position: String) =
        tenorApi.tenorTrendingGifs(position).defaultRetry("tenorTrendingGifs")

    fun tenorGifsByTag(tag: String, position: String) =
        api.tenorGifsByTag(tag, position).defaultRetry("tenorGifsByTag")

    fun removeUserData() =
        validAuth.flatMapCompletable { api.removeUserData(ssaid, it).defaultRetry("removeUserData") }

    fun registerInstance(
        instanceId: String,
        appsflyerId: String,
        intercomId: String,
        gaid: String,
        purchases: List<UserInstanceRegistrationRequestPurchase>
    ) = validAuth.flatMap {
        // The package id is passed as a fixed string, not read from a context.
        api.registerInstance("com.elmerio.faceswap.videoeditor", appsflyerId, instanceId, intercomId, gaid, purchases, it)
            .defaultRetry("registerInstance")
    }

    /**
     * Waits until localization resolves; since errors are replaced by a fallback value, this
     * subject always gets a value eventually.
     */
    fun index() = localizationSubject.flatMap { api.index(it).defaultRetry("index") }

    private fun localization() {
        // Retries and the 10-second timeout come first, so onErrorReturn covers both a request
        // that keeps failing and one that takes too long.
        api.localization()
            .retryWhen(LocalizationRetryWhen)
            .timeout(10, TimeUnit.SECONDS)
            .map(LocalizationMapper)
            .onErrorReturn(LocalizationFallback)
            .subscribe(localizationSubject)
    }

    fun indexCategoryPage(categoryId: Long, page: Int) =
        api.indexCategoryPage(categoryId, page).defaultRetry("indexCategoryPage")

    fun faceVersions(faceIds: List<String>) =
        api.faceVersions(faceIds).defaultRetry("faceVersions")

    fun accountStatus() = validAuth.flatMap {
        api.accountStatus(it).defaultRetry("accountStatus")
    }

    /**
     * The 65-second timeout comes after the retries, so it limits retries and waits together; the
     * label is also passed to the timeout helper.
     */
    private fun <T> Single<T>.defaultRetry(where: String) =
        retryWhen(defaultRetryWhen(where))
            .timeout(65, TimeUnit.SECONDS, where)

    private fun Completable.defaultRetry(where: String) =
        retryWhen(defaultRetryWhen(where))
            .timeout(65, TimeUnit.SECONDS, where)

    /**
     * Retries up to five times, only when DefaultRetryIf accepts the error, and stops at once on a
     * RefaceException. The waits are 1, 1.5, 2.25, 3.375 and about 5.06 seconds, capped at 10.
     */
    private fun defaultRetryWhen(where: String) =
        RetryWhen.action { breadcrumb(javaClass.simpleName, "retrying $where: ${it.throwable()}") }
            .retryIf(DefaultRetryIf)
            .failWhenInstanceOf(RefaceException::class.java)
            .exponentialBackoff(1, 10, TimeUnit.SECONDS, 1.5)
            .maxRetries(5)
            .build()

    companion object {
        private val TAG = Reface::class.java.simpleName
    }
}
