/*
 * Turns the database's watch on whether any star exists into LiveData, lazily subscribed on the IO
 * scheduler.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams

import com.elmerio.faceswap.videoeditor.refaceApp

import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    val hasFavorites: LiveData<Boolean> by lazy {
        LiveDataReactiveStreams.fromPublisher(
            refaceApp(this).db.starDao().watchAny()
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(false)
                .toFlowable(BackpressureStrategy.BUFFER)
        )
    }

}
