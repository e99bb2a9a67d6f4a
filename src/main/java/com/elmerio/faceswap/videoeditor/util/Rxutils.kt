package com.elmerio.faceswap.videoeditor.util

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Returns false if the composite is already disposed, in which case this disposable is disposed at
 * once.
 */
fun Disposable.disposedBy(d: CompositeDisposable): Boolean = d.add(this)

@JvmName("disposedByOf")
fun disposedBy(disposable: Disposable, d: CompositeDisposable): Boolean = disposable.disposedBy(d)

/**
 * Does nothing, so the subscription runs until it ends by itself.
 */
fun Disposable.neverDispose() {
}

@JvmName("neverDisposeOf")
fun neverDispose(d: Disposable): Unit = d.neverDispose()
