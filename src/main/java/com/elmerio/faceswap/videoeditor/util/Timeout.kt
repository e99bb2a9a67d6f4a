/*
 * Timeout extensions that, on expiry, switch to an error carrying a TimeoutException whose message
 * names the place, for example "timeout in upload".
 */
package com.elmerio.faceswap.videoeditor.util

import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Like RxJava's timeout, but the TimeoutException names where it happened.
 */
fun <T> Single<T>.timeout(time: Long, unit: TimeUnit, where: String): Single<T> =
    timeout(time, unit, Single.error<T> { TimeoutException("timeout in $where") })

fun Completable.timeout(time: Long, unit: TimeUnit, where: String): Completable =
    timeout(time, unit, Completable.error { TimeoutException("timeout in $where") })

/**
 * The JVM name avoids a clash with the Single extension above, which compiles to the same static
 * signature.
 */
@JvmName("timeoutOf")
fun <T> timeout(single: Single<T>, time: Long, unit: TimeUnit, where: String): Single<T> =
    single.timeout(time, unit, where)
