/*
 * Shows a bottom sheet whose close button and main button both just dismiss it. A caller can
 * register one callback through the chainable setter. Every dismissal, whichever button or gesture
 * causes it, runs that callback after the fragment's own dismiss handling has finished.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ThanksDialog: BottomSheetDialogFragment() {

    /**
     * This stays null until setOnDismissListener is called. Only one callback is held, so a later
     * call replaces the earlier one.
     */
    private var dismissListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_thanks_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose)
            .setOnClickListener {
                // Allowing state loss lets a tap that arrives after the host has saved its state
                // close the sheet instead of throwing.
                dismissAllowingStateLoss()
            }

        requireView().findViewById<MaterialButton>(R.id.button)
            .setOnClickListener {
                dismissAllowingStateLoss()
            }
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This is invoked after super, so the callback runs once the dismissal itself has been
        // processed. Nothing is called when no listener was set.
        dismissListener?.invoke()
    }

    /**
     * Returns this so the setter can be chained onto construction, e.g.
     * ThanksDialog().setOnDismissListener { ... }.
     */
    fun setOnDismissListener(listener: () -> Unit): ThanksDialog {
        dismissListener = listener
        return this
    }
}
