/*
 * Shows the result of a promo face swap. It waits for PromoViewModel's promoResult and, when
 * SHOW_ADS is set, also for an interstitial ad, then replaces the progress view with a looping
 * video and save controls. The LiveData result is fed into a SingleSubject, which may be zipped
 * with the ad Single. Failures map to dialogs, and the free-swaps limit also schedules a reminder
 * and opens FreeSwapsLimitDialog. Saving opens PromoShareDialog, whose callbacks route through
 * Sharer, and closing it may show a rating prompt.
 */
package com.elmerio.faceswap.videoeditor.promo

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.VideoView

import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.codemybrainsout.ratingdialog.RatingDialog
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.billing.RxInterstitialAd
import com.elmerio.faceswap.videoeditor.notification.NotifyFreeSwapsWorker
import com.elmerio.faceswap.videoeditor.reface.AddNewFaceException
import com.elmerio.faceswap.videoeditor.reface.FreeSwapsLimitException
import com.elmerio.faceswap.videoeditor.reface.SafetyNetNegativeException
import com.elmerio.faceswap.videoeditor.reface.SwapsQuotaException
import com.elmerio.faceswap.videoeditor.reface.UpdateRequiredException
import com.elmerio.faceswap.videoeditor.share.PromoShareDialog
import com.elmerio.faceswap.videoeditor.share.Sharer
import com.elmerio.faceswap.videoeditor.swap.FreeSwapsLimitDialog
import com.elmerio.faceswap.videoeditor.swap.SwapProgressView
import com.elmerio.faceswap.videoeditor.util.LiveResult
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

import kotlin.math.min

/**
 * Implements both dialog listener interfaces so the share and limits dialogs can call back into
 * this activity.
 */
class PromoActivity : BaseActivity(), PromoShareDialog.Listener, FreeSwapsLimitDialog.Listener {

    private lateinit var sharer: Sharer

    private lateinit var model: PromoViewModel
    /**
     * Owns the display subscription made in onCreate, and onDestroy clears it.
     */
    private val subs: CompositeDisposable = CompositeDisposable()

    /**
     * Set when the limits dialog asks for its thanks dialog, so onLimitsDismiss then keeps the
     * activity open instead of finishing.
     */
    private var showThanksDialog = false

    private lateinit var promoTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProvider(this).get(PromoViewModel::class.java)
        // The ID is -1 when the extra is absent.
        model.promoId = intent.getLongExtra("com.elmerio.faceswap.videoeditor.PROMO_ID", -1)
        // When the extra is missing, the literal "promo_title" is what reaches analytics.
        promoTitle = intent.getStringExtra("com.elmerio.faceswap.videoeditor.PROMO_TITLE") ?: "promo_title"

        setContentView(R.layout.activity_promo)

        // The screen starts in the loading state, and the success group is revealed only when show
        // emits.
        findViewById<SwapProgressView>(R.id.progress).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE

        findViewById<FloatingActionButton>(R.id.buttonClose).apply {
            setOnClickListener {
                finish()
            }
        }

        findViewById<MaterialButton>(R.id.buttonPromoSave).apply {
            setOnClickListener {
                TAG.breadcrumb("save to gallery clicked")
                onSave()
            }
        }

        sharer = Sharer(this)

        // When this is false, the video is shown as soon as the model delivers it, and
        // onDismissThanksDialog relaunches with it false.
        val showAds = intent.getBooleanExtra("SHOW_ADS", false)
        val videoSubj = SingleSubject.create<Uri>()

        // ADS
        val adFinished = model.swapsAllowed
                .flatMap { allowed ->
                    if (allowed) {
                        // An ad is shown only when the model reports swaps allowed; otherwise the
                        // ad step resolves at once with true, so the zip below is not held up.
                        RxInterstitialAd(this).adDone
                    } else {
                        Single.just(true)
                    }
                }.toObservable().share().singleOrError()

        // Without ads, show is the bare subject, so only the swap result decides when the screen
        // updates.
        var show: Single<Uri> = videoSubj
        if (showAds) {
            // Materialize turns a swap failure into a value, so zip still waits for the ad before
            // rethrowing it. A plain error would end the zip immediately and show the error dialog
            // over or before the ad.
            show = Singles.zip(adFinished, videoSubj.materialize()) { _, videoNotification ->
                if (videoNotification.isOnError) {
                    throw videoNotification.error!!
                } else {
                    videoNotification.value!!
                }
            }
        }

        // Bridges LiveData to Rx. Only Success and Failure results touch the subject, and the
        // first of them settles it; any other result state is ignored.
        model.promoResult.observe(this, Observer { result ->
            if (result is LiveResult.Success) {
                videoSubj.onSuccess(result.value)
            } else if (result is LiveResult.Failure) {
                videoSubj.onError(result.exception!!)
            }
        })

