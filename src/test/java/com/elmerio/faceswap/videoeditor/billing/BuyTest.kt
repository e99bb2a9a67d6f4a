/*
 * Robolectric tests of buying Pro cover the buy screen opened from Settings, the plan prices from
 * the test store and the plan selector. They also check how a bought, pending or one-time product
 * changes the buy screen's result, Settings, Home, ads and the server's account status. ownInStore
 * sets a test purchase on BillingClient before the step that reads it, so each test decides what
 * the store answers. buyFrom clicks Get Pro, builds the buy screen from the intent Settings
 * started for a result, and waits until its progress view hides. homeLoaded builds Home and waits
 * for its switcher to show the loaded child.
 */
package com.elmerio.faceswap.videoeditor.billing

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.profile.SettingsActivity
import com.elmerio.faceswap.videoeditor.reface.AccountStatus
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.swap.showSwapAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppRunner::class)
class BuyTest {
    /**
     * Read through a getter, so every access returns the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RefaceApp

    @Before
    fun setUp() = startProviders()

    /**
     * Builds purchase JSON for the given product id and purchase state; the tests use 0 for a
     * bought product and 4 for a pending one.
     */
    private fun ownInStore(sku: String, state: Int = 0) = BillingClient.setTestPurchase(Purchase(
        """{"productId":"$sku","purchaseState":$state,"purchaseToken":"t","purchaseTime":1600000000000}""", "sig"))

    /** Settings' Get Pro, and the buy screen it opens for request 42, once the store's prices show. */
    private fun buyFrom(settings: SettingsActivity): Pair<Intent, BuyActivity> {
        settings.findViewById<View>(R.id.getPro).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        // The result is later sent back to Settings under this same request code by receiveResult.
        assertEquals(42, request.requestCode)
        val buy = Robolectric.buildActivity(BuyActivity::class.java, request.intent).setup().get()
        // The progress view hides once the prices have loaded, so the text checks below see real
        // prices.
        idleUntil { buy.findViewById<View>(R.id.progressElements).visibility == View.GONE }
        return request.intent to buy
    }

    private fun homeLoaded(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { home.findViewById<ViewSwitcher>(R.id.homeSwitcher).displayedChild == 1 }
        return home
    }

    @Test
    fun theBuyScreenShowsTheStorePlansMovesTheSelectorAndStaysOpenWhenTheStoreAnswersUnpaid() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val buy = buyFrom(settings).second
        fun text(id: Int) = buy.findViewById<TextView>(id).text.toString()
        assertEquals(buy.getString(R.string.month, "$6.99"), text(R.id.planOnePeriod))
        assertEquals("", text(R.id.planOnePeriodNotice))
        // The yearly plan is shown per month: 39.99 / 12 = 3.3325, which appears as $3.33.
        assertEquals(buy.getString(R.string.month, "$3.33"), text(R.id.planTwoPeriod))
        assertEquals(buy.getString(R.string.annual_sub_notice, "$39.99"), text(R.id.planTwoPeriodNotice))
        // 39.99 a year against 12 × 6.99
        assertEquals(buy.getString(R.string.new_save_percentage, "52"), text(R.id.savePerc))

