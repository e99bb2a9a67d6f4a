/*
 * Lists the device's JPEG images for a gallery and turns a chosen image into a saved face,
 * reporting both through LiveData wrapped in LiveResult. The cursor query runs once on an io
 * thread the first time imagesCursor is read. createFace decodes the image on an io thread and
 * sends the bitmap to the reface service. It then crops the first returned face, stores the crop
 * and saves a Face row, posting Loading, then Success or Failure. onCleared cancels both jobs and
 * closes any delivered cursor.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.app.Application
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.reface.ImageInfo
import com.elmerio.faceswap.videoeditor.reface.RefaceException
import com.elmerio.faceswap.videoeditor.util.decodeScaled
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.sentryError

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class ImageGalleryViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Reading this the first time starts the query, and its value stays null until the background
     * result is posted.
     */
    val imagesCursor: LiveData<LiveResult<Cursor>> by lazy { queryImages() }

    val face = MutableLiveData<LiveResult<Face>>()

    private val subs = CompositeDisposable()

    /**
     * Non-null means a face is being made. It is set on the caller's thread and cleared by
     * doFinally on a worker thread, hence volatile.
     */
    @Volatile private var faceDisposable: Disposable? = null

    private fun queryImages(): LiveData<LiveResult<Cursor>> {
        val liveData = MutableLiveData<LiveResult<Cursor>>()

        // A null from the query becomes a NullPointerException, which reaches PostFailureConsumer
        // as a Failure. One that comes after the model was cleared is closed, as nothing will take it.
        val disposable = Single.fromCallable { loadCursor()!!.also { if (subs.isDisposed) it.close() } }
            .subscribeOn(Schedulers.io())
            .subscribe(
                PostSuccessConsumer(liveData),
                PostFailureConsumer(liveData)
            )

        // Adding the query to subs lets onCleared cancel it; the isDisposed check inside the
        // callable then closes a cursor that arrives too late.
        disposable.disposedBy(subs)

        return liveData
    }

    /**
     * Loads cursor with sorted images by [MediaStore.Images.ImageColumns.DATE_TAKEN].
     * The query may return null.
     */
    private fun loadCursor(): Cursor? {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN
        )

        // only jpg / jpeg images are selected
        val selectionArgs = arrayOf("image/jpg", "image/jpeg")

        // The two selection args fill the two placeholders, so the query matches either MIME type,
        // newest DATE_TAKEN first.
        return refaceApp().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            "${MediaStore.Images.Media.MIME_TYPE} = ? or ${MediaStore.Images.Media.MIME_TYPE} = ?",
            selectionArgs,
            "${MediaStore.Images.Media.DATE_TAKEN} DESC"
        )
    }

    /**
     * Create a [com.elmerio.faceswap.videoeditor.data.Face] and
     * [com.elmerio.faceswap.videoeditor.reface.Face] using the provided source uri
     *
     * handle reface specific exceptions here
     */
    fun createFace(uri: Uri) {
        //don't start if we are already processing.
        if (faceDisposable != null) return

        // Observers get Loading at once, before any decoding or network work starts.
        face.postValue(LiveResult.Loading())

        // The decode runs on io, its bitmap goes through CreateFaceMapper, and doFinally clears
        // faceDisposable on success or error so a later call can start.
        faceDisposable = Single.fromCallable {
            //load scaled bitmap
            decodeScaled(refaceApp().contentResolver, uri, 1500)!!
        }.doOnSuccess { breadcrumb(javaClass.simpleName, "bitmap scaled") }
            .subscribeOn(Schedulers.io())
            .flatMap(CreateFaceMapper(this))
            .doOnSuccess { breadcrumb(javaClass.simpleName, "face saved") }
            .doFinally { faceDisposable = null }
            .subscribe({ f ->
                face.postValue(LiveResult.Success(f))
            }, { e ->
                when (e) {
                    is RefaceException, is TimeoutException, is UnknownHostException ->
                        breadcrumb(javaClass.simpleName, "cannot upload image: $e")
                    else -> sentryError(javaClass.simpleName, "cannot upload image", e)
                }
                // Expected upload errors are only logged as breadcrumbs while other errors go to
                // Sentry, but observers get a Failure either way.
                face.postValue(LiveResult.Failure(e))
            })
    }

    override fun onCleared() {
        super.onCleared()

        subs.dispose()

        faceDisposable?.dispose()

        // Only a cursor that was actually delivered as Success is closed; a Failure or a
        // still-null value leaves nothing to close.
        imagesCursor.value?.let { (it as? LiveResult.Success<Cursor>)?.value?.close() }
    }
}

private class PostSuccessConsumer(
    private val liveData: MutableLiveData<LiveResult<Cursor>>
) : Consumer<Cursor> {
    override fun accept(t: Cursor) {
        liveData.postValue(LiveResult.Success(t))
    }
}

private class PostFailureConsumer(
    private val liveData: MutableLiveData<LiveResult<Cursor>>
) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        liveData.postValue(LiveResult.Failure(t))
    }
}

private class CreateFaceMapper(
    private val model: ImageGalleryViewModel
) : Function<Bitmap, Single<Face>> {
    override fun apply(bitmap: Bitmap): Single<Face> {
        // The bitmap stays alive until the upload and save finish, and doFinally recycles it
        // whether that chain succeeds or fails.
        return model.refaceApp().reface.addImage(bitmap)
            .flatMap(CreateFaceSaver(model, bitmap))
            .doFinally(RecycleBitmapAction(bitmap))
    }
}

// crops the detected face out of the scaled bitmap, stores it and saves the face in the database
private class CreateFaceSaver(
    private val model: ImageGalleryViewModel,
    private val bitmap: Bitmap
) : Function<ImageInfo, Single<Face>> {
    override fun apply(info: ImageInfo): Single<Face> {
        // Only the first face in the map is used; an empty map throws NoSuchElementException,
        // which is not one of the expected types and so is sent to Sentry.
        val refaceFace = info.faces.values.first()
        val bound = refaceFace.bbox

        // This relates the local bitmap to the width the service reports; for a 1000-pixel bitmap
        // and an info width of 2000 it gives 0.5, which goes to cropFace with bbox.
        val scale = bitmap.width.toFloat() / info.width.toFloat()

        //the source bitmap is recycled even if cropping fails
        val cropped = try {
            cropFace(bitmap, bound, scale)
        } finally {
            bitmap.recycle()
        }

        val faceStorage = model.refaceApp().faceStorage
        // The crop is written under the face's id, and the returned file's string form is stored
        // in the Face as its image location.
        val file = faceStorage.add(refaceFace.id, cropped)
        cropped.recycle()

        val createdAt = System.currentTimeMillis()

        val face = Face(
            refaceFace.id,
            refaceFace.face_versions,
            refaceFace.parrent_id,
            file.toString(),
            createdAt,
            System.currentTimeMillis()
        )

        // The Face is emitted only after the database save completes, and a save error fails the
        // whole chain.
        return model.refaceApp().db.faceDao()
            .save(face)
            .toSingleDefault(face)
    }
}

private class RecycleBitmapAction(
    private val bitmap: Bitmap
) : Action {
    override fun run() {
        bitmap.recycle()
    }
}
