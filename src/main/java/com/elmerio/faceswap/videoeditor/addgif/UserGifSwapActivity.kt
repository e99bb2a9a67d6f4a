/*
 * Runs a face swap on a user-supplied GIF, then shows the result as a looping video with save and
 * share actions. onCreate reads the UserGif and swap map from the intent and starts the swap on
 * SwapViewModel before inflating the layout. It then feeds the model's swapMp4 LiveData into a
 * SingleSubject, so the first success or failure drives one Rx chain that either reveals the
 * result or shows an error dialog. The free-swap limit error goes to FreeSwapsLimitDialog, whose
 * listener callbacks decide whether this screen finishes or relaunches itself. Each share callback
 * logs an analytics event and hands one of the model's outputs to Sharer.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.notification.NotifyFreeSwapsWorker
import com.elmerio.faceswap.videoeditor.reface.AddNewFaceException
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.reface.SafetyNetNegativeException
import com.elmerio.faceswap.videoeditor.reface.SwapsQuotaException
import com.elmerio.faceswap.videoeditor.reface.TooManyPersonsInFrameException
import com.elmerio.faceswap.videoeditor.reface.UpdateRequiredException
import com.elmerio.faceswap.videoeditor.share.ShareDialog
import com.elmerio.faceswap.videoeditor.share.Sharer
import com.elmerio.faceswap.videoeditor.swap.FreeSwapsLimitDialog
import com.elmerio.faceswap.videoeditor.swap.SwapProgressView
import com.elmerio.faceswap.videoeditor.swap.SwapViewModel
import com.elmerio.faceswap.videoeditor.swap.VideoToSwap
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.NotificationPanel
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.dialogSafetyNet
import com.elmerio.faceswap.videoeditor.util.dialogUpdate
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.TimeUnit

class UserGifSwapActivity : BaseActivity(), ShareDialog.Listener, FreeSwapsLimitDialog.Listener {

    companion object {
        private val TAG = UserGifSwapActivity::class.java.simpleName
        const val TENOR_GIF_ID = "tenor_gif_id"
    }

    private lateinit var sharer: Sharer
    private lateinit var model: SwapViewModel
    /**
     * Holds the result subscription made in onCreate; onDestroy clears it so the chain is disposed
     * with the activity.
     */
    private val subs = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra the activity finishes before sharer is assigned, which is why
        // onDestroy checks isInitialized.
        if (!intent.hasExtra("USER_GIF")) {
            Log.e(TAG, "no gif supplied")
            finish()
            return
        }

        val gif = intent.getParcelableExtra<UserGif>("USER_GIF")!!
        // The map comes from the preparing screen and goes unchanged into VideoToSwap, together
        // with the gif's video id and persons.
        val swapMap: Map<String, Array<String>> = intent.getSerializableExtra(UserGifPrepareActivity.USER_GIF_SWAPMAP) as Map<String, Array<String>>

        model = ViewModelProvider(this).get(SwapViewModel::class.java)
        // The swap starts before the layout exists; the observers added later still get the
        // model's latest value, because LiveData delivers it on observe.
        model.swap(
            VideoToSwap(
                gif.video_id, gif.persons, swapMap
            )
        )

        setContentView(R.layout.activity_swap)

        findViewById<SwapProgressView>(R.id.progress).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE
        findViewById<Group>(R.id.freeUserElements).visibility = View.GONE
        // remove star button
        findViewById<ConstraintLayout>(R.id.rootView).removeView(findViewById<FloatingActionButton>(R.id.buttonStar))
        // Copies the root layout's constraints and gives the video view the GIF's aspect ratio,
        // e.g. a 480 by 270 gif yields "480:270".
        val set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.rootView))
        set.setDimensionRatio(
            findViewById<VideoView>(R.id.videoView).id,
            "${gif.width}:${gif.height}"
        )
        set.applyTo(findViewById<ConstraintLayout>(R.id.rootView))

        sharer = Sharer(this)

        findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.buttonSave).setOnClickListener {
            breadcrumb(TAG, "save clicked")

            onSave()
        }
        findViewById<MaterialButton>(R.id.buttonShare).setOnClickListener {
            breadcrumb(TAG, "share clicked")
            ShareDialog().show(supportFragmentManager, null)
        }

        // A SingleSubject keeps only its first terminal event, so later LiveData emissions after a
        // success or failure have no effect.
        val swapSuccess = SingleSubject.create<Uri>()

        // States other than Success or Failure are ignored; a Failure must carry a non-null
        // exception or the force-unwrap throws.
        model.swapMp4.observe(this) {
            when (it) {
                is LiveResult.Success -> swapSuccess.onSuccess(it.value)
                is LiveResult.Failure -> swapSuccess.onError(it.exception!!)
                else -> Unit
            }
        }

        model.swapTimeToWait.observe(this) {
            // The model's wait estimate is padded by 2 before reaching the progress view, e.g. 10
            // becomes 12.
            findViewById<SwapProgressView>(R.id.progress).setRealDuration(it + 2)
        }

        // done() marks the progress view complete, and the 100 ms delay gives it a moment to show
        // before it is hidden; delay moves emission off the main thread, so observeOn brings it
        // back before views are touched.
        swapSuccess
            .doOnSuccess {
                findViewById<SwapProgressView>(R.id.progress).done()
            }
            .delay(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                breadcrumb(TAG, "swap is done")

                val gif =  intent.getParcelableExtra<UserGif>("USER_GIF")!!
                analytics.logEvent(
                    "user_gif_reface_success",
                    "id" to gif.video_id,
                    "source" to "doublicat"
                )
                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                findViewById<Group>(R.id.successElements).visibility = View.VISIBLE
                // Flags a successful swap for the session and cancels any pending free-swaps
                // reminder, since the user just swapped.
                refaceApp(this).newSuccessfulSwapInSession = true
                refaceApp(this).notifications.cancel(NotifyFreeSwapsWorker.TAG)

                findViewById<VideoView>(R.id.videoView).setVideoURI(it)
                findViewById<VideoView>(R.id.videoView)
                    .setOnPreparedListener { mp -> mp.isLooping = true }
                findViewById<VideoView>(R.id.videoView).start()
            }, {
                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                // Every error hides the progress view; every branch except the free-swap limit
                // closes the activity when its dialog is closed, and that one leaves the outcome
                // to the limit dialog's listener callbacks.
                when (it) {
                    is SafetyNetNegativeException ->
                        dialogSafetyNet(this) { finish() }
                    is UpdateRequiredException ->
                        dialogUpdate({ finish() })
                    is SwapsQuotaException ->
                        dialogOk(this, R.string.dialog_swap_limit_title, R.string.dialog_swap_limit_message) { finish() }
                    is FreeSwapsLimitException -> {
                        analytics.logEvent("out_of_refaces")
                        // The extra event fires only when billing reports the purchase but the
                        // exception says the swap was not counted as bro.
                        if (refaceApp(this).billing.broPurchased && !it.isBro) {
                            analytics.logEvent("out_of_refaces_bro")
                        }
                        // Cancelling first leaves a single reminder, scheduled from the
                        // exception's fullRecovery value.
                        refaceApp(this).notifications.cancel(NotifyFreeSwapsWorker.TAG)
                        refaceApp(this).notifications.schedule(
                                NotifyFreeSwapsWorker.TAG,
                                it.fullRecovery,
                                NotifyFreeSwapsWorker::class.java
                                )
                        val fragment = FreeSwapsLimitDialog().apply {
                            arguments = bundleOf(
                                "previous_screen" to "swap_limit",
                                "next-time" to System.currentTimeMillis() + it.nextRecovery * 1000)
                        }
                        fragment.show(supportFragmentManager, FreeSwapsLimitDialog.TAG)
                    }
                    is AddNewFaceException -> {
                        dialogOk(this, R.string.dialog_oops, R.string.dialog_swap_add_new_face_message) { finish() }
                    }
                    is TooManyPersonsInFrameException -> {
                        dialogOk(this, R.string.dialog_oops, R.string.reface_error_video_too_many_persons) { finish() }
                    }
                    else -> dialogOk(this, R.string.dialog_oops, R.string.dialog_smth_went_wrong) { finish() }
                }
            }).disposedBy(subs)
    }

    override fun onResume() {
        super.onResume()
        // Resumes playback when returning to the screen; before a result URI is set there is
        // nothing to play.
        findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Not set when the activity finished early without a gif
        if (::sharer.isInitialized) sharer.destroy()
        subs.clear()
    }

    /**
     * Closing the limits dialog ends the screen unless the thanks flow has begun, since that flow
     * dismisses the limits dialog itself.
     */
    override fun onLimitsDismiss() {
        if (!showThanksDialog) {
            finish()
        }
    }

    /**
     * Set only by onShowThanksDialog and read in onLimitsDismiss.
     */
    private var showThanksDialog = false

    /**
     * The flag is set before the dismissal so that, if onLimitsDismiss fires for it, the activity
     * stays open for the thanks dialog.
     */
    override fun onShowThanksDialog() {
        showThanksDialog = true
        val dialog = supportFragmentManager.findFragmentByTag(FreeSwapsLimitDialog.TAG) as? FreeSwapsLimitDialog
        dialog?.dismissAllowingStateLoss()

    }

    /**
     * Relaunches this screen with the same intent, so onCreate runs the swap again, now with
     * SHOW_ADS set to false; finish only takes effect after this method returns.
     */
    override fun onDismissThanksDialog() {
        breadcrumb(javaClass.simpleName, "do swap again")
        finish()
        intent.putExtra("SHOW_ADS", false)
        startActivity(intent)
    }

    /* *********
    * SHARING *
    **********/

    override fun onShareMore() {
        analytics.logEvent("user_gif_share", "destination" to "more")
        // Shares the GIF output under the image/gif type, with an empty completion callback.
        sharer.more(model.swapGif, "image/gif") { }
    }

    /**
     * Also reached from the save button; passes both the MP4 and GIF outputs to Sharer and shows a
     * saved notice when it reports completion.
     */
    override fun onSave() {
        analytics.logEvent("user_gif_share", "destination" to "download")
        sharer.save(model.swapMp4, model.swapGif) {
            findViewById<NotificationPanel>(R.id.notificationBar).show(getString(R.string.swap_saved))
        }
    }

    override fun onStories() {
        analytics.logEvent("user_gif_share", "destination" to "insta_stories")
        // Stories share the model's separate story output rather than the GIF.
        sharer.stories(model.swapStory)
    }

    override fun onWhatsApp() {
        analytics.logEvent("user_gif_share", "destination" to "whatsapp")
        sharer.whatsApp(model.swapGif, "image/gif")
    }

    override fun onFBMessenger() {
        analytics.logEvent("user_gif_share", "destination" to "fb_messenger")
        sharer.fbMessenger(model.swapGif, "image/gif")
    }

    override fun onMessage() {
        analytics.logEvent("user_gif_share", "destination" to "messages")
        sharer.message(model.swapGif, "image/gif")
    }
}
