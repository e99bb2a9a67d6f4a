/*
 * Robolectric tests cover app-wide services: startup work on faces, home modules and the HTTP
 * cache, the bottom tab bar, push handling, the free-swaps reminder through WorkManager, purchase
 * sync, preferences, the shipped config and named timeouts. Each test starts the providers and
 * uses the RefaceApp instance's db, prefs, reface client, billing and notifications directly.
 * idleUntil or main-looper idling lets background Rx work and main-thread posts finish before the
 * assertions run.
 */
package com.elmerio.faceswap.videoeditor.core

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.FaceVersions
import com.elmerio.faceswap.videoeditor.InstanceId
import com.elmerio.faceswap.videoeditor.OurFirebaseMessagingService
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.addgif.UploadGifActivity
import com.elmerio.faceswap.videoeditor.billing.DoublicatProducts
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.elmerio.faceswap.videoeditor.notification.NotifyFreeSwapsWorker
import com.elmerio.faceswap.videoeditor.profile.ProfileActivity
import com.elmerio.faceswap.videoeditor.reface.AccountStatus
import com.elmerio.faceswap.videoeditor.reface.ImageInfo
import com.elmerio.faceswap.videoeditor.search.SearchActivity
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.timeout
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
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
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@RunWith(AppRunner::class)
class CoreTest {
    private lateinit var app: RefaceApp

    @Before
    fun setUp() {
        startProviders()
        app = RuntimeEnvironment.getApplication() as RefaceApp
    }

    /**
     * Blocks on an io thread for the current rows; idleUntil calls it again on each poll.
     */
    private fun faces() = app.db.faceDao().loadAll().subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun appStartWarmsCachesUpdatesFaceVersionsAndLoadsHome() {
        val dao = app.db.faceDao()
        // Starts from an empty face table, so the checks below see only what startup and this test
        // write.
        dao.deleteAll().subscribeOn(Schedulers.io()).blockingAwait()
        // A face an earlier session registered with the server, stored with its old versions.
        // A plain activity keeps the process in the foreground, so the client gets its auth.
        Robolectric.buildActivity(Activity::class.java).setup()
        var added: ImageInfo? = null
        // The upload's faces map supplies the server-side id and parent for the face stored below.
        app.reface.addImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).subscribe({ added = it }, { throw it })
        idleUntil { added != null }
        val face = added!!.faces.values.single()
        val faceId = face.id
        // The face is stored with only version v1, so the wait below succeeds only once startup
        // has added v2.
        dao.save(Face(faceId, listOf("v1"), face.parrent_id, "file:///face.jpg", 1L, 0L)).subscribeOn(Schedulers.io()).blockingAwait()

        Robolectric.buildActivity(NewImageActivity::class.java).setup()

