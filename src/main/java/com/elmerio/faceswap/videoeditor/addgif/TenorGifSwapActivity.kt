/*
 * Runs a face swap on a GIF handed over by intent, shows progress while it runs, then loops the
 * result and offers saving and sharing. onCreate starts the swap on SwapViewModel and feeds the
 * model's LiveData result into a single-shot Rx pipeline. When ads are requested, that pipeline
 * also waits for an interstitial ad. The one subscription is held in subs and cleared in
 * onDestroy. Each failure type maps to its own dialog, and most of them close the screen. The
 * free-swaps-limit dialog instead calls back here to either finish or restart the activity with
 * ads turned off.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.billing.RxInterstitialAd
import com.elmerio.faceswap.videoeditor.notification.NotifyFreeSwapsWorker
import com.elmerio.faceswap.videoeditor.reface.AddNewFaceException
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.reface.SafetyNetNegativeException
import com.elmerio.faceswap.videoeditor.reface.SwapsQuotaException
import com.elmerio.faceswap.videoeditor.reface.TooManyPersonsInFrameException
import com.elmerio.faceswap.videoeditor.reface.UpdateRequiredException
import com.elmerio.faceswap.videoeditor.refaceApp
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

import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.SingleSubject

import java.util.concurrent.TimeUnit

/**
 * Acts as the listener for both the share dialog and the free-swaps-limit dialog, so their button
 * callbacks land in the overrides below.
 */
