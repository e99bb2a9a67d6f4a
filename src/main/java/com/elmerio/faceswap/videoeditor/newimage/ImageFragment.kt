/*
 * Shows a just-taken camera photo, has the view model work on it, and lets the user either retake
 * it or accept it as a face. onCreate gets the bitmap and starts the model's work. onViewCreated
 * sizes the image, wires the buttons and observes two model results. A successful imageInfo
 * reveals the Use button and draws a face box through showImageInfo, while a successful face is
 * handed to the host. Every outcome goes to the host activity through Listener, which the host
 * must implement.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.reface.ImageInfo
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.dialogRetry
import com.elmerio.faceswap.videoeditor.util.LiveResult
import kotlinx.android.synthetic.main.fragment_processed_image.view.*
import java.util.concurrent.TimeoutException

class ImageFragment() : Fragment() {

    // Given by the activity. A fragment that the system recreates takes it back from its model.
    private lateinit var cameraBitmap: Bitmap

    /**
     * Only this path sets the bitmap before onCreate. The no-arg constructor used on recreation
     * leaves it uninitialized, which onCreate and onViewCreated both check.
     */
    constructor(cameraBitmap: Bitmap) : this() {
        this.cameraBitmap = cameraBitmap
    }

    /**
     * Callbacks to the host: confirmImage after the face is saved, retake from the button or error
     * dialogs, firstSelfieTaken when onboarding is pending, backendDenied from face errors, and
     * skip after the timeout dialog.
     */
    interface Listener {
        fun confirmImage(face: Face)

        fun retake()

        fun firstSelfieTaken()

        fun backendDenied()

        fun skip()
    }

    private var listener: Listener? = null
    private lateinit var model: NewImageViewModel

    companion object {
        private val TAG = ImageFragment::class.java.simpleName
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without Listener fails at attach, not at the first click. Since onAttach runs
        // before onCreate, the non-null listener that onCreate's retake call relies on is already
        // set.
        listener = context as? Listener
            ?: throw ClassCastException(
                context.toString() + " should implement " + Listener::class.java.name,
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same model instance is returned after a configuration
        // change.
        model = ViewModelProvider(this).get(NewImageViewModel::class.java)
        // When neither source has a bitmap, the return below skips createFace and leaves
        // cameraBitmap uninitialized.
        if (!::cameraBitmap.isInitialized) {
            // After the process was lost the photo is gone too, and the camera opens again.
            cameraBitmap = model.bitmap ?: return listener!!.retake()
        }
        model.createFace(
            cameraBitmap,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        inflater.inflate(
            R.layout.fragment_processed_image,
            container,
            false,
        )

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Matches onCreate's early return; reading the lateinit bitmap below would otherwise
        // throw.
        if (!::cameraBitmap.isInitialized) return
        requireView().image.setImageBitmap(cameraBitmap)
        ConstraintSet().apply {
            clone(
                view as ConstraintLayout,
            )
            // A 1080x1920 photo gives the ratio "1080:1920", so the image view keeps the photo's
            // proportions instead of stretching.
            setDimensionRatio(
                requireView().image.id,
                "${cameraBitmap.width}:${cameraBitmap.height}",
            )
            applyTo(
                view,
            )
        }
        requireView().buttonRetake.setOnClickListener {
            breadcrumb(TAG, "retake clicked")
            listener?.retake()
        }
        requireView().buttonUse.setOnClickListener {
            breadcrumb(TAG, "use clicked")
            // The onboarding callback only notifies; the save below still runs.
            if (refaceApp().prefs.shouldShowOnboarding) {
                listener?.firstSelfieTaken()
            }
            // The face observer reports the save's outcome.
            requireView().progress.visibility = View.VISIBLE
            model.saveFace()
        }

        // Hidden on every view creation; only the imageInfo Success branch shows it, so saveFace
        // cannot be requested before that result arrives.
        requireView().buttonUse.visibility = View.GONE

        model.imageInfo.observe(viewLifecycleOwner) {
            if (it is LiveResult.Success) {
                requireView().progress.visibility = View.GONE
                requireView().buttonUse.visibility = View.VISIBLE
                showImageInfo(it.value)
            } else if (it is LiveResult.Failure) {
                requireView().progress.visibility = View.GONE
                val exception = it.exception
                // A timeout gets its own dialog whose confirmation calls skip; every other failure
                // goes to showFaceErrors, which can lead to retake or backendDenied.
                if (exception is TimeoutException) {
                    dialogOk(
                        this,
                        title = R.string.camera_timeout_title,
                        message = R.string.camera_timeout_message,
                    ) {
                        listener?.skip()
                    }
                } else {
                    (activity ?: return@observe).showFaceErrors(
                        exception = it.exception,
                        retryMessage = R.string.camera_retake_dialog_message,
                        onRetake = { listener?.retake() },
                        onBackendDenied = { listener?.backendDenied() },
                    )
                }
            }
        }

        model.face.observe(viewLifecycleOwner) {
            if (it is LiveResult.Success) {
                listener?.confirmImage(it.value)
            } else if (it is LiveResult.Failure) {
                // Any failure of the save offers a retry that goes back to the camera.
                dialogRetry(this, onRetry = { listener?.retake() })
            }
        }
    }

    // Draws the corners of the first face's bounding box, anchored to guidelines at the box edges.
    fun showImageInfo(imageInfo: ImageInfo) {
        // Cloning keeps the container's existing constraints, so only the new guidelines and
        // segments are added to them.
        val set = ConstraintSet()
        set.clone(requireView().bboxContainer)
        val w = imageInfo.width.toFloat()
        val h = imageInfo.height.toFloat()
        var id = 1
        // Only the first entry of the faces map is drawn. With an empty map nothing is created,
        // but the cloned set is still applied.
        imageInfo.faces.values.take(1).forEach { face ->
            val x1 = face.bbox[0][0] / w
            // bbox holds two corners as [x, y] in image pixels, divided into fractions. For a
            // 1080x1920 image, [[270, 480], [810, 1440]] gives x1 0.25, y1 0.25, x2 0.75, y2 0.75.
            val y1 = face.bbox[0][1] / h
            val x2 = face.bbox[1][0] / w
            val y2 = face.bbox[1][1] / h
            // The guidelines take ids 1 to 4, and the eight segments then take 5 to 12 from the
            // same counter.
            val guideT = id++
            val guideB = id++
            val guideL = id++
            val guideR = id++
            set.create(guideT, ConstraintSet.HORIZONTAL)
            set.create(guideB, ConstraintSet.HORIZONTAL)
            set.create(guideL, ConstraintSet.VERTICAL)
            set.create(guideR, ConstraintSet.VERTICAL)
            set.setGuidelinePercent(guideT, y1)
            set.setGuidelinePercent(guideB, y2)
            set.setGuidelinePercent(guideL, x1)
            set.setGuidelinePercent(guideR, x2)
            val faceBoxSegmentH = R.layout.face_box_segment_h
            val faceBoxSegmentV = R.layout.face_box_segment_v

            fun addSegment(
                layout: Int,
                y: Int,
                x: Int,
            ) {
                // Not attached on inflate, so the segment keeps its layout's width and height.
                // These are copied into the set, which was cloned before the segment existed.
                val seg = layoutInflater.inflate(layout, requireView().bboxContainer, false)
                seg.id = id++
                val width = seg.layoutParams.width
                val height = seg.layoutParams.height
                requireView().bboxContainer.addView(seg)

                // Only this face's guidelines are accepted; any other id throws.
                val yTop =
                    when (y) {
                        guideT -> true
                        guideB -> false
                        else -> throw RuntimeException("wrong y guide")
                    }
                val xLeft =
                    when (x) {
                        guideL -> true
                        guideR -> false
                        else -> throw RuntimeException("wrong x guide")
                    }

                val yAnchor = if (yTop) ConstraintSet.TOP else ConstraintSet.BOTTOM
                val xAnchor = if (xLeft) ConstraintSet.LEFT else ConstraintSet.RIGHT
                // Both edges are pinned to the same side of each guideline, so the piece sits
                // inside the box. For example, (guideB, guideR) pins the bottom and right edges,
                // and the piece extends up and left from the bottom-right corner.
                set.connect(seg.id, yAnchor, y, yAnchor)
                set.connect(seg.id, xAnchor, x, xAnchor)

                set.constrainWidth(seg.id, width)
                set.constrainHeight(seg.id, height)
            }
            // A horizontal and a vertical piece at each of the four corners form four L-shaped
            // corner marks.
            addSegment(faceBoxSegmentH, guideT, guideL)
            addSegment(faceBoxSegmentV, guideT, guideL)
            addSegment(faceBoxSegmentH, guideT, guideR)
            addSegment(faceBoxSegmentV, guideT, guideR)
            addSegment(faceBoxSegmentH, guideB, guideL)
            addSegment(faceBoxSegmentV, guideB, guideL)
            addSegment(faceBoxSegmentH, guideB, guideR)
            addSegment(faceBoxSegmentV, guideB, guideR)
        }
        // Applied once, after every guideline and segment has been added to the set.
        set.applyTo(requireView().bboxContainer)
    }
}
