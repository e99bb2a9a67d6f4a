/*
 * Wraps OkHttp calls in RxJava Singles that all go through one shared client, whose first
 * interceptor sends the listed hosts to the origin in the "faceswap.server" system property.
 * Non-release builds also log full request and response bodies. send runs the call synchronously
 * on the subscribing thread. It emits the Response on a 2xx status, or an HttpException carrying
 * the status code and body text otherwise. get, getBytes, postForm and post only build a Request,
 * call send and read the body as a string or as bytes.
 */
package com.elmerio.faceswap.videoeditor.util

import android.util.Log
import com.elmerio.faceswap.videoeditor.BuildConfig
import io.reactivex.Single
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Hosts are matched exactly against the parsed host, so subdomains and any other host keep their
 * URL.
 */
private val SERVER_HOSTS = setOf("api.swapservice.example", "geo.swapservice.example", "api.tenor.com", "media.example")

/**
 * The swap API, geo, Tenor and media hosts take their origin from the "faceswap.server" setting
 * (a system property such as http://127.0.0.1:8080) when it is given; other URLs stay as they are.
 */
fun serverUrl(url: String): String {
    val origin = System.getProperty("faceswap.server")?.toHttpUrlOrNull() ?: return url
    // Text that OkHttp cannot parse as an http or https URL is returned unchanged.
    val parsed = url.toHttpUrlOrNull() ?: return url
    if (parsed.host !in SERVER_HOSTS) return url
    return parsed.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build().toString()
}

class RxHttp {
    private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(42, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .addInterceptor { it.proceed(it.request().newBuilder().url(serverUrl(it.request().url.toString())).build()) }
            .apply {
                // The rewriting interceptor is added before this one, so the logger records the
                // rewritten URL.
                if (BuildConfig.BUILD_TYPE != "release") {
                    addInterceptor(
                            HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
                                override fun log(message: String) {
                                    Log.d("okhttp", message)
                                }
                            }).setLevel(HttpLoggingInterceptor.Level.BODY)
                    )
                }
            }
            .build()

    fun send(request: Request): Single<Response> =
            Single.create { emitter ->
                val call = client.newCall(request)
                // Once execute has returned, this flag stops the cancellable from cancelling the
                // call, so disposing the Single after that point leaves the finished call alone.
                val needCancel = AtomicBoolean(true)
                emitter.setCancellable {
                    // cancel the call only while it has not finished executing
                    if (needCancel.get() && !call.isCanceled()) {
                        call.cancel() // closes the connection
                    }
                }
                try {
                    // This blocks until the response headers arrive or the 42-second read timeout
                    // fails the call. An IOException, including one caused by cancellation, goes
                    // to tryOnError, which drops it when the subscriber has already disposed.
                    val response = call.execute()
                    needCancel.set(false)
                    if (response.isSuccessful) {
                        emitter.onSuccess(response)
                    } else {
                        // body() consumes the response body to build the error, so the failed
                        // response carries no readable body afterwards.
                        emitter.tryOnError(HttpException(response.code, body(response)))
                    }
                } catch (ex: IOException) {
                    emitter.tryOnError(ex)
                }
            }

    /**
     * Falls back to placeholder text when the body is null or cannot be read, so building the
     * error never throws.
     */
    private fun body(response: Response): String {
        return try {
            response.body?.string() ?: "(no response body)"
        } catch (ex: IOException) {
            "(could not read response body: ${ex.message})"
        }
    }

    fun get(url: String, headers: Headers? = null): Single<String> {
        val requestBuilder = Request.Builder().url(url)
        if (headers != null) {
            requestBuilder.headers(headers)
        }
        // A response with a null body maps to an empty string rather than an error.
        return send(requestBuilder.build()).map { it.body?.string() ?: "" }
    }

    fun getBytes(url: String, headers: Headers? = null): Single<ByteArray> {
        val requestBuilder = Request.Builder().url(url)
        if (headers != null) {
            requestBuilder.headers(headers)
        }
        // A null body gives an empty array.
        return send(requestBuilder.build()).map { it.body?.bytes() ?: byteArrayOf() }
    }

    /**
     * Each value is sent as its toString(), form-encoded; mapOf("n" to 3) is sent as n=3.
     */
    fun postForm(url: String, params: Map<String, Any>): Single<String> {
        val formBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBuilder.add(key, value.toString())
        }
        val request = Request.Builder()
                .url(url)
                .post(formBuilder.build())
                .build()
        return send(request).map { it.body?.string() ?: "" }
    }

    fun post(url: String, headers: Headers?, json: String): Single<String> {
        val request = Request.Builder()
                .url(url)
                .post(json.toRequestBody(JSON_MIMETYPE))
                .also {
                    if (headers != null) {
                        it.headers(headers)
                    }
                }
                .build()
        return send(request).map { it.body?.string() ?: "" }
    }

    companion object {
        val JSON_MIMETYPE = "application/json".toMediaTypeOrNull()
    }
}
