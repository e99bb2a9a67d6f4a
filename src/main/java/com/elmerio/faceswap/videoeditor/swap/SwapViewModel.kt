/*
 * Starts a face swap for one video and exposes its outputs as LiveData for the UI. swap() asks the
 * swap processor for MP4, GIF and story results and wraps each Single in a LiveData. Each LiveData
 * starts as Loading and later posts either Success with a FileProvider Uri or Failure. In
 * parallel, an account check fills swapsAllowed. Every produced file is remembered so that
 * onCleared can dispose the subscriptions and delete the files.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.FileProvider
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.TimeoutException

class SwapViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * These lateinit fields are set only by swap(), so reading them before it has run throws.
   */
  lateinit var swapMp4: LiveData<LiveResult<Uri>>
    private set
  lateinit var swapGif: LiveData<LiveResult<Uri>>
    private set
  lateinit var swapStory: LiveData<LiveResult<Uri>>
    private set
  lateinit var swapTimeToWait: LiveData<Int>
    private set
  /**
   * A SingleSubject succeeds at most once, so values from later calls to swap() are ignored.
   */
  val swapsAllowed: SingleSubject<Boolean> = SingleSubject.create()
  private var resultFiles = ArrayList<File>()
  private val disposable = CompositeDisposable()

  fun swap(videoToSwap: VideoToSwap) {
    // The watermark is added unless either the bro purchase or the remove-ads purchase is present.
    val watermark = !refaceApp().billing.broPurchased && !refaceApp().billing.removeAdsPurchased
    val files = refaceApp().swapProcessor.swap(videoToSwap.videoId, videoToSwap.mapForSwap, watermark)
    swapMp4 = swapMp4(files.mp4)
    swapGif = swapGif(files.gif)
    swapStory = swapStory(files.mp4Story)
    // Turns the wait-time Single into a one-item stream that the UI can observe.
    swapTimeToWait = LiveDataReactiveStreams.fromPublisher(files.timeToWaitMp4.toFlowable())
    swapsAllowed()
  }

  private fun swapMp4(mp4FileSingle: Single<File>): LiveData<LiveResult<Uri>> {
    val mp4Success = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())
    // postValue works from any thread, so these callbacks need not run on the main thread.
    mp4FileSingle.subscribe({ file ->
      resultFiles.add(file)
      val uri = FileProvider.getUri(refaceApp(), file)
      mp4Success.postValue(LiveResult.Success(uri))
    }, { t ->
      if (t is TimeoutException || t is UnknownHostException || t is FreeSwapsLimitException) {
        breadcrumb(javaClass.simpleName, "error swapping $t")
      } else {
        sentryError(javaClass.simpleName, "error swapping", t)
      }
      mp4Success.postValue(LiveResult.Failure(t))
    }).disposedBy(disposable)
    return mp4Success
  }

  private fun swapGif(gifFileSingle: Single<File>): LiveData<LiveResult<Uri>> {
    val success = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())
    gifFileSingle.subscribe({ file ->
      resultFiles.add(file)
      val uri = FileProvider.getUri(refaceApp(), file)
      success.postValue(LiveResult.Success(uri))
    }, { t ->
      if (t !is SwapProcessor.DoNotLogThisUpstreamError) {
        sentryError(javaClass.simpleName, "error converting to gif", t)
      }
      success.postValue(LiveResult.Failure(t))
    }).disposedBy(disposable)
    return success
  }

  private fun swapStory(mp4StoryFileSingle: Single<File>): LiveData<LiveResult<Uri>> {
    val success = MutableLiveData<LiveResult<Uri>>(LiveResult.Loading())
    mp4StoryFileSingle.subscribe({ file ->
      resultFiles.add(file)
      val uri = FileProvider.getUri(refaceApp(), file)
      success.postValue(LiveResult.Success(uri))
    }, { t ->
      if (t !is SwapProcessor.DoNotLogThisUpstreamError) {
        sentryError(javaClass.simpleName, "error converting to story", t)
      }
      success.postValue(LiveResult.Failure(t))
    }).disposedBy(disposable)
    return success
  }

  private fun swapsAllowed() {
    refaceApp().reface.accountStatus()
        .map {
          // A mismatch between the server's is_bro flag and the local purchase state is only
          // logged as an analytics event; the local state is not changed.
          if (it.is_bro != refaceApp().billing.broPurchased) {
            refaceApp().analytics.logEvent("bro_status_mismatch", "instance_user_id" to refaceApp().instanceId.id)
          }
          it.allow_swap
        }
        .onErrorReturn { true }
        .subscribe(
            { swapsAllowed.onSuccess(it) },
            { Log.e(TAG, "swapsAllowed error", it) }
        ).disposedBy(disposable)
  }

  override fun onCleared() {
    super.onCleared()
    // Clearing first stops callbacks that would otherwise add files after the delete loop.
    disposable.clear()
    resultFiles.forEach { it.delete() }
  }

  companion object {
    private val TAG = SwapViewModel::class.java.simpleName
  }
}