class TenorGifSwapActivity : BaseActivity(), ShareDialog.Listener,
    FreeSwapsLimitDialog.Listener
{
    companion object {
        const val TENOR_GIF_ID = "tenor_gif_id"
        private val TAG = TenorGifSwapActivity::class.java.simpleName
    }
    // Holds the swap-result subscription so that onDestroy can dispose it and no UI callback fires
    // after the views are gone.
    private val subs = CompositeDisposable()
    private lateinit var sharer: Sharer
    private lateinit var model: SwapViewModel
    // Set by onShowThanksDialog so that closing the limits dialog does not also finish the
    // activity.
    private var showThanksDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The USER_GIF extra is a precondition, and without it the screen closes before any layout
        // or model is set up.
        if (!intent.hasExtra("USER_GIF")) {
            Log.e(TAG, "no gif supplied")
            finish()
            return
        }

        // The hasExtra check above makes this non-null in normal use, but an extra of the wrong
        // type would still make the !! throw.
        val gif = intent.getParcelableExtra<UserGif>("USER_GIF")!!

        // The cast is unchecked, and a missing extra would throw here because the target type is
        // non-null.
        @Suppress("UNCHECKED_CAST")
        val swapMap = intent.getSerializableExtra(UserGifPrepareActivity.USER_GIF_SWAPMAP) as Map<String, Array<String>>
        model = ViewModelProvider(this).get(SwapViewModel::class.java)
        // The swap starts before the layout exists, which is fine because its result only arrives
        // later through the swapMp4 LiveData.
        model.swap(VideoToSwap(gif.video_id, gif.persons, swapMap))

        setContentView(R.layout.activity_swap)

        findViewById<SwapProgressView>(R.id.progress).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE
        findViewById<Group>(R.id.freeUserElements).visibility = View.GONE

        // The star button is removed before the constraint set is cloned, so the cloned set no
        // longer refers to it.
        findViewById<ConstraintLayout>(R.id.rootView).removeView(findViewById<FloatingActionButton>(R.id.buttonStar))
        val set = ConstraintSet()
        set.clone(findViewById<ConstraintLayout>(R.id.rootView))
        // Forces the video to the GIF's aspect ratio, so a 480 by 270 GIF gives the ratio string
        // "480:270".
        set.setDimensionRatio(findViewById<VideoView>(R.id.videoView).id, "${gif.width}:${gif.height}")
        set.applyTo(findViewById<ConstraintLayout>(R.id.rootView))

        sharer = Sharer(this)

        findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.removeWatermarkBackground).setOnClickListener {
            Intent(this, BuyActivity::class.java).apply {
                putExtra("previous_screen", "disable_watermark")
                startActivityForResult(this, BuyActivity.BUY_REQUEST)
            }
        }

        findViewById<MaterialButton>(R.id.buttonSave).setOnClickListener {
            breadcrumb(TAG, "save clicked")
            onSave()
        }

        findViewById<MaterialButton>(R.id.buttonShare).setOnClickListener {
            breadcrumb(TAG, "share clicked")
            ShareDialog().show(supportFragmentManager, null)
        }

        // When true, the swap result is held back until the ad flow has finished.
        val showAds = intent.getBooleanExtra("SHOW_ADS", false)
        // Bridges the LiveData result into Rx, and because a SingleSubject only accepts its first
        // terminal event, later LiveData emissions are ignored.
        val swapResult = SingleSubject.create<Uri>()
        // When swaps are allowed, this shows an interstitial and waits for adDone; otherwise it
        // succeeds at once with true.
        val loadAd = model.swapsAllowed
            .flatMap {
                if (it)
                    RxInterstitialAd(this).adDone
                else
                    Single.just(true)
            }
            .toObservable()
            .share()
            .singleOrError()
        // With ads, wait for the ad to finish before the swap result is delivered
        val mergedReady = (if (showAds)
            Single.zip(loadAd,
                swapResult.materialize(),
                BiFunction {
                    // The swap result is materialized so that a swap error does not cut the ad
                    // short: zip waits for both sides and only then rethrows the error or unwraps
                    // the Uri.
                    _: Boolean, swapNotification: Notification<Uri> -> swapNotification.run { if (isOnError) throw error!!; value!! }
                })
        else
            swapResult
        )

        // Success completes the subject with the mp4 Uri, and Failure errors it, which sends
        // control to the error branch of the subscription below.
        model.swapMp4.observe(this, Observer {
            when (it) {
                is LiveResult.Success -> swapResult.onSuccess(it.value)
                is LiveResult.Failure -> swapResult.onError(it.exception!!)
            }
        })

        // Pads the server's wait estimate by 2 before passing it to the progress bar, so 10
        // becomes 12.
        model.swapTimeToWait.observe(this, Observer {
            findViewById<SwapProgressView>(R.id.progress).run {
                setRealDuration(it + 2)
            }
        })
        // The progress bar is finished first, and the 100 ms delay gives it a moment before the
        // result is shown. Because delay runs on another scheduler, observeOn is needed to return
        // to the main thread for view work.
        mergedReady
            .doOnSuccess {
                findViewById<SwapProgressView>(R.id.progress).done()
            }
            .delay(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ mp4 ->
                breadcrumb(TAG, "swap is done")

                // Re-reads the GIF from the intent to get its id for analytics.
                val gif = intent.getParcelableExtra<UserGif>("USER_GIF")!!
                analytics.logEvent("gif_reface_success",
                    "id" to gif.video_id,
                    "source" to "tenor")

                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                findViewById<Group>(R.id.successElements).visibility = View.VISIBLE

                // Counts this success in the persistent promo-and-GIF swap counter.
                refaceApp(this).prefs.promoAndGifSwapsCount = refaceApp(this).prefs.promoAndGifSwapsCount + 1

                // The watermark-removal elements only appear for users who have bought neither bro
                // nor ad removal.
                if (!refaceApp(this).billing.broPurchased && !refaceApp(this).billing.removeAdsPurchased)
                    findViewById<Group>(R.id.freeUserElements).visibility = View.VISIBLE

                refaceApp(this).newSuccessfulSwapInSession = true
                // A successful swap cancels any pending free-swaps reminder.
                refaceApp(this).notifications.cancel(NotifyFreeSwapsWorker.TAG)

                findViewById<VideoView>(R.id.videoView).setVideoURI(mp4)
                // Looping is set in the prepared callback because the MediaPlayer only exists once
                // the video is prepared.
                findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                    it.isLooping = true
                }
                findViewById<VideoView>(R.id.videoView).start()
            }, {
                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                // Each failure type gets its own dialog, and every branch except the free-swaps
                // limit finishes the activity on dismissal.
                if (it is SafetyNetNegativeException) {
                    dialogSafetyNet(this) {
                        finish()
                    }
                } else if (it is UpdateRequiredException) {
                    dialogUpdate({
                        finish()
                    })
                } else if (it is SwapsQuotaException) {
                    dialogOk(this, R.string.dialog_swap_limit_title, R.string.dialog_swap_limit_message) {
                        finish()
                    }
                } else if(it is FreeSwapsLimitException) {
                    analytics.logEvent("out_of_refaces")
                    // Logs an extra event when billing reports bro but the server's exception says
                    // the user is not bro.
                    if (refaceApp(this).billing.broPurchased && !it.isBro)
                        analytics.logEvent("out_of_refaces_bro")
                    refaceApp(this).notifications.cancel(NotifyFreeSwapsWorker.TAG)
                    // Replaces any earlier reminder with one scheduled for fullRecovery, so only
                    // one reminder stays pending.
                    refaceApp(this).notifications.schedule(NotifyFreeSwapsWorker.TAG, it.fullRecovery, NotifyFreeSwapsWorker::class.java)
                    FreeSwapsLimitDialog().apply {
                        // nextRecovery is multiplied by 1000 and added to the current epoch
                        // milliseconds, so a value of 60 gives a time 60000 ms from now.
                        arguments = bundleOf("previous_screen" to "swap_limit",
                            "next-time" to it.nextRecovery * 1000 + System.currentTimeMillis())
                    }.show(supportFragmentManager, FreeSwapsLimitDialog.TAG)
                } else if(it is AddNewFaceException) {
                    dialogOk(this, R.string.dialog_oops, R.string.dialog_swap_add_new_face_message) {
                        finish()
                    }
                } else if(it is TooManyPersonsInFrameException) {
                    dialogOk(this, R.string.dialog_oops, R.string.reface_error_video_too_many_persons) {
                        finish()
                    }
                } else {
                    dialogOk(this, R.string.dialog_oops, R.string.dialog_smth_went_wrong) {
                        finish()
                    }
                }
            })
            .disposedBy(subs)
    }

    // Resumes playback whenever the screen comes back to the foreground.
    override fun onResume() {
        super.onResume()
        findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Not set when the activity finished early without a gif
        if (::sharer.isInitialized) {
            sharer.destroy()
        }
        // Disposes the swap subscription so that no callback touches views after destruction.
        subs.clear()
    }

    // Called when the limits dialog closes, and it leaves the screen open only if the thanks flow
    // was requested.
    override fun onLimitsDismiss() {
        if (!showThanksDialog) {
            finish()
        }
    }

    // The flag is set before the dismissal so that onLimitsDismiss, if this dismissal triggers it,
    // does not finish the activity.
    override fun onShowThanksDialog() {
        showThanksDialog = true
        (supportFragmentManager.findFragmentByTag(FreeSwapsLimitDialog.TAG) as? FreeSwapsLimitDialog)
            ?.dismissAllowingStateLoss()
    }

    // Restarts the same swap by relaunching this activity with its original extras.
    override fun onDismissThanksDialog() {
        breadcrumb(this::class.java.simpleName, "do swap again")
        finish()
        // Changing the intent after finish still works because the same Intent object is passed to
        // startActivity, and the relaunched swap then skips the ad wait.
        intent.putExtra("SHOW_ADS", false)
        startActivity(intent)
    }

    override fun onShareMore() {
        analytics.logEvent("gif_share", "destination" to "more")
        // Shares the GIF rendering with the system chooser and runs an empty callback on
        // completion.
        sharer.more(model.swapGif, "image/gif") {
        }
    }

    // Reached both from the share dialog and from the Save button, and it saves both the mp4 and
    // the GIF outputs before showing a confirmation.
    override fun onSave() {
        analytics.logEvent("gif_share", "destination" to "download")
        sharer.save(model.swapMp4, model.swapGif) {
            findViewById<NotificationPanel>(R.id.notificationBar).show(getString(R.string.swap_saved))
        }
    }

    override fun onStories() {
        analytics.logEvent("gif_share", "destination" to "insta_stories")
        // Instagram stories get the model's separate story output instead of the GIF.
        sharer.stories(model.swapStory)
    }

    override fun onWhatsApp() {
        analytics.logEvent("gif_share", "destination" to "whatsapp")
        sharer.whatsApp(model.swapGif, "image/gif")
    }

    override fun onFBMessenger() {
        analytics.logEvent("gif_share", "destination" to "fb_messenger")
        sharer.fbMessenger(model.swapGif, "image/gif")
    }

    override fun onMessage() {
        analytics.logEvent("gif_share", "destination" to "messages")
        sharer.message(model.swapGif, "image/gif")
    }
}
