/*
 * Exposes stored faces as LiveData: one stream follows the selected face id in preferences and
 * reloads that database row on each change, while loadFace fetches a given id once; both
 * subscriptions share one disposable cleared with the view model.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SwapPrepareViewModel(application: Application) : AndroidViewModel(application) {

    private val disposable = CompositeDisposable()

    /**
     * Built on first read, so the preference subscription starts only then.
     */
    val face: LiveData<Face> by lazy { observeCurrentFace() }

    private fun observeCurrentFace(): LiveData<Face> {
        val face = MutableLiveData<Face>()
        // startWith makes the current selection load at once, before any change.
        refaceApp().prefs.changes()
            .startWith("selected_face_id")
            .filter { it == "selected_face_id" }
            .map { refaceApp().prefs.selectedFaceId }
            .filter { it.isNotEmpty() }
            .concatMap {
                refaceApp()
                    .db.faceDao()
                    .load(it)
                    .subscribeOn(Schedulers.io())
                    .toObservable()
            }
            .subscribe(
                { face.postValue(it) },
                { sentryError(javaClass.simpleName, "cannot load face from db", it) }
            ).disposedBy(disposable)
        return face
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    companion object {
        private val TAG = SwapPrepareViewModel::class.java.simpleName
    }

    /**
     * Each call returns a fresh LiveData and adds its own subscription.
     */
    fun loadFace(faceId: String): LiveData<Face> = MutableLiveData<Face>().apply {
        refaceApp().db.faceDao()
            .load(faceId)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { postValue(it) },
                { sentryError(this@SwapPrepareViewModel.javaClass.simpleName, "cannot load face from db", it) }
            ).disposedBy(disposable)
    }
}
