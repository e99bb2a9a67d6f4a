/*
 * Shows a bottom sheet that blocks a swap, offering either a purchase or an ad. The host may
 * implement Listener, and a caller may also register a callback under the callback_id argument;
 * the ad button notifies both, then dismisses. Buy opens BuyActivity for a result through the
 * activity. Showing the view records in prefs that the blocker was shown.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.HasCallbackRegistry
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class BlockerDialog : BottomSheetDialogFragment() {
    companion object {
        val TAG = BlockerDialog::class.java.simpleName
    }

    interface Listener {
        fun onAd()
    }

    /**
     * Nullable because, unlike the share dialogs, a host that is not a Listener is accepted and
     * simply gets no onAd call.
     */
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        breadcrumb(javaClass.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_blocker_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set on every view creation, including re-creation after a configuration change.
        refaceApp(this).prefs.blockerDialogShown = true

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<View>(R.id.buttonBuy).setOnClickListener {
            val intent = Intent(activity, BuyActivity::class.java)
            // The previous_screen argument is passed through, defaulting to "unknown" when the
            // arguments or the key are missing.
            intent.putExtra("previous_screen", arguments?.getString("previous_screen") ?: "unknown")
            // Started from the activity, so the result for the buy request goes to the activity's
            // onActivityResult, not to this fragment.
            activity!!.startActivityForResult(intent, BuyActivity.BUY_REQUEST)
        }

        requireView().findViewById<View>(R.id.buttonAd).setOnClickListener {
            listener?.onAd()
            // Also notify the callback registered by the caller, if any
            arguments?.getString("callback_id")?.let {
                (activity as? HasCallbackRegistry)?.callbackRegistry?.claim(it) as Listener?
            }?.onAd()
            // Dismissing here also triggers onDismiss, which claims the same callback_id again.
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Release the registered callback so it does not linger in the registry
        arguments?.getString("callback_id")?.also {
            (activity as? HasCallbackRegistry)?.callbackRegistry?.claim(it)
        }
    }
}
