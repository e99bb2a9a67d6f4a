/*
 * Shows a legacy Camera preview inside a TextureView, scaled to fill the view without distortion.
 * On each measure pass, the view picks the supported preview size whose shape best fits its own,
 * applies it to the camera, reports it through previewSize and sets a center-crop matrix. When the
 * surface texture becomes available or changes size, the camera is rotated to match the display
 * and the preview is started on that texture. After stop() clears the camera reference, later
 * callbacks leave the camera alone.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.app.Activity
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Size
import android.view.Surface
import android.view.TextureView
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.sentryError
import io.reactivex.Maybe
import io.reactivex.subjects.MaybeSubject
import java.io.IOException
import kotlin.math.max

private val TAG = CameraPreview::class.java.simpleName

class CameraPreview(private val activity: Activity, private val cameraId: Int, private var camera: Camera?) : TextureView (activity), TextureView.SurfaceTextureListener {

    /**
     * Read once at construction; it is null when no camera was given, so onMeasure then completes
     * previewSize empty.
     */
    private val supportedPreviewSizes: List<Size>? = camera?.parameters?.supportedPreviewSizes?.map { Size(it.width, it.height) }

    private val previewSizeSubject = MaybeSubject.create<Size>()

    /**
     * Exposed as a Maybe so callers cannot emit into it. It succeeds with the first chosen size,
     * or completes empty if the surface is destroyed first or no sizes are known.
     */
    val previewSize: Maybe<Size> = previewSizeSubject

    init {
        surfaceTextureListener = this
    }

    fun stop() {
        camera = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)

        breadcrumb(javaClass.simpleName, "view measured ${width}x$height")

        // Later measure passes call onSuccess or onComplete again, but a MaybeSubject keeps only
        // its first terminal event.
        if (supportedPreviewSizes?.isEmpty() == false) {

            // the longer view side is always matched against the preview width
            val size = if (width > height) getNearestPictureSize(supportedPreviewSizes, width, height)
            else getNearestPictureSize(supportedPreviewSizes, height, width)
            camera?.let {
                breadcrumb(it.javaClass.simpleName, "setting camera preview size $size")
                val params = it.parameters
                params.setPreviewSize(size.width, size.height)
                it.parameters = params
            }
            previewSizeSubject.onSuccess(size)

        } else {
            previewSizeSubject.onComplete()

        }

        // This reads back the size the camera actually uses. In portrait, the camera's landscape
        // dimensions are swapped before scaling, so a 1280x720 preview is passed as 720x1280.
        camera?.parameters?.previewSize?.let {
            val transform = if (width > height) centerCropTransform(it.width, it.height, width, height)
            else centerCropTransform(it.height, it.width, width, height)
            setTransform(transform)
        }
    }

    /**
     * The TextureView already stretches the buffer to the view. This matrix enlarges the squeezed
     * axis about the view center, so the overflow is cropped. For example, a 720x1280 preview in a
     * 1080x2000 view gives ratios of 1.5 and 1.5625, which yields scales of about 1.042 on x and
     * 1.0 on y.
     */
    private fun centerCropTransform(previewWidth: Int, previewHeight: Int, viewWidth: Int, viewHeight: Int): Matrix {
        val xRatio = viewWidth.toFloat() / previewWidth
        val yRatio = viewHeight.toFloat() / previewHeight
        val maxRatio = max(xRatio, yRatio)
        val matrix = Matrix()
        matrix.setScale(maxRatio / xRatio, maxRatio / yRatio, viewWidth.toFloat() / 2, viewHeight.toFloat() / 2)
        return matrix
    }

    /**
     * If setPreviewTexture throws an IOException, the error is reported and startPreview is
     * skipped.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        try {
            camera?.setDisplayOrientation(cameraPreviewOrientation(activity, cameraId))
            camera?.setPreviewTexture(surface)
            camera?.startPreview()
        } catch (e: IOException) {
            sentryError(javaClass.simpleName, "Error setting camera preview", e)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        previewSizeSubject.onComplete()
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        if (surface == null) {
            return
        }

        try {
            // Failures here are swallowed so the restart below still runs.
            camera?.stopPreview()
        } catch (e: Exception) {
            // ignored
        }

        try {
            camera?.setDisplayOrientation(cameraPreviewOrientation(activity, cameraId))
            camera?.setPreviewTexture(surface)
            camera?.startPreview()
        } catch (e: Exception) {
            sentryError(javaClass.simpleName, "Error starting camera preview", e)
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) { }

    /**
     * This converts display rotation into the rotation the camera preview needs. For example, a
     * back camera with orientation 90 and a display rotated 90 gives 0, and a front camera with
     * orientation 270 on an unrotated display gives 90. The front camera mirrors its image, so its
     * rotation is counted in the opposite direction.
     */
    private fun cameraPreviewOrientation(activity: Activity, cameraId: Int): Int {
        val windowManager = activity.windowManager
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (360 - (info.orientation + degrees) % 360) % 360
        } else {
            (info.orientation - degrees + 360) % 360
        }
    }
}
