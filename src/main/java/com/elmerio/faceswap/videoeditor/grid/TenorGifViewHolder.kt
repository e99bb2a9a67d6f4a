/*
 * Binds one Tenor GIF to a SimpleDraweeView in a recycler grid. bind sizes the view from the GIF's
 * nanogif dimensions, builds a Fresco controller that replaces the previous one, and sets the
 * click handler. When Fresco sets the final image, any animatable it returns goes to the listener,
 * which decides whether to start it.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.tenor.TenorGif
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

class TenorGifViewHolder(
    private val simpleDraweeView: SimpleDraweeView
) : RecyclerView.ViewHolder(simpleDraweeView) {

    interface Listener {
        fun onGifClick(view: View, gif: TenorGif)
        fun onAnimatableSet(animatable: Animatable)
    }

    /**
     * controllerListener reads this when its callback fires, so it reports to the listener from
     * the most recent bind.
     */
    private var listener: Listener? = null

    private val controllerListener = object : BaseControllerListener<ImageInfo>() {
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            animatable?.let { listener?.onAnimatableSet(it) }
        }

        override fun onFailure(id: String, throwable: Throwable) {
            Log.i("DraweeUpdate", "Image failed to load: $throwable")
        }
    }

    fun bind(uri: Uri, gif: TenorGif, listener: Listener?) {
        this.listener = listener

        val layoutParams = simpleDraweeView.layoutParams
        // Width over height of the first media entry's nanogif; for example, dims [220, 110] give
        // 2.0, so the view fills the column width and its height is half of that.
        val ratio = gif.media[0].nanogif.dims.run { get(0) / get(1).toFloat() }

        // The params are reset only for a fresh view or a changed ratio, so a recycled view that
        // already has the right shape does not request a new layout.
        if (layoutParams == null || simpleDraweeView.aspectRatio != ratio) {
            simpleDraweeView.aspectRatio = ratio
            simpleDraweeView.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build()

        val draweeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(controllerListener)
                .setOldController(simpleDraweeView.controller)
                .build()

        simpleDraweeView.controller = draweeController
        simpleDraweeView.setOnClickListener { v -> listener?.onGifClick(v, gif) }
    }
}
