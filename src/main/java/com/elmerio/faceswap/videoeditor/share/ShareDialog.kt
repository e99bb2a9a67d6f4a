/*
 * Shows a bottom sheet of share and save options for a result, forwarding each choice to the
 * hosting context, which must implement Listener. Every option dismisses the sheet first and then
 * calls the matching listener method, so the host acts after the dismiss has been requested. The
 * close button only dismisses and tells the host nothing. Clicks are logged as breadcrumbs under
 * TAG.
 */
package com.elmerio.faceswap.videoeditor.share

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ShareDialog : BottomSheetDialogFragment() {
    companion object {
        val TAG = ShareDialog::class.java.simpleName
    }

    interface Listener {
        fun onStories()
        fun onWhatsApp()
        fun onFBMessenger()
        fun onMessage()
        fun onSave()
        fun onShareMore()
    }

    /**
     * Assigned in onAttach; it is lateinit, so it must be set before onViewCreated installs
     * handlers that read it.
     */
    private lateinit var listener: Listener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_share_dialog, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that is not a Listener throws ClassCastException at once.
        listener = (context as? Listener)
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // No listener call here, so the host cannot tell closing apart from any other dismissal.
        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // dismissAllowingStateLoss is used so a tap after the host's state is saved does not
        // throw, and the listener still runs afterwards.
        requireView().findViewById<LinearLayout>(R.id.igStory).setOnClickListener {
            breadcrumb(TAG, "stories clicked")
            dismissAllowingStateLoss()
            listener.onStories()
        }

        requireView().findViewById<TextView>(R.id.whatsApp).setOnClickListener {
            breadcrumb(TAG, "whatsapp clicked")
            dismissAllowingStateLoss()
            listener.onWhatsApp()
        }

        requireView().findViewById<TextView>(R.id.fbMessenger).setOnClickListener {
            breadcrumb(TAG, "facebook messenger clicked")
            dismissAllowingStateLoss()
            listener.onFBMessenger()
        }

        requireView().findViewById<TextView>(R.id.message).setOnClickListener {
            breadcrumb(TAG, "phone message app clicked")
            dismissAllowingStateLoss()
            listener.onMessage()
        }
        requireView().findViewById<TextView>(R.id.more).setOnClickListener {
            breadcrumb(TAG, "more clicked")
            dismissAllowingStateLoss()
            listener.onShareMore()
        }

        requireView().findViewById<TextView>(R.id.save).setOnClickListener {
            breadcrumb(TAG, "save clicked")
            dismissAllowingStateLoss()
            listener.onSave()
        }
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }
}