        val frame = buy.findViewById<View>(R.id.planSelectorFrame)
        buy.findViewById<View>(R.id.plan2).performClick()
        // The selector frame's left edge is constrained to the chosen plan.
        assertEquals(R.id.plan2, (frame.layoutParams as ConstraintLayout.LayoutParams).leftToLeft)
        // Choosing plan two hides the saving label, and choosing plan one shows it again.
        assertEquals(View.INVISIBLE, buy.findViewById<View>(R.id.savePerc).visibility)
        buy.findViewById<View>(R.id.plan1).performClick()
        assertEquals(R.id.plan1, (frame.layoutParams as ConstraintLayout.LayoutParams).leftToLeft)
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.savePerc).visibility)

        buy.findViewById<View>(R.id.buttonBuy).performClick()
        // Progress shows as soon as the button is tapped, before the store answers.
        assertEquals(View.VISIBLE, buy.findViewById<View>(R.id.progressElements).visibility)
        idleUntil { buy.findViewById<View>(R.id.progressElements).visibility == View.GONE }
        // With no test purchase set, the screen stays open, no billing flow is recorded and the
        // user is not Pro.
        assertFalse(buy.isFinishing)
        assertFalse(buy.billingFlowLaunched)
        assertFalse(app.billing.broPurchased)
    }

    @Test
    fun aPurchaseEndsTheBuyScreenWithThanksAndTheUserIsPaidEverywhere() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val (request, buy) = buyFrom(settings.get())
        // The purchase is set after the screen has loaded, so only the buy click sees it.
        ownInStore(DoublicatProducts.SKU_BRO_MONTHLY_699)
        buy.findViewById<View>(R.id.buttonBuy).performClick()
        idleUntil { buy.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)

        // Settings is paused and resumed around receiveResult, and executePendingTransactions then
        // commits the thanks dialog so the check below can find it.
        settings.pause()
        shadowOf(settings.get()).receiveResult(request, Activity.RESULT_OK, null)
        settings.resume()
        settings.get().supportFragmentManager.executePendingTransactions()
        assertTrue(settings.get().supportFragmentManager.fragments.any { it is ThanksDialog })
        // Settings: Pro since the purchase
        idleUntil { settings.get().findViewById<View>(R.id.ourBro).visibility == View.VISIBLE }
        assertEquals(View.GONE, settings.get().findViewById<View>(R.id.getPro).visibility)
        // The Pro-since text is built from the purchaseTime in the test purchase.
        assertEquals(settings.get().getString(R.string.settings_pro_subtext, "September 13 2020"),
            settings.get().findViewById<TextView>(R.id.proSince).text.toString())
        // no ads; the server (told by the sync) counts the user as pro
        assertFalse(app.showSwapAds())
        var status: AccountStatus? = null
        // The status comes from the server, so this checks that the sync reached it and not only
        // the local billing state.
        app.reface.accountStatus().subscribe({ status = it }, { throw it })
        idleUntil { status != null }
        assertTrue(status!!.is_bro)
        // Home, even on a first start: no onboarding paywall and no Pro button
        val home = homeLoaded()
        // No activity started for a result means Home opened no paywall.
        assertNull(shadowOf(home).nextStartedActivityForResult)
        assertEquals(View.GONE, home.findViewById<View>(R.id.buttonPro).visibility)
    }

    @Test
    fun aPendingPurchaseShowsThePendingDialogAndLeavesTheUserUnpaid() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val buy = buyFrom(settings).second
        // State 4 makes the same product pending.
        ownInStore(DoublicatProducts.SKU_BRO_MONTHLY_699, state = 4)
        buy.findViewById<View>(R.id.buttonBuy).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(buy.getString(R.string.buy_pending_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(app.billing.broPurchased)
        assertFalse(buy.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { buy.isFinishing }
        // Leaving through the pending dialog does not report success to Settings.
        assertNotEquals(Activity.RESULT_OK, shadowOf(buy).resultCode)
    }

    @Test
    fun anOwnedRemoveAdsPurchaseIsReadAtStartAsAdsRemovedButNotPro() {
        // The purchase is set before Home starts, so it is read during startup and not after a
        // buy.
        ownInStore(DoublicatProducts.SKU_BRO_ONETIME_299)
        homeLoaded()
        idleUntil { app.billing.removeAdsPurchased }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleUntil { settings.findViewById<View>(R.id.getPro).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.adsRemoved).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.ourBro).visibility)
        assertFalse(app.billing.broPurchased)
        // The one-time product turns swap ads off even though Pro stays off.
        assertFalse(app.showSwapAds())
    }
}
