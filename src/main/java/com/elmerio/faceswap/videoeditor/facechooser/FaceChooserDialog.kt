/*
 * Shows a bottom sheet where the user picks a face, either in a child FaceChooserFragment or by
 * adding a new one through the camera or gallery activity. The dialog's arguments feed the child:
 * the highlight id goes into the child's bundle in onViewCreated, and the person count and target
 * version are set on the child in onAttachFragment. Every choice, whether tapped in the child or
 * returned by a new-face activity, goes through onFaceChosen. That method stores the face in
 * prefs, notifies the host activity's listener and an optional registry callback, then dismisses
 * after a short timer. The dismissSub disposable is shared by dismissDelayed and onDestroy.
 */
package com.elmerio.faceswap.videoeditor.facechooser

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.newimage.ImageGalleryActivity
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.elmerio.faceswap.videoeditor.newimage.NEW_FACE_REQUEST_CODE
import com.elmerio.faceswap.videoeditor.newimage.NEW_FACE_RESULT_CODE
import com.elmerio.faceswap.videoeditor.util.HasCallbackRegistry
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class FaceChooserDialog : BottomSheetDialogFragment(), FaceChooserFragment.Listener {

    /**
     * Holds the pending dismiss timer. It is lateinit, so every disposal first checks
     * isInitialized.
     */
    private lateinit var dismissSub: Disposable
    private var listener: FaceChooserFragment.Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null when the host activity does not implement the listener; then only prefs and
        // the registry callback learn of a choice.
        listener = context as? FaceChooserFragment.Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        breadcrumb(javaClass.simpleName, "onCreateView")

        return inflater.inflate(R.layout.fragment_face_chooser_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            dismissAllowingStateLoss()
        }

        requireView().findViewById<View>(R.id.buttonCamera).setOnClickListener {
            (activity as? BaseActivity)?.analytics?.logEvent(
                "add_face_click",
                "source" to "camera",
                "from" to "choose_face_dialog"
            )
            val intent = Intent(activity, NewImageActivity::class.java)
            // Started from the fragment, so the result returns to this fragment's
            // onActivityResult.
            startActivityForResult(intent, NEW_FACE_REQUEST_CODE)
        }

        requireView().findViewById<View>(R.id.buttonGallery).setOnClickListener {
            (activity as? BaseActivity)?.analytics?.logEvent(
                "add_face_click",
                "source" to "gallery",
                "from" to "choose_face_dialog"
            )
            val intent = Intent(activity, ImageGalleryActivity::class.java)
            startActivityForResult(intent, NEW_FACE_REQUEST_CODE)
        }

        // A missing highlight id is passed to the child as null.
        val highlight = arguments?.getString(HIGHLIGHT_FACE_ID)
        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.faceChooserContainer,
                FaceChooserFragment().apply {
                    arguments = bundleOf(HIGHLIGHT_FACE_ID to highlight)
                }
            )
            .commit()
    }

    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is FaceChooserFragment) {
            // Bundle.getInt gives 0 for a missing key, so count is null only when arguments are
            // null. For example, a count of 2 shows the original, while 1, 0 or absent does not.
            val count = arguments?.getInt(PERSONS_COUNT)
            fragment.showOriginal = count != null && count > 1
            // Absent version becomes an empty string rather than null.
            fragment.targetVersion = arguments?.getString(TARGET_VERSION) ?: ""
        }
        super.onAttachFragment(fragment)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code matches both startActivityForResult calls. The result code marks
        // success, and then the data must carry a "faceId" extra or the !! throws. The new face is
        // chosen as a tapped one is, so a registered callback hears of it too.
        if (requestCode == NEW_FACE_REQUEST_CODE && resultCode == NEW_FACE_RESULT_CODE) {
            val selectedFaceId = data!!.getStringExtra("faceId")!!
            onFaceChosen(selectedFaceId)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        breadcrumb(javaClass.simpleName, "onDestroy")
        // Cancels a pending timer so dismissAllowingStateLoss is not run on a destroyed fragment.
        if (::dismissSub.isInitialized) {
            dismissSub.dispose()
        }
        super.onDestroy()
    }

    private fun dismissDelayed() {
        // Disposing the previous timer means repeated choices restart the 100 ms wait instead of
        // queuing two dismissals.
        if (::dismissSub.isInitialized) {
            dismissSub.dispose()
        }
        // The timer fires off the main thread, so observeOn moves the dismissal onto the UI
        // thread.
        dismissSub = Single.timer(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { dismissAllowingStateLoss() },
                { Log.e(TAG, "error dismissing dialog") }
            )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including right after a face was chosen, so claim can be called
        // twice with the same id; the returned value is ignored here.
        arguments
            ?.getString("callback_id")
            ?.let { callbackId ->
                (activity as? HasCallbackRegistry)
                    ?.callbackRegistry
                    ?.claim(callbackId)
            }
    }

    override fun onFaceChosen(faceId: String) {
        // Only schedules the dismissal, so prefs and both listeners are reached first, while the
        // dialog is still attached.
        dismissDelayed()
        refaceApp(this).prefs.selectedFaceId = faceId
        listener?.onFaceChosen(faceId)

        arguments
            ?.getString("callback_id")
            ?.let { callbackId ->
                (activity as? HasCallbackRegistry)
                    ?.callbackRegistry
                    ?.claim(callbackId)
                    as FaceChooserFragment.Listener?
            }?.let {
                it.onFaceChosen(faceId)
            }
    }

    companion object {
        private val TAG = FaceChooserDialog::class.java.simpleName

        // bundle args
        const val HIGHLIGHT_FACE_ID = "highlight_face_id"
        /**
         * Read only in onAttachFragment; values above 1 make the child show the original.
         */
        const val PERSONS_COUNT = "persons_count"
        const val TARGET_VERSION = "target_version"
    }
}
