/*
 * Holds one promo banner item. bind stores the click listener and loads the banner image through
 * Fresco. A tap on the root view is forwarded to the listener.
 */
package com.elmerio.faceswap.videoeditor.home.promo

import android.net.Uri
import android.view.ViewGroup
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.home.ModuleViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

class PromoViewHolder(private val view: ViewGroup) : ModuleViewHolder(view) {

  /**
   * This stays null until bind runs, so taps before then are ignored.
   */
  private var listener: PromoListener? = null

  init {
    view.setOnClickListener {
      listener?.onBannerClick()
    }
  }

  fun bind(listener: PromoListener, imageUri: String) {
    this.listener = listener
    val uri = Uri.parse(imageUri)
    val request = ImageRequestBuilder.newBuilderWithSource(uri).build()
    // Passing the banner's current controller as the old one lets Fresco reuse it when the holder
    // is bound again.
    val controller = Fresco.newDraweeControllerBuilder()
        .setImageRequest(request)
        .setOldController(view.findViewById<SimpleDraweeView>(R.id.banner).controller)
        .build()
    view.findViewById<SimpleDraweeView>(R.id.banner).controller = controller
  }

  interface PromoListener {
    fun onBannerClick()
  }

  companion object {
    private val TAG = PromoViewHolder::class.java.simpleName
  }
}
