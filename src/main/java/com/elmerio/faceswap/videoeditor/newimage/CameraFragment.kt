/*
 * Shows a live preview from the legacy Camera API, lets the user switch between cameras, and hands
 * a captured picture to the host through Listener. Each resume opens the camera on a computation
 * thread. On the main thread it then puts a CameraPreview into the cameraPreview frame. Once the
 * preview size resolves, it sets the picture size and JPEG rotation. The cameraReady flag blocks
 * the switch and capture buttons until that chain ends. onPause disposes the chain held in subs
 * and releases the camera.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.decodeJpeg
import com.elmerio.faceswap.videoeditor.util.dialogCancelRetry
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class CameraFragment : Fragment() {

    companion object {
        private val TAG = CameraFragment::class.java.simpleName
    }

    interface Listener {
        fun cameraResult(bmp: Bitmap)
        fun cameraClose()
    }

    /**
     * Holds the open-and-preview chain so onPause can cancel it.
     */
    private val subs = CompositeDisposable()
    private var listener: Listener? = null
    /**
     * Camera indices with front-facing ones first; filled in onViewCreated, so cameraId must not
     * be read before then.
     */
    lateinit private var cameraIds: Array<Int>
    private var currentCameraIndex = 0
    /**
     * Maps the current position to a Camera index, e.g. cameraIds [1, 0] with currentCameraIndex 0
     * gives camera 1.
     */
    val cameraId
        get() = cameraIds[currentCameraIndex]
    var camera: Camera? = null
    var preview: CameraPreview? = null
    /**
     * False while a camera is opening or a picture is being taken; button clicks are ignored until
     * it is true.
     */
    var cameraReady = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement Listener fails at once.
        listener = context as? Listener
                ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cameraIds = enumerateCameras()
        if (cameraIds.size < 2) {
            view.findViewById<FloatingActionButton>(R.id.buttonCamera).visibility = View.GONE
        }

        view.findViewById<FloatingActionButton>(R.id.buttonCamera).setOnClickListener {
            breadcrumb(TAG, "change cam clicked")
            if (cameraReady) {
                releaseCamera()
                // Wraps around, e.g. with two cameras index 1 becomes 2, which is reset to 0.
                currentCameraIndex++
                if (currentCameraIndex >= cameraIds.size) {
                    currentCameraIndex = 0
                }
                createCameraAndPreview()
            }
        }
        view.findViewById<FloatingActionButton>(R.id.buttonCapture).setOnClickListener {
            breadcrumb(TAG, "capture clicked")
            if (cameraReady) {
                // Cleared before takePicture so a second tap cannot start another capture; only
                // pictureCallback's failure path sets it back.
                cameraReady = false
                camera?.takePicture(null, null, pictureCallback)
            }
        }
        view.findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            listener?.cameraClose()
        }
    }

    override fun onResume() {
        super.onResume()
        createCameraAndPreview()
    }

    private fun createCameraAndPreview() {
        cameraReady = false
        // Emits true only when Camera.open succeeded for the current cameraId.
        Single.fromCallable {
            // An open that ended after the screen paused left its camera here; it is freed first.
            camera?.release()
            camera = getCameraInstance(cameraId)
            camera != null
        }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapMaybe { ok ->
                    if (ok) {
                        // Runs on the main thread and replaces any earlier preview view in the
                        // frame.
                        preview = camera?.let { CameraPreview(activity!!, cameraId, it) }
                        preview?.let { preview ->
                            view!!.findViewById<FrameLayout>(R.id.cameraPreview).removeAllViews()
                            view!!.findViewById<FrameLayout>(R.id.cameraPreview).addView(preview)
                            observePreviewSize(preview.previewSize)
                                    .doOnEvent { _, _ -> cameraReady = true }
                                    .onErrorResumeNext(Maybe.empty())
                        } ?: Maybe.empty<Any>()
                    } else {
                        // An open failure is reported and offers close or retry instead of
                        // erroring the stream.
                        sentryError(TAG, "camera is not available")
                        cameraErrorDialog()
                        return@flatMapMaybe Maybe.empty<Any>()
                    }
                }
                .subscribe({},
                        { t ->
                            sentryError(javaClass.simpleName, "cannot create camera", t)
                            // Reached for exceptions in the chain itself, such as view!! after the
                            // view is gone.
                            cameraErrorDialog()
                        })
                .disposedBy(subs)
    }

    internal fun cameraErrorDialog() {
        dialogCancelRetry(this, R.string.camera_cant_open_dialog_title,
                R.string.camera_cant_open_dialog_message,
                { listener?.cameraClose() },
                { createCameraAndPreview() })
    }

    /**
     * Falls back to 1280x720 when the preview emits no size, then applies it to the camera on a
     * computation thread.
     */
    internal fun observePreviewSize(previewSizeRx: Maybe<Size>) =
            previewSizeRx
                    .defaultIfEmpty(Size(1280, 720))
                    .observeOn(Schedulers.computation())
                    .doOnSuccess { size -> setCameraPictureSize(size) }
                    .doOnError { t ->
                        sentryError(javaClass.simpleName, "cannot set camera picture size", t)
                    }


    private fun setCameraPictureSize(targetPicSize: Size) {
        // camera!! throws if the camera was released in the meantime; observePreviewSize logs that
        // error.
        val params = camera!!.parameters
        val availablePicSizes = params
                .supportedPictureSizes
                .map { s -> Size(s.width, s.height) }
        val picSize = getNearestPictureSize(availablePicSizes, targetPicSize.width,
                targetPicSize.height)
        breadcrumb(javaClass.simpleName, "setting camera picture size $picSize")
        // The JPEG rotation comes from cameraOrientation, so later captures use the display
        // rotation at setup time.
        params.setRotation(cameraOrientation(activity!!, cameraId))
        params.setPictureSize(picSize.width, picSize.height)
        camera!!.parameters = params
    }

    override fun onPause() {
        super.onPause()
        // The chain is disposed before the camera is released, so a pending step does not act on a
        // released camera.
        subs.clear()
        releaseCamera()
    }

    private fun releaseCamera() {
        camera?.release()
        camera = null
        preview?.stop()
    }

    /**
     * On null data or any exception, restarts the preview and re-enables capture. On success
     * cameraReady stays false, and the decoded, mirrored-if-front image goes to the listener.
     */
    private val pictureCallback = Camera.PictureCallback { data, _ ->
        try {
            if (data == null)
                throw RuntimeException("image data is null")
            val info = CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val mirror = info.facing == CameraInfo.CAMERA_FACING_FRONT
            listener?.cameraResult(decodeJpeg(data, mirror))
        } catch (e: Exception) {
            sentryError(javaClass.simpleName, "cannot save camera image", e)
            camera?.startPreview()
            cameraReady = true
        }
    }

    /**
     * sortedWith is stable, so within each facing the original order is kept, e.g. 0 back, 1
     * front, 2 back gives [1, 0, 2].
     */
    private fun enumerateCameras(): Array<Int> {
        val numberOfCameras = Camera.getNumberOfCameras()
        // front-facing cameras first
        return (0 until numberOfCameras)
                .sortedWith(compareBy { i ->
                    val info = CameraInfo()
                    Camera.getCameraInfo(i, info)
                    if (info.facing == CameraInfo.CAMERA_FACING_FRONT) 0 else 1
                })
                .toTypedArray()
    }

    /**
     * Returns null when Camera.open throws, which createCameraAndPreview treats as an unavailable
     * camera.
     */
    private fun getCameraInstance(camId: Int) =
            try {
                Camera.open(camId)
            } catch (e: Exception) {
                null
            }

    private fun cameraOrientation(activity: Activity, cameraId: Int): Int {
        val display = activity.windowManager.defaultDisplay
        val degrees = when (display.rotation) {
        // Natural orientation
            Surface.ROTATION_0 -> 0
        // Landscape left
            Surface.ROTATION_90 -> 90
        // Upside down
            Surface.ROTATION_180 -> 180
        // Landscape right
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        val cameraInfo = CameraInfo()
        Camera.getCameraInfo(cameraId, cameraInfo)
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front sensor 270 with display at 90 gives (270 + 90) % 360 = 0.
            return (cameraInfo.orientation + degrees) % 360
        } else {  // back-facing
            // Adding 360 keeps the result non-negative, e.g. back sensor 0 with display at 270
            // gives (0 - 270 + 360) % 360 = 90.
            return (cameraInfo.orientation - degrees + 360) % 360
        }
    }
}
