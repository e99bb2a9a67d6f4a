/*
 * Shows a bottom sheet with a close button and an OK button, both of which only dismiss it.
 * Breadcrumbs are logged when its view is created and when it is destroyed. Each time the dialog
 * is shown, it is forced into the expanded state.
 */
package com.elmerio.faceswap.videoeditor.home

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class RebrandingDialog : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")

        return inflater.inflate(R.layout.fragment_rebranding_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        view.findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            // Allowing state loss lets the tap dismiss the sheet even after the host's state has
            // been saved, where a plain dismiss would throw.
            dismissAllowingStateLoss()
        }

        view.findViewById<MaterialButton>(R.id.buttonOk).let { button ->
            button.setOnClickListener {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            // Without this the sheet may open collapsed at its peek height and hide part of the
            // content.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")

        super.onDestroy()
    }
}
