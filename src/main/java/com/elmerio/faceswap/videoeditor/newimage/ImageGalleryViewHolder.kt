/*
 * Binds one image URI to a Fresco drawee view, loading a downscaled copy and reporting taps on it
 * to a Listener.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

class ImageGalleryViewHolder(private val simpleDraweeView: SimpleDraweeView)
  : RecyclerView.ViewHolder(simpleDraweeView) {

  companion object {
    /**
     * Shared by every holder, so each image is decoded near 360×360 pixels instead of full size.
     */
    private val resizeOptions = ResizeOptions(360, 360)
  }

  fun bind(uri: Uri, listener: Listener) {
    // The disk cache is skipped, so these thumbnails are not written to Fresco's disk cache.
    val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri)
      .disableDiskCache()
      .setResizeOptions(resizeOptions)

    val controllerBuilder = Fresco.newDraweeControllerBuilder()
      .setImageRequest(imageRequestBuilder.build())
      .setOldController(simpleDraweeView.controller)

    simpleDraweeView.controller = controllerBuilder.build()
    // Each bind replaces the click listener, so a recycled view reports its current URI.
    simpleDraweeView.setOnClickListener { listener.onImageClick(uri) }
  }

  interface Listener {
    fun onImageClick(uri: Uri)
  }
}
