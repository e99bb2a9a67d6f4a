/*
 * Refreshes each stored face's version list from the Reface service in one fire-and-forget Rx
 * chain. It loads all faces and requests versions for every id except "Original". It then reloads
 * the faces and rewrites each one found in the returned map, deleting any that lack "v2" together
 * with its stored image. If anything was deleted, it reloads once more and repairs the selected
 * face id. Errors are only recorded as a breadcrumb.
 */
package com.elmerio.faceswap.videoeditor.facechooser

import android.util.Log
import com.elmerio.faceswap.videoeditor.Prefs
import com.elmerio.faceswap.videoeditor.data.FaceDao
import com.elmerio.faceswap.videoeditor.data.FaceImageStorage
import com.elmerio.faceswap.videoeditor.reface.Reface
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.neverDispose
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

object FaceVersionUpdater {
  private val TAG = FaceVersionUpdater::class.java.simpleName

  /**
   * Returns immediately; the loads run on the io scheduler and completion is reported
   * asynchronously.
   */
  fun update(dao: FaceDao, faceStorage: FaceImageStorage, reface: Reface, prefs: Prefs) {
    Log.d(TAG, "updating faces versions")
    dao
      .loadAll()
      .subscribeOn(Schedulers.io())
      .flatMap { faces ->
        val ids = faces.map { it.id }.filter { it != "Original" }

        // Faces whose ids are absent from the returned map are left untouched by the steps below.
        reface.faceVersions(ids)
      }
      .flatMap { versionsMap ->
        dao
          .loadAll()
          .subscribeOn(Schedulers.io())
          .toObservable()
          .flatMap { Observable.fromIterable(it) }
          .filter { versionsMap.containsKey(it.id) }
          .flatMapSingle { face ->
            val newVersions = versionsMap[face.id]!!

            // Faces without a "v2" version are removed together with their stored image
            if (!newVersions.contains("v2")) {
              dao
                .delete(face.id)
                .doOnComplete { faceStorage.delete(face.id) }
                .toSingleDefault(true)
            } else {
              val newFace = face.copy(versions = newVersions)

              // A save emits false, so only deletions can make the reduced result true.
              dao
                .save(newFace).toSingleDefault(false)
            }
          }
          // true if any face was deleted
          .reduce(false) { anyDeleted, deleted -> anyDeleted || deleted }
      }
      .flatMapCompletable {
        val needsToUpdateSelectedFaceId = it

        // When nothing was deleted, the reload and preference check are skipped.
        if (!needsToUpdateSelectedFaceId) {
          Completable.complete()
        } else {
          dao
            .loadAll()
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
              val selectedFaceId = prefs.selectedFaceId
              if (it.none { it.id == selectedFaceId }) {
                // Example: selected "b" was deleted and [a, c] remain, so the selection becomes
                // "a"; with no faces left it falls back to an empty string.
                prefs.selectedFaceId = it.firstOrNull()?.id ?: ""
              }
            }
            .ignoreElement()
        }
      }
      .subscribe(
        { breadcrumb(TAG, "faces versions updated") },
        { breadcrumb(TAG, "cannot update faces versions " + it) }
      )
      .neverDispose()
  }
}
