/*
 * Checks a GIF against size, duration and frame-rate limits by fully loading it with GifDecoder
 * and reading its info. The decoder is released even when loading throws, and the exception still
 * reaches the caller.
 */
package com.elmerio.faceswap.videoeditor.gif2mp4

import android.net.Uri

object GifValidator {
    // limits for gif
    private const val DEFAULT_MAX_SIZE = 640
    private const val DEFAULT_MAX_DURATION = 15000
    private const val DEFAULT_MAX_FPS = 24f

    fun validate(
        uri: Uri,
        maxSize: Int = DEFAULT_MAX_SIZE,
        maxDuration: Int = DEFAULT_MAX_DURATION,
        maxFps: Float = DEFAULT_MAX_FPS
    ): Boolean {
        val loader = GifDecoder()
        try {
            loader.load(uri)
            val info = loader.info()
            // Exceeding any single limit fails the check. For example, a 40 ms mean frame duration
            // gives 25 fps, which is above the default 24.
            if (info.width > maxSize
                || info.height > maxSize
                || info.duration > maxDuration
                || info.fps > maxFps) {
                return false
            }
        } finally {
            loader.release()
        }

        return true
    }

    class GifParamsException : Exception()
}
