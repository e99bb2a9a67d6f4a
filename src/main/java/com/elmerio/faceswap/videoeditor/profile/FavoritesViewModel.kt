/*
 * Exposes the user's starred gifs as LiveData. The first read of gifs subscribes to the database's
 * star watch stream on the IO scheduler and forwards every emitted list. The subscription is held
 * until the view model is cleared.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.util.sentryError

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FavoritesViewModel(application: Application) : AndroidViewModel(application) {

    private var disposable: Disposable? = null

    val gifs by lazy { loadGifs() }

    private fun loadGifs(): LiveData<List<Gif>> {
        val result = MutableLiveData<List<Gif>>()

        disposable = refaceApp(this).db.starDao().watchAll()
            .subscribeOn(Schedulers.io())
            .subscribe({
                // postValue is used because emissions arrive on an IO thread, where setValue would
                // throw.
                result.postValue(it)
            }, {
                // On error, nothing is posted, so observers keep their last list.
                sentryError(javaClass.simpleName, "cannot load starred gifs", it)
            })

        return result
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the database watch so it stops posting after the screen is gone.
        disposable?.dispose()
    }

}
