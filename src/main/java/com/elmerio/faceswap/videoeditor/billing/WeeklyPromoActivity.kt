/*
 * Runs a subscription promo screen. One view model supplies a looping background video, and
 * another supplies SKU details. Once the weekly product is found among those details, its price
 * fills the footer and the buy button is wired up. A tap starts the app's billing flow, and
 * billingFlowLaunched blocks further taps until a cancel or error event arrives or a purchase
 * result comes in. Purchase results either close the screen or show a pending dialog.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.sentryError
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class WeeklyPromoActivity: BaseActivity() {

    /**
     * This is true from a buy tap until a cancel event, an error event or any purchase result
     * arrives. While it is true, further buy taps are ignored.
     */
    private var billingFlowLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_promo)

        val promoViewModel = ViewModelProvider(this)[PromoPlansViewModel::class.java]
        val buyViewModel = ViewModelProvider(this)[BuyViewModel::class.java]
        // The same value is sent as screen_type in the view and click analytics events and is
        // passed into the purchase flow.
        val screenType = "onboarding_baba_week_trial"

        // The screen starts in the loading state. successElements stays hidden until the SKU
        // details load successfully.
        findViewById<Group>(R.id.progressElements).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE

        findViewById<FloatingActionButton>(R.id.buttonClose)
            .setOnClickListener {
                finish()
            }

        // Each emitted URI restarts playback, and looping is switched on once the player is
        // prepared. The progress group is hidden here even if the SKU details have not arrived
        // yet.
        promoViewModel.video.observe(this, {
            findViewById<VideoView>(R.id.videoView)
                .setVideoURI(it)
            findViewById<VideoView>(R.id.videoView)
                .setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                }
            findViewById<VideoView>(R.id.videoView).setZOrderOnTop(false)
            findViewById<VideoView>(R.id.videoView).start()
            findViewById<Group>(R.id.progressElements).visibility = View.GONE
        })

        buyViewModel.skuDetails.observe(this, { result ->
            if (result is LiveResult.Success) {
                findViewById<Group>(R.id.progressElements).visibility = View.GONE
                findViewById<Group>(R.id.successElements).visibility = View.VISIBLE
                // Picks the weekly product from the returned list by an exact SKU match.
                val details = result.value.firstOrNull { it.sku == "com.elmerio.faceswap.videoeditor.bro_weekly_299" }!!
                findViewById<TextView>(R.id.footer)
                    .text = getString(R.string.promo_weekly_comment, details.price)
                findViewById<MaterialButton>(R.id.buttonBuy)
                    .setOnClickListener {
                        if (!billingFlowLaunched) {
                            billingFlowLaunched = true
                            // Progress is shown again while the purchase flow is in flight. The
                            // cancel and error branches below hide it.
                            findViewById<Group>(R.id.progressElements).visibility = View.VISIBLE
                            analytics.logEvent(
                                "subscribe_button_click",
                                "product_id" to details.sku,
                                "screen_type" to screenType,
                                "previous_screen" to intent.getStringExtra("previous_screen")
                            )
                            refaceApp(this).billing.initiatePurchaseFlow(
                                this, details,
                                intent.getStringExtra("previous_screen"),
                                screenType
                            )
                        }
                    }
            } else if (result is LiveResult.Failure) {
                // On failure, the error is only reported. successElements stays hidden and the buy
                // button is never wired up.
                sentryError(javaClass.simpleName, "error loading sku details", result.exception!!)
            }
        })

        buyViewModel.billingEvents.observe(this, { event ->
            event?.let {
                // Only these two event strings are handled, and any other event is ignored.
                when (it) {
                    "onPurchaseCancelled" -> {
                        billingFlowLaunched = false
                        // Hiding the progress group is posted to the view's message queue, so it
                        // runs on a later UI-thread pass rather than inside the observer call.
                        findViewById<Group>(R.id.progressElements).post {
                            findViewById<Group>(R.id.progressElements).visibility = View.GONE
                        }
                    }
                    "onPurchaseError" -> {
                        billingFlowLaunched = false
                        findViewById<Group>(R.id.progressElements).post {
                            findViewById<Group>(R.id.progressElements).visibility = View.GONE
                        }
                        dialogOk(
                            this,
                            R.string.dialog_oops, R.string.buy_error_message
                        ) {}
                    }
                }
            }
        })

        buyViewModel.purchaseDone.observe(this, { result ->
            billingFlowLaunched = false
            if (result is LiveResult.Success) {
                // Both checks run in turn. If broPurchased is set, the screen closes with
                // RESULT_OK. If pending is set, a dialog appears and closes the screen on OK. If
                // neither is set, the screen stays open with progress still showing.
                if (refaceApp(this).billing.broPurchased) {
                    setResult(RESULT_OK)
                    finish()
                }
                if (refaceApp(this).billing.pending) {
                    dialogOk(
                        this,
                        R.string.buy_pending_title,
                        R.string.buy_pending_message
                    ) {
                        finish()
                    }
                }
            } else if (result is LiveResult.Failure) {
                // A failed purchase result closes the screen without setting any result.
                finish()
            }
        })

        analytics.logEvent(
            "subscription_screen_view",
            "screen_type" to screenType,
            "previous_screen" to intent.getStringExtra("previous_screen")
        )
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate, so playback starts
        // again whenever the screen returns to the foreground.
        findViewById<VideoView>(R.id.videoView).start()
    }
}
