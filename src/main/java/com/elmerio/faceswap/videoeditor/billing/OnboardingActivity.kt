/*
 * Shows a subscription onboarding screen with a looping promo video, two plan cards priced from
 * the store's product list, and a buy button that starts the purchase flow. Prices arrive through
 * BuyViewModel.skuDetails, and only a Success that passes the size check wires the cards, the buy
 * button and the price texts and hides the progress overlay, which is shown from the start. The
 * selected plan lives in a local variable shared by the card listeners and the buy listener.
 * billingFlowLaunched blocks repeat launches until a cancel, error or purchase result resets it. A
 * completed subscription finishes the activity with RESULT_OK, and a purchase failure finishes it
 * without setting a result.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager

import com.android.billingclient.api.SkuDetails
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.SafeLinkMovementMethod
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.removeUnderlines
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Plan numbers serve both as the selector state and, minus one, as the index into the product
 * list, so 1 picks entry 0 and 2 picks entry 1.
 */
private const val PLAN_ANNUAL_2 = 1
private const val PLAN_MONTHLY_2 = 2

/**
 * The onboarding's two plans, picked by id from the store's list (whose first two are the buy
 * screen's): the annual 50%-off trial, then the regular annual plan.
 */
private val LiveResult.Success<List<SkuDetails>>.data: List<SkuDetails>
    get() = listOf(DoublicatProducts.SKU_BRO_ANNUAL_50_OFF_1999, DoublicatProducts.SKU_BRO_ANNUAL_3999)
        .mapNotNull { id -> value.firstOrNull { it.sku == id } }

class OnboardingActivity : BaseActivity() {

    /**
     * Set when the buy button starts a purchase and cleared by cancel, error or any purchaseDone
     * emission, so repeated taps during one flow launch only one purchase.
     */
    var billingFlowLaunched = false

