package com.elmerio.faceswap.videoeditor.promo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.Log
import com.daasuu.gpuv.composer.FillMode
import com.daasuu.gpuv.composer.FillModeCustomItem
import com.daasuu.gpuv.composer.GPUMp4Composer
import com.daasuu.gpuv.egl.filter.GlFilterGroup
import com.elmerio.faceswap.videoeditor.reface.PromoResult
import com.elmerio.faceswap.videoeditor.util.getVideoResolution
import com.elmerio.faceswap.videoeditor.util.repeatIfShort
import com.elmerio.faceswap.videoeditor.util.videoDir
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.math.min

class PromoRenderer
constructor(
        private val context: Context,
        private val promoResult: PromoResult,
        private val mp4: ByteArray, // promo video
        private val frame: Bitmap, // promo card frame
        private val face: Bitmap // swapped face
) {
    companion object {
        /** A story duration in seconds. */
        private const val PROMO_STORY_DURATION = 10F

        /** Logger tag. */
        private val TAG = PromoRenderer::class.java.simpleName
    }

    /** Performs all the required transformations on a promo card Mp4 and returns final Mp4. */
    fun compose(): Single<File> = render().flatMap { repeat(it) }

    /** Performs rendering of a promo card. */
    private fun render(): Single<File> {
        // The fixed name means a new render overwrites the previous input. doFinally deletes it on
        // success, error or dispose.
        val inputFile = File(videoDir(context), "input.mp4")

        // No scheduler is set here, so the write and the composer start run on the thread that
        // subscribes to compose().
        return Single.create<File> { emitter ->
            // save mp4 to file
            inputFile.outputStream().use { it.write(mp4) }

            // output file
            val file = File(videoDir(context), "doublicat.mp4")

            // video scale relatively to the frame size
            val videoSize = getVideoResolution(inputFile.path)
            // Example: a 720x1280 video, a 1080x1920 frame and video_params.width 540 give ratio
            // 1280/1920 ≈ 0.667, scale 540/720 = 0.75 and factorX = 0.5.
            val ratio = videoSize.height.toFloat() / frame.height
            val scale = promoResult.video_params.width.toFloat() / videoSize.width
            val factorX = ratio * scale

            // the video center position in final video
            val videoX = promoResult.video_params.x - frame.width / 2F
            val videoY = promoResult.video_params.y - frame.height / 2F

            // the video center offset relative to the frame center, in half-frame units
            val offX = videoX / (frame.width / 2F)
            // Example: with a frame width of 1080, x = 810 gives videoX 270 and offX 270/540 =
            // 0.5. x = 540 gives 0, which is centered.
            val offY = videoY / (frame.height / 2F)

            val fillMode = FillModeCustomItem(factorX, 0F, offX, offY, videoSize.width.toFloat(), videoSize.height.toFloat())

            // defines frame overlay
            val frameFilter = OverlayFilter(frame, 0F, 0F)

            // defines circular face overlay filter only if it's not empty
            val faceSize = promoResult.face_params.width
            // A face width of zero or less skips the face overlay, and the face bitmap is never
            // read.
            val filter = if (faceSize > 0) {
                // face position
                val faceX = promoResult.face_params.x - faceSize / 2F
                // face_params x and y are the circle center, but OverlayFilter takes the top-left
                // corner.
                val faceY = promoResult.face_params.y - faceSize / 2F

                // circular face
                val bitmap = face.circularCrop(faceSize)

                // full filter
                val faceFilter = OverlayFilter(bitmap, faceX, faceY)

                // The frame filter comes first, so the face is drawn over the frame.
                GlFilterGroup(frameFilter, faceFilter)
            } else {
                frameFilter
            }

            val composer = GPUMp4Composer(inputFile.path, file.path)
                    .size(frame.width, frame.height)
                    .fillMode(FillMode.CUSTOM)
                    .customFillMode(fillMode)
                    .filter(filter)
                    .listener(object : GPUMp4Composer.Listener {
                        override fun onProgress(progress: Double) {
                            Log.d(TAG, "onProgress = $progress")
                        }

                        override fun onCompleted() {
                            Log.d(TAG, "onCompleted()")
                            emitter.onSuccess(file)
                        }

                        override fun onCanceled() {
                            Log.d(TAG, "onCanceled()")
                        }

                        override fun onFailed(exception: Exception) {
                            Log.e(TAG, "onFailed()", exception)
                            // tryOnError does not throw an undeliverable error when the subscriber
                            // has already disposed.
                            emitter.tryOnError(exception)
                        }
                    })
                    .start()

            // to cancel rendering on subscriber unsubscribe event
            emitter.setCancellable {
                composer.cancel()
            }
        }.doFinally { inputFile.delete() }
    }

    /** Bitmap circular crop with [diameter] size. */
    private fun Bitmap.circularCrop(diameter: Int): Bitmap {
        val output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        paint.isAntiAlias = true

        // A transparent background keeps the corners outside the circle clear.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(diameter / 2F, diameter / 2F, diameter / 2F, paint)

        // The shorter side is scaled to the diameter, drawing from the top-left. Example: 400x600
        // with diameter 200 gives 200x300, and the circle shows only the top 200 rows.
        val scale = diameter.toFloat() / min(width, height)
        val matrix = Matrix()
        matrix.setScale(scale, scale)

        // SRC_IN keeps the bitmap pixels only where the circle was drawn.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        paint.isFilterBitmap = true
        canvas.drawBitmap(this, matrix, paint)
        return output
    }

    /** Repeats promo card if it's short to make a story. */
    private fun repeat(inputFile: File): Single<File> {
        // The rendered file is deleted once the story file is made or the step fails.
        return Single.defer {
            val storyFile = File(videoDir(context), "doublicat-story.mp4")

            repeatIfShort(inputFile, storyFile, PROMO_STORY_DURATION).toSingleDefault(storyFile)
        }.doFinally { inputFile.delete() }
                .subscribeOn(Schedulers.io())
    }
}
