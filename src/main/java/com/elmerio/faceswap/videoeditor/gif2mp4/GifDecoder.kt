/*
 * Decodes an animated GIF through the Fresco pipeline and hands out its frames one at a time as
 * bitmaps with presentation times in milliseconds. load must run first. It blocks until the image
 * is decoded, keeps the reference in ref, and builds the renderer, its last-frame cache and two
 * reusable bitmaps. After that, info reports size, average frame rate and duration, and a loop of
 * hasNextFrame and renderNextFrame walks the frames in order. release closes the reference and
 * frees the bitmaps and cache.
 */
package com.elmerio.faceswap.videoeditor.gif2mp4

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import com.facebook.common.references.CloseableReference
import com.facebook.common.references.ResourceReleaser
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.fresco.animation.bitmap.BitmapFrameCache
import com.facebook.fresco.animation.bitmap.cache.KeepLastFrameCache
import com.facebook.fresco.animation.bitmap.wrapper.AnimatedDrawableBackendFrameRenderer
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend
import com.facebook.imagepipeline.animated.base.AnimatedImage
import com.facebook.imagepipeline.animated.impl.AnimatedDrawableBackendImpl
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GifDecoder {
    data class FrameInfo(
        val bitmap: Bitmap,
        val pts: Long,
        val frameNumber: Int
    )

    data class GifInfo(
        val width: Int,
        val height: Int,
        val fps: Float,
        val duration: Int)

    /**
     * Reference to the decoded image. It is null before load and after release, so image, and
     * every method that reads it, must not be called at those times.
     */
    private var ref: CloseableReference<CloseableImage>? = null

    private lateinit var renderer: AnimatedDrawableBackendFrameRenderer
    private lateinit var cache: BitmapFrameCache

    /**
     * The two bitmaps are swapped after each frame, so a returned bitmap stays unchanged through
     * the next call and is only drawn over by the call after that.
     */
    private lateinit var bitmapNext: Bitmap
    private lateinit var bitmapPrev: Bitmap

    /**
     * Index of the next frame to render. pts below is that frame's start time in ms, the sum of
     * all earlier frame durations.
     */
    private var frameNumber = 0
    private var pts: Long = 0

    private val image: AnimatedImage
        get() {
            val img = ref!!.get() as CloseableAnimatedImage
            return img.image!!
        }

    fun load(uri: Uri) {

        // Both caches are turned off for this request.
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
            .disableDiskCache()
            .disableMemoryCache()
            .build()

        val src = Fresco.getImagePipeline()
            .fetchDecodedImage(imageRequest, "animatedImage")

        try {
            // Blocks the calling thread until the pipeline finishes. A null result becomes an
            // exception, and the data source is closed either way.
            ref = DataSources.waitForFinalResult(src)
                ?: throw Exception("cannot load gif. ref=null")
        } finally {
            src.close()
        }

        val img = ref!!.get() as CloseableAnimatedImage

        val backend: AnimatedDrawableBackend = AnimatedDrawableBackendImpl(
            AnimatedDrawableUtil(),
            img.imageResult!!,
            Rect(0, 0, img.width, img.height),
            false
        )

        bitmapNext = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        bitmapPrev = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)

        cache = KeepLastFrameCache()
        renderer = AnimatedDrawableBackendFrameRenderer(cache, backend)
    }

    fun hasNextFrame(): Boolean =
        frameNumber < image.frameCount

    fun renderNextFrame(): FrameInfo {
        renderer.renderFrame(frameNumber, bitmapNext)
        // The releaser does nothing, so closing this reference after the cache call does not
        // recycle bitmapNext, which the decoder keeps owning.
        CloseableReference.of(bitmapNext, object : ResourceReleaser<Bitmap> {
            override fun release(value: Bitmap) {
                // no-op
            }
        }).use {
            cache.onFrameRendered(frameNumber, it, -1)
        }
        val frameInfo = FrameInfo(bitmapNext, pts, frameNumber)
        val tmp = bitmapNext
        bitmapNext = bitmapPrev
        bitmapPrev = tmp
        // With durations of 100, 100 and 50 ms, the frames get pts 0, 100 and 200.
        pts += image.frameDurations[frameNumber]
        frameNumber += 1

        return frameInfo
    }

    /**
     * fps is 1000 divided by the mean frame duration in ms, so a mean of 40 ms gives 25 fps.
     */
    fun info(): GifInfo =
        GifInfo(
            image.width,
            image.height,
            1000f / image.frameDurations.average().toFloat(),
            image.duration)

    fun release() {
        CloseableReference.closeSafely(ref)
        ref = null
        // After a failed load nothing below was made.
        if (::bitmapNext.isInitialized) bitmapNext.recycle()
        if (::bitmapPrev.isInitialized) bitmapPrev.recycle()
        if (::cache.isInitialized) cache.clear()
    }
}
