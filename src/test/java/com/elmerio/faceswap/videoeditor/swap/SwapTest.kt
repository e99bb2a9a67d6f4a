/*
 * Exercises the catalog swap flow through its screens against the local server. It covers
 * SwapPrepareActivity's face slots and chooser, then SwapActivity's progress, playback, save,
 * share, star, ads, paid status and the free-swap limit. catalogGif uploads a face, stores and
 * selects it, and returns a GIF. prepare opens the prepare screen, letsGo clicks Let's Go and
 * takes the started intent, and swap turns that intent into a live SwapActivity. Picasso hands
 * over its images only as the shadow system clock moves, so shows advances it 200 ms per idle
 * round. The free-swaps server property is captured when the test instance is built and restored
 * after each test.
 */
package com.elmerio.faceswap.videoeditor.swap

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.Config
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.billing.DoublicatProducts
import com.elmerio.faceswap.videoeditor.billing.ThanksDialog
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.notification.NotifyFreeSwapsWorker
import com.elmerio.faceswap.videoeditor.share.ShareDialog
import com.elmerio.faceswap.videoeditor.startProviders
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** A catalog GIF's prepare and swap screens against the local server: swap, save, share, star, ads and limits. */
@RunWith(AppRunner::class)
class SwapTest {
    private lateinit var app: RefaceApp
    private lateinit var faceId: String
    private lateinit var faceUri: String
    /**
     * Captured before any test sets it; null means it was absent and is cleared again in tearDown.
     */
    private val freeSwaps: String? = System.getProperty("stubserver.freeSwaps")

    @Before
    fun setUp() {
        startProviders()
        app = RuntimeEnvironment.getApplication() as RefaceApp
    }

    @After
    fun tearDown() {
        if (freeSwaps == null) System.clearProperty("stubserver.freeSwaps") else System.setProperty("stubserver.freeSwaps", freeSwaps)
    }

    /**
     * Subscribes, idles until the Single ends, fails on an error, and returns its only value.
     */
    private fun <T> Single<T>.value(): T = test().also { idleUntil(30_000) { it.isTerminated } }.assertNoErrors().values()[0]

