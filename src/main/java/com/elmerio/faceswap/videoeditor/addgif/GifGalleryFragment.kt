/*
 * Shows items from the view model's image cursor in a three-column grid, sends a tapped item to
 * GifGalleryViewModel for upload, and opens UserGifPrepareActivity with the result. onCreate gets
 * the model; onViewCreated builds the grid, asks for storage read permission and only then
 * observes the cursor. The model's upload state drives a spinner and veil, one dialog per failure
 * type, or the next screen. The model outlives view re-creation, while the permission subscription
 * sits in subs until onStop clears it.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.database.Cursor
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.gif2mp4.GifValidator
import com.elmerio.faceswap.videoeditor.grid.SpacingItemDecoration
import com.elmerio.faceswap.videoeditor.reface.NoFaceException
import com.elmerio.faceswap.videoeditor.reface.UnableToDecodeException
import com.elmerio.faceswap.videoeditor.reface.VideoFileIsTooLargeException
import com.elmerio.faceswap.videoeditor.reface.VideoTooLongException
import com.elmerio.faceswap.videoeditor.reface.VideoTooShortException
import com.elmerio.faceswap.videoeditor.reface.ZeroVideoException
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.dialogCancelRetry
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.dialogRetry
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.elmerio.faceswap.videoeditor.util.dpToPx
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable

class GifGalleryFragment : Fragment() {

    private val subs = CompositeDisposable()
    /**
     * Set in onCreate, before any view callback reads it; ViewModelProvider(this) scopes it to
     * this fragment, so the same instance and its LiveData values survive view re-creation and
     * configuration changes.
     */
    private lateinit var model: GifGalleryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(GifGalleryViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gifs_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All overlays start hidden on each view creation; if the model is still in Loading,
        // LiveData replays that last value to the new upload observer, which shows the spinner and
        // veil again.
        requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
        requireView().findViewById<View>(R.id.vail).visibility = View.GONE
        requireView().findViewById<Group>(R.id.emptyElements).visibility = View.GONE

        val holderListener = object : GifGalleryViewHolder.Listener {
            // A tap only starts the upload; its outcome arrives through model.uploaded, observed
            // further down.
            override fun onGifClick(uri: Uri) {
                model.uploadGif(uri)
            }
        }
        val adapter = GifGalleryAdapter(holderListener)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(context, 3)
        // Spacing of 2 dp is converted to pixels for a span of 3, matching the GridLayoutManager;
        // context!! relies on the fragment being attached, which holds in onViewCreated.
        requireView().findViewById<RecyclerView>(R.id.recycler)
            .addItemDecoration(SpacingItemDecoration(3, dpToPx(context!!, 2)))

        // Loading falls through both branches and changes nothing. An empty cursor swaps the
        // success group for the empty group, yet the cursor still goes to the adapter, so the grid
        // shows no items.
        val cursorObserver = Observer<LiveResult<Cursor>> {
            if (it is LiveResult.Success) {
                if (it.value.count == 0) {
                    requireView().findViewById<Group>(R.id.emptyElements).visibility = View.VISIBLE
                    requireView().findViewById<Group>(R.id.successElements).visibility = View.GONE
                }
                adapter.setCursor(it.value)
            } else if (it is LiveResult.Failure) {
                // A load failure offers no in-place retry: cancel simply closes the host activity.
                dialogCancelRetry(this,
                    R.string.dialog_oops,
                    R.string.dialog_smth_went_wrong,
                    { activity?.finish() },
                    {
                        // restart the hosting activity
                        activity?.finish()
                        // activity?.intent is read after finish(), which still returns the same
                        // Activity object, so the relaunch reuses its launch intent and extras.
                        startActivity(activity?.intent)
                    })
            }
        }

        // The adapter gets a cursor only after the grant; on a denial the grid stays empty with
        // every overlay hidden.
        RxPermissions(this)
            .request("android.permission.READ_EXTERNAL_STORAGE")
            .subscribe({ granted ->
                if (granted) {
                    model.imagesCursor.observe(viewLifecycleOwner, cursorObserver)
                } else {
                    // A denial is logged as a breadcrumb only; sentryError is kept for failures of
                    // the request stream itself.
                    breadcrumb(javaClass.simpleName, "storage read permission denied")
                    storagePermissionDialog()
                }
            }, { err -> sentryError(javaClass.simpleName, "error asking for storage read permission", err) })
            .disposedBy(subs)

        // Bound to viewLifecycleOwner, so the observer is removed when this view is destroyed and
        // a re-created view registers a fresh one.
        model.uploaded.observe(viewLifecycleOwner, Observer {
            // A null value, set after a success, matches no branch, so nothing is redrawn.
            when (it) {
                is LiveResult.Loading -> {
                    requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.vail).visibility = View.VISIBLE
                }
                is LiveResult.Success -> {
                    requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
                    requireView().findViewById<View>(R.id.vail).visibility = View.GONE
                    // Success forces the success group back on, undoing the empty-state swap made
                    // by the cursor observer.
                    requireView().findViewById<Group>(R.id.successElements).visibility = View.VISIBLE
                    requireView().findViewById<Group>(R.id.emptyElements).visibility = View.GONE
                    val prepareIntent = Intent(activity, UserGifPrepareActivity::class.java)
                    prepareIntent.putExtra("source", "doublicat")
                    prepareIntent.putExtra("USER_GIF", it.value)
                    startActivity(prepareIntent)
                    // Taken once, so a view made again does not open the prepare screen again.
                    model.uploaded.value = null
                }
                is LiveResult.Failure -> {
                    requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
                    requireView().findViewById<View>(R.id.vail).visibility = View.GONE

                    // Each known validation failure maps to its own message with an empty OK
                    // action; any other exception gets a retry dialog whose action also does
                    // nothing, so the user has to tap an item again.
                    when (it.exception) {
                        is NoFaceException -> dialogOk(
                            this,
                            R.string.upload_gif_no_face_title,
                            R.string.upload_gif_no_face_message
                        ) { }
                        is UnableToDecodeException -> dialogOk(
                            this,
                            R.string.dialog_oops,
                            R.string.reface_error_unable_to_decode_video
                        ) { }
                        is ZeroVideoException -> dialogOk(
                            this,
                            R.string.dialog_oops,
                            R.string.reface_error_zero_video
                        ) { }
                        is VideoTooShortException -> dialogOk(
                            this,
                            R.string.dialog_oops,
                            R.string.reface_error_video_too_short
                        ) { }
                        is VideoTooLongException -> dialogOk(
                            this,
                            R.string.dialog_oops,
                            R.string.reface_error_video_too_long
                        ) { }
                        is VideoFileIsTooLargeException -> dialogOk(
                            this,
                            R.string.dialog_oops,
                            R.string.reface_error_video_too_large
                        ) { }
                        is GifValidator.GifParamsException -> dialogOk(
                            this,
                            R.string.dialog_oops,
                            R.string.reface_error_unable_to_decode_gif
                        ) { }
                        else -> dialogRetry(this) { }
                    }
                }
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes the pending permission request but keeps subs usable, unlike dispose(),
        // after which any later addition would be disposed at once.
        subs.clear()
    }

    /**
     * Non-cancelable, so the user has to choose settings or cancel; neither choice requests the
     * permission again, so a grant made in settings takes effect only when the view is re-created
     * and the request runs again.
     */
    private fun storagePermissionDialog() {
        // activity!! requires the fragment to be attached when the permission callback runs.
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.upload_gif_storage_permission_dialog_title)
            .setMessage(R.string.upload_gif_storage_permission_dialog_message)
            .setPositiveButton(R.string.dialog_settings) { _, _ ->
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // Uri.fromParts builds a package: URI, which this settings action uses to choose
                // which app's details page to open; the package name is a literal, not read from
                // the context.
                val uri = Uri.fromParts("package", "com.elmerio.faceswap.videoeditor", null)
                intent.data = uri
                startActivity(intent)
            }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> }
            .setCancelable(false)
            .create()
            .show()
    }

}
