/*
 * Binds one Gif to a SimpleDraweeView through the image pipeline and reports back to a Listener.
 * bind sizes the view from the Gif's dimensions, replaces the drawee controller, and installs the
 * click handler. The shared controllerListener passes the loaded animatable to whichever listener
 * was most recently bound, so the owner can decide when playback starts.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.data.Gif
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GifViewHolder(
    private val simpleDraweeView: SimpleDraweeView,
    private val horizontal: Boolean,
    private val autoPlay: Boolean
) : RecyclerView.ViewHolder(simpleDraweeView) {

    /**
     * Replaced on every bind, so callbacks from a recycled holder go to its latest owner.
     */
    private var listener: Listener? = null

    private val controllerListener = object : BaseControllerListener<ImageInfo>() {
        override fun onFinalImageSet(
            id: String?,
            imageInfo: ImageInfo?,
            animatable: Animatable?
        ) {
            // Only animated images yield an animatable; static images arrive with null and are not
            // reported.
            if (animatable != null) {
                listener?.onAnimatableSet(animatable)
            }
        }

        override fun onFailure(id: String, throwable: Throwable) {
            Log.i("DraweeUpdate", "Image failed to load: $throwable")
        }
    }

    fun bind(uri: Uri, gif: Gif, listener: Listener?) {
        this.listener = listener

        // For example, a 480 by 270 Gif gives about 1.78. Float division means a height of 0
        // yields Infinity rather than throwing.
        val aspectRatio = gif.width.toFloat() / gif.height.toFloat()
        // One dimension is fixed by the parent and the other wraps. The drawee derives the free
        // side from aspectRatio: width from height in horizontal lists, height from width
        // otherwise.
        val layoutParams = if (horizontal) RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            else RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        simpleDraweeView.aspectRatio = aspectRatio
        simpleDraweeView.layoutParams = layoutParams

        val request = ImageRequestBuilder.newBuilderWithSource(uri)

        // Passing the old controller lets the pipeline reuse it while the holder is recycled. With
        // autoPlay true, animations also start by themselves as soon as they load.
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request.build())
            .setControllerListener(controllerListener)
            .setOldController(simpleDraweeView.controller)
            .setAutoPlayAnimations(autoPlay)
            .build()

        simpleDraweeView.controller = controller
        simpleDraweeView.setOnClickListener { listener?.onGifClick(it, gif) }
    }

    /**
     * The cast selects the String overload of setImageURI, and null clears the current image.
     */
    fun unbind() = simpleDraweeView.setImageURI(null as String?)

    interface Listener {

        fun onGifClick(view: View, gif: Gif)

        // Optional hook, so holders whose owner does not manage playback need not implement it.
        fun onAnimatableSet(animatable: Animatable) {
            // Do nothing unless overridden
        }
    }

}
