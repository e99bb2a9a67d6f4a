/*
 * Exposes the stored faces as LiveData and runs face deletions and last-used updates against the
 * database on the io scheduler. The list is built lazily from a database stream the first time
 * faces is read, and each emission also repairs the selected face id in prefs. Deletes remove the
 * database rows first; only after that completes do they remove stored face data and adjust the
 * selection. Every operation reports failures through sentryError and then completes quietly, so
 * callers never see an error.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.BackpressureStrategy
import io.reactivex.schedulers.Schedulers

private val TAG = EditFacesViewModel::class.java.simpleName

class EditFacesViewModel(application: Application) : AndroidViewModel(application) {
    val faces: LiveData<List<Face>> by lazy(::watchFaces)

    /**
     * A load error is reported and replaced by a single empty list, which also ends the stream.
     */
    private fun watchFaces(): LiveData<List<Face>> {
        return refaceApp().db.faceDao().watchAllByLastUsedTime()
            .subscribeOn(Schedulers.io())
            .doOnError { sentryError(javaClass.simpleName, "cannot load faces db", it) }
            .onErrorReturn { emptyList() }
            .doOnNext { faces ->
                // Keep the selected face valid when it is no longer in the list
                val selectedFaceId = refaceApp().prefs.selectedFaceId
                // Example: with list [a, b] and selected c, the selection becomes a; with an empty
                // list, it becomes an empty string.
                if (faces.none { it.id == selectedFaceId }) {
                    refaceApp().prefs.selectedFaceId = faces.firstOrNull()?.id ?: ""
                }
            }
            .toFlowable(BackpressureStrategy.LATEST)
            .let(LiveDataReactiveStreams::fromPublisher)
    }

    /**
     * The returned disposable is not kept, so the write is not cancelled when the view model is
     * cleared.
     */
    fun updateLastUsedTime(faceId: String) {
        refaceApp().db.faceDao().updateLastUsedTime(faceId, System.currentTimeMillis())
            .subscribeOn(Schedulers.io())
            .doOnError { sentryError(javaClass.simpleName, "cannot update last used time for face $faceId", it) }
            .onErrorComplete()
            .subscribe()
    }

    fun delete(faceId: String) {
        refaceApp().db.faceDao().delete(faceId)
            .subscribeOn(Schedulers.io())
            .doOnComplete {
                refaceApp().faceStorage.delete(faceId)

                // Example: with faces [x, y] and x deleted, y becomes selected; faces.value stays
                // null until something has observed faces.
                val firstFaceId = faces.value?.firstOrNull { it.id != faceId }?.id
                // The list may still hold the deleted face. Falls back to "Original" when no list
                // has been delivered yet.
                refaceApp().prefs.selectedFaceId = firstFaceId ?: "Original"
            }
            .doOnError { sentryError(javaClass.simpleName, "cannot delete face $faceId", it) }
            .onErrorComplete()
            .subscribe()
    }

    fun deleteAll() {
        refaceApp().db.faceDao().deleteAll()
            .subscribeOn(Schedulers.io())
            .doOnComplete {
                refaceApp().faceStorage.deleteAll()
            }
            .doOnError { sentryError(javaClass.simpleName, "cannot delete all faces", it) }
            .onErrorComplete()
            .subscribe()
    }
}
