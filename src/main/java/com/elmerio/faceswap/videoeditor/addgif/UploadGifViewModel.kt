/*
 * Exposes the billing purchase flag as LiveData for the upload screen, built lazily on first
 * access.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import com.elmerio.faceswap.videoeditor.refaceApp
import io.reactivex.BackpressureStrategy

class UploadGifViewModel(application: Application) : AndroidViewModel(application) {

  val purchased by lazy { purchased() }

  private fun purchased(): LiveData<Boolean> {
    // The BUFFER strategy keeps emissions that the subscriber has not yet requested.
    return LiveDataReactiveStreams.fromPublisher(
        refaceApp().billing.broPurchasedRx
            .toFlowable(BackpressureStrategy.BUFFER)
    )
  }

}
