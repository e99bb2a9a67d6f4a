/*
 * Runs the subscription purchase screen: it fills headings from the app config, plays a looping
 * promo video through the app's HTTP cache, and waits for the view model to deliver two
 * subscription SKUs before showing prices and enabling the buy button. SKU details, billing events
 * and purchase results arrive as three separate LiveData streams from BuyViewModel, each handled
 * by its own observer in onCreate. The billingFlowLaunched flag, together with the progress group,
 * blocks a second purchase launch until a cancel, an error or a purchase result clears it.
 * updateSelector moves the selection frame between the two plan cards with an animated constraint
 * change.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionManager
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.Config
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.SafeLinkMovementMethod
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.removeUnderlines
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt

class BuyActivity : BaseActivity() {
    private lateinit var config: Config

    companion object {
        private val TAG: String = BuyActivity::class.java.simpleName
        const val BUY_REQUEST = 42
    }

    /**
     * Set when the buy button starts a purchase and cleared by cancel, error or any purchase
     * result, so repeated taps while the billing flow is open do not start a second flow.
     */
    var billingFlowLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config = refaceApp(this).config

        setContentView(R.layout.activity_buy)

        findViewById<TextView>(R.id.buyTitle).text = config.buyScreenTitle
        findViewById<TextView>(R.id.savePerc).text = config.buyScreenSavePercentsTitle
        findViewById<MaterialButton>(R.id.buttonBuy).text = config.buyScreenBroButton

        // The progress group stays visible until the SKU observer has prices to show.
        findViewById<Group>(R.id.progressElements).visibility = View.VISIBLE
        findViewById<Group>(R.id.successElements).visibility = View.GONE

        // One movement method instance is shared by both link views.
        val linkMovementMethod = SafeLinkMovementMethod()
        listOf(findViewById<TextView>(R.id.terms), findViewById<TextView>(R.id.policy))
            .forEach {
                removeUnderlines(it)
                it.movementMethod = linkMovementMethod
            }

        val model = ViewModelProvider(this).get(BuyViewModel::class.java)

        findViewById<FloatingActionButton>(R.id.buttonClose).setOnClickListener {
            finish()
        }

        val videoView = findViewById<VideoView>(R.id.videoView)

        // The video is loaded through a proxy URL from the app's HTTP cache rather than directly
        // from the configured address.
        val proxy = refaceApp(this).httpCache
        val proxyUrl = proxy.getProxyUrl(config.buyScreenVideo)
        val videoUri = Uri.parse(proxyUrl)

        videoView.setVideoURI(videoUri)

        // Looping is enabled only once the player is prepared, because the MediaPlayer is passed
        // to this listener.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener { it.isLooping = true }
        findViewById<VideoView>(R.id.videoView).setZOrderOnTop(false)
        findViewById<VideoView>(R.id.videoView).start()

        // Only two config values are recognised, and any other value, including an unknown one,
        // falls back to the year-month label used in analytics and billing.
        val screenType = when (refaceApp(this).config.buyScreenType) {
            "weekly_monthly" -> "bro_hands_month-week"
            "monthly_annual" -> "bro_hands_year-month"
            else -> "bro_hands_year-month"
        }

        // Shared by the click listeners; 1 preselects the monthly plan.
        var currentPlan = 1

        // Expects the success list to hold at least two SKUs: index 0 is read as the monthly plan
        // and index 1 as the annual plan. The copy in skus keeps that same order, so plan number
        // minus one selects the matching SKU.
        model.skuDetails.observe(this, Observer { result ->

            if (result is LiveResult.Success) {
                val skuAnnual = result.value[1]
                val skuMonthly = result.value[0]
                val skus = ArrayList(result.value)

                findViewById<Group>(R.id.progressElements).visibility = View.GONE

                // The branch order sets priority: a free trial wins over a one-month introductory
                // price ("P1M" in ISO 8601 period form), and a plain monthly price is the
                // fallback. Micros are divided by one million, so 9990000 becomes 9.99.
                findViewById<TextView>(R.id.planOnePeriod).text = when {
                    skuMonthly.freeTrialPeriod != "" -> getString(
                        R.string.after_trial_month,
                        formatPrice(
                            skuMonthly.priceAmountMicros / 1000000.0,
                            skuMonthly.priceCurrencyCode
                        )
                    )
                    skuMonthly.introductoryPricePeriod == "P1M" -> getString(
                        R.string.intro_month,
                        formatPrice(
                            skuMonthly.introductoryPriceAmountMicros / 1000000.0,
                            skuMonthly.priceCurrencyCode
                        ),
                        formatPrice(
                            skuMonthly.priceAmountMicros / 1000000.0,
                            skuMonthly.priceCurrencyCode
                        )
                    )
                    else -> getString(
                        R.string.month,
                        formatPrice(
                            skuMonthly.priceAmountMicros / 1000000.0,
                            skuMonthly.priceCurrencyCode
                        )
                    )
                }
                findViewById<TextView>(R.id.planOnePeriodNotice).text = when {
                    skuMonthly.freeTrialPeriod != "" -> getString(
                        R.string.new_first_month_free,
                        skuMonthly.freeTrialPeriod.toFreeTrialDays()
                    )
                    else -> ""
                }
                // The annual card shows a per-month equivalent outside the trial case. For
                // example, 59990000 micros becomes 59.99 and then about 5.00 after dividing by 12.
                findViewById<TextView>(R.id.planTwoPeriod).text = when {
                    skuAnnual.freeTrialPeriod != "" -> getString(
                        R.string.after_trial_year,
                        formatPrice(
                            skuAnnual.priceAmountMicros / 1000000.0,
                            skuAnnual.priceCurrencyCode
                        ), skuAnnual.freeTrialPeriod
                            .toFreeTrialDays()
                    )
                    skuAnnual.introductoryPricePeriod == "P1M" -> getString(
                        R.string.intro_month,
                        formatPrice(
                            skuAnnual.priceAmountMicros / 1000000.0 / 12.0,
                            skuAnnual.priceCurrencyCode
                        ),
                        formatPrice(
                            skuAnnual.priceAmountMicros / 1000000.0 / 12.0,
                            skuAnnual.priceCurrencyCode
                        )
                    )
                    else -> getString(
                        R.string.month,
                        formatPrice(
                            skuAnnual.priceAmountMicros / 1000000.0 / 12.0,
                            skuAnnual.priceCurrencyCode
                        )
                    )
                }
                // The notice below the annual card always shows the full yearly price, and the
                // wording changes only when there is a free trial.
                findViewById<TextView>(R.id.planTwoPeriodNotice).text = when {
                    skuAnnual.freeTrialPeriod != "" -> getString(
                        R.string.new_annual_sub_notice,
                        formatPrice(
                            skuAnnual.priceAmountMicros / 1000000.0,
                            skuAnnual.priceCurrencyCode
                        )
                    )
                    else -> getString(
                        R.string.annual_sub_notice,
                        formatPrice(
                            skuAnnual.priceAmountMicros / 1000000.0,
                            skuAnnual.priceCurrencyCode
                        )
                    )
                }
                // When the monthly SKU bills every month, the saving is 100 minus the annual price
                // as a rounded percentage of twelve monthly payments. Example: monthly 9.99 gives
                // 119.88 a year, and 59.99 / 119.88 is about 50.04%, which rounds to 50, so the
                // saving is 50. Any other period shows a fixed "50".
                findViewById<TextView>(R.id.savePerc).text =
                    skuMonthly.subscriptionPeriod.let {
                        when (it) {
                            "P1M" -> {
                                val price =
                                    skuMonthly.priceAmountMicros / 1000000.0
                                val yearPrice =
                                    skuAnnual.priceAmountMicros / 1000000.0
                                val percs = 100 - (yearPrice / (price * 12) * 100).roundToInt()
                                getString(R.string.new_save_percentage, percs.toString())
                            }
                            else -> getString(R.string.save_percentage, "50")
                        }
                    }

                // Click listeners are attached only after SKUs arrive, so the plan cards and the
                // buy button do nothing before prices are known.
                findViewById<LinearLayout>(R.id.plan1).setOnClickListener {
                    currentPlan = 1
                    updateSelector(currentPlan)
                }
                findViewById<LinearLayout>(R.id.plan2).setOnClickListener {
                    currentPlan = 2
                    updateSelector(currentPlan)
                }
                // Reads currentPlan when the button is clicked, so the plan chosen last is the one
                // purchased.
                findViewById<MaterialButton>(R.id.buttonBuy).setOnClickListener {
                    if (!billingFlowLaunched) {
                        billingFlowLaunched = true
                        // The progress overlay is shown again while the billing flow is open and
                        // is hidden by the cancel and error handlers below.
                        findViewById<Group>(R.id.progressElements).visibility = View.VISIBLE
                        val selectedSku = skus[currentPlan - 1]
                        analytics.logEvent(
                            "subscribe_button_click",
                            "product_id" to selectedSku.sku,
                            "screen_type" to screenType,
                            "previous_screen" to intent.getStringExtra("previous_screen")
                        )
                        refaceApp(this).billing.initiatePurchaseFlow(
                            this,
                            selectedSku,
                            intent.getStringExtra("previous_screen"),
                            screenType
                        )
                    }
                }

                // Moves the selector frame onto the preselected plan once the layout has content.
                updateSelector(currentPlan)
            }
        })

        // Only the cancel and error events are handled here; any other event string is ignored.
        // Both unlock the buy button.
        model.billingEvents.observe(this, Observer { action ->
            when (action) {
                "onPurchaseCancelled" -> {
                    billingFlowLaunched = false
                    // The hide is posted to the view's message queue rather than applied at once.
                    findViewById<Group>(R.id.progressElements).post {
                        findViewById<Group>(R.id.progressElements).visibility = View.GONE
                    }
                }
                "onPurchaseError" -> {
                    billingFlowLaunched = false
                    findViewById<Group>(R.id.progressElements).post {
                        findViewById<Group>(R.id.progressElements).visibility = View.GONE
                    }
                    dialogOk(this, R.string.dialog_oops, R.string.buy_error_message) {}
                }
            }
        })

        // Any purchase result unlocks the buy button before the result is examined.
        model.purchaseDone.observe(this, Observer { result ->
            billingFlowLaunched = false
            when (result) {
                is LiveResult.Success -> {
                    // A completed subscription returns RESULT_OK to the caller. A pending purchase
                    // finishes only after the user dismisses the dialog.
                    if (refaceApp(this).billing.broPurchased) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    if (refaceApp(this).billing.pending) {
                        dialogOk(this, R.string.buy_pending_title, R.string.buy_pending_message) {
                            finish()
                        }
                    }
                }
                is LiveResult.Failure -> {
                    // A failed purchase closes the screen without setting a result.
                    finish()
                }
            }
        })

        // Runs on each onCreate, so a recreated activity logs another screen view.
        analytics.logEvent(
            "subscription_screen_view",
            "screen_type" to screenType,
            "previous_screen" to intent.getStringExtra("previous_screen")
        )
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback when the screen comes back to the foreground.
        findViewById<VideoView>(R.id.videoView).start()
    }

    /**
     * Plan 1 is the monthly card and any other value selects the annual card. The saving label is
     * hidden before the animated change when plan 2 is chosen, and shown again only after the
     * change when plan 1 is chosen.
     */
    fun updateSelector(plan: Int) {
        if (plan == 2) {
            findViewById<TextView>(R.id.savePerc).visibility = View.INVISIBLE
        }

        // Must come before applyTo so that the constraint change below is animated rather than
        // applied instantly.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.plansContainerLayout))

        val planLayout = if (plan == 1) {
            findViewById<LinearLayout>(R.id.plan1)
        } else {
            findViewById<LinearLayout>(R.id.plan2)
        }

        // The set is cloned from the live layout so that all other constraints are kept and only
        // the selector frame's left and right edges are re-pinned to the chosen card.
        val cs = ConstraintSet()
        cs.clone(findViewById<ConstraintLayout>(R.id.plansContainerLayout))
        cs.connect(findViewById<View>(R.id.planSelectorFrame).id, ConstraintSet.LEFT, planLayout.id, ConstraintSet.LEFT)
        cs.connect(findViewById<View>(R.id.planSelectorFrame).id, ConstraintSet.RIGHT, planLayout.id, ConstraintSet.RIGHT)
        cs.applyTo(findViewById<ConstraintLayout>(R.id.plansContainerLayout))

        if (plan == 1) {
            findViewById<TextView>(R.id.savePerc).visibility = View.VISIBLE
        }
    }

    /**
     * Uses the device's default locale for number layout and symbol placement but forces the SKU's
     * currency. Currency.getInstance throws IllegalArgumentException when the code is not a valid
     * ISO 4217 code.
     */
    private fun formatPrice(amount: Double, currencyCode: String): String {
        val formatter = NumberFormat.getCurrencyInstance()
        formatter.currency = Currency.getInstance(currencyCode)
        return formatter.format(amount)
    }
}
