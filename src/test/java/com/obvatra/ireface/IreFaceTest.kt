/*
 * Robolectric tests that run the app's ad, remote-config and promotion code through its real
 * screens: the splash with and without a network, the main screen's ad item and its loading
 * dialog, the exit dialog, a screen's own interstitial, a stored purchase, the update dialog and
 * the listed-app promotion. QueryFlurry's lists, AdCenter's enable flag and the FlurryConfig
 * listeners are static and outlive a test, so tests fill them directly and tearDown resets them.
 * recordAds wraps AdCenter's listener in a proxy that logs each callback into adEvents, and tests
 * compare that log with an expected sequence. startMain fixes the order most tests need: start the
 * splash, wrap the listener, fail the config fetch, then open OneActivity from the splash's
 * intent.
 */
package com.obvatra.ireface

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.elmerio.faceswap.videoeditor.promo.PromoActivity
import com.elmerio.faceswap.videoeditor.startProviders
import com.flurry.android.FlurryConfig
import com.flurry.android.FlurryConfigListener
import com.obvatra.ireface.acts.MySplashActivity
import com.obvatra.ireface.acts.OneActivity
import com.obvatra.ireface.acts.TwoActivity
import com.obvatra.ireface.dialogs.LoadingAdsDialog
import com.obvatra.ireface.exitapp.ExitAppDialog
import com.obvatra.ireface.init.QueryFlurry
import com.obvatra.ireface.init.iReControllerAds
import com.obvatra.ireface.morea.MoreAppDialog
import com.obvatra.ireface.morea.MoreAppObject
import com.obvatra.ireface.morea.MoreAppUtils
import com.obvatra.ireface.updatea.UpdateVersionDialog
import com.obvatra.ireface.updatea.UpdatedModel
import com.video.al.AdCenter
import com.video.al.AdsListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

