/*
 * Robolectric tests of the profile, face editing and settings screens. The helpers write faces,
 * GIFs and stars straight into the database and face storage, blocking on the io scheduler until
 * they finish, so each screen opens with known data. serverKnows() asks the stub server for a
 * face's versions to check whether the server still holds that face. The tests check what each
 * screen lists, which activity each button starts, how deletes keep the selected face valid, and
 * what erasing the user's data leaves behind on the device and on the server.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.content.Intent
import android.graphics.Bitmap
import android.text.Spanned
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.billing.BuyActivity
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.data.Star
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.elmerio.faceswap.videoeditor.reface.Person
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import com.elmerio.faceswap.videoeditor.util.URLSpanNoUnderline
import io.intercom.android.sdk.activities.IntercomMessengerActivity
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class ProfileTest {
    private val app get() = RuntimeEnvironment.getApplication() as RefaceApp
    private val server = System.getProperty("faceswap.server")!!
    /**
     * This is a getter, so it always points at the current test application's files.
     */
    private val faces get() = File(app.filesDir, "faces")

    /** Each test is a new process for the app: drops the singletons Robolectric keeps from the test before. */
    @Before
    fun setUp() {
        startProviders()
    }

    /**
     * run() blocks on the io scheduler until the database write has finished, so the screen opened
     * afterwards sees the data.
     */
    private fun run(c: Completable) = c.subscribeOn(Schedulers.io()).blockingAwait()

    /**
     * The used value is passed as both timestamps of the face. In the edit test, f1 (used 2) is
     * listed ahead of f2 (used 1).
     */
    private fun saveFace(id: String, used: Long) = run(app.db.faceDao().save(
        Face(id, listOf("v2"), "", app.faceStorage.add(id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).toString(), used, used)))

    /**
     * This saves GIF 1 with one person and then stars it, so it appears among the favorites.
     */
    private fun starGif() {
        run(app.db.gifDao().save(Gif(1, "v", "$server/data/inputs/dance.mp4", "$server/data/inputs/dance.webp", 128, 128,
            listOf(Person("p1", "$server/data/inputs/dance-face.jpg")))))
        run(app.db.starDao().save(Star(1, 1)))
    }

    private fun savedFaceIds() = app.db.faceDao().loadAll().subscribeOn(Schedulers.io()).blockingGet().map { it.id }

    /**
     * The server answers with a map keyed by face id, and a face it has dropped is missing from
     * that map.
     */
    private fun serverKnows(faceId: String): Boolean {
        var versions: Map<String, *>? = null
        app.reface.faceVersions(listOf(faceId)).subscribe { v -> versions = v }
        idleUntil { versions != null }
        return faceId in versions!!
    }

    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun alertShowing() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun profileShowsSavedFacesAndStarredGifsAndOpensThem() {
        saveFace("f1", 1)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val chooser = profile.findViewById<LinearLayout>(R.id.facesContainer)
        val favorites = profile.supportFragmentManager.findFragmentById(R.id.favorites)!!.requireView() as RecyclerView
        // Opening the profile also saves a face called "Original". The wait covers that save, the
        // f1 cell and the empty-favorites note.
        idleUntil { chooser.findViewWithTag<View>("f1") != null && "Original" in savedFaceIds() && profile.findViewById<View>(R.id.noFavorites).isShown }
        starGif()
        // Starring a GIF updates the open profile: one favorite cell appears and the empty note
        // hides.
        idleUntil { favorites.childCount == 1 && !profile.findViewById<View>(R.id.noFavorites).isShown }
        // "Original" is saved but is not shown among the chooser's faces.
        assertNull(chooser.findViewWithTag<View>("Original"))

        favorites.getChildAt(0).performClick()
        val prepare = shadowOf(profile).nextStartedActivity
        assertEquals(SwapPrepareActivity::class.java.name, prepare.component!!.className)
        assertEquals(1L, prepare.getParcelableExtra<Gif>("com.elmerio.faceswap.videoeditor.GIF")!!.id)

        profile.findViewById<View>(R.id.addFace).performClick()
        // Add Face opens the camera flow for a result.
        assertEquals(NewImageActivity::class.java.name, shadowOf(profile).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun editFacesDeletesOneAfterConfirmingThenAllKeepingTheSelectionValid() {
        saveFace("f1", 2)
        saveFace("f2", 1)
        app.prefs.selectedFaceId = "f1"
        val edit = Robolectric.buildActivity(EditFacesActivity::class.java).setup().get()
        val grid = edit.findViewById<GridView>(R.id.gridView)
        // Both saved faces load into the grid.
        idleUntil { grid.childCount == 2 }

        // Grid cell 0 holds f1, as the deletion below shows.
        grid.getChildAt(0).findViewById<View>(R.id.buttonDelete).performClick()
        // The negative button cancels, and f1 stays.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { !alertShowing() }
        assertTrue("f1" in savedFaceIds())
        grid.getChildAt(0).findViewById<View>(R.id.buttonDelete).performClick()
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting a face also removes its image file.
        idleUntil { grid.childCount == 1 && !File(faces, "f1.jpg").exists() }
        assertFalse("f1" in savedFaceIds())
        // The selection moves from the deleted f1 to the remaining f2.
        assertEquals("f2", app.prefs.selectedFaceId)

        edit.findViewById<View>(R.id.buttonDeleteAll).performClick()
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting all faces empties the database and the faces folder.
        idleUntil { grid.childCount == 0 && faces.list()!!.isEmpty() }
        assertTrue(savedFaceIds().isEmpty())
        assertEquals("", app.prefs.selectedFaceId)
    }

    @Test
    fun settingsOfferProAndAdRemovalToAnUnpaidUser() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The Pro option shows for a user who has not paid.
        idleUntil { settings.findViewById<View>(R.id.getPro).isShown }
        for (option in listOf(R.id.getPro, R.id.removeAds)) {
            settings.findViewById<View>(option).performClick()
            // Both options open the purchase screen for a result, tagged with settings as the
            // previous screen.
            val buy = shadowOf(settings).nextStartedActivityForResult.intent
            assertEquals(BuyActivity::class.java.name, buy.component!!.className)
            assertEquals("settings", buy.getStringExtra("previous_screen"))
        }
        // Nothing has been paid for, so the ads-removed note stays hidden.
        assertFalse(settings.findViewById<View>(R.id.adsRemoved).isShown)
    }

    @Test
    fun sendFeedbackOpensTheIntercomMessenger() {
        // The messenger settings are set only for this test and are cleared in the finally block,
        // even if an assertion fails.
        System.setProperty("intercom.apiKey", "android_sdk-" + "0".repeat(40))
        System.setProperty("intercom.appId", "testapp")
        try {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<View>(R.id.sendFeedback).performClick()
            val messenger = shadowOf(app).nextStartedActivity
            assertEquals(IntercomMessengerActivity::class.java.name, messenger.component!!.className)
            // The messenger intent resolves, which shows its activity is declared in the merged
            // manifest.
            assertNotNull(app.packageManager.resolveActivity(messenger, 0))
        } finally {
            System.clearProperty("intercom.apiKey")
            System.clearProperty("intercom.appId")
        }
    }

    @Test
    fun eraseMyDataClearsTheDeviceAndTheServerThenOffersUninstall() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        var faceId: String? = null
        // The face is registered on the stub server first, so the erase can be seen to remove it
        // there too.
        app.reface.addImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).subscribe { info -> faceId = info.faces.keys.first() }
        idleUntil { faceId != null }
        saveFace(faceId!!, 1)
        starGif()
        // A file in the videos folder checks that the erase also deletes stored swap videos.
        File(app.filesDir, "videos").apply { mkdirs() }.resolve("swap.mp4").writeText("video")
        app.prefs.selectedFaceId = faceId!!
        // This checks beforehand that the server holds the face.
        assertTrue(serverKnows(faceId!!))

        settings.findViewById<View>(R.id.eraseData).performClick()
        // Confirming the erase clears the device data and asks the server to delete the user's
        // data.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The erase is finished once the dialog with the sent message shows.
        idleUntil { alertShowing() && alert().findViewById<TextView>(android.R.id.message)!!.text ==
            settings.getString(R.string.settings_erase_my_data_sent_dialog_message) }
        assertTrue(savedFaceIds().isEmpty())
        assertTrue(faces.list()!!.isEmpty())
        assertTrue(app.db.starDao().watchStars().subscribeOn(Schedulers.io()).blockingFirst().isEmpty())
        assertTrue(app.db.gifDao().loadAll().subscribeOn(Schedulers.io()).blockingGet().isEmpty())
        assertFalse(File(app.filesDir, "videos").exists())
        // After the erase, the selection falls back to the "Original" face.
        assertEquals("Original", app.prefs.selectedFaceId)
        assertFalse(serverKnows(faceId!!))

        // The follow-up dialog's positive button starts a view intent.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(settings).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).nextStartedActivity.action)
    }

    @Test
    fun termsAndPolicyLinksOpenWithoutUnderlines() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for (option in listOf(R.id.terms, R.id.policy)) {
            val text = settings.findViewById<TextView>(option)
            // Each text holds exactly one link, and single() fails otherwise.
            val link = (text.text as Spanned).getSpans(0, text.text.length, URLSpan::class.java).single()
            assertTrue(link is URLSpanNoUnderline)
            // A paint that starts underlined comes out of the span's drawing setup with the
            // underline off.
            assertFalse(TextPaint().apply { isUnderlineText = true; link.updateDrawState(this) }.isUnderlineText)
            // Clicking the link opens a view intent with the span's URL as its data.
            link.onClick(text)
            val opened = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(link.url, opened.dataString)
        }
    }
}
