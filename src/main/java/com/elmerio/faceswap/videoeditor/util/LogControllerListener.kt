/*
 * A Fresco controller listener that ignores successful image loads and logs each failure at info
 * level under the DraweeUpdate tag.
 */
package com.elmerio.faceswap.videoeditor.util

import android.graphics.drawable.Animatable
import android.util.Log
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo

class LogControllerListener : BaseControllerListener<ImageInfo>() {
    override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
    }

    /**
     * The throwable is put into the message string, so only its toString is logged and not its
     * stack trace.
     */
    override fun onFailure(id: String, throwable: Throwable) {
        Log.i("DraweeUpdate", "Image failed to load: $throwable")
    }
}
