/*
 * Sealed operation state: a success value, a failure with an optional cause, or loading.
 */
package com.elmerio.faceswap.videoeditor.util

sealed class LiveResult<T> {
    class Success<T>(val value: T) : LiveResult<T>()
    class Failure<T>(val exception: Throwable? = null) : LiveResult<T>()
    class Loading<T> : LiveResult<T>()
}
