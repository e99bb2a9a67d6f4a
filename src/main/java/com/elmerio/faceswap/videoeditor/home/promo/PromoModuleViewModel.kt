/*
 * Gives the promo module the selected face as LiveData, plus one-off loads of a face by id. The
 * face property lazily starts a subscription to preference changes, and onCleared disposes it;
 * loadFace wraps a single database query.
 */
package com.elmerio.faceswap.videoeditor.home.promo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PromoModuleViewModel(application: Application) : AndroidViewModel(application) {

  private var disposable: Disposable? = null

  private fun observeCurrentFace(): LiveData<Face> {
    val data = MutableLiveData<Face>()
    // startWith makes the current face load at once; after that only changes to selected_face_id
    // pass. Empty ids are dropped, and concatMap keeps the loads in order. An error is sent to
    // sentryError and ends the stream.
    disposable = refaceApp().prefs.changes()
        .startWith("selected_face_id")
        .filter { key -> key == "selected_face_id" }
        .map { refaceApp().prefs.selectedFaceId }
        .filter { faceId -> faceId != "" }
        .concatMap { faceId ->
          refaceApp().db.faceDao().load(faceId)
              .subscribeOn(Schedulers.io())
              .toObservable()
        }
        .subscribe({ face ->
          data.postValue(face)
        }, { error ->
          sentryError(javaClass.simpleName, "cannot load face from db", error)
        })
    return data
  }

  /**
   * onErrorComplete turns a database failure into a plain completion, so the LiveData gets no
   * value and observers see nothing.
   */
  fun loadFace(faceId: String): LiveData<Face> {
    return LiveDataReactiveStreams.fromPublisher(
        refaceApp().db.faceDao().load(faceId)
            .subscribeOn(Schedulers.io())
            .onErrorComplete()
            .toFlowable()
    )
  }

  /**
   * Being lazy, the subscription starts only on first access and is created just once for each
   * view model.
   */
  val face: LiveData<Face> by lazy { observeCurrentFace() }

  override fun onCleared() {
    super.onCleared()
    disposable?.dispose()
  }

  companion object {
    private val TAG = PromoModuleViewModel::class.java.simpleName
  }
}
