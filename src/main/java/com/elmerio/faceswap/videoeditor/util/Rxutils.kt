/*
 * RxJava Disposable helpers: one adds it to a composite, the other does nothing.
 */
package com.elmerio.faceswap.videoeditor.util

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.disposedBy(composite: CompositeDisposable): Boolean = composite.add(this)

fun Disposable.neverDispose() {
}
