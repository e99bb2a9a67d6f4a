/*
 * Shows the device's images in a three-column grid and turns a tapped image into a new face,
 * returning that face's id to the caller. Storage read permission is requested first, and the view
 * model's image cursor is observed only once permission is granted. A tap goes to the view model's
 * createFace, and the face observer then drives the result. On Loading it shows progressSpinner
 * and vail. On Success it sets the result and closes. On Failure it hides them and shows an error.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.Manifest
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.grid.SpacingItemDecoration
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.dialogCancelRetry
import com.elmerio.faceswap.videoeditor.util.dpToPx
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_gallery.*

class ImageGalleryActivity : BaseActivity() {

  // Holds the permission-request subscription so it can be disposed in onDestroy.
  private val subs = CompositeDisposable()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gallery)


    // Both start hidden; only the face observer's Loading branch shows them.
    progressSpinner.visibility = View.GONE
    vail.visibility = View.GONE

    buttonClose.setOnClickListener { finish() }

    // Scoped to this activity, so the same view model instance survives configuration changes.
    val vm = ViewModelProvider(this)[ImageGalleryViewModel::class.java]

    // Taps only start face creation; the outcome arrives through vm.face below.
    val adapter = ImageGalleryAdapter(object : ImageGalleryViewHolder.Listener {
      override fun onImageClick(uri: Uri) {
        vm.createFace(uri)
      }
    })

    recycler.adapter = adapter
    // Three spans here match the span count given to SpacingItemDecoration; items are spaced by 2
    // dp converted to pixels.
    recycler.layoutManager = GridLayoutManager(this@ImageGalleryActivity, 3)
    recycler.addItemDecoration(SpacingItemDecoration(3, dpToPx(2)))

    // Success hands the cursor to the adapter.
    val cursorObserver = Observer<LiveResult<Cursor>> { result ->

      when (result) {
        is LiveResult.Success -> {
          adapter.setCursor(result.value)
        }
        is LiveResult.Failure -> dialogCancelRetry(this@ImageGalleryActivity,
                                                   R.string.dialog_oops,
                                                   R.string.dialog_smth_went_wrong,
                                                   { finish() },
                                                   {
                                                     // The second dialog callback restarts the screen by
                                                     // finishing and relaunching the same intent, which
                                                     // repeats the permission request and cursor load.
                                                     finish()
                                                     startActivity(intent)
                                                   })
      }
    }


    // If permission is denied, the cursor is never observed and the settings dialog appears
    // instead. If the request itself errors, it is only reported and no dialog is shown.
    RxPermissions(this@ImageGalleryActivity)
      .request(Manifest.permission.READ_EXTERNAL_STORAGE)
      .subscribe({ granted ->
                   if (granted) {
                     vm.imagesCursor.observe(this@ImageGalleryActivity, cursorObserver)
                   }
                   else {
                     // Logged before the dialog so the denial is recorded even if the user then
                     // leaves.
                     breadcrumb(javaClass.simpleName, "storage read permission denied")
                     storagePermissionDialog()
                   }
                 },
                 { err ->
                   sentryError(javaClass.simpleName, "error asking for storage read permission", err)
                 })
      .disposedBy(subs)



    // face loading observer
    vm.face.observe(this, Observer { result ->

      when (result) {
        is LiveResult.Loading -> {
          progressSpinner.visibility = View.VISIBLE
          vail.visibility = View.VISIBLE
        }

        is LiveResult.Success -> {
          analytics.logEvent("add_face_success", "source" to "gallery")
          // The caller receives the new-face result code with the new face id under "faceId".
          setResult(NEW_FACE_RESULT_CODE, Intent().putExtra("faceId", result.value.id))
          // Closing right after setResult delivers the face id to the caller.
          finish()
        }

        is LiveResult.Failure -> {
          // Hidden again so the error dialog is not shown over the loading overlay.
          progressSpinner.visibility = View.GONE
          vail.visibility = View.GONE

          // The first callback does nothing, leaving the user in the gallery to pick another
          // image; the second closes the screen.
          showFaceErrors(result.exception, R.string.gallery_try_another_dialog_message,
                         { },
                         { finish() })
        }
      }


    })

  }

  override fun onDestroy() {
    super.onDestroy()
    // Disposes the permission subscription so its callbacks no longer run after destruction.
    subs.clear()
  }

  private fun storagePermissionDialog() {
    AlertDialog.Builder(this@ImageGalleryActivity)
      .setTitle(R.string.gallery_permission_dialog_title)
      .setMessage(R.string.gallery_permission_dialog_message)
      .setPositiveButton(R.string.dialog_settings, { dialog, which ->
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // Opens the system app-details screen for this package, where storage permission can be
        // granted; the activity stays open behind it.
        intent.data = Uri.fromParts("package", "com.elmerio.faceswap.videoeditor", null)
        startActivity(intent)
      })


      .setNegativeButton(R.string.dialog_cancel, { dialog, which -> finish() })
      .setCancelable(false)
      .create()
      .show()

  }




}
