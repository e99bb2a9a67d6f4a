/*
 * Provides the selected face id paired with all saved faces as LiveData, built lazily on the first
 * read of faces. The Rx subscription behind it is held in a CompositeDisposable and cleared with
 * the view model.
 */
package com.elmerio.faceswap.videoeditor.facechooser

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

private val TAG = FaceChooserViewModel::class.java.simpleName

class FaceChooserViewModel(application: Application) : AndroidViewModel(application) {

    private val disposable = CompositeDisposable()

    /**
     * The selected face id with the saved faces, emitted again whenever either changes.
     */
    val faces: LiveData<Pair<String, List<Face>>> by lazy { watchFaces() }

    private fun watchFaces(): LiveData<Pair<String, List<Face>>> {
        val result = MutableLiveData<Pair<String, List<Face>>>()
        // startWith seeds the key so the current id is read at once; combineLatest emits nothing
        // until both this stream and the database stream have emitted.
        val selectedId = refaceApp().prefs.changes()
            .startWith("selected_face_id")
            .filter { it == "selected_face_id" }
            .map { refaceApp().prefs.selectedFaceId }
        Observables.combineLatest(selectedId, refaceApp().db.faceDao().watchAll().subscribeOn(Schedulers.io()))
            .subscribe({ result.postValue(it) }, { sentryError(TAG, "cannot load faces from db", it) })
            .disposedBy(disposable)
        return result
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }
}
