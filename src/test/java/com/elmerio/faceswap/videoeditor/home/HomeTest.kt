/*
 * Robolectric tests of the home screen, run against a local stub server whose address the app
 * reads from the "faceswap.server" system property. home() builds HomeActivity as a returning user
 * and waits until the module list is on screen; row() reads list rows by adapter position;
 * selectFace() stores a face and selects it; startPromo() taps the promo banner and builds the
 * PromoActivity it started. A test that points the server elsewhere or limits free swaps through
 * system properties relies on tearDown to put them back, because system properties last for the
 * whole JVM and not just one test. The tests cover the layout and reloads, category paging, the
 * promo swap's success and errors, the rating dialog and the first-start onboarding.
 */
package com.elmerio.faceswap.videoeditor.home

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.codemybrainsout.ratingdialog.RatingDialog
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.billing.OnboardingActivity
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.home.category.CategoryAdapter
import com.elmerio.faceswap.videoeditor.home.promo.OldFaceDialog
import com.elmerio.faceswap.videoeditor.home.promo.PromoModuleViewModel
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.promo.PromoActivity
import com.elmerio.faceswap.videoeditor.reface.ImageInfo
import com.elmerio.faceswap.videoeditor.share.PromoShareDialog
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.swap.FreeSwapsLimitDialog
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import com.elmerio.faceswap.videoeditor.util.LiveResult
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The 1200dp-tall qualifier gives a screen high enough for all four module rows to be laid out.
 * row() needs this, because findViewHolderForAdapterPosition returns null for rows that are off
 * screen.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "h1200dp")
class HomeTest {
    /**
     * This is a getter rather than a stored value, so it always reads the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RefaceApp
    /**
     * The address is read when the test object is built, so tearDown and the unreachable-server
     * test can restore it afterwards.
     */
    private val server = System.getProperty("faceswap.server")

    @Before
    fun setUp() {
        startProviders()
    }

    @After
    fun tearDown() {
        // This runs even when a test fails halfway, so the next test never starts against the dead
        // port.
        System.setProperty("faceswap.server", server)
        // Clearing the limit lets later tests get the stub server's default number of free swaps.
        System.clearProperty("stubserver.freeSwaps")
    }

    /** Home as a returning user sees it (onboarding done), once the server's modules are listed. */
    private fun home(): ActivityController<HomeActivity> {
        // Without this stored value, the first start opens OnboardingActivity instead of the list,
        // as the last test checks.
        app.prefs.appLastVersionNumber = 75
        // setup() takes the activity through create, start, resume and visible, so the first load
        // of the modules has already begun.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Child 1 of the switcher holds the list. Waiting for row 3 as well means the last
        // category is bound, so every test can read all four rows.
        idleUntil { controller.get().findViewById<ViewSwitcher>(R.id.homeSwitcher).displayedChild == 1 && row(controller.get(), 3) != null }
        return controller
    }

    /**
     * This gives null for a row that is not laid out yet, which is why callers either wait for it
     * or use !!.
     */
    private fun row(home: HomeActivity, position: Int) =
        home.findViewById<RecyclerView>(R.id.moduleRecycler).findViewHolderForAdapterPosition(position)?.itemView

