/*
 * Uploads a picked bitmap to the reface service and then saves the first detected face as a stored
 * cropped image and a database record. createFace keeps the local bitmap, posts the server's
 * ImageInfo to imageInfo, and records the reported image size and the first face. saveFace needs
 * those values, so it must run only after imageInfo has posted a Success. It then crops the face
 * on an io thread, writes the crop to faceStorage and the record to the face DAO, and posts the
 * result to face.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.app.Application
import android.graphics.Bitmap
import android.util.Size
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.reface.Face
import com.elmerio.faceswap.videoeditor.reface.ImageInfo
import com.elmerio.faceswap.videoeditor.reface.RefaceException
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.neverDispose
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class NewImageViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val TAG = NewImageViewModel::class.java.simpleName
    }

    /**
     * Holds the upload subscription so that onCleared can dispose it.
     */
    private var requestDisposable: Disposable? = null

    var bitmap: Bitmap? = null
        private set
    /**
     * Server-reported image size; its width is used to map the server's bounding box onto the
     * local bitmap.
     */
    private var serverImageSize: Size? = null

    private var faceData: Face? = null

    val imageInfo = MutableLiveData<LiveResult<ImageInfo>>()

    val face = MutableLiveData<LiveResult<com.elmerio.faceswap.videoeditor.data.Face>>()

    fun createFace(bitmap: Bitmap) {
        // Only the first call starts an upload, because requestDisposable is set here and never
        // cleared. Later calls return without replacing the bitmap.
        if (requestDisposable != null) {
            return
        }

        this.bitmap = bitmap

        requestDisposable = refaceApp().reface.addImage(bitmap)
            .subscribe({ imageInfo ->
                serverImageSize = Size(imageInfo.width, imageInfo.height)
                // Takes the first face in the map's iteration order. If the map is empty, first()
                // throws.
                faceData = imageInfo.faces.values.first()

                this.imageInfo.postValue(LiveResult.Success(imageInfo))
            }, { error ->
                if (error is RefaceException || error is TimeoutException || error is UnknownHostException) {
                    breadcrumb(this, "cannot upload image: $error")
                } else {
                    sentryError(this, "cannot upload image", error)
                }
                this.imageInfo.postValue(LiveResult.Failure(error))
            })
    }

    fun saveFace() {
        // Throws if no upload has succeeded yet.
        val faceData = faceData!!

        val saveSingle = Single.defer {
            // Scale the server-side bounding box to the local bitmap and crop a centered square
            val ratio = bitmap!!.width.toFloat() / serverImageSize!!.width

            val xMin = (faceData.bbox[0][0] * ratio).toInt()
            val xMax = (faceData.bbox[1][0] * ratio).toInt()
            // bbox[0] is treated as the (x, y) minimum corner and bbox[1] as the maximum. The same
            // width ratio scales both axes.
            val yMin = (faceData.bbox[0][1] * ratio).toInt()
            val yMax = (faceData.bbox[1][1] * ratio).toInt()
            val width = xMax - xMin
            val height = yMax - yMin
            val size = minOf(width, height)
            val x = xMin + (width - size) / 2
            // Example: a 1080 px bitmap with a 540 px server width gives ratio 2, so box
            // [[100,50],[200,170]] becomes 200..400 by 100..340. The width is 200 and the height
            // 240, so size is 200, giving x=200 and y=100+20=120.
            val y = yMin + (height - size) / 2

            val croppedBitmap = Bitmap.createBitmap(bitmap!!, x, y, size, size)
            val fileUri = refaceApp().faceStorage.add(faceData.id, croppedBitmap)
            // The crop is only needed for the storage write, so its pixels are released right
            // after.
            croppedBitmap.recycle()

            val newFace = com.elmerio.faceswap.videoeditor.data.Face(
                id = faceData.id,
                versions = faceData.face_versions,
                sourceImageId = faceData.parrent_id,
                imageUrl = fileUri.toString(),
                creationTime = System.currentTimeMillis(),
                lastUsedTime = System.currentTimeMillis()
            )
            // The DAO call completes without a value, and toSingleDefault turns that completion
            // into the saved Face for the subscriber.
            refaceApp().db.faceDao().save(newFace)
                .toSingleDefault(newFace)
        }.subscribeOn(Schedulers.io())

        saveSingle.subscribe({ saved ->

            face.postValue(LiveResult.Success(saved))

        }, { error ->
            sentryError(this, "error saving face", error)
            face.postValue(LiveResult.Failure(error))
        }).neverDispose()
    }

    /**
     * Disposes only the upload, which stops its callbacks from posting after the view model is
     * cleared.
     */
    override fun onCleared() {
        super.onCleared()
        requestDisposable?.dispose()
    }
}
