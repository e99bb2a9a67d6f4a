/*
 * Shows a bottom sheet that counts down once a second to a time passed in its arguments as epoch
 * milliseconds, and closes itself when that time is reached. The host activity must implement
 * Listener. It is captured in onAttach and called from onDismiss, whether the close button, the
 * timer or anything else closed the sheet. The buy button opens BuyActivity from the host activity
 * and forwards the previous_screen argument. The timer subscription starts in onViewCreated and is
 * disposed in onDestroy.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class FreeSwapsLimitDialog : BottomSheetDialogFragment() {
    interface Listener {
        fun onLimitsDismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so a host without Listener crashes here rather than when the
        // sheet is later dismissed.
        listener = context as? Listener ?: throw ClassCastException(
            "$context should implement ${Listener::class.java.name}"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        breadcrumb(this::class.java.simpleName, "onCreateView")
        return inflater.inflate(R.layout.fragment_free_swaps_limit_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            // The dismissal tells the listener, in onDismiss.
            dismissAllowingStateLoss()
        }
        requireView().findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
            val intent = Intent(activity, BuyActivity::class.java).apply {
                // If the caller passed no arguments or no previous_screen string, BuyActivity
                // receives "unknown".
                putExtra("previous_screen", arguments?.getString("previous_screen") ?: "unknown")
            }

            // Started from the activity, so the result and the buy request code go to the host
            // activity's onActivityResult, not to this fragment.
            requireActivity().startActivityForResult(intent, BuyActivity.BUY_REQUEST)
        }


        // getLong returns 0 when the key is absent, so the first tick sees a non-positive delta
        // and dismisses at once.
        val nextAvailTime = requireArguments().getLong(NEXT_AVAILABLE_TIME)

        // An initial delay of 0 fills in the timer text straight away instead of after the first
        // second.
        disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Clamped so a time already in the past gives 0, which takes the dismiss branch.
                val delta = (nextAvailTime - System.currentTimeMillis()).coerceAtLeast(0)

                if (delta > 0) {
                    val nextSwapTime = hhmmss(delta)
                    requireView().findViewById<TextView>(R.id.timerValue).text = " $nextSwapTime"
                } else {
                    dismissAllowingStateLoss()
                }
            }, {
                sentryError(this::class.java.simpleName, "error updating next swap timer", it)
            })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Open the sheet fully expanded once it is shown
        dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        listener.onLimitsDismiss()
    }

    override fun onDestroy() {
        breadcrumb(this::class.java.simpleName, "onDestroy")
        // Stops the ticks that would otherwise keep calling requireView and dismiss on a finished
        // fragment.
        disposable?.dispose()

        super.onDestroy()
    }

    /**
     * For example, 3,725,000 ms is 3725 s: h = 01, m = 02 and s = 05, giving "01:02:05"; 65,000 ms
     * gives "01:05" because zero hours are dropped. padStart only pads to two digits and never
     * cuts, so 100 hours or more prints in full.
     */
    private fun hhmmss(ms: Long): String {
        val seconds = ms / 1000
        fun Long.s() = toString().padStart(2, '0')

        val h = (seconds / 3600).s()
        val m = (seconds % 3600 / 60).s()
        val s = (seconds % 60).s()

        return buildString {
            if (h != "00") {
                append(h)
                append(':')
            }
            append(m)
            append(':')
            append(s)
        }
    }

    private lateinit var listener: Listener
    private var disposable: Disposable? = null

    companion object {
        val TAG: String = FreeSwapsLimitDialog::class.java.simpleName
        const val NEXT_AVAILABLE_TIME = "next-time"
    }
}
