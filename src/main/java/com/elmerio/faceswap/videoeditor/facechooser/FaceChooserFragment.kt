/*
 * Shows saved faces as a row of circular images and keeps that row in step with
 * FaceChooserViewModel.faces. On each emission it removes views whose tag is no longer a listed
 * face id, inflates and inserts views for new ids, then rings the chosen face. The public flags
 * small, selectable, showOriginal and targetVersion are read when the view is inflated and when
 * faces arrive, so they must be set before the view is created. Taps report the face id to the
 * Listener found at attach time and update that face's last-used time through EditFacesViewModel.
 */
package com.elmerio.faceswap.videoeditor.facechooser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.profile.EditFacesViewModel
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_face_chooser.view.*

class FaceChooserFragment : Fragment() {

    companion object {
        const val ANY_VERSION = ""

        internal val TAG = FaceChooserFragment::class.java.simpleName
    }

    // Picks the compact layouts for both the container and each face view; it is read in
    // onCreateView and again for every inserted face.
    var small = false
    var selectable = true
    var showOriginal = true
    // While this stays ANY_VERSION no face is dimmed; otherwise faces whose versions lack this
    // value are drawn faded.
    var targetVersion = ANY_VERSION

    private lateinit var model: FaceChooserViewModel
    internal lateinit var editFacesModel: EditFacesViewModel
    internal var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment takes precedence: if one exists but does not implement Listener,
        // listener stays null and the host context is not tried.
        listener = when {
            parentFragment != null -> parentFragment as? Listener
            else -> context as? Listener
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProvider(this).get(FaceChooserViewModel::class.java)
        editFacesModel = ViewModelProvider(this).get(EditFacesViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            when {
                small -> R.layout.fragment_face_chooser_small
                else -> R.layout.fragment_face_chooser
            },
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These locals live for one view lifecycle and are captured by the observer, so they
        // persist across emissions but reset when the view is recreated.
        var initialDraw = true
        val highLight: String? = arguments?.getString("highlight_face_id")
        var faceChosen = false

        model.faces.observe(viewLifecycleOwner, Observer {
            val (selectedId, faceList) = it
            val existingFaces = when {
                showOriginal -> faceList
                else -> faceList.filter { face -> face.id != "Original" }
            }

            // Skips the animation on the first emission so the initial list appears without a
            // transition.
            if (!initialDraw) {
                TransitionManager.beginDelayedTransition(this@FaceChooserFragment.view!!.facesContainer)
            }

            initialDraw = false

            // Clean up removed faces
            val deletedFaces = this@FaceChooserFragment.view!!.facesContainer.children
                    .filter { it.tag != null }
                    .filter { kid -> existingFaces.none { it.id == kid.tag } }
                    .toList()

            deletedFaces.forEach { existingFaceView ->
                this@FaceChooserFragment.view!!.facesContainer.removeView(existingFaceView)
            }

            // New faces are inserted one after another, behind the first child
            var addIndex = 0

            // Views are tagged with face ids, so only ids with no tagged view get a new view, and
            // views already shown keep their listener and alpha.
            existingFaces.filter { this@FaceChooserFragment.view!!.facesContainer.findViewWithTag<View>(it.id) == null }
                    .forEach { face ->
                        val view = layoutInflater.inflate(
                            when {
                                small -> R.layout.face_chooser_face_small
                                else -> R.layout.face_chooser_face
                            },
                            this@FaceChooserFragment.view!!.facesContainer,
                            false
                        ) as ViewGroup

                        val faceImage = view.findViewById<CircleImageView>(R.id.face)
                        view.tag = face.id

                        Picasso.get().load(face.imageUrl)
                                .noFade()
                                .into(faceImage)

                        if (selectable) {
                            faceImage.isClickable = true
                            faceImage.setOnClickListener {
                                breadcrumb(TAG, "face chosen")
                                // From now on the ring follows the selected id from prefs instead
                                // of the highlight_face_id argument.
                                faceChosen = true
                                listener?.onFaceChosen(face.id)
                                editFacesModel.updateLastUsedTime(face.id)
                            }
                        }

                        // Dims to 0.3 alpha any face other than Original that lacks targetVersion,
                        // unless targetVersion is ANY_VERSION; alpha is only set when the view is
                        // first inserted.
                        if (face.id != "Original" &&
                            targetVersion != ANY_VERSION &&
                            !face.versions.contains(targetVersion)) {
                            view.alpha = 0.3f
                        }

                        // With an empty container the first face goes in at index 0; otherwise
                        // each new face goes one slot further, e.g. with three children already
                        // present two new faces land at 1 and 2.
                        if (this@FaceChooserFragment.view!!.facesContainer.childCount > 0) {
                            addIndex++
                        }

                        this@FaceChooserFragment.view!!.facesContainer.addView(view, addIndex)
                    }

            if (selectable) {
                existingFaces.map {
                    this@FaceChooserFragment.view!!.facesContainer.findViewWithTag<View>(it.id)
                }.forEach { faceView ->
                    val chosenTag = when {
                        // Before any tap the highlight_face_id argument is used, falling back to
                        // the face with id Original.
                        faceChosen -> selectedId
                        else -> highLight ?: "Original"
                    }

                    when {
                        faceView.tag == chosenTag -> {
                            faceView.background = AppCompatResources.getDrawable(faceView.context, R.drawable.ring_thin)
                            faceView.backgroundTintList = AppCompatResources.getColorStateList(faceView.context, R.color.colorBlue)
                        }
                        else -> {
                            faceView.background = null
                            faceView.backgroundTintList = null
                        }
                    }
                }
            }
        })
    }

    interface Listener {
        fun onFaceChosen(faceId: String)
    }
}
