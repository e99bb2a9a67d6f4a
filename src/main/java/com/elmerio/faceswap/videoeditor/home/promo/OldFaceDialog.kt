/*
 * A bottom sheet that either closes or hands off to FaceChooserDialog. The choose button builds
 * the chooser's arguments from this dialog's context: the promo face version from config, the
 * currently selected face id from prefs, and this dialog's own callback_id. It then shows the
 * chooser on the activity's fragment manager and dismisses itself. Breadcrumbs mark view creation
 * and destruction.
 */
package com.elmerio.faceswap.videoeditor.home.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf

import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class OldFaceDialog : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")

        return inflater.inflate(R.layout.fragment_old_face_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            // dismissAllowingStateLoss lets the dismissal go through even after the host's state
            // has been saved.
            dismissAllowingStateLoss()
        }

        requireView().findViewById<MaterialButton>(R.id.buttonChoose).setOnClickListener {
            // Values come from this dialog, not from the new FaceChooserDialog receiver
            FaceChooserDialog().apply {
                // callback_id is passed along unchanged and is null when this dialog was given
                // none.
                arguments = bundleOf(
                    "target_version" to this@OldFaceDialog.refaceApp().config.faceVersions.promo,
                    "highlight_face_id" to this@OldFaceDialog.refaceApp().prefs.selectedFaceId,
                    "callback_id" to this@OldFaceDialog.arguments?.getString("callback_id")
                )
            }.show(activity!!.supportFragmentManager, null)
            // The chooser was shown on the activity's fragment manager, so it stays open after
            // this sheet goes.
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }
}
