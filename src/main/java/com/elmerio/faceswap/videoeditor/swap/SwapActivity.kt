/*
 * Runs one face swap for the gif supplied by GifSwapActivity, then plays, loops and shares the
 * result. onCreate passes the intent's swap map to SwapViewModel. An RxJava chain waits for the
 * model's swapMp4 result, and optionally for an interstitial ad, then either reveals the success
 * controls or picks an error dialog by exception type. The subscription lives in subs and is
 * cleared in onDestroy along with the Sharer. ShareDialog and FreeSwapsLimitDialog call back into
 * the listener methods, which log analytics and hand the model's gif, mp4 or story output to
 * Sharer.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider

import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.billing.RxInterstitialAd
import com.elmerio.faceswap.videoeditor.notification.NotifyFreeSwapsWorker
import com.elmerio.faceswap.videoeditor.reface.AddNewFaceException
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.reface.SafetyNetNegativeException
import com.elmerio.faceswap.videoeditor.reface.SwapsQuotaException
import com.elmerio.faceswap.videoeditor.reface.UpdateRequiredException
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.share.ShareDialog
import com.elmerio.faceswap.videoeditor.share.Sharer
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.NotificationPanel
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.dialogSafetyNet
import com.elmerio.faceswap.videoeditor.util.dialogUpdate
import com.elmerio.faceswap.videoeditor.util.disposedBy
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Singles
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

class SwapActivity : GifSwapActivity(), ShareDialog.Listener, FreeSwapsLimitDialog.Listener {

    companion object {
        private val TAG = SwapActivity::class.java.simpleName
    }

    /**
     * Holds the result subscription so onDestroy can drop it; otherwise the delayed callback could
     * still run against the views of a finished activity.
     */
    private val subs = CompositeDisposable()

    lateinit var model: SwapViewModel
    private lateinit var sharer: Sharer
    /**
     * Set by onShowThanksDialog just before the limits dialog is dismissed, so onLimitsDismiss
     * keeps the activity open and leaves onDismissThanksDialog to finish and restart it.
     */
    private var showThanksDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        breadcrumb(javaClass.simpleName, "starting swap gif ${gif.id}")

        // A missing extra makes this non-null cast throw, so the launching intent has to carry
        // SWAPMAP.
        val map = intent.getSerializableExtra(SwapPrepareActivity.SWAPMAP) as Map<String, Array<String>>

        // The swap request starts here, before the layout exists; its outcome arrives later
        // through the swapMp4 observer.
        model = ViewModelProvider(this).get(SwapViewModel::class.java)
        model.swap(
            VideoToSwap(
                gif.video_id,
                gif.persons,
                map
            )
        )

        setContentView(R.layout.activity_swap)

        findViewById<SwapProgressView>(R.id.progress).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE
        findViewById<Group>(R.id.freeUserElements).visibility = View.GONE


        // match the video view's aspect ratio to the gif dimensions
        val rootView = findViewById<ConstraintLayout>(R.id.rootView)
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootView)
        val videoView = findViewById<VideoView>(R.id.videoView)
        // A 480x270 gif gives the ratio "480:270", so the video view keeps 16:9 proportions within
        // its constraints.
        constraintSet.setDimensionRatio(videoView.id, "${gif.width}:${gif.height}")
        constraintSet.applyTo(rootView)

        sharer = Sharer(this)

        findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.removeWatermarkBackground).setOnClickListener {
            val buyIntent = Intent(this, BuyActivity::class.java)
            buyIntent.putExtra("previous_screen", "disable_watermark")
            startActivityForResult(buyIntent, BuyActivity.BUY_REQUEST)
        }
        findViewById<MaterialButton>(R.id.buttonSave).setOnClickListener {
            breadcrumb(TAG, "save clicked")
            onSave()
        }
        findViewById<MaterialButton>(R.id.buttonShare).setOnClickListener {
            breadcrumb(TAG, "share clicked")
            ShareDialog().show(supportFragmentManager, null)
        }

        val showAd = intent.getBooleanExtra("SHOW_ADS", false)

        // Bridges the LiveData result into Rx; only the first success or error ends the subject.
        val swapResult = SingleSubject.create<Uri>()
        // When swapsAllowed is true this waits for the interstitial's adDone; when false it emits
        // true at once, so a user who may not swap sees no ad. share().singleOrError() turns it
        // back into a Single that fails if nothing is emitted.
        val adFinished = model.swapsAllowed
            .flatMap {
                if (it) {
                    RxInterstitialAd(this).adDone
                } else {
                    Single.just(true)
                }
            }
            .toObservable()
            .share()
            .singleOrError()
        // materialize turns a swap failure into a value, so zip still waits for the ad to finish
        // before rethrowing it; a plain zip would fail at once and cancel the ad wait.
        val waitForAd: Single<Uri> = if (showAd) {
            Singles.zip(
                adFinished,
                swapResult.materialize()
            ) { _, swapOutcome ->
                if (swapOutcome.isOnError) {
                    throw swapOutcome.error!!
                }
                swapOutcome.value!!
            }
        } else {
            swapResult
        }

        // Results other than Success and Failure are ignored, so the subject stays open until one
        // of those two arrives.
        model.swapMp4.observe(this) {
            when (it) {
                is LiveResult.Success -> {
                    swapResult.onSuccess(it.value)
                }
                is LiveResult.Failure -> {
                    swapResult.onError(it.exception!!)
                }
            }
        }
        model.swapTimeToWait.observe(this) {
            // Adds two to the reported wait, so a wait of 8 sets a duration of 10.
            findViewById<SwapProgressView>(R.id.progress).setRealDuration(2 + it)
        }
        // The progress view is marked done before the 100 ms delay so it can finish before being
        // hidden. delay switches threads, hence observeOn for the view work; errors are not
        // delayed.
        waitForAd.doOnSuccess {
            findViewById<SwapProgressView>(R.id.progress).done()
        }
            .delay(100L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                breadcrumb(TAG, "ad and swap are done")

                analytics.logEvent("gif_reface_success", "id" to gif.id, "source" to "doublicat")
                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE

                findViewById<Group>(R.id.successElements).visibility = View.VISIBLE


                // Counts every successful swap in the stored preferences.
                refaceApp(this).prefs.promoAndGifSwapsCount++
                if (!refaceApp(this).billing.broPurchased && !refaceApp(this).billing.removeAdsPurchased) {
                    findViewById<Group>(R.id.freeUserElements).visibility = View.VISIBLE
                }

                refaceApp(this).newSuccessfulSwapInSession = true

                // The user has just swapped, so any pending free-swaps reminder is withdrawn.
                refaceApp(this).notifications.cancel(NotifyFreeSwapsWorker.TAG)

                findViewById<VideoView>(R.id.videoView).setVideoURI(it)
                // Looping is turned on once the player is prepared, and onResume restarts playback
                // after the activity returns to the foreground.
                findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                    it.isLooping = true
                }
                findViewById<VideoView>(R.id.videoView).start()
            }, {
                // Each failure hides the progress view; every branch except the swap limit closes
                // the activity when its dialog is dismissed.
                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                when (it) {
                    is SafetyNetNegativeException -> {
                        dialogSafetyNet(this) {
                            finish()
                        }
                    }
                    is UpdateRequiredException -> {
                        dialogUpdate(this) {
                            finish()
                        }
                    }
                    is SwapsQuotaException -> {
                        dialogOk(this, R.string.dialog_swap_limit_title, R.string.dialog_swap_limit_message) {
                            finish()
                        }
                    }
                    is FreeSwapsLimitException -> {
                        analytics.logEvent("out_of_refaces")
                        // An extra event is logged when the local billing state shows a bro
                        // purchase but the server's exception says the user is not bro.
                        if (refaceApp(this).billing.broPurchased && !it.isBro) {
                            analytics.logEvent("out_of_refaces_bro")
                        }

                        // Cancelling before scheduling replaces any earlier reminder with one
                        // timed by fullRecovery.
                        refaceApp(this).notifications.cancel(NotifyFreeSwapsWorker.TAG)
                        refaceApp(this).notifications.schedule(
                            NotifyFreeSwapsWorker.TAG, it.fullRecovery,
                            NotifyFreeSwapsWorker::class.java
                        )

                        val dialog = FreeSwapsLimitDialog().apply {
                            // nextRecovery is read as seconds and turned into an epoch time in
                            // milliseconds; for example, 90 gives now + 90000.
                            arguments = bundleOf(
                                "previous_screen" to "swap_limit",
                                "next-time" to it.nextRecovery * 1000 + System.currentTimeMillis()
                            )
                        }
                        dialog.show(
                            supportFragmentManager,
                            FreeSwapsLimitDialog.TAG
                        )
                    }
                    is AddNewFaceException -> dialogOk(
                        this,
                        R.string.dialog_oops,
                        R.string.dialog_swap_add_new_face_message
                    ) {
                        finish()
                    }
                    else -> dialogOk(
                        this,
                        R.string.dialog_oops,
                        R.string.dialog_smth_went_wrong
                    ) {
                        finish()
                    }
                }
            })
            .disposedBy(subs)
    }

    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        subs.clear()
        sharer.destroy()
    }

    /**
     * Closing the limits dialog ends the screen unless the thanks dialog is about to take over.
     */
    override fun onLimitsDismiss() {
        if (!showThanksDialog) {
            finish()
        }
    }

    /**
     * The flag is set before the dismiss so that the onLimitsDismiss it triggers does not finish
     * the activity.
     */
    override fun onShowThanksDialog() {
        showThanksDialog = true
        (supportFragmentManager.findFragmentByTag(FreeSwapsLimitDialog.TAG) as? FreeSwapsLimitDialog)?.dismissAllowingStateLoss()
    }

    /**
     * Restarts the same swap with the original intent, swap map included, but with SHOW_ADS
     * cleared, so the repeated attempt shows no ad.
     */
    override fun onDismissThanksDialog() {
        breadcrumb(javaClass.simpleName, "do swap again")
        finish()

        intent.putExtra("SHOW_ADS", false)
        startActivity(intent)
    }

    override fun onShareMore() {
        analytics.logEvent("gif_share", "destination" to "more", "id" to gif.id)
        // Shares the gif version through the generic chooser with an empty completion callback.
        sharer.more(model.swapGif, "image/gif") {}
    }

    override fun onSave() {
        analytics.logEvent("gif_share", "destination" to "download", "id" to gif.id)
        // Both the mp4 and the gif outputs are handed to Sharer; the confirmation panel appears
        // only through the callback.
        sharer.save(model.swapMp4, model.swapGif) {
            findViewById<NotificationPanel>(R.id.notificationBar).show(getString(R.string.swap_saved))
        }
    }

    override fun onStories() {
        analytics.logEvent("gif_share", "destination" to "insta_stories", "id" to gif.id)
        // Stories use the separate swapStory output rather than the gif.
        sharer.stories(model.swapStory)
    }

    override fun onWhatsApp() {
        analytics.logEvent("gif_share", "destination" to "whatsapp", "id" to gif.id)
        sharer.whatsApp(model.swapGif, "image/gif")
    }

    override fun onFBMessenger() {
        analytics.logEvent("gif_share", "destination" to "fb_messenger", "id" to gif.id)
        sharer.fbMessenger(model.swapGif, "image/gif")
    }

    override fun onMessage() {
        analytics.logEvent("gif_share", "destination" to "messages", "id" to gif.id)
        sharer.message(model.swapGif, "image/gif")
    }

}
