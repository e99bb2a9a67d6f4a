/*
 * Saves a result file to the device or hands it to other apps for sharing, for one hosting
 * activity. Every public action takes a LiveData of a LiveResult URI and goes through
 * waitForResult, which shows a modal loader while the result is loading and runs the action once a
 * URI arrives. Saving first requests the storage write permission through RxPermissions,
 * optionally asks for GIF or MP4, then calls ShareViewModel.saveToDevice. The shared state is the
 * subs container that destroy clears, the saving flag that guards doSave, and the loader dialog,
 * which is found again by LOADER_TAG.
 */
package com.elmerio.faceswap.videoeditor.share

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import android.provider.Settings
import android.provider.Telephony
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ShareCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.share.ShareViewModel.Format
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.ModalProgressDialog
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.dialogCancelRetry
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable

class Sharer(private val activity: BaseActivity) {

  /**
   * Scoped to the activity through ViewModelProvider, so every Sharer built on the same activity
   * gets the same ShareViewModel, and it outlives configuration changes.
   */
  private val model: ShareViewModel = ViewModelProvider(activity).get(
      ShareViewModel::class.java)

  /**
   * Holds the permission request subscriptions from save, so destroy can drop a pending permission
   * result before it reaches the callbacks.
   */
  private val subs = CompositeDisposable()

  /**
   * Clears the pending subscriptions held by this sharer.
   */
  fun destroy() {
    subs.clear()
  }

  /**
   * Each call adds a new observer tied to the activity's lifecycle. LiveData hands an already set
   * value to an active observer at once, so a Success that is already present runs onSuccess
   * straight away.
   */
  private fun waitForResult(swapResult: LiveData<LiveResult<Uri>>, onSuccess: (Uri) -> Unit) {
    // Shows a loader while the result is loading, calls [onSuccess] once it is ready.
    swapResult.observe(activity, Observer { result ->
      when (result) {
        is LiveResult.Loading -> showLoader()
        is LiveResult.Success -> {
          // Dismisses the loader that an earlier Loading state showed. If no loader is found,
          // hideLoader does nothing.
          hideLoader()
          onSuccess(result.value)
        }
        is LiveResult.Failure -> {
          hideLoader()
          // On failure only the error dialog appears, and the caller's callback (onSaved, onDone
          // or the share action) is never run.
          dialogOk(activity, R.string.dialog_oops, R.string.dialog_smth_went_wrong) { }
        }
      }
    })
  }

  /**
   * Saves the file to the device, either as an mp4 video (e.g., [mp4Uri]) or as a gif
   * (e.g., [gifUri]), after asking for the storage write permission.
   *
   * If [gifUri] is not null, offers the user to choose between mp4 and gif formats.
   *
   * [onSaved] is invoked after the file has been saved.
   */
  fun save(
      mp4Uri: LiveData<LiveResult<Uri>>,
      gifUri: LiveData<LiveResult<Uri>>?,
      onSaved: () -> Unit
  ) {
    // The permission request emits true or false once the user answers. An error in the request
    // itself is only reported to Sentry, with no dialog.
    val disposable = RxPermissions(activity)
      .request(WRITE_EXTERNAL_STORAGE)
      .subscribe({ granted ->
        if (granted) {
          // A non-null gifUri means both formats are available, so the user picks. Otherwise the
          // MP4 result is saved directly.
          if (gifUri != null) {
            gifOrMp4Dialog(mp4Uri, gifUri, onSaved)
          } else {
            doSave(mp4Uri, Format.MP4, onSaved)
          }
        } else {
          breadcrumb(javaClass.simpleName, "storage write permission denied")
          // On denial the user is sent to a dialog that points to the app's settings page, and
          // onSaved is not called.
          storagePermissionDialog()
        }
      }, { e ->
        sentryError(javaClass.simpleName, "error asking for storage write permission", e)
      })

    disposable.disposedBy(subs)
  }

  /**
   * Set to true only once the URI is ready, and reset on Success or Failure of saveToDevice. While
   * it is true, new doSave calls return at once.
   */
  private var saving = false

