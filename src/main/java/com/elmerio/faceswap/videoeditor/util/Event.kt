/*
 * The handled flag flips on the first read and never resets; the content itself is kept.
 */
package com.elmerio.faceswap.videoeditor.util

/**
 * A LiveData value that is handed out once: later reads get null.
 */
class Event<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? =
        if (handled) null else content.also { handled = true }
}