    /** Stores the face and selects it, as adding a face does; registered: made by the server's addimage. */
    private fun selectFace(versions: List<String> = listOf("v1", "v2"), registered: Boolean = true): Face {
        // This stays null when the face is unregistered, so the id below falls back to a name the
        // server never issued.
        var info: ImageInfo? = null
        if (registered) {
            // Any upload error is rethrown from the error callback instead of leaving idleUntil to
            // wait for an info that never arrives.
            app.reface.addImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).subscribe({ info = it }, { throw it })
            idleUntil { info != null }
        }
        // The id is the first key of the face map in the upload's result. The server then knows
        // the face when a swap asks for it.
        val id = info?.faces?.keys?.first() ?: "face-unknown-to-the-server"
        // The versions default to v1 and v2. The promo test passes only v1 so the face counts as
        // outdated against the chooser's target version v2.
        val face = Face(id, versions, "image", "file:///face.jpg", 1L, 1L)
        // The save runs on the io scheduler and the test blocks until it finishes, so the face is
        // in the database before it becomes the selected one.
        app.db.faceDao().save(face).subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = id
        return face
    }

    /** Taps the promo banner once the promo module shows the selected face, and opens what it starts. */
    private fun startPromo(home: HomeActivity): PromoActivity {
        // The view model comes from the activity's own provider, so it is the same instance the
        // banner row observes.
        val model = home.modelProvider[PromoModuleViewModel::class.java]
        // A click made before the banner has seen the new face would act on the old selection, for
        // example by opening the face chooser.
        idleUntil { model.face.value?.id == app.prefs.selectedFaceId }
        // Row 1 is the promo banner.
        row(home, 1)!!.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PromoActivity::class.java.name, intent.component!!.className)
        // The value 100 is the banner's item id, the same one the first test reads from getItemId
        // at row 1.
        assertEquals(100L, intent.getLongExtra("com.elmerio.faceswap.videoeditor.PROMO_ID", -1))
        // Robolectric only records activity starts, so the recorded intent is replayed into a
        // freshly built PromoActivity.
        return Robolectric.buildActivity(PromoActivity::class.java, intent).setup().get()
    }

    private fun pull(home: HomeActivity) {
        // pull() fires a pull-to-refresh the way a finger would: the spinner is turned on first,
        // then the refresh listener is called.
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        swipe.isRefreshing = true
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The path is relative to the working directory and points at the stub server's input files,
     * so tests can compare bytes with what the server sends.
     */
    private fun input(name: String) = File("stubs/server/data/inputs/$name").readBytes()

    @Test
    fun homeShowsTheServerLayoutReloadsOnPullAndOffersRetryWhenLoadingFails() {
        val home = home().get()
        val list = home.findViewById<RecyclerView>(R.id.moduleRecycler).adapter!!
        // header, the promo banner, then both categories (the second is for the "us" locale only)
        assertEquals(listOf(-1L, 100L, 10L, 11L), (0 until list.itemCount).map(list::getItemId))
        // The view types are 0 for the header, 1 for the promo banner and 2 for each category row.
        assertEquals(listOf(0, 1, 2, 2), (0 until list.itemCount).map(list::getItemViewType))
        // The header shows today's date as weekday, month name and day, in US format and upper
        // case.
        assertEquals(SimpleDateFormat("EEEE, MMMM d", Locale.US).format(Date()).uppercase(Locale.US),
            row(home, 0)!!.findViewById<TextView>(R.id.date).text)
        assertEquals("Trending", row(home, 2)!!.findViewById<TextView>(R.id.title).text)
        assertEquals("Party", row(home, 3)!!.findViewById<TextView>(R.id.title).text)
        // The Pro button shows for a user who has not paid.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.buttonPro).visibility)

        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        // A pull while the server is up ends the refresh without any dialog.
        pull(home)
        idleUntil { !swipe.isRefreshing }
        assertNull(ShadowDialog.getLatestDialog())

        // with the server out of reach, a pull ends in the retry dialog and the list stays
        System.setProperty("faceswap.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The port comes from a socket bound to port 0 and closed at once, so nothing listens
        // there and the reload fails.
        pull(home)
        // The wait is longer than elsewhere to give the failing request time to give up.
        idleUntil(40_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(swipe.isRefreshing)
        // The four rows loaded earlier stay on screen after the failure.
        assertEquals(4, list.itemCount)
        // The address is restored before Retry is pressed, so the retry reaches the working
        // server.
        System.setProperty("faceswap.server", server)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The retry reloads, and the repository's modules end up as a success.
        idleUntil { app.homeRepo.modules.value is LiveResult.Success }
    }

    @Test
    fun aCategoryRowLoadsItsNextPageAtItsEndAndItsGifsOpenTheSwap() {
        val home = home().get()
        // This is the gif strip inside the Trending row.
        val recycler = row(home, 2)!!.findViewById<RecyclerView>(R.id.recycler)
        val adapter = recycler.adapter as CategoryAdapter
        // Scrolling to the last cell, which is a loading cell, is what asks for the next page.
        recycler.scrollToPosition(adapter.itemCount - 1)
        // page 2 of "Trending" arrives and the two loading cells go
        idleUntil { adapter.gifs.map { it.id } == listOf(1L, 2L, 3L) }
        // "Party" has a single page: no loading cells
        assertEquals(listOf(3L, 1L), (row(home, 3)!!.findViewById<RecyclerView>(R.id.recycler).adapter as CategoryAdapter).gifs.map { it.id })

        // The first cell may not be bound yet right after the page change.
        idleUntil { recycler.findViewHolderForAdapterPosition(0) != null }
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SwapPrepareActivity::class.java.name, intent.component!!.className)
        // The start is tagged with the source "doublicat".
        assertEquals("doublicat", intent.getStringExtra("source"))
        assertEquals(1L, intent.getParcelableExtra<Gif>("com.elmerio.faceswap.videoeditor.GIF")!!.id)
    }

    @Test
    fun aPromoBannerSwapsTheSelectedFacePlaysTheResultAndSavesIt() {
        val home = home().get()
        // A registered face is needed here; an unknown one leads to the error dialog in the
        // swap-error test.
        selectFace()
        val promo = startPromo(home)
        idleUntil { promo.findViewById<Group>(R.id.successElements).visibility == View.VISIBLE }
        // The video view's URI is opened through the content resolver, and its bytes must equal
        // the promo.mp4 the stub server sends.
        val video = Uri.parse(shadowOf(promo.findViewById<VideoView>(R.id.video)).videoURIString)
        assertArrayEquals(input("promo.mp4"), app.contentResolver.openInputStream(video)!!.use { it.readBytes() })

        // With storage permission already granted, Save writes the file without asking first.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        promo.findViewById<View>(R.id.buttonPromoSave).performClick()
        // The share dialog opens only after the save has finished, so waiting for it means the
        // file is written.
        idleUntil { promo.supportFragmentManager.findFragmentByTag(PromoShareDialog.TAG) != null }
        // single() fails if the Movies folder holds no file or more than one, which proves exactly
        // one copy was saved.
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles()!!.single()
        assertArrayEquals(input("promo.mp4"), saved.readBytes())
        // Each save adds one to the saved-promo counter.
        assertEquals(1, app.prefs.promoSavedCount)
    }

    @Test
    fun aPromoBannerAsksForAFaceWhenNoneIsSelectedOrTheSelectedOneIsOutdated() {
        val home = home().get()
        // A fresh app has no face selected, so the banner opens the face chooser instead of a
        // promo.
        row(home, 1)!!.performClick()
        home.supportFragmentManager.executePendingTransactions()
        val chooser = home.supportFragmentManager.fragments.single { it is FaceChooserDialog }
        // The chooser is asked for a face of version v2, the version the promo needs.
        assertEquals("v2", chooser.requireArguments().getString("target_version"))
        assertTrue(chooser.requireArguments().containsKey("callback_id"))
        // A face taken with the camera there goes on to the promo swap.
        idleUntil { chooser.view != null }
        // The camera button starts an activity for a result, which Robolectric records.
        chooser.requireView().findViewById<View>(R.id.buttonCamera).performClick()
        val camera = shadowOf(home).nextStartedActivityForResult
        // The camera's answer is faked with the id of a face that was just registered and
        // selected.
        shadowOf(home).receiveResult(camera.intent, 1, Intent().putExtra("faceId", selectFace().id))
        // peek leaves the start in the queue for the assertion, and the queue is then cleared so
        // the later check of nextStartedActivity sees only new starts.
        idleUntil { shadowOf(home).peekNextStartedActivity()?.component?.className == PromoActivity::class.java.name }
        shadowOf(home).clearNextStartedActivities()
        // The chooser dismisses itself once it has passed the face on.
        idleUntil { !chooser.isAdded }

        // This face has only v1 and the server does not know it, so it is outdated against v2.
        selectFace(listOf("v1"), registered = false)
        val model = home.modelProvider[PromoModuleViewModel::class.java]
        // The banner has to observe the new face first, or the click would act on the previous
        // one.
        idleUntil { model.face.value?.id == app.prefs.selectedFaceId }
        row(home, 1)!!.performClick()
        home.supportFragmentManager.executePendingTransactions()
        val oldFace = home.supportFragmentManager.fragments.single { it is OldFaceDialog }
        // Nothing is started: the outdated-face dialog replaces the promo.
        assertNull(shadowOf(home).nextStartedActivity)
        // its button hands the same callback on to the face chooser
        oldFace.requireView().findViewById<View>(R.id.buttonChoose).performClick()
        home.supportFragmentManager.executePendingTransactions()
        // single() also checks that the first chooser is gone, so only the new one is attached.
        val next = home.supportFragmentManager.fragments.single { it is FaceChooserDialog }
        assertEquals(oldFace.requireArguments().getString("callback_id"), next.requireArguments().getString("callback_id"))
    }

    @Test
    fun promoSwapErrorsShowTheirDialogs() {
        val home = home().get()
        // a face the server doesn't know
        selectFace(registered = false)
        // The swap is attempted with a face the server has never seen.
        startPromo(home)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The error dialog's message asks the user to add a new face.
        assertEquals(app.getString(R.string.dialog_swap_add_new_face_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // the free swaps are used up
        System.setProperty("stubserver.freeSwaps", "0")
        // The property set just above makes the stub server report no free swaps left, so this
        // registered face hits the limit.
        selectFace()
        val promo = startPromo(home)
        // The limit dialog opens inside PromoActivity, not on home.
        idleUntil { promo.supportFragmentManager.findFragmentByTag(FreeSwapsLimitDialog.TAG) != null }
    }

    @Test
    fun theRatingDialogAppearsOnHomeAfterASuccessfulSwap() {
        // the dialog counts the times it is asked for and shows on the 20th: 19 went before
        val sessions = app.getSharedPreferences("RatingDialog", 0)
        sessions.edit().putInt("session_count", 20).commit()
        val controller = home()
        // A pause and resume with no swap behind it should not ask the rating dialog.
        controller.pause().resume()
        // The count is unchanged, which shows the resume did not ask.
        assertEquals(20, sessions.getInt("session_count", 0))

        selectFace()
        val promo = startPromo(controller.get())
        idleUntil { promo.findViewById<Group>(R.id.successElements).visibility == View.VISIBLE }
        // Closing the promo after its success takes the user back to home.
        promo.findViewById<View>(R.id.buttonClose).performClick()
        // This resume follows a successful swap, so home asks the rating dialog, and the dialog
        // shows.
        controller.pause().resume()
        assertTrue(ShadowDialog.getLatestDialog() is RatingDialog && ShadowDialog.getLatestDialog().isShowing)
        // asked once per successful swap
        controller.pause().resume()
        // The extra resume, with no new swap behind it, does not raise the count past 1.
        assertEquals(1, sessions.getInt("session_count", 0))
    }

    @Test
    fun onboardingOpensOnTheFirstHomeStartWithTheFaceSwappedIntoItsVideoAndTheAnnualPlans() {
        // No last-version value is stored, so this counts as the first start and onboarding opens.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(OnboardingActivity::class.java.name, request.intent.component!!.className)
        // The request code is checked as a fixed value.
        assertEquals(42, request.requestCode)

        // The face has to be selected before onboarding is built, because onboarding swaps that
        // face into its video.
        selectFace()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, request.intent).setup().get()
        // The video URI is set only once the swap's result has arrived.
        idleUntil { shadowOf(onboarding.findViewById<VideoView>(R.id.videoView)).videoURIString != null }
        val video = Uri.parse(shadowOf(onboarding.findViewById<VideoView>(R.id.videoView)).videoURIString)
        // the swap's result (the local server answers with the onboarding gif's own video)
        assertArrayEquals(input("dance.mp4"), File(video.path!!).readBytes())
        // The progress elements hide once onboarding has finished loading.
        idleUntil { onboarding.findViewById<View>(R.id.progressElements).visibility == View.GONE }
        // the annual 50%-off trial, then the regular annual plan
        assertEquals("$19.99", onboarding.findViewById<TextView>(R.id.bOfferPrice).text)
        assertEquals("$39.99", onboarding.findViewById<TextView>(R.id.bRegularPrice).text)
        // The savings text is built from the offer price and the percentage string filled with 50.
        assertEquals(onboarding.getString(R.string.onboarding_annual_save_perc, "$19.99",
            onboarding.getString(R.string.onboarding_annual_save_perc_digits, 50)),
            onboarding.findViewById<TextView>(R.id.savePerc).text)
    }
}