        // All conditions are polled together: an Original face exists, the stored face's versions
        // become v1 then v2, the home modules load and are not empty, and the buy screen video is
        // cached.
        idleUntil {
            val faces = faces()
            faces.any { it.id == "Original" } && faces.single { it.id == faceId }.versions == listOf("v1", "v2") &&
                (app.homeRepo.modules.value as? LiveResult.Success)?.value?.isNotEmpty() == true &&
                app.httpCache.isCached(app.config.buyScreenVideo)
        }
        assertTrue(Fresco.hasBeenInitialized())
    }

    @Test
    fun bottomNavigationMovesBetweenTabsAndMarksTheCurrentOne() {
        // Setting a last version number makes shouldShowOnboarding false, as the prefs test
        // checks.
        app.prefs.appLastVersionNumber = 75
        val tabs = listOf(R.id.iconHome to HomeActivity::class.java, R.id.iconSearch to SearchActivity::class.java,
            R.id.iconAddGif to UploadGifActivity::class.java, R.id.iconProfile to ProfileActivity::class.java)
        var activity: Activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Each round checks the tints on the current screen, taps that screen's own tab, then taps
        // the next one; the modulo wraps the last round back to Home.
        for (i in tabs.indices) {
            for ((id, _) in tabs) {
                // Only the current tab is tinted white, and the others use the grey-blue colour.
                val colour = if (id == tabs[i].first) R.color.colorWhite else R.color.colorLightGreyBluish
                assertEquals(app.getColor(colour), activity.findViewById<ImageButton>(id).imageTintList!!.defaultColor)
            }
            shadowOf(app).clearNextStartedActivities()
            activity.findViewById<View>(tabs[i].first).performClick()
            // Tapping the current tab starts nothing.
            assertNull(shadowOf(app).nextStartedActivity)
            val (nextId, nextClass) = tabs[(i + 1) % tabs.size]
            activity.findViewById<View>(nextId).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(nextClass.name, intent.component!!.className)
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the tab's screen
            // forward instead of stacking a new one.
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
            // The next screen is built from the tab's intent, so the following round checks that
            // screen.
            activity = Robolectric.buildActivity(nextClass, intent).setup().get()
        }
    }

    @Test
    fun intercomPushReachesIntercomAndOtherPushesAreIgnored() {
        val service = Robolectric.buildService(OurFirebaseMessagingService::class.java).create().get()
        // Collects only the messages logged under the push SDK's tag.
        fun intercomLogs() = ShadowLog.getLogsForTag("Intercom").map { it.msg }
        // Earlier logs are cleared, so only this test's messages count.
        ShadowLog.clear()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("message" to "hi")).build())
        // A message without the SDK's receiver key logs nothing under that tag.
        assertEquals(emptyList<String>(), intercomLogs())
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
            .setData(mapOf("receiver" to "intercom_sdk", "intercom_push_type" to "notification", "message" to "hi")).build())
        // The SDK takes the push; with no Intercom keys in this build it stops there.
        assertEquals(listOf("Push not handled because Intercom is not initialised"), intercomLogs())
    }

    @Test
    fun freeSwapsReminderPostsANotificationThatOpensHome() {
        val config = app.workManagerConfiguration
        // Installs a WorkManagerImpl built from the app's own configuration as the instance that
        // getInstance returns.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        val workManager = WorkManagerImpl.getInstance(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        app.notifications.schedule(NotifyFreeSwapsWorker.TAG, 3600, NotifyFreeSwapsWorker::class.java)
        val work = workManager.getWorkInfosByTag(NotifyFreeSwapsWorker.TAG).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The 3600 seconds passed to schedule become an initial delay of 3_600_000 ms.
        assertEquals(3600_000L, workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.initialDelay)
        assertEquals(0, notifications.size())

        // The delay is over.
        workManager.startWork(work.id.toString())
        idleUntil { notifications.size() == 1 }
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.notification_full_recovery_title), notification.extras.getString(Notification.EXTRA_TITLE))
        // Sending the content intent and then idling the main looper starts the activity it wraps.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        // Home must build from that intent without failing.
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
    }

    @Test
    fun syncPurchasesTellsTheServerOfAStorePurchase() {
        // The purchase is set first, and broPurchased turning true shows that billing has read it.
        BillingClient.setTestPurchase(Purchase(
            """{"productId":"${DoublicatProducts.SKU_BRO_MONTHLY_699}","purchaseState":0,"purchaseToken":"t","purchaseTime":1600000000000}""", "sig"))
        idleUntil { app.billing.broPurchased }
        Robolectric.buildActivity(Activity::class.java).setup()
        var status: AccountStatus? = null
        // andThen requests the account status only after the sync completes, so the status
        // reflects the sync.
        app.syncPurchases().andThen(app.reface.accountStatus()).subscribe({ status = it }, { throw it })
        idleUntil { status != null }
        assertTrue(status!!.is_bro)
    }

    @Test
    fun prefsReportChangedKeysKeepTheInstanceIdAndEndOnboardingOnceHomeStoresTheVersion() {
        val prefs = app.prefs
        // The TestObserver records every key changed from this point on.
        val changes = prefs.changes().test()
        prefs.selectedFaceId = "face-1"
        // The main looper is idled, so any change posted to the main thread is delivered before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one change is reported, and it carries the stored key name rather than the
        // property name.
        changes.assertValues("selected_face_id")
        assertEquals("face-1", prefs.selectedFaceId)

        assertTrue(prefs.shouldShowOnboarding)
        prefs.appLastVersionNumber = 75
        // Storing a version number is enough to end onboarding.
        assertFalse(prefs.shouldShowOnboarding)

        // A new InstanceId over the same prefs returns the app's id, so the id is read back from
        // prefs and not made again.
        assertEquals(app.instanceId.id, InstanceId(prefs).id)
    }

    @Test
    fun configServesItsShippedValues() {
        val config = app.config
        assertFalse(config.technicalProblems)
        assertEquals(app.getString(R.string.buy_pro_features), config.buyScreenTitle)
        assertEquals("https://media.example/data/inputs/bro-paw.mp4", config.buyScreenVideo)
        assertEquals(FaceVersions(promo = "v2", gifs = "v2", image = "v1"), config.faceVersions)
        assertEquals("6ba3b6b4-161d-4161-bb86-6e7c84c1bb3f", config.onboardingScreenGif.videoId)
        assertEquals("09b85df5-98d9-45e2-b4f3-f2a60a5e56d1", config.onboardingScreenGif.personId)
        // fetched is already complete when subscribed.
        config.fetched.test().assertComplete()
    }

    @Test
    fun timeoutsNameWhereTheyHappened() {
        // The timeout extension fails with a TimeoutException whose message contains the given
        // name.
        Single.never<Int>().timeout(10, TimeUnit.MILLISECONDS, "index").test().await()
            .assertError { it is TimeoutException && it.message!!.contains("index") }
        Completable.never().timeout(10, TimeUnit.MILLISECONDS, "removeUserData").test().await()
            .assertError { it is TimeoutException && it.message!!.contains("removeUserData") }
        // A source that answers in time passes its value through unchanged.
        timeout(Single.just(1), 1, TimeUnit.SECONDS, "swap").test().await().assertValue(1)
    }
}
