/*
 * Shows a screen asking for storage read access so the user can pick a GIF. Tapping the allow
 * button requests READ_EXTERNAL_STORAGE through RxPermissions. A grant is passed to the host
 * activity's Listener. A denial leaves a breadcrumb and opens a dialog that leads to the app's
 * system settings. Request errors go to sentryError. Each subscription is held in subs until
 * onStop clears it.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.google.android.material.button.MaterialButton
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable

class AccessToUploadGifFragment : Fragment() {

    companion object {
        private val TAG = AccessToUploadGifFragment::class.java.simpleName
    }

    interface Listener {
        fun onPermissionGranted()
    }

    /**
     * Set in onAttach from the host context, so it must not be read before the fragment is
     * attached.
     */
    private lateinit var listener: Listener
    private val subs = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host activity that implements Listener can hold this fragment; any other host
        // fails here at attach time rather than later when permission is granted.
        listener = context as? Listener ?: throw ClassCastException(
            "$context should implement ${Listener::class.java.name}"
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_allow_gallery_access, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MaterialButton>(R.id.buttonAllowAccess).setOnClickListener {
            // Each tap starts a new request and adds its subscription to subs, so repeated taps
            // stack subscriptions until onStop.
            RxPermissions(this).request(
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ).subscribe(
                { granted ->
                    if (granted) {
                        Log.d(TAG, "Storage access granted")
                        listener.onPermissionGranted()
                    } else {
                        // Reached on every denial, including repeated ones, so the settings dialog
                        // can show again on each tap.
                        breadcrumb(javaClass.simpleName, "external storage permission denied")
                        storagePermissionDialog()
                    }
                },
                { error ->
                    sentryError(javaClass.simpleName, "error asking for external storage permission", error)
                }
            ).disposedBy(subs)
        }
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes pending requests but keeps the composite usable, so taps after the
        // fragment restarts still subscribe.
        subs.clear()
    }

    private fun storagePermissionDialog() {
        // The dialog cannot be dismissed by tapping outside it. Cancel only closes it and leaves
        // the user on this screen.
        AlertDialog.Builder(context!!).setTitle(R.string.upload_gif_storage_permission_dialog_title).setMessage(R.string.upload_gif_storage_permission_dialog_message)
            .setPositiveButton(R.string.dialog_settings) { _, _ ->
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // Targets the app details page for the package named here, where the user can
                    // grant storage access by hand.
                    data = Uri.fromParts("package", "com.elmerio.faceswap.videoeditor", null)
                }
                startActivity(intent)
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ ->
            }
            .setCancelable(false)
            .create()
            .show()
    }
}
