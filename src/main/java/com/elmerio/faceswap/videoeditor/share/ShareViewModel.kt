/*
 * Copies a content Uri into a new file in a public media folder on a background thread and reports
 * the outcome through LiveData. The returned LiveData stays empty until the copy and the scan
 * request finish or fail.
 */
package com.elmerio.faceswap.videoeditor.share

import android.app.Application
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elmerio.faceswap.videoeditor.util.LiveResult
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Saves results to the device's public Movies (video) or Pictures (gif) folder.
 */
class ShareViewModel(application: Application) : AndroidViewModel(application) {

    enum class Format { MP4, GIF }

    /**
     * Emits Success with the saved file's Uri, or Failure.
     */
    fun saveToDevice(uri: Uri, format: Format): LiveData<LiveResult<*>> {
        val result = MutableLiveData<LiveResult<*>>()
        val app = getApplication<Application>()
        val (folder, extension) = when (format) {
            Format.MP4 -> Environment.DIRECTORY_MOVIES to "mp4"
            Format.GIF -> Environment.DIRECTORY_PICTURES to "gif"
        }
        // Names differ by the millisecond of the call, for example swap_<millis>.gif for a GIF.
        val file = File(Environment.getExternalStoragePublicDirectory(folder), "swap_${System.currentTimeMillis()}.$extension")
        // The action runs on an io thread, so the results go out with postValue.
        Completable.fromAction {
            file.parentFile?.mkdirs()
            // A null input stream throws at !!. That, or any I/O error, ends in Failure rather
            // than a crash.
            app.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            // lets the gallery see it
            MediaScannerConnection.scanFile(app, arrayOf(file.path), null, null)
        }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result.postValue(LiveResult.Success(Uri.fromFile(file))) },
                { result.postValue(LiveResult.Failure<Uri>(it)) }
            )
        return result
    }
}
