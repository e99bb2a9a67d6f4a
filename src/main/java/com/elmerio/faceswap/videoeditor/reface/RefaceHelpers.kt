/*
 * Small RxJava callbacks that the request chains plug together: mappers for response bodies, a
 * bitmap encoder, zippers that pair results, mappers that turn an Auth into an API call, and the
 * retry and fallback rules. Each object keeps only the values given at construction and reaches
 * the network through reface.api, so one instance serves every emission of its stream.
 */
package com.elmerio.faceswap.videoeditor.reface

import android.graphics.Bitmap
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.github.davidmoten.rx2.RetryWhen
import io.reactivex.Flowable
import io.reactivex.SingleSource
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import org.reactivestreams.Publisher
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * The get-public-key body is the key itself, as plain text or as a JSON string.
 */
internal val fetchPublicKeyMapper = Function<String, String> { it.trim().removeSurrounding("\"") }

/**
 * The getsignedurl body is the signed upload URL (plain text or a JSON string). The data is PUT
 * there, and the file's URL is that address without its signing query.
 */
internal class UploadFileMapper(
    private val reface: Reface,
    private val data: ByteArray,
    private val mime: String,
    extension: String
) : Function<String, SingleSource<String>> {
    override fun apply(body: String): SingleSource<String> {
        // Example: a body of "\"u?sig=x\"" with a trailing newline is trimmed and unquoted to
        // u?sig=x. The PUT goes there, and once it completes the Single yields u.
        val url = body.trim().removeSurrounding("\"")
        return reface.api.putFile(url, data, mime).toSingleDefault(url.substringBefore('?'))
    }
}

internal class AddImageCallable(private val bitmap: Bitmap) : Callable<ByteArray> {
    /**
     * Quality 90 on a 0 to 100 scale. The encoding happens only when the stream calls the
     * callable, on that stream's thread.
     */
    override fun call(): ByteArray = ByteArrayOutputStream().also {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
}

internal class AddImageZipper : BiFunction<String, Auth, Pair<String, Auth>> {
    /**
     * Only pairs the two values, so a later step gets the file id and its Auth together.
     */
    override fun apply(fileId: String, auth: Auth) = Pair(fileId, auth)
}

internal class AddVideoZipper : BiFunction<String, Auth, Pair<String, Auth>> {
    override fun apply(fileId: String, auth: Auth) = Pair(fileId, auth)
}

/**
 * The nonce is fixed when the zipper is made; the two zipped values supply the JWS and the public
 * key.
 */
internal class NewAuthZipper(private val nonce: String) : BiFunction<String, String, Auth> {
    override fun apply(jws: String, publicKey: String) = Auth(jws, nonce, publicKey)
}

internal class SwapVideoMapper(
    private val reface: Reface,
    private val videoId: String,
    private val map: Map<String, Array<String>>,
    private val watermark: Boolean,
    private val async: Boolean
) : Function<Auth, SingleSource<SwapResult>> {
    /**
     * Each Auth emitted starts a fresh swap request with the same video, face map and flags.
     */
    override fun apply(auth: Auth): SingleSource<SwapResult> =
        reface.api.swapVideo(videoId, map, watermark, auth, async)
}

internal class CheckStatusMapper(private val reface: Reface, private val swapId: String) :
    Function<Auth, SingleSource<SwapResult>> {
    override fun apply(auth: Auth): SingleSource<SwapResult> = reface.api.checkStatus(swapId, auth)
}

/**
 * Retries the geo request up to 3 times, a second apart, as DefaultRetryIf allows; then the
 * fallback takes over.
 */
internal object LocalizationRetryWhen : Function<Flowable<Throwable>, Publisher<*>> {
    /**
     * Three retries mean up to four attempts in all. An error that DefaultRetryIf rejects is
     * passed on at once.
     */
    override fun apply(errors: Flowable<Throwable>): Publisher<*> =
        RetryWhen.retryIf(DefaultRetryIf).delay(1, TimeUnit.SECONDS).maxRetries(3).build().apply(errors)
}

/**
 * A country the geo service doesn't know falls back to the device's.
 */
internal object LocalizationMapper : Function<Localization, String> {
    override fun apply(localization: Localization): String = localization.country ?: Locale.getDefault().country
}

/**
 * Any error becomes the device's country code, the same value LocalizationMapper uses for a null
 * country.
 */
internal object LocalizationFallback : Function<Throwable, String> {
    override fun apply(t: Throwable): String = Locale.getDefault().country
}

/**
 * Network failures and server errors are retried; client errors (HTTP 4xx) are not.
 */
internal object DefaultRetryIf : Predicate<Throwable> {
    /**
     * Examples: code 404 gives false; code 503, or any throwable that is not an HttpException,
     * gives true.
     */
    override fun test(t: Throwable): Boolean = t !is HttpException || t.code !in 400..499
}
