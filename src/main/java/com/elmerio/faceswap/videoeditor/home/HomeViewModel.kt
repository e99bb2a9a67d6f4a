/*
 * Exposes the home repository's module state and the billing purchase flag to the UI as LiveData,
 * each built lazily on first access; update() asks the repository to reload.
 */
package com.elmerio.faceswap.videoeditor.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.reface.HomeModule
import com.elmerio.faceswap.videoeditor.util.LiveResult
import io.reactivex.BackpressureStrategy

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    val modules: LiveData<LiveResult<List<HomeModule<*>>>> by lazy { watchModules() }
    val purchased: LiveData<Boolean> by lazy { purchased() }

    /**
     * Since modules is a BehaviorSubject, a new LiveData observer gets the last state at once; a
     * stream error turns into a Failure with no cause, and BUFFER keeps every emitted state.
     */
    private fun watchModules(): LiveData<LiveResult<List<HomeModule<*>>>> =
            refaceApp().homeRepo.modules
                    .onErrorReturn { LiveResult.Failure() }
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .let { LiveDataReactiveStreams.fromPublisher(it) }

    private fun purchased(): LiveData<Boolean> =
            refaceApp().billing.broPurchasedRx
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .let { LiveDataReactiveStreams.fromPublisher(it) }

    fun update() {
        refaceApp().homeRepo.update()
    }
}
