/*
 * Wraps process-wide lifecycle events in an Observable: ON_START emits true, ON_STOP emits false,
 * and the observer stays registered only while the subscription lives.
 */
package com.elmerio.faceswap.videoeditor.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import io.reactivex.Observable

fun appForegroundState(): Observable<Boolean> = Observable.create<Boolean> { emitter ->
    val observer = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onEnterForeground() {
            emitter.onNext(true)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onEnterBackground() {
            emitter.onNext(false)
        }
    }
    ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    // Disposing the subscription unregisters the observer, so no events reach a disposed emitter.
    emitter.setCancellable {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
}