  private fun doSave(swapResult: LiveData<LiveResult<Uri>>, format: Format, onSaved: () -> Unit) {
    if (saving) return

    waitForResult(swapResult) { uri ->
      saving = true
      // Only Success and Failure are handled here. Any other state from saveToDevice is ignored
      // and leaves saving set to true.
      model.saveToDevice(uri, format).observe(activity, Observer { result ->
        when (result) {
          is LiveResult.Success -> {
            saving = false
            onSaved()
          }
          is LiveResult.Failure -> {
            saving = false
            // Retry calls doSave again with the same source and format, and passes the guard
            // because saving was just reset. Cancel does nothing, so onSaved is not called.
            dialogCancelRetry(activity, R.string.dialog_oops, R.string.dialog_smth_went_wrong,
                { }) { doSave(swapResult, format, onSaved) }
          }
        }
      })
    }
  }

  private fun gifOrMp4Dialog(
      mp4Uri: LiveData<LiveResult<Uri>>,
      gifUri: LiveData<LiveResult<Uri>>,
      onSaved: () -> Unit
  ) {
    // The positive button saves the GIF and the neutral button saves the MP4. Dismissing the
    // dialog without choosing saves nothing.
    with(AlertDialog.Builder(activity)) {
      setTitle(R.string.swap_format_dialog_title)
      setPositiveButton(R.string.swap_format_gif) { _, _ ->
        doSave(gifUri, Format.GIF, onSaved)
      }
      setNeutralButton(R.string.swap_format_video) { _, _ ->
        doSave(mp4Uri, Format.MP4, onSaved)
      }
      create().show()
    }
  }

  private fun storagePermissionDialog() {
    with(AlertDialog.Builder(activity)) {
      setTitle(R.string.swap_permission_dialog_title)
      setMessage(R.string.swap_permission_dialog_message)

      setPositiveButton(R.string.dialog_settings) { _, _ ->
        // Opens the app's details page in the system settings
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The details page opened is the one for the package name written literally here, not one
        // read from the activity.
        intent.data = Uri.fromParts("package", "com.elmerio.faceswap.videoeditor", null)
        activity.startActivity(intent)
      }

      setNegativeButton(R.string.dialog_cancel) { _, _ -> }

      // Back and outside taps cannot dismiss the dialog, so the user must press Settings or
      // Cancel.
      setCancelable(false)

      create().show()
    }
  }

  /**
   * Invokes the [onDone] callback after the user has been presented with the native sharing menu.
   */
  fun more(swapResult: LiveData<LiveResult<Uri>>, mimeType: String, onDone: () -> Unit) {
    // onDone runs as soon as startChooser returns, not after the user has picked a target.
    waitForResult(swapResult) { uri ->
      ShareCompat.IntentBuilder.from(activity)
          .setStream(uri)
          .setType(mimeType)
          .setChooserTitle(activity.getString(R.string.app_name))
          .startChooser()

      onDone()
    }
  }

  /**
   * Opens instagram stories to post the file specified by [swapResult].
   */
  fun stories(swapResult: LiveData<LiveResult<Uri>>) {
    // Read access is granted to the target package explicitly and also through the intent flag.
    // The type is fixed to MP4 whatever the URI points to.
    waitForResult(swapResult) { uri ->
      activity.grantUriPermission("com.instagram.android", uri, FLAG_GRANT_READ_URI_PERMISSION)

      val intent = Intent("com.instagram.share.ADD_TO_STORY")
      intent.setDataAndType(uri, MP4)
      intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
      intent.setPackage("com.instagram.android")

      // resolveActivity returns null when no activity in the named package handles this intent,
      // for example when the app is not installed.
      if (activity.packageManager.resolveActivity(intent, 0) != null) {
        activity.startActivityForResult(intent, 0)
      } else {
        breadcrumb(TAG, "cannot send directly to instagram stories. instagram not installed?")
        dialogOk(activity, R.string.dialog_oops, R.string.share_dialog_not_installed) { }

        // instagram not installed. open default share menu
        intent.setPackage(null)
        // Clearing the package makes the intent implicit, so the chooser offers every app that
        // handles the story action. It opens together with the not-installed dialog.
        val shareIntent = Intent.createChooser(intent, activity.getString(R.string.app_name))
        activity.startActivity(shareIntent)
      }
    }
  }