@RunWith(com.elmerio.faceswap.videoeditor.AppRunner::class)
class IreFaceTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each entry is the listener method's name, a colon and its first argument, e.g.
     * "onLoaded:btn_ads"; a call without arguments logs "null" after the colon.
     */
    private val adEvents = mutableListOf<String>()

    @Before
    fun setUp() = startProviders()

    @After
    fun tearDown() {
        // Listeners stay registered with the FlurryConfig singleton across tests; removing them
        // keeps configListeners().single() in the next test from also finding this test's
        // listener.
        configListeners().forEach { FlurryConfig.getInstance().unregisterListener(it) }
        AdCenter.setEnableAds(true)
        // Tests add to these static lists directly, and the entries would otherwise carry into the
        // next test.
        QueryFlurry.listMoreAppObject.clear()
        QueryFlurry.mListUpdateVersion.clear()
    }

    /** The listeners QueryFlurry registered with the real FlurryConfig (kept in its manager's listener map). */
    private fun configListeners(): List<FlurryConfigListener> {
        val config = FlurryConfig.getInstance()
        // Takes FlurryConfig's first non-static declared field as the manager that holds the
        // listeners.
        val manager = FlurryConfig::class.java.declaredFields.first { !Modifier.isStatic(it.modifiers) }
            .apply { isAccessible = true }.get(config)
        // Every Map-typed field of the manager is scanned for listener keys, and only classes
        // whose name starts with QueryFlurry's (its nested or anonymous ones) are kept, so
        // listeners from other code are ignored.
        return manager.javaClass.declaredFields.filter { Map::class.java.isAssignableFrom(it.type) }
            .flatMap { f -> f.isAccessible = true; (f.get(manager) as Map<*, *>).keys.filterIsInstance<FlurryConfigListener>() }
            .filter { it.javaClass.name.startsWith(QueryFlurry::class.java.name) }
    }

    /** Records every call AdCenter makes to the controller's ad listener, then passes it on. */
    private fun recordAds() {
        val field = AdCenter::class.java.getDeclaredField("adsListener").apply { isAccessible = true }
        // The cast throws if the field is still null, so tests call this only after startSplash.
        val real = field.get(null) as AdsListener
        AdCenter.setAdListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdsListener::class.java)) { _, m, args ->
            adEvents += "${m.name}:${args?.firstOrNull()}"
            // args is null for a method without parameters, hence the empty array for the spread.
            m.invoke(real, *(args ?: arrayOf()))
        } as AdsListener)
    }

    /**
     * setup() drives the activity through create, start, postCreate, resume and visible, so the
     * splash's startup work has run on return.
     */
    private fun startSplash(): MySplashActivity = Robolectric.buildActivity(MySplashActivity::class.java).setup().get()

    /** Splash online, the config fetch fails, and the splash's own intent opens OneActivity. */
    private fun startMain(): OneActivity {
        val splash = startSplash()
        recordAds()
        // Failing the fetch by hand makes the splash start its next screen at once; single() fails
        // the test unless exactly one QueryFlurry listener is registered.
        configListeners().single().onFetchError(false)
        // Reading nextStartedActivity also removes the intent from the shadow's queue.
        val intent = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(OneActivity::class.java, intent).setup().get()
    }

    private fun loadingDialog() = ShadowDialog.getShownDialogs().filterIsInstance<LoadingAdsDialog>().lastOrNull()

    @Test
    fun splashOfflineMovesOnToOneActivityAtOnce() {
        // A null active network makes the splash take its offline path, where no config listener
        // is registered.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = startSplash()
        assertEquals(OneActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        assertTrue(configListeners().isEmpty())
    }

    @Test
    fun splashOnlineStartsAdSdkAndRemoteConfigAndMovesOnOnceOnFetchError() {
        val splash = startSplash()
        // AdCenter.init reported back: the push was scheduled and the remote config fetch started.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        val listener = configListeners().single()

        // No Flurry server answers here, so the real fetch ends in onFetchError.
        idleUntil(30_000) { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(OneActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // A second fetch error after the splash has moved on must start nothing more: null here
        // shows the move happens once.
        listener.onFetchError(true)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun showAdItemShowsLoadingDialogWhileTheAdOpensAndCloses() {
        val main = startMain()
        main.findViewById<View>(R.id.tv_show_act).performClick()
        // !! fails the test at once when the click showed no loading dialog.
        val dialog = loadingDialog()!!
        assertTrue(dialog.isShowing)
        idleUntil { !dialog.isShowing }
        assertEquals(listOf("onStartLoad:btn_ads", "onLoaded:btn_ads", "onAdOpened:btn_ads", "onDismissed:btn_ads"), adEvents)
    }

    @Test
    fun failingAdClosesTheLoadingDialog() {
        val main = startMain()
        // With ads disabled the load ends in onError right after onStartLoad, with no onLoaded,
        // and the dialog still has to close.
        AdCenter.setEnableAds(false)
        main.findViewById<View>(R.id.tv_show_act).performClick()
        val dialog = loadingDialog()!!
        idleUntil { !dialog.isShowing }
        assertEquals(listOf("onStartLoad:btn_ads", "onError:btn_ads"), adEvents)
    }

    @Test
    fun rateAppOpensTwoActivity() {
        val main = startMain()
        main.findViewById<View>(R.id.rate_app).performClick()
        assertEquals(TwoActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun backOnSplashOpensExitDialogWhereCancelKeepsAndExitClosesTheApp() {
        val splash = startSplash()
        // The fetch ends by itself and the splash moves on; back is pressed on it as if it were still up.
        idleUntil(30_000) { shadowOf(splash).peekNextStartedActivity() != null }
        // The splash was finishing after it moved on; clearing the flag lets the later isFinishing
        // checks show what the exit dialog did.
        shadowOf(splash).resetIsFinishing()
        splash.onBackPressed()
        val first = ShadowDialog.getLatestDialog() as ExitAppDialog
        assertTrue(first.isShowing)
        first.findViewById<View>(R.id.btn_cancel_exit_dialog).performClick()
        assertFalse(first.isShowing)
        assertFalse(splash.isFinishing)

        // A second back press shows a fresh dialog, taken again from getLatestDialog.
        splash.onBackPressed()
        val second = ShadowDialog.getLatestDialog() as ExitAppDialog
        second.findViewById<View>(R.id.btn_exit_dialog).performClick()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun openingANamedScreenRunsItsInterstitialThroughScreenCallbacks() {
        // The splash is started so recordAds has a listener to wrap; PromoActivity is then opened
        // without the main screen.
        startSplash()
        recordAds()
        Robolectric.buildActivity(PromoActivity::class.java).setup()
        val dialog = loadingDialog()!!
        idleUntil { !dialog.isShowing }
        assertEquals(listOf("onStartLoad:param_one", "onLoaded:param_one", "onAdOpened:param_one", "onDismissed:param_one"), adEvents)
    }

    @Test
    fun storedPurchaseRunsNoAds() {
        // The purchase is stored before the splash starts, so neither opening PromoActivity nor
        // clicking the ad item may log an ad event or show the loading dialog.
        iReControllerAds.setBilling(app, true)
        val main = startMain()
        Robolectric.buildActivity(PromoActivity::class.java).setup()
        main.findViewById<View>(R.id.tv_show_act).performClick()
        // Idling the main looper runs every posted task, so an ad started later on the looper
        // would already have logged.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(adEvents.isEmpty())
        assertNull(loadingDialog())
    }

    @Test
    fun updateDialogShowsForANewerListedVersionOnly() {
        QueryFlurry.mListUpdateVersion += UpdatedModel().apply {
            title = "New version"; des = "Please update"; url = "https://media.example/update"; isForce = true; versionCode = 2
        }
        val screen = Robolectric.buildActivity(NewImageActivity::class.java).create().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("New version", shadowOf(dialog).title)
        // isForce = true shows as a dialog that cannot be cancelled.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://media.example/update", shadowOf(screen).nextStartedActivity.dataString)

        // Clears the latest alert dialog, so the null check below can only see a dialog shown by
        // the second call.
        ShadowAlertDialog.reset()
        // With versionCode 0 the listed version is no longer newer, so showDialogUpdate shows
        // nothing.
        QueryFlurry.mListUpdateVersion[0].versionCode = 0
        UpdateVersionDialog.showDialogUpdate(screen)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun moreAppViewShowsAndItsClickOpensTheDialogForAListedApp() {
        // The package com.example.other and the name "Other app" are what the checks below read
        // back from the dialog and the market link.
        QueryFlurry.listMoreAppObject += MoreAppObject("com.example.other", "", "An app", "", "Other app", 1, "4.5", "1M")
        val main = startMain()
        MoreAppUtils.actionMoreApp(main.window.decorView, main, "more_app")
        val item = main.findViewById<View>(R.id.more_app)
        assertEquals(View.VISIBLE, item.visibility)
        item.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MoreAppDialog
        assertTrue(dialog.isShowing)
        assertEquals("Other app", dialog.findViewById<TextView>(R.id.txt_title_app).text.toString())
        dialog.findViewById<View>(R.id.btn_ad_call_to_action).performClick()
        assertEquals("market://details?id=com.example.other", shadowOf(main).nextStartedActivity.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun installedListedAppGetsAFullScreenAdInsteadOfTheDialog() {
        QueryFlurry.listMoreAppObject += MoreAppObject("com.example.other", "", "An app", "", "Other app", 1, "4.5", "1M")
        // Marking the listed package installed in the shadow package manager turns the click into
        // a full-screen ad instead of the dialog.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
        val main = startMain()
        MoreAppUtils.actionMoreApp(main.window.decorView, main, "more_app")
        main.findViewById<View>(R.id.more_app).performClick()
        // The ad runs through the looper, so the test idles until the first event; the events
        // carry btn_ads, as for the main ad item.
        idleUntil { adEvents.isNotEmpty() }
        assertFalse(ShadowDialog.getLatestDialog() is MoreAppDialog)
        assertEquals(listOf("onStartLoad:btn_ads", "onLoaded:btn_ads", "onAdOpened:btn_ads", "onDismissed:btn_ads"), adEvents)
    }
}
