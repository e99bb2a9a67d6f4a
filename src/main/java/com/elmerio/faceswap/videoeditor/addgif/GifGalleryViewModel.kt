/*
 * Backs the GIF picker in two parts. One part queries the media store on an IO thread for GIF
 * image IDs, newest first, and exposes the cursor as LiveData. The other validates a chosen GIF,
 * transcodes it to an MP4 in the cache and sends the bytes to the reface service. It then posts a
 * UserGif or a failure to uploaded, running only one upload at a time. The cursor subscription
 * lives in subs and the upload in uploadDisposable, and onCleared disposes both.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.app.Application
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.gif2mp4.GifMp4Transcoder
import com.elmerio.faceswap.videoeditor.gif2mp4.GifValidator
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.reface.NoFaceException
import com.elmerio.faceswap.videoeditor.reface.RefaceException
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.getVideoResolution
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

class GifGalleryViewModel(application: Application) : AndroidViewModel(application) {

  /**
   * Created on first access, which is what starts the query.
   */
  val imagesCursor by lazy { queryImages() }
  val uploaded = MutableLiveData<LiveResult<UserGif>>()

  private val subs = CompositeDisposable()
  /**
   * Non-null while an upload runs. It is set on the calling thread and cleared in doFinally,
   * possibly on a worker thread.
   */
  @Volatile private var uploadDisposable: Disposable? = null

  private fun queryImages(): LiveData<LiveResult<Cursor>> {
    val data = MutableLiveData<LiveResult<Cursor>>()
    // A null cursor from the resolver throws here and is posted as a Failure. One that comes
    // after the model was cleared is closed, as nothing will take it.
    Single
        .fromCallable { loadCursor()!!.also { if (subs.isDisposed) it.close() } }
        .subscribeOn(Schedulers.io())
        .subscribe({
          data.postValue(LiveResult.Success(it))
        }, {
          sentryError("error loading gif cursor", it)
          data.postValue(LiveResult.Failure(it))
        }).disposedBy(subs)
    return data
  }

  private fun loadCursor(): Cursor? {
    return refaceApp().contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media._ID),
        "mime_type = ?",
        arrayOf("image/gif"),
        "_id DESC"
    )
  }

  fun uploadGif(uri: Uri) {
    // A call made while an upload is still in flight is ignored.
    if (uploadDisposable != null) return
    uploaded.postValue(LiveResult.Loading())
    val transcode = Single.create<Pair<Size, ByteArray>> { emitter ->
      val transcoder = GifMp4Transcoder()
      try {
        // Every upload uses this one fixed cache path, and the file is deleted once its bytes and
        // resolution are read.
        val cacheFile = File(refaceApp().cacheDir, "gif2mp4.mp4")
        transcoder.transcode(uri, cacheFile)
        // Nothing is emitted if the transcoder was terminated or the subscriber is already gone.
        if (!transcoder.isTerminated() && !emitter.isDisposed) {
          val bytes = cacheFile.readBytes()
          val resolution = cacheFile.path.getVideoResolution()
          cacheFile.delete()
          if (!emitter.isDisposed) emitter.onSuccess(resolution to bytes)
        }
      } catch (e: Throwable) {
        emitter.tryOnError(e)
      }
      // Disposing the subscription calls terminate on the transcoder.
      emitter.setCancellable { transcoder.terminate() }
    }
    // Validation runs first, so an unsupported GIF fails with GifParamsException before any
    // transcoding starts.
    uploadDisposable = Completable
        .fromCallable { if (!GifValidator.validate(uri)) throw GifValidator.GifParamsException() }
        .andThen(transcode)
        .subscribeOn(Schedulers.io())
        .doOnSuccess { breadcrumb("gif converted to mp4") }
        .flatMap { (size, bytes) ->
          refaceApp().reface
              .addVideo(bytes)
              .map { videoInfo ->
                if (videoInfo.persons.isEmpty()) {
                  // A video with no detected persons is logged to analytics, and the upload then
                  // fails with NoFaceException.
                  refaceApp().analytics.logEvent("no_faces_detected", "screen_name" to "addvideo")
                  throw NoFaceException()
                }
                UserGif(
                    video_id = videoInfo.id,
                    video_path = uri.toString(),
                    width = size.width,
                    height = size.height,
                    persons = videoInfo.persons,
                    isMp4 = false)
              }
        }
        .doFinally { uploadDisposable = null }
        .subscribe(
            { uploaded.postValue(LiveResult.Success(it)) },
            {
              // Service errors, timeouts and unknown hosts only leave a breadcrumb. Any other
              // error is reported with sentryError, and both cases post the failure.
              if (it is RefaceException || it is TimeoutException || it is UnknownHostException) {
                breadcrumb("cannot upload gif: $it")
              } else {
                sentryError("cannot upload gif", it)
              }
              uploaded.postValue(LiveResult.Failure(it))
            }
        )
  }

  override fun onCleared() {
    super.onCleared()
    subs.dispose()
    uploadDisposable?.dispose()
    // A cursor is closed only if it was delivered as Success. A failed or not-yet-posted result
    // holds no cursor to close.
    imagesCursor.value.let { (it as? LiveResult.Success)?.value?.close() }
  }
}