  /**
   * Opens instagram to post the file specified by [swapResult].
   */
  fun instagram(swapResult: LiveData<LiveResult<Uri>>) {
    waitForResult(swapResult) { uri ->
      activity.grantUriPermission("com.instagram.android", uri, FLAG_GRANT_READ_URI_PERMISSION)

      // Unlike stories, this uses a standard ACTION_SEND with the URI in EXTRA_STREAM, so the
      // fallback chooser can list any app that takes a shared MP4.
      val intent = Intent(Intent.ACTION_SEND)
      intent.putExtra(Intent.EXTRA_STREAM, uri)
      intent.type = MP4
      intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
      intent.setPackage("com.instagram.android")

      if (activity.packageManager.resolveActivity(intent, 0) != null) {
        activity.startActivityForResult(intent, 0)
      } else {
        breadcrumb(TAG, "cannot send to instagram. instagram not installed?")
        dialogOk(activity, R.string.dialog_oops, R.string.share_dialog_not_installed) { }

        // instagram not installed. open default share menu
        intent.setPackage(null)
        val shareIntent = Intent.createChooser(intent, activity.getString(R.string.app_name))
        activity.startActivity(shareIntent)
      }
    }
  }

  /**
   * Opens whatsapp to chat with a person using [mimeType] MIME format.
   */
  fun whatsApp(swapResult: LiveData<LiveResult<Uri>>, mimeType: String) {
    waitForResult(swapResult) { uri ->
      val intent = Intent()
      // No action is set on this intent, so whether it resolves depends only on the target
      // package's intent filters. If nothing resolves, only the dialog is shown and no chooser
      // follows.
      intent.setDataAndType(uri, mimeType)
      intent.putExtra(Intent.EXTRA_STREAM, uri)
      intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
      intent.setPackage("com.whatsapp")

      if (activity.packageManager.resolveActivity(intent, 0) != null) {
        activity.startActivity(intent)
      } else {
        breadcrumb(TAG, "cannot send directly to whatsapp. whatsapp not installed?")
        dialogOk(activity, R.string.dialog_oops, R.string.share_dialog_not_installed) { }
      }
    }
  }

  /**
   * Opens facebook messenger to chat with a person using [mimeType] MIME format.
   */
  fun fbMessenger(swapResult: LiveData<LiveResult<Uri>>, mimeType: String) {
    waitForResult(swapResult) { uri ->
      val intent = Intent(Intent.ACTION_SEND)
      intent.setDataAndType(uri, mimeType)
      intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
      intent.putExtra(Intent.EXTRA_STREAM, uri)
      // As with WhatsApp, there is no chooser fallback: a missing app only produces the
      // not-installed dialog.
      intent.setPackage("com.facebook.orca")

      if (activity.packageManager.resolveActivity(intent, 0) != null) {
        activity.startActivity(intent)
      } else {
        breadcrumb(TAG, "cannot send directly to facebook messenger. fb messenger not installed?")
        dialogOk(activity, R.string.dialog_oops, R.string.share_dialog_not_installed) { }
      }
    }
  }

  /**
   * Opens the default messaging app to chat with a person using [mimeType] MIME format.
   */
  fun message(swapResult: LiveData<LiveResult<Uri>>, mimeType: String) {
    waitForResult(swapResult) { uri ->
      val intent = Intent(Intent.ACTION_SEND)
      intent.setDataAndType(uri, mimeType)
      intent.addFlags(FLAG_GRANT_READ_URI_PERMISSION)
      intent.putExtra(Intent.EXTRA_STREAM, uri)
      // getDefaultSmsPackage can return null when there is no default SMS app. The intent then
      // becomes implicit and may resolve to any ACTION_SEND handler.
      intent.setPackage(Telephony.Sms.getDefaultSmsPackage(activity))

      // If nothing resolves, the method ends silently, with no dialog or log.
      if (activity.packageManager.resolveActivity(intent, 0) != null) {
        activity.startActivity(intent)
      }
    }
  }

  private fun showLoader() {
    val loader = ModalProgressDialog()
    // Each Loading emission adds a new dialog fragment under the same tag.
    loader.show(activity.supportFragmentManager, LOADER_TAG)
  }

  private fun hideLoader() {
    val loader = activity.supportFragmentManager.findFragmentByTag(LOADER_TAG)
    if (loader is ModalProgressDialog) {
      // dismissAllowingStateLoss avoids the exception that a plain dismiss throws once the
      // activity's state has been saved.
      loader.dismissAllowingStateLoss()
    }
  }

  companion object {
    /**
     * Used as the breadcrumb tag. save logs with javaClass.simpleName, which gives the same value
     * for this class.
     */
    val TAG: String = Sharer::class.java.simpleName

    const val MP4 = "video/mp4"
    const val GIF = "image/gif"

    /**
     * Shared by showLoader and hideLoader so the dialog shown can be found again in the fragment
     * manager.
     */
    const val LOADER_TAG = "modal_loader"
  }
}