    /**
     * Observers are registered before the screen-view event is logged, and each one reads the
     * shared currentPlan and billingFlowLaunched values when it fires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val vmPromoPlans = ViewModelProvider(this).get(PromoPlansViewModel::class.java)
        val vmBuy = ViewModelProvider(this).get(BuyViewModel::class.java)
        val progressElements = findViewById<Group>(R.id.progressElements)
        progressElements.visibility = View.VISIBLE

        findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener { finish() }

        val appConfig = refaceApp().config
        findViewById<TextView>(R.id.oTitle).text = appConfig.buyScreenTitle

        vmPromoPlans.video.observe(this, {
            findViewById<VideoView>(R.id.videoView).setVideoURI(it)
            findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
                it.isLooping = true
            }
            // Passing false keeps the video surface below the window, so the views laid over it
            // stay visible.
            findViewById<VideoView>(R.id.videoView).setZOrderOnTop(false)
            findViewById<VideoView>(R.id.videoView).start()
        })

        val linkMovementMethod = SafeLinkMovementMethod()
        for (view in listOf(findViewById<TextView>(R.id.terms), findViewById<TextView>(R.id.policy))) {
            view.removeUnderlines()
            view.movementMethod = linkMovementMethod
        }

        // Captured by the click listeners below, so the buy button reads whichever plan was tapped
        // last, not the value at registration time.
        var currentPlan = PLAN_ANNUAL_2
        // Fixed label sent with every analytics event here and passed to the purchase flow.
        val screenType = "onboarding_baba_year50OFF_trial"

        vmBuy.skuDetails.observe(this, { skuDetails ->
            when (skuDetails) {
                is LiveResult.Success -> {
                    // With fewer matched products than the current plan number, or none at all,
                    // the emission is ignored, so the progress overlay stays visible and the buy
                    // button keeps no listener.
                    if (skuDetails.data.size < currentPlan || skuDetails.data.isEmpty()) {
                        return@observe
                    }

                    // The buy listener indexes this snapshot, so a later emission only takes
                    // effect when it replaces the listener.
                    val skus = arrayListOf<SkuDetails>().apply { addAll(skuDetails.data) }
                    findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
                        if (!billingFlowLaunched) {
                            billingFlowLaunched = true

                            findViewById<Group>(R.id.progressElements).visibility = View.VISIBLE
                            // Plan 1 gives index 0 and plan 2 gives index 1.
                            val sku = skus[currentPlan - 1]
                            analytics.logEvent(
                                "subscribe_button_click",
                                "product_id" to sku.sku,
                                "screen_type" to screenType,
                                "previous_screen" to intent.getStringExtra("previous_screen")
                            )

                            refaceApp().billing.initiatePurchaseFlow(
                                this,
                                sku,
                                intent.getStringExtra("previous_screen"),
                                screenType
                            )
                        }
                    }

                    // Captured so the annual card's comment text always shows the first product's
                    // price.
                    val skuAnnual = skuDetails.data[0]
                    val annualClickListener = View.OnClickListener {
                        currentPlan = PLAN_ANNUAL_2
                        // Moves the selection frame before the button and comment texts change.
                        updateSelector(currentPlan)
                        findViewById<MaterialButton>(R.id.buttonBuy).text =
                            getString(R.string.onboarding_start_trial_btn_text_annual)
                        findViewById<TextView>(R.id.oComment).text =
                            getString(R.string.onboarding_comment_one, skuAnnual.price)
                    }
                    val monthlyClickListener = View.OnClickListener {
                        currentPlan = PLAN_MONTHLY_2
                        updateSelector(currentPlan)
                        findViewById<MaterialButton>(R.id.buttonBuy).text =
                            getString(R.string.onboarding_subscribe)
                        findViewById<TextView>(R.id.oComment).text =
                            getString(R.string.onboarding_comment_two)
                    }

                    // The regularPrice card selects plan 1 and the offerPrice card selects plan 2,
                    // which is the reverse of the bOfferPrice and bRegularPrice texts below.
                    findViewById<LinearLayout>(R.id.regularPrice).setOnClickListener(annualClickListener)
                    findViewById<LinearLayout>(R.id.offerPrice).setOnClickListener(monthlyClickListener)

                    findViewById<TextView>(R.id.bOfferPrice).text = skuDetails.data[0].price
                    findViewById<TextView>(R.id.bRegularPrice).text = skuDetails.data[1].price

                    findViewById<TextView>(R.id.rOfferPrice).text = skuDetails.data[0].price

                    // Integer division by 100, then a result ending in 0 is bumped by one. For
                    // example, 12,340 becomes 12,341 and 12,345 stays unchanged.
                    var yearlyRegularPrice = skuDetails.data[1].priceAmountMicros / 100
                    if (yearlyRegularPrice % 10 == 0L) yearlyRegularPrice += 1

                    // In "$$yearlyRegularPrice" the first dollar sign is literal, because it is
                    // followed by another dollar sign, and the second starts the template.
                    findViewById<TextView>(R.id.rRegularPrice).text =
                        "$$yearlyRegularPrice"

                    // The percentage is truncated, not rounded. With 19,990,000 and 39,990,000
                    // micros, 100 − 49.987 is 50.013, which becomes 50.
                    findViewById<TextView>(R.id.savePerc).text =
                        getString(
                            R.string.onboarding_annual_save_perc,
                            skuDetails.data[0].price,
                            getString(
                                R.string.onboarding_annual_save_perc_digits,
                                (100 - skuDetails.data[0].priceAmountMicros.toDouble() /
                                        skuDetails.data[1].priceAmountMicros.toDouble() * 100).toInt()
                            )
                        )

                    findViewById<Group>(R.id.progressElements).visibility = View.GONE
                }
                else -> Unit
            }
        })

        // Any other event string is ignored. Both handled events clear the launch flag so the buy
        // button works again.
        vmBuy.billingEvents.observe(this, {
            when (it) {
                "onPurchaseCancelled" -> {
                    billingFlowLaunched = false
                    // The hide is posted onto the view's message queue, so it runs after work
                    // already queued there.
                    findViewById<Group>(R.id.progressElements).post {
                        findViewById<Group>(R.id.progressElements).visibility = View.GONE
                    }
                }
                "onPurchaseError" -> {
                    billingFlowLaunched = false
                    findViewById<Group>(R.id.progressElements).post {
                        findViewById<Group>(R.id.progressElements).visibility = View.GONE
                    }
                    dialogOk(R.string.dialog_oops, R.string.buy_error_message) {}
                }
            }
        })

        vmBuy.purchaseDone.observe(this, {
            // The flag is cleared before the result is inspected, so any emission, including the
            // states ignored below, re-enables the buy button.
            billingFlowLaunched = false

            when (it) {
                is LiveResult.Success -> {
                    // This check and the pending check are independent, so both run on the same
                    // Success.
                    if (refaceApp()
                            .billing
                            .broPurchased
                    ) {

                        // The product id is a fixed string, not the sku that was actually bought.
                        analytics.logSubscribeOnboarding(
                            "com.elmerio.faceswap.videoeditor.bro_annual_50off_1999",
                            screenType
                        )


                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    if (refaceApp().billing.pending) {
                        dialogOk(R.string.buy_pending_title, R.string.buy_pending_message) {
                            finish()
                        }
                    }

                }
                is LiveResult.Failure -> {
                    finish()
                }
                else -> Unit
            }
        })


        // Because this runs in onCreate, the view event is logged again each time the activity is
        // recreated.
        val previousScreen = intent.getStringExtra("previous_screen")
        analytics.logEvent(
            "subscription_screen_view",
            "screen_type" to screenType,
            "previous_screen" to previousScreen
        )
    }

    /**
     * Hiding the savings text happens before the transition starts and showing it happens after
     * the constraints change, so the text is hidden for plan 2 and visible for plan 1.
     */
    fun updateSelector(plan: Int) {
        if (plan == PLAN_MONTHLY_2) {
            findViewById<TextView>(R.id.savePerc).visibility = View.INVISIBLE
        }
        // The transition must begin before the constraints change, otherwise the frame jumps
        // instead of animating.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.plansContainerLayout))

        val anchorId =
            if (plan == PLAN_ANNUAL_2) {
                findViewById<LinearLayout>(R.id.regularPrice).id
            } else {
                findViewById<LinearLayout>(R.id.offerPrice).id
            }

        with(ConstraintSet()) {
            clone(findViewById<ConstraintLayout>(R.id.plansContainerLayout))
            // Pinning both edges of the frame to the chosen card centres the frame over that card.
            connect(findViewById<View>(R.id.planSelectorFrame).id, ConstraintSet.LEFT, anchorId, ConstraintSet.LEFT)
            connect(findViewById<View>(R.id.planSelectorFrame).id, ConstraintSet.RIGHT, anchorId, ConstraintSet.RIGHT)
            applyTo(findViewById<ConstraintLayout>(R.id.plansContainerLayout))
        }

        if (plan == PLAN_ANNUAL_2) {
            findViewById<TextView>(R.id.savePerc).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback whenever the screen returns to the foreground. Before the video
        // LiveData emits, no URI has been set yet.
        findViewById<VideoView>(R.id.videoView).start()
    }
}
