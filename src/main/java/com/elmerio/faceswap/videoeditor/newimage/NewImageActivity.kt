/*
 * Runs the add-a-face flow by swapping a camera fragment and an image review fragment in one
 * container as their listener callbacks fire. The camera permission is requested on every start,
 * and a denial shows a dialog that leads to app settings or closes the screen. A confirmed face is
 * either returned to the calling activity as a result or stored as the selected face before
 * HomeActivity opens.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.obvatra.ireface.updatea.UpdateVersionDialog
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.facebook.drawee.backends.pipeline.Fresco
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.disposables.CompositeDisposable

class NewImageActivity : BaseActivity(), CameraFragment.Listener, ImageFragment.Listener {

    private val subs = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UpdateVersionDialog.showDialogUpdate(this)

        setContentView(R.layout.activity_new_image)

        val imagePipeline = Fresco.getImagePipeline()
        // AcceptAllCacheKeys matches every key, so all decoded bitmaps are dropped from Fresco's
        // memory cache before the camera starts; System.gc below is only a request.
        imagePipeline.bitmapMemoryCache.removeAll(AcceptAllCacheKeys)

        System.gc()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so returning from app settings asks again and shows the camera if
        // the permission is now granted. A photo under review stays on screen.
        RxPermissions(this)
            .request(Manifest.permission.CAMERA)
            .subscribe({ granted ->
                if (granted) {
                    // Skipping the replace when ImageFragment is showing keeps a photo under
                    // review from being swapped back to the camera.
                    if (supportFragmentManager.findFragmentById(R.id.fragment_container) !is ImageFragment) switchUI(CameraFragment())
                } else {
                    breadcrumb(TAG, "camera permission denied")
                    cameraPermissionDialog()
                }
            }, { err -> sentryError(TAG, "error asking for camera permission", err) })
            .disposedBy(subs)
    }

    override fun onStop() {
        super.onStop()
        // clear, not dispose, leaves subs usable, because onStart adds a new permission request
        // each time.
        subs.clear()
    }

    private fun switchUI(fragment: Fragment) {
        val trans = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment was in the container, so only one of the two screens
        // is ever attached.
        trans.replace(R.id.fragment_container, fragment)
        trans.commit()
    }

    override fun cameraClose() {
        finish()
    }

    override fun cameraResult(bmp: Bitmap) {
        switchUI(ImageFragment(bmp))
    }

    override fun retake() {
        switchUI(CameraFragment())
    }

    override fun confirmImage(face: Face) {
        // fetch warms Picasso's cache with the face image without binding it to a view.
        Picasso.get().load(face.imageUrl).fetch()
        when {
            // callingActivity is non-null only when this screen was started for a result, so the
            // face id goes back to the caller with RESULT_FIRST_USER.
            callingActivity != null -> {
                analytics.logEvent("add_face_success", "source" to "camera")
                setResult(Activity.RESULT_FIRST_USER, Intent().putExtra("faceId", face.id))
                finish()
            }
            else -> {
                // The selected face is stored in prefs before HomeActivity starts, so the home
                // screen can read it.
                refaceApp().prefs.selectedFaceId = face.id
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        }
    }

    override fun firstSelfieTaken() {
        analytics.logEvent("onboarding_photo_success", "source" to "camera")
    }

    override fun backendDenied() {
        finish()
    }
    override fun skip() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * alert user to enable permissions in settings
     */
    private fun cameraPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.camera_permission_dialog_title)
            .setMessage(R.string.camera_permission_dialog_message)
            .setPositiveButton(R.string.dialog_settings) { _, _ ->
                analytics.logEvent("camera_permission_granted")

                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package URI opens this app's own details page, where the user can grant
                    // the camera permission.
                    data = Uri.fromParts("package", "com.elmerio.faceswap.videoeditor", null)
                }

                // When the user comes back from settings, onStart asks for the permission again.
                startActivity(intent)
            }.setNegativeButton(R.string.dialog_cancel) { _, _ ->
                finish()
            }
            .setCancelable(false)
            .create()
            .show()
    }

}

/**
 * A file-level tag that is shared by the breadcrumb and Sentry calls in this activity.
 */
private val TAG = NewImageActivity::class.java.simpleName