        show
            .doOnSuccess {
                // Progress is marked done before the 100 ms delay, so the finished state is
                // briefly visible. The delay runs on another scheduler, so observeOn brings the UI
                // work back to the main thread. Errors are not delayed.
                findViewById<SwapProgressView>(R.id.progress).done()
            }
            .delay(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ url ->
                TAG.breadcrumb("ad and promo-swap are done")
                // The same id, result_id and title fields are attached to every promo analytics
                // event in this class.
                analytics.logEvent("promo_reface_success",
                    "id" to model.promoId,
                    "result_id" to model.promoResultId,
                    "title" to promoTitle)

                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                findViewById<Group>(R.id.successElements).visibility = View.VISIBLE
                // Records a success for this session and cancels any pending free-swaps reminder.
                refaceApp().newSuccessfulSwapInSession = true
                refaceApp().notifications.cancel(NotifyFreeSwapsWorker.TAG)

                val prefs = refaceApp().prefs
                // This counter is shared with GIF swaps and is bumped once per successful display.
                prefs.promoAndGifSwapsCount += 1

                findViewById<VideoView>(R.id.video).setVideoURI(url)
                // Playback loops once the player is prepared.
                findViewById<VideoView>(R.id.video).setOnPreparedListener { mp ->
                    mp.isLooping = true
                }
                findViewById<VideoView>(R.id.video).start()

            }, { error ->
                findViewById<SwapProgressView>(R.id.progress).visibility = View.GONE
                // Most errors show a dialog that finishes the activity when acknowledged. The
                // free-swaps limit instead leaves the next step to FreeSwapsLimitDialog's
                // callbacks.
                when (error) {
                    is SafetyNetNegativeException ->
                        dialogSafetyNet { finish() }
                    is UpdateRequiredException ->
                        dialogUpdate({ finish() })
                    is SwapsQuotaException ->
                        dialogOk(
                            R.string.dialog_swap_limit_title,
                            R.string.dialog_swap_limit_message
                        ) { finish() }
                    is FreeSwapsLimitException -> {
                        analytics.logEvent("out_of_refaces")
                        // The second event fires only when local billing says bro was purchased
                        // but the error reports the user as not bro.
                        if (refaceApp().billing.broPurchased) {
                            if (!error.isBro) {
                                analytics.logEvent("out_of_refaces_bro")
                            }
                        }

                        // Cancels any pending reminder and then schedules one timed by
                        // error.fullRecovery.
                        refaceApp().notifications.cancel(NotifyFreeSwapsWorker.TAG)
                        val notifications = refaceApp().notifications
                        notifications.schedule(
                            NotifyFreeSwapsWorker.TAG,
                            error.fullRecovery,
                            NotifyFreeSwapsWorker::class.java
                        )
                        val limitDialog = FreeSwapsLimitDialog()
                        // "next-time" is absolute epoch milliseconds, with nextRecovery taken as
                        // seconds. For example, a nextRecovery of 90 gives now + 90,000 ms.
                        limitDialog.arguments = bundleOf(
                            Pair(
                                "previous_screen",
                                "swap_limit"
                            ),
                            Pair(
                                "next-time",
                                System.currentTimeMillis() + error.nextRecovery * 1000
                            )
                        )
                        limitDialog.show(
                            supportFragmentManager,
                            FreeSwapsLimitDialog.TAG
                        )
                    }
                    is AddNewFaceException ->
                        dialogOk(
                            R.string.dialog_oops,
                            R.string.dialog_swap_add_new_face_message
                        ) { finish() }
                    else -> {
                        dialogOk(
                            R.string.dialog_oops,
                            R.string.dialog_smth_went_wrong
                        ) { finish() }
                    }
                }
            }).disposedBy(subs)
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback whenever the activity returns to the foreground.
        findViewById<VideoView>(R.id.video).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the Sharer and disposes the display subscription.
        sharer.destroy()
        subs.clear()
    }

    private fun rateDialog() {

        // Rating and feedback values are only logged to analytics here; nothing else is done with
        // them.
        RatingDialog.Builder(this)
            .threshold(4F)
            .positiveButtonText(getString(R.string.rate_us_not_now))
            .negativeButtonText(getString(R.string.rate_us_never))
            .formCancelText(getString(R.string.rate_us_cancel))
            .formSubmitText(getString(R.string.rate_us_submit))
            .ratingBarColor(R.color.colorYellow)
            .positiveButtonTextColor(R.color.colorMaterialButton)
            .negativeButtonTextColor(R.color.colorMaterialButton)
            .onRatingChanged(object : RatingDialog.Builder.RatingDialogListener {
                override fun onRatingSelected(rating: Float, thresholdCleared: Boolean) {
                    analytics.logEvent(
                        "rate_us_rating",
                        "rating" to rating.toInt()
                    )
                }
            })
            .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(feedback: String) {
                    // Feedback is cut to at most 100 characters. A 250-character text logs its
                    // first 100; shorter text is logged whole.
                    val short = feedback.substring(0, min(100, feedback.length))
                    analytics.logEvent(
                        "rate_us_feedback",
                        "feedback" to short
                    )
                }
            })
            .build()
            .apply {
                setOnShowListener {
                    analytics.logEvent("rate_us_shown")
                }
            }
            .show()
    }

    /**
     * Finishes unless the dismissal was requested by onShowThanksDialog.
     */
    override fun onLimitsDismiss() {
        if (!showThanksDialog) {
            finish()
        }
    }

    override fun onShowThanksDialog() {
        // The flag is set before the dismiss, so if onLimitsDismiss follows, the activity is not
        // finished.
        showThanksDialog = true

        val dialog =
            (supportFragmentManager.findFragmentByTag(
                FreeSwapsLimitDialog.TAG
            ) as? FreeSwapsLimitDialog)
        // Allowing state loss lets the dismiss go through even after the activity's state has been
        // saved.
        dialog?.dismissAllowingStateLoss()
    }

    override fun onDismissThanksDialog() {
        // Relaunches this activity with the same intent to run the promo swap again. The extra is
        // changed after finish() but before startActivity, so the new instance starts without ads.
        javaClass.simpleName.breadcrumb("do swap again")
        finish()
        intent.putExtra("SHOW_ADS", false)
        startActivity(intent)
    }

    // share dialog
    override fun onShareMore() {
        analytics.logEvent(
            "promo_share",
            "destination" to "more",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
            "title" to promoTitle)

        // The spinner and veil cover the screen while Sharer prepares the file, and the callback
        // hides them again.
        findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.VISIBLE
        findViewById<View>(R.id.vail).visibility = View.VISIBLE
        sharer.more(model.promoResult, "video/mp4") {
            findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.GONE
            findViewById<View>(R.id.vail).visibility = View.GONE
        }
    }

    override fun onInstagram() {
        analytics.logEvent(
            "promo_share",
            "destination" to "insta_post",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
            "title" to promoTitle)

        // Unlike the "more" path, no loading overlay is shown here.
        sharer.instagram(model.promoResult)
    }

    private fun onSave() {
        analytics.logEvent(
            "promo_share",
            "destination" to "download",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
            "title" to promoTitle)

        findViewById<ProgressBar>(R.id.progressSpinner).visibility = View.VISIBLE
        findViewById<View>(R.id.vail).visibility = View.VISIBLE
        // The count is read before saving, so the callback writes this snapshot plus one.
        val promoSaved = refaceApp().prefs.promoSavedCount
        sharer.save(model.promoResult, null) {
            refaceApp().prefs.promoSavedCount = promoSaved + 1
            // The overlay is hidden 420 ms after the save completes rather than at once.
            findViewById<ProgressBar>(R.id.progressSpinner).postDelayed({
                findViewById<ProgressBar>(R.id.progressSpinner)?.isGone = true
                findViewById<View>(R.id.vail)?.isGone = true
            }, 420)
            // The share dialog opens only if none is already showing, so repeated saves don't
            // stack dialogs.
            if (supportFragmentManager.findFragmentByTag(PromoShareDialog.TAG) == null) {
                PromoShareDialog().show(supportFragmentManager, PromoShareDialog.TAG)
            }
        }
    }

    override fun onMessenger() {
        analytics.logEvent(
            "promo_share",
            "destination" to "fb_messenger",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
            "title" to promoTitle)

        sharer.fbMessenger(model.promoResult, "video/mp4")
    }

    override fun onWhatsApp() {
        analytics.logEvent(
            "promo_share",
            "destination" to "whatsapp",
            "id" to model.promoId,
            "result_id" to model.promoResultId,
            "title" to promoTitle)

        sharer.whatsApp(model.promoResult, "video/mp4")
    }

    /**
     * Prompts for a rating when the saved count leaves remainder 1 modulo 10: after the 1st, 11th
     * and 21st saves. For example, 11 % 10 == 1 prompts, while 12 does not.
     */
    override fun onClose() {
        val promoSaved = refaceApp().prefs.promoSavedCount
        if (promoSaved % 10 == 1) {
            rateDialog()
        }
    }

    companion object {
        /**
         * Used as the breadcrumb label for this screen.
         */
        private val TAG = PromoActivity::class.java.simpleName
    }
}
