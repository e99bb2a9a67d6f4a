/*
 * Every overload ends in Log.i for breadcrumbs or Log.e for errors; they differ only in how the
 * tag is chosen.
 */
package com.elmerio.faceswap.videoeditor.util

import android.util.Log

/**
 * Breadcrumbs and error reports go to logcat under the given tag.
 */
fun breadcrumb(tag: String, message: String) {
    Log.i(tag, message)
}

/**
 * The tag is the class's simple name, for example ShareViewModel for a ShareViewModel instance.
 */
fun breadcrumb(any: Any, message: String): Unit = breadcrumb(any.javaClass.simpleName, message)

fun breadcrumb(message: String): Unit = breadcrumb("breadcrumb", message)

/**
 * Without this JVM name, the extension would compile to the same signature as breadcrumb(tag,
 * message).
 */
@JvmName("breadcrumbOf")
fun String.breadcrumb(message: String): Unit = breadcrumb(this, message)

fun sentryError(tag: String, message: String, t: Throwable?) {
    Log.e(tag, message, t)
}

fun sentryError(any: Any, message: String, t: Throwable?): Unit = sentryError(any.javaClass.simpleName, message, t)

fun sentryError(tag: String, message: String): Unit = sentryError(tag, message, null)

fun sentryError(message: String, t: Throwable?): Unit = sentryError("sentryError", message, t)

/**
 * Renamed for the same clash, here with sentryError(tag, message, t).
 */
@JvmName("sentryErrorOf")
fun String.sentryError(message: String, t: Throwable?): Unit = sentryError(this, message, t)