    /** A catalog GIF with this many persons; first a photo face the server knows, stored and selected as the photo screen leaves it. */
    private fun catalogGif(persons: Int = 1): Gif {
        Robolectric.buildActivity(Activity::class.java).setup() // in the foreground, the client gets its auth
        // The first face the server finds in a blank 300×200 image.
        val face = app.reface.addImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)).value().faces.values.first()
        // A 200×200 local image stored under the face id; its URI is saved with the face so the
        // slots and the chooser can show it.
        val uri = app.faceStorage.add(face.id, Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        // Blocks on the io scheduler until the row is saved, so the prepare screen finds the face.
        app.db.faceDao().save(Face(face.id, face.face_versions, face.parrent_id, uri.toString(), 1L, 1L)).subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = face.id
        faceId = face.id
        faceUri = uri.toString()
        // The first "dance" GIF with exactly the requested number of persons; first throws if
        // there is none.
        return app.reface.videosByTag("dance").value().first { it.persons.size == persons }
    }

    /** The prepare screen as Home, Search and Profile start it, once the selected face is in the first slot. */
    private fun prepare(gif: Gif): SwapPrepareActivity {
        // The same extras that the other screens put on this intent.
        val intent = Intent(app, SwapPrepareActivity::class.java).putExtra(GIF_EXTRA, gif).putExtra("source", "doublicat")
        val activity = Robolectric.buildActivity(SwapPrepareActivity::class.java, intent).setup().get()
        // Waits until the selected face is shown in slot 0, so Let's Go has a face to send.
        shows(slot(activity, 0).findViewById(R.id.face))
        return activity
    }

    private fun slot(activity: SwapPrepareActivity, i: Int) = activity.findViewById<LinearLayout>(R.id.facesPreviewContainer).getChildAt(i)

    /**
     * Matched by the drawable's simple class name; no drawable, or another kind, counts as not
     * loaded.
     */
    private fun loaded(view: ImageView) = view.drawable?.javaClass?.simpleName == "PicassoDrawable"

    /** Waits for Picasso's images; it hands them over in batches 200 ms apart on the platform's clock, which only the test moves. */
    private fun shows(vararg views: ImageView) = idleUntil { ShadowSystemClock.advanceBy(Duration.ofMillis(200)); views.all(::loaded) }

    /** Let's Go on the prepare screen: the swap screen's intent. */
    private fun letsGo(prepare: SwapPrepareActivity): Intent {
        prepare.findViewById<View>(R.id.buttonLetsGo).performClick()
        // nextStartedActivity removes the intent, so each call sees only the newest start.
        return shadowOf(prepare).nextStartedActivity
    }

    /**
     * setup takes the screen through resume, which starts the swap.
     */
    private fun swap(intent: Intent): ActivityController<SwapActivity> = Robolectric.buildActivity(SwapActivity::class.java, intent).setup()

    /**
     * The Save button becomes visible when the swap is done; this is the longest wait in the file.
     */
    private fun done(activity: SwapActivity) = idleUntil(60_000) { activity.findViewById<View>(R.id.buttonSave).visibility == View.VISIBLE }

    /**
     * The whole path for a one-person GIF, up to the finished swap.
     */
    private fun swapped() = swap(letsGo(prepare(catalogGif()))).also { done(it.get()) }

    private inline fun <reified T : DialogFragment> dialog(activity: SwapActivity): T {
        // Waits until the dialog fragment has its view, meaning it is shown and not just added;
        // single() then fails if two exist.
        idleUntil { activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * The cast fails if the latest dialog isn't an AppCompat AlertDialog.
     */
    private fun alert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Where the swap screen keeps downloaded results.
     */
    private fun file(name: String) = File(app.filesDir, "videos/$name")

    /**
     * The server's input files, relative to the working directory.
     */
    private fun server(name: String) = File("stubs/server/data/inputs/$name")

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun swapMap(intent: Intent) = (intent.getSerializableExtra(SwapPrepareActivity.SWAPMAP) as Map<String, Array<String>>).mapValues { it.value.toList() }

    /** Width, height and duration of a video, as ffprobe reads them. */
    private fun probe(file: File): List<String> {
        // ffprobe must be on the PATH; the default writer with nw=1:nk=1 prints bare values one
        // per line: width, height, then the container's duration.
        val p = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
            "-of", "default=nw=1:nk=1", file.path).start()
        // Output is read before waitFor, so a full pipe can't leave the process blocked.
        return p.inputStream.bufferedReader().readLines().also { p.waitFor() }
    }

    private fun buyAndComeBackPaid(controller: ActivityController<SwapActivity>, previousScreen: String, click: () -> Unit) {
        val activity = controller.get()
        click()
        // The buy screen must have been started for a result.
        val buy = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BuyActivity::class.java.name, buy.intent.component!!.className)
        assertEquals(42, buy.requestCode)
        assertEquals(previousScreen, buy.intent.getStringExtra("previous_screen"))
        // Pausing, delivering RESULT_OK, then resuming matches how the platform returns to a
        // screen from another one.
        controller.pause()
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, null)
        controller.resume()
    }

    @Test
    fun thePrepareScreenShowsTheGifASlotPerPersonWithTheSelectedFaceAndTheChooserSetsASlot() {
        val gif = catalogGif(persons = 2)
        val activity = prepare(gif)
        // The prepare video plays the GIF's path, and the preview has a Fresco controller
        // attached.
        assertEquals(gif.path, shadowOf(activity.findViewById<VideoView>(R.id.video)).videoURIString)
        assertTrue(activity.findViewById<SimpleDraweeView>(R.id.preview).hasController())
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.facesPreviewContainer).childCount)
        // The slots are tagged with the persons' ids, in the GIF's order.
        assertEquals(gif.persons.map { it.person_id }, (0..1).map { slot(activity, it).tag })
        // The persons' faces come from the server; the second slot waits for a face.
        shows(slot(activity, 0).findViewById(R.id.gifFace), slot(activity, 1).findViewById(R.id.gifFace))
        // The second slot's face stays empty until one is chosen.
        assertFalse(loaded(slot(activity, 1).findViewById(R.id.face)))

        slot(activity, 1).findViewById<View>(R.id.face).performClick()
        // The chooser lists stored faces tagged by face id; the wait ends when this face's row
        // exists.
        idleUntil { activity.supportFragmentManager.fragments.any { it is FaceChooserDialog && it.view?.findViewWithTag<View>(faceId) != null } }
        val chooser = activity.supportFragmentManager.fragments.filterIsInstance<FaceChooserDialog>().single()
        chooser.requireView().findViewWithTag<View>(faceId).findViewById<View>(R.id.face).performClick()
        shows(slot(activity, 1).findViewById(R.id.face))
        // Choosing a face fills the slot and removes the chooser.
        idleUntil { !chooser.isAdded }

        val intent = letsGo(activity)
        assertEquals(SwapActivity::class.java.name, intent.component!!.className)
        // Every person maps to a one-element list holding the same face.
        assertEquals(gif.persons.associate { it.person_id to listOf(faceId) }, swapMap(intent))
    }

    @Test
    fun originalLeavesAPersonUnchangedAndLetsGoNeedsOneRealFace() {
        val gif = catalogGif(persons = 2)
        val activity = prepare(gif)
        val letsGo = activity.findViewById<View>(R.id.buttonLetsGo)
        // Taps a slot, picks the row tagged with id in the chooser, and waits for the chooser to
        // close.
        fun choose(slot: Int, id: String) {
            slot(activity, slot).findViewById<View>(R.id.face).performClick()
            idleUntil { activity.supportFragmentManager.fragments.any { it is FaceChooserDialog && it.view?.findViewWithTag<View>(id) != null } }
            activity.supportFragmentManager.fragments.filterIsInstance<FaceChooserDialog>().single()
                .requireView().findViewWithTag<View>(id).findViewById<View>(R.id.face).performClick()
            idleUntil { activity.supportFragmentManager.fragments.none { it is FaceChooserDialog } }
        }
        choose(0, "Original")
        // Slot 0 is set to keep its person, and slot 1 is still empty, so there is no real face
        // and Let's Go stays disabled.
        assertFalse(letsGo.isEnabled)
        choose(1, faceId)
        assertTrue(letsGo.isEnabled)
        // A person left as "Original" is omitted from the swap map; only the second person is
        // sent.
        assertEquals(mapOf(gif.persons[1].person_id to listOf(faceId)), swapMap(letsGo(activity)))
    }

    @Test
    fun letsGoRunsTheSwapShowsProgressThenPlaysTheResult() {
        val gif = catalogGif()
        val intent = letsGo(prepare(gif))
        // Unpaid, ads are due at every swap: the no-fill ad passes.
        assertTrue(intent.getBooleanExtra("SHOW_ADS", false))
        val activity = swap(intent).get()
        val progress = activity.findViewById<SwapProgressView>(R.id.progress)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonSave).visibility)
        // The window shows (Robolectric leaves its visibility at GONE).
        activity.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
        // The first progress message appears once the window is visible.
        idleUntil { progress.findViewById<TextView>(R.id.progressText).text.toString() == activity.getString(R.string.promo_progress_refacing_1) }

        done(activity)
        assertEquals(View.GONE, progress.visibility)
        // The progress bar ends at 1000.
        assertEquals(1000, progress.findViewById<ProgressBar>(R.id.progressBar).progress)
        // An unpaid user is offered watermark removal.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.removeWatermarkBackground).visibility)
        // The server's result for this GIF, downloaded and played.
        assertArrayEquals(server("dance.mp4").readBytes(), file("doublicat.mp4").readBytes())
        // The video view plays a URI whose bytes match the downloaded result.
        val played = Uri.parse(shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoURIString)
        assertArrayEquals(file("doublicat.mp4").readBytes(), read(played))
        // One finished swap raises the counter to 1.
        assertEquals(1, app.prefs.promoAndGifSwapsCount)
    }

    @Test
    fun saveOffersGifOrVideoAndStoresTheChosenFileOnTheDevice() {
        val activity = swapped().get()
        // Granted so that saving to public storage goes ahead.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val notice = activity.findViewById<TextView>(R.id.notificationText)
        fun save(button: Int, folder: String): File {
            // Cleared so the wait below sees this save's message and not the one before.
            notice.text = ""
            activity.findViewById<View>(R.id.buttonSave).performClick()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            alert().getButton(button).performClick()
            val dir = Environment.getExternalStoragePublicDirectory(folder)
            idleUntil(30_000) { notice.text.toString() == activity.getString(R.string.swap_saved) }
            // single() expects the folder to hold only this save: GIFs go to Pictures, videos to
            // Movies.
            return dir.listFiles()!!.single()
        }
        activity.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Positive is the GIF choice and neutral is the video choice; this first dialog is
        // dismissed without choosing.
        assertEquals(activity.getString(R.string.swap_format_gif), alert().getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(R.string.swap_format_video), alert().getButton(DialogInterface.BUTTON_NEUTRAL).text)
        alert().dismiss()

        // The GIF is made from the result by ffmpeg.
        val gif = save(DialogInterface.BUTTON_POSITIVE, Environment.DIRECTORY_PICTURES)
        // The first 6 bytes are the GIF89a signature.
        assertEquals("GIF89a", String(gif.readBytes().copyOf(6)))
        val video = save(DialogInterface.BUTTON_NEUTRAL, Environment.DIRECTORY_MOVIES)
        // The video is saved as the result's exact bytes.
        assertArrayEquals(file("doublicat.mp4").readBytes(), video.readBytes())
    }

    @Test
    fun shareHandsTheStoryToInstagramAndMoreOpensTheSystemChooserWithTheGif() {
        // What the platform reads from the result (128×128) and from its 1:2 story copy (1 s).
        ShadowMediaMetadataRetriever.addMetadata(file("doublicat.mp4").path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "128")
        ShadowMediaMetadataRetriever.addMetadata(file("doublicat.mp4").path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "128")
        // The duration is attached to doublicat8x16.mp4 under that exact name.
        ShadowMediaMetadataRetriever.addMetadata(file("doublicat8x16.mp4").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        val instagram = ComponentName("com.instagram.android", "com.instagram.android.StoryShare")
        // Adds an activity that takes the story-share action for MP4, so the share dialog has a
        // handler to send to.
        shadowOf(app.packageManager).addActivityIfNotPresent(instagram)
        shadowOf(app.packageManager).addIntentFilterForActivity(instagram,
            IntentFilter("com.instagram.share.ADD_TO_STORY").apply { addDataType("video/mp4") })
        val activity = swapped().get()

        activity.findViewById<View>(R.id.buttonShare).performClick()
        dialog<ShareDialog>(activity).requireView().findViewById<View>(R.id.igStory).performClick()
        idleUntil(30_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val story = shadowOf(activity).nextStartedActivity
        // The story intent names its target package explicitly.
        assertEquals("com.instagram.share.ADD_TO_STORY" to "com.instagram.android", story.action to story.`package`)
        assertEquals("video/mp4", story.type)
        // The result padded to 1:2 and looped to 10 s.
        assertArrayEquals(file("doublicat-story.mp4").readBytes(), read(story.data!!))
        // 128 wide and 256 tall, the 1:2 shape.
        assertEquals(listOf("128", "256"), probe(file("doublicat-story.mp4")).take(2))
        // About 10 s long, with 1 s tolerance.
        assertEquals(10.0, probe(file("doublicat-story.mp4"))[2].toDouble(), 1.0)

        activity.findViewById<View>(R.id.buttonShare).performClick()
        dialog<ShareDialog>(activity).requireView().findViewById<View>(R.id.more).performClick()
        idleUntil(30_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // More opens the system chooser wrapping an ACTION_SEND of image/gif.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/gif", send.action to send.type)
        @Suppress("DEPRECATION")
        assertEquals("GIF89a", String(read(send.getParcelableExtra(Intent.EXTRA_STREAM)!!).copyOf(6)))
    }

    @Test
    fun theStarAddsAndRemovesTheGifFromFavourites() {
        val gif = catalogGif()
        val activity = prepare(gif)
        val star = activity.findViewById<ImageView>(R.id.buttonStar)
        val model = ViewModelProvider(activity).get(StarViewModel::class.java)
        // The first emission of the star table, as a list of GIF ids.
        fun favourites() = app.db.starDao().watchAll().subscribeOn(Schedulers.io()).blockingFirst().map { it.id }
        // The resource id the star's current drawable was made from.
        fun icon() = shadowOf(star.drawable).createdFromResId
        // Emptied so the GIF starts unstarred; the next wait lets the model see that.
        app.db.starDao().deleteAll().subscribeOn(Schedulers.io()).blockingAwait()
        idleUntil { model.star.value == false }

        star.performClick()
        // The filled icon shows once the star is stored.
        idleUntil { icon() == R.drawable.ic_star_filled }
        assertTrue(gif.id in favourites())
        assertEquals(activity.getString(R.string.swap_starred), activity.findViewById<TextView>(R.id.notificationText).text.toString())

        star.performClick()
        // Clicking again removes the row and brings back the empty icon.
        idleUntil { icon() == R.drawable.ic_star }
        assertFalse(gif.id in favourites())
    }

    @Test
    fun whenAdsAreDueThePreAdDialogShowsOnceAndItsAdButtonGoesOnToTheSwap() {
        // The remote config's switch for the pre-ad dialog; its default is off in debug builds.
        @Suppress("UNCHECKED_CAST")
        (Config::class.java.getDeclaredField("defaults").apply { isAccessible = true }.get(app.config) as MutableMap<String, Any>)[Config.SHOW_PRE_AD_POPUP] = true
        // The count of swaps already made equals the ads-free allowance, so ads are due on the
        // next swap.
        app.prefs.promoAndGifSwapsCount = app.config.adsFreeRefacesCount.toInt()
        val activity = prepare(catalogGif())

        activity.findViewById<View>(R.id.buttonLetsGo).performClick()
        // Instead of starting the swap, Let's Go shows BlockerDialog; the next line confirms
        // nothing was started.
        idleUntil { (activity.supportFragmentManager.findFragmentByTag(BlockerDialog.TAG) as? BlockerDialog)?.view != null }
        assertNull(shadowOf(activity).nextStartedActivity)
        // The dialog's having been shown is stored in prefs.
        assertTrue(app.prefs.blockerDialogShown)
        val blocker = activity.supportFragmentManager.findFragmentByTag(BlockerDialog.TAG) as BlockerDialog
        // The dialog's ad button starts the swap with ads on.
        blocker.requireView().findViewById<View>(R.id.buttonAd).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SwapActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("SHOW_ADS", false))
        idleUntil { activity.supportFragmentManager.findFragmentByTag(BlockerDialog.TAG) == null }

        // Shown once: the next Let's Go goes straight to the swap with its ad.
        assertTrue(letsGo(activity).getBooleanExtra("SHOW_ADS", false))
        // The stored flag keeps the dialog from showing again.
        assertNull(activity.supportFragmentManager.findFragmentByTag(BlockerDialog.TAG))
    }

    @Test
    fun aPaidUserSwapsWithoutAdsOrTheWatermarkOffer() {
        // A purchased monthly subscription (purchaseState 0) that the billing client reports.
        BillingClient.setTestPurchase(Purchase(
            """{"productId":"${DoublicatProducts.SKU_BRO_MONTHLY_699}","purchaseState":0,"purchaseToken":"t","purchaseTime":1600000000000}""", "sig"))
        idleUntil { app.billing.broPurchased }
        val intent = letsGo(prepare(catalogGif()))
        // Read with a default of true, so false means the extra turns ads off explicitly.
        assertFalse(intent.getBooleanExtra("SHOW_ADS", true))
        val activity = swap(intent).get()
        done(activity)
        // A paid user isn't offered watermark removal.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.removeWatermarkBackground).visibility)
    }

    @Test
    fun outOfFreeSwapsTheLimitDialogCountsDownSchedulesTheReminderAndBuyOpensTheBuyScreen() {
        val config = app.workManagerConfiguration
        // Installs a WorkManager built on the app's configuration, so the reminder's schedule can
        // be read from its database.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        // No free swaps are left when the swap request arrives.
        System.setProperty("stubserver.freeSwaps", "0")
        val controller = swap(letsGo(prepare(catalogGif())))
        val activity = controller.get()

        val limit = dialog<FreeSwapsLimitDialog>(activity)
        val timer = limit.requireView().findViewById<TextView>(R.id.timerValue)
        idleUntil { timer.text.isNotEmpty() }
        val first = timer.text.toString()
        // The next free swap is a day away (the server's recovery time).
        assertTrue(first, Regex(" 2[34]:\\d\\d:\\d\\d").matches(first))
        // Same-width strings compare digit by digit, so a smaller string means the timer counted
        // down within the limit.
        idleUntil(3000) { timer.text.toString() < first }
        val workManager = WorkManagerImpl.getInstance(app)
        // Exactly one reminder is queued under the worker's tag.
        val work = workManager.getWorkInfosByTag(NotifyFreeSwapsWorker.TAG).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // At the full recovery: a day after the last swap.
        assertEquals(86_400_000.0, workManager.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.initialDelay.toDouble(), 5_000.0)

        // Coming back paid closes the limit dialog for the thanks dialog; the screen stays.
        buyAndComeBackPaid(controller, "swap_limit") { limit.requireView().findViewById<View>(R.id.buttonBuy).performClick() }
        // Waits for the thanks dialog to be shown.
        dialog<ThanksDialog>(activity)
        idleUntil { !limit.isAdded }
        // The swap screen itself stays open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun removeWatermarkOpensTheBuyScreenAndComingBackPaidThanksAndSwapsAgainWithoutAds() {
        val controller = swapped()
        val activity = controller.get()
        // The watermark offer opens the buy screen with "disable_watermark" as the previous
        // screen.
        buyAndComeBackPaid(controller, "disable_watermark") { activity.findViewById<View>(R.id.removeWatermarkBackground).performClick() }
        dialog<ThanksDialog>(activity).requireView().findViewById<View>(R.id.button).performClick()
        // The thanks button closes this screen and starts a new swap.
        idleUntil { activity.isFinishing }
        val again = shadowOf(activity).nextStartedActivity
        assertEquals(SwapActivity::class.java.name, again.component!!.className)
        // The new swap runs with ads turned off.
        assertFalse(again.getBooleanExtra("SHOW_ADS", true))
        // The repeated swap finishes.
        done(swap(again).get())
    }

    @Test
    fun swapErrorsShowTheirDialogAndOkClosesTheScreen() {
        val gif = catalogGif()
        // A face the server no longer knows, and a GIF no longer in the catalog.
        app.db.faceDao().save(Face("gone", listOf("v1", "v2"), "gone", faceUri, 1L, 1L)).subscribeOn(Schedulers.io()).blockingAwait()
        // Each case gives the face to select, the GIF to swap and the message its error dialog
        // must show.
        for ((selected, target, message) in listOf(
            Triple("gone", gif, R.string.dialog_swap_add_new_face_message),
            Triple(faceId, gif.copy(video_id = "gone"), R.string.dialog_smth_went_wrong))) {
            // Selected before prepare, so that face fills slot 0 and goes into the swap map.
            app.prefs.selectedFaceId = selected
            val activity = swap(letsGo(prepare(target))).get()
            // The swap fails on the server and its error dialog appears.
            idleUntil(30_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(activity.getString(message), alert().findViewById<TextView>(android.R.id.message)!!.text.toString())
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // OK on the error dialog closes the swap screen.
            idleUntil { activity.isFinishing }
        }
    }
}
