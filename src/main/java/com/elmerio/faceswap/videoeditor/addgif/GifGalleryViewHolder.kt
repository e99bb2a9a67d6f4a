/*
 * Binds one gallery cell: it loads a GIF by its content URI into a Fresco drawee view and passes
 * taps on the cell to the Listener with that same URI.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GifGalleryViewHolder(
  private val simpleDraweeView: SimpleDraweeView
) : RecyclerView.ViewHolder(simpleDraweeView) {

  interface Listener {
    fun onGifClick(uri: Uri)
  }

  fun bind(uri: Uri, listener: Listener) {
    val imageRequest = ImageRequestBuilder
        .newBuilderWithSource(uri)
        .disableDiskCache()
    val controller = Fresco.newDraweeControllerBuilder()
        .setImageRequest(imageRequest.build())
        .setOldController(simpleDraweeView.controller)
    simpleDraweeView.controller = controller.build()
    simpleDraweeView.setOnClickListener { listener.onGifClick(uri) }
  }
}
