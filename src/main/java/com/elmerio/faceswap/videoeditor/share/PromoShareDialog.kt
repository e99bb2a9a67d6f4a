/*
 * Shows a bottom sheet of share targets whose taps are forwarded to the hosting context, which
 * must implement Listener or attaching fails. Picking a target leaves the sheet open; only the
 * close button dismisses it, after reporting onClose. A check-mark animation starts playing a few
 * seconds after the view is created.
 */
package com.elmerio.faceswap.videoeditor.share

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class PromoShareDialog : BottomSheetDialogFragment() {
    companion object {
        val TAG = PromoShareDialog::class.java.simpleName
    }

    interface Listener {
        fun onWhatsApp()
        fun onInstagram()
        fun onMessenger()
        fun onShareMore()
        fun onClose()
    }

    /**
     * Set in onAttach before any view exists, so the click handlers wired in onViewCreated can
     * rely on it.
     */
    private lateinit var listener: Listener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_promo_share_dialog, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a Listener makes the fragment fail at attach time with
        // ClassCastException instead of on the first tap.
        listener = (context as? Listener)
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Close reports to the host first and then dismisses; the target buttons below do not
        // dismiss, so the host decides what happens to the sheet.
        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            listener.onClose()
            dismissAllowingStateLoss()
        }

        requireView().findViewById<LinearLayout>(R.id.whatsApp).setOnClickListener {
            breadcrumb(TAG, "whatsapp clicked")
            listener.onWhatsApp()
        }

        requireView().findViewById<LinearLayout>(R.id.messenger).setOnClickListener {
            breadcrumb(TAG, "fb messenger clicked")
            listener.onMessenger()
        }

        requireView().findViewById<LinearLayout>(R.id.ig).setOnClickListener {
            breadcrumb(ShareDialog.TAG, "instagram clicked")
            listener.onInstagram()
        }

        requireView().findViewById<LinearLayout>(R.id.more).setOnClickListener {
            breadcrumb(TAG, "more clicked")
            listener.onShareMore()
        }

        val animationView = requireView().findViewById<LottieAnimationView>(R.id.checkMark)
        // The delay is 3000 milliseconds, and the view is looked up again inside the callback
        // rather than reusing animationView.
        animationView.postDelayed({
            // The dialog may already be gone by the time this runs
            val checkMark = view?.findViewById<LottieAnimationView>(R.id.checkMark)
            checkMark?.playAnimation()
        }, 3000)
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }
}
