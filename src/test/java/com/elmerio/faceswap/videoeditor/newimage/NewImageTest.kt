/*
 * Robolectric tests of adding a face with the camera, and of the face chooser that hands a new
 * face back to the screen that asked for it. NewImageActivity first shows a CameraFragment. A
 * capture uploads the picture to the stub server, and then an ImageFragment shows the face marked
 * with a box and a use button. takePhoto() drives that path, optionally as a request for a result
 * from a calling activity. openChooser() builds a swap prepare screen and opens its face chooser,
 * and the chooser tests feed camera or gallery results back to it with receiveResult. Tests that
 * change a server path's answer with divert() rely on tearDown's stopDivert so the next test sees
 * the normal server.
 */
package com.elmerio.faceswap.videoeditor.newimage

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.divert
import com.elmerio.faceswap.videoeditor.facechooser.FaceChooserDialog
import com.elmerio.faceswap.videoeditor.forward
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.reface.Person
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.stopDivert
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

@RunWith(AppRunner::class)
class NewImageTest {
    /**
     * This is a getter, so it always reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RefaceApp
    /**
     * The !! makes the test object fail at construction if the server address property is missing.
     */
    private val server = System.getProperty("faceswap.server")!!
    /**
     * takePhoto() sets this, so any test that drives the controller has to call takePhoto() first.
     */
    private lateinit var controller: ActivityController<NewImageActivity>

    /** Each test is a new process for the app: drops the singletons Robolectric keeps from the test before. */
    @Before
    fun setUp() {
        startProviders()
        // With camera and storage permission granted up front, the activity goes straight to the
        // camera without asking.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Registering one back-facing camera gives the camera shadow a device to open; the
        // readiness wait in takePhoto depends on it.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The camera shadow hands the picture callback no bytes; decode them as a blank picture.
        ShadowBitmapFactory.setAllowInvalidImageData(true)
    }

    @After
    fun tearDown() = stopDivert()

    /** Starts the launcher and takes a picture; returns the activity showing the uploaded photo. */
    private fun takePhoto(request: Intent = Intent(app, NewImageActivity::class.java), caller: ComponentName? = null): NewImageActivity {
        // The activity is built but not yet created, so a calling activity can be set before
        // onCreate runs.
        controller = Robolectric.buildActivity(NewImageActivity::class.java, request)
        // A calling activity makes NewImageActivity return the face as a result instead of opening
        // home, as the chooser camera test checks.
        caller?.let { shadowOf(controller.get()).setCallingActivity(it) }
        val activity = controller.setup().get()
        // Capture is pressed only after the camera fragment reports it is ready.
        idleUntil { (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? CameraFragment)?.cameraReady == true }
        activity.findViewById<View>(R.id.buttonCapture).performClick()
        // The ImageFragment replaces the camera once the capture is taken, and the upload
        // continues there.
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ImageFragment }
        return activity
    }

    private fun alertShowing() = ShadowDialog.getLatestDialog()?.isShowing == true
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The dialogs are AppCompat alerts, so the title is found by AppCompat's alertTitle id.
     */
    private fun alertTitle() = alert().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun photoIsUploadedMarkedAndUsedAsTheSelectedFace() {
        val activity = takePhoto()
        // The use button appears only after the upload has returned a face.
        idleUntil { activity.findViewById<View>(R.id.buttonUse).visibility == View.VISIBLE }
        // Four guides and eight corner segments mark the face.
        assertEquals(12, activity.findViewById<ConstraintLayout>(R.id.bboxContainer).childCount)

        // Pressing Use saves the face, selects it and finishes the activity.
        activity.findViewById<View>(R.id.buttonUse).performClick()
        idleUntil { activity.isFinishing }
        // The launcher was started without a caller, so it goes on to home.
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val face = app.db.faceDao().load(app.prefs.selectedFaceId).subscribeOn(Schedulers.io()).blockingGet()
        // The face's image is stored in the app's files under faces/ with the face id as the name
        // and the .jpg extension.
        assertEquals(File(app.filesDir, "faces/${face.id}.jpg"), File(Uri.parse(face.imageUrl).path!!))
        assertTrue(File(Uri.parse(face.imageUrl).path!!).isFile)
    }

    @Test
    fun photoUnderReviewStaysOnAComebackAndARotationAndIsRetakenAfterTheProcessWasLost() {
        takePhoto()
        // Leaving the app and coming back keeps the photo under review instead of returning to the
        // camera.
        controller.pause().stop().restart().start().resume()
        // Pending main-thread work has to run before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is ImageFragment)

        // recreate() is how a rotation is simulated: the activity is destroyed and rebuilt with
        // its saved state.
        controller.recreate()
        val rotated = controller.get()
        // The rebuilt activity shows the photo again, with Use visible.
        idleUntil { rotated.findViewById<View>(R.id.buttonUse)?.visibility == View.VISIBLE }
        assertTrue(rotated.supportFragmentManager.findFragmentById(R.id.fragment_container) is ImageFragment)

        // Only the saved bundle is handed to a brand-new activity, which is how a lost process
        // comes back.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(NewImageActivity::class.java).setup(saved).get()
        // The photo itself is not in the bundle, so the restored activity goes back to the camera
        // for a retake.
        idleUntil { restored.supportFragmentManager.findFragmentById(R.id.fragment_container) is CameraFragment }
    }

    @Test
    fun uploadTimeoutOffersToSkipToHome() {
        divert("/addimage") { } // never answers: the app gives up after 15 s
        val activity = takePhoto()
        // The wait of 30 s leaves room for the app's own 15 s upload limit.
        idleUntil(30_000) { alertShowing() }
        assertEquals(activity.getString(R.string.camera_timeout_title), alertTitle())
        // The positive button skips to home without a face.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun photoWithoutFaceShowsNoFaceDialogAndRetakes() {
        // The server finds no face in anything but an uploaded image.
        divert("/addimage") { forward(it, """{"image_url":"$server/data/uploads/none.jpeg"}""".toByteArray()) }
        val activity = takePhoto()
        idleUntil { alertShowing() }
        assertEquals(activity.getString(R.string.camera_no_face_dialog_title), alertTitle())
        // The use button stays hidden because there is no face to use.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.buttonUse).visibility)
        // The positive button takes the user back to the camera for a retake.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is CameraFragment }
    }

    /**
     * The face is saved with version v2 and an image URL that points to an 8x8 blank bitmap in
     * face storage, so the chooser has a picture to show.
     */
    private fun saveFace(id: String) = app.db.faceDao().save(
        Face(id, listOf("v2"), "", app.faceStorage.add(id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).toString(), 1, 1)
    ).subscribeOn(Schedulers.io()).blockingAwait()

    /** The prepare screen of a one-person GIF, with the face chooser opened from its face slot. */
    private fun openChooser(): Pair<SwapPrepareActivity, FaceChooserDialog> {
        // The GIF has a single person, p1, so one chosen face is enough to enable the swap.
        val gif = Gif(1, "v", "$server/data/inputs/dance.mp4", "$server/data/inputs/dance.webp", 128, 128,
            listOf(Person("p1", "$server/data/inputs/dance-face.jpg")))
        val host = Robolectric.buildActivity(SwapPrepareActivity::class.java,
            Intent(app, SwapPrepareActivity::class.java).putExtra("com.elmerio.faceswap.videoeditor.GIF", gif)).setup().get()
        // Let's Go stays disabled until every person in the GIF has a face.
        assertFalse(host.findViewById<View>(R.id.buttonLetsGo).isEnabled)
        // Each person's face slot is tagged with the person's id.
        host.findViewById<View>(R.id.facesPreviewContainer).findViewWithTag<View>("p1").findViewById<View>(R.id.face).performClick()
        // The chooser is a dialog fragment whose view is created after the click, so the test
        // waits for that view.
        idleUntil { host.supportFragmentManager.fragments.any { it is FaceChooserDialog && it.view != null } }
        return host to host.supportFragmentManager.fragments.first { it is FaceChooserDialog } as FaceChooserDialog
    }

    /**
     * The chooser tags each face cell with the face id, and this returns null until that face has
     * been listed.
     */
    private fun chooserFace(chooser: FaceChooserDialog, id: String): View? =
        chooser.requireView().findViewById<LinearLayout>(R.id.facesContainer)?.findViewWithTag(id)

    @Test
    fun choosingASavedFaceSelectsItAndTellsTheHost() {
        saveFace("f1")
        val (host, chooser) = openChooser()
        // Saved faces load asynchronously into the chooser.
        idleUntil { chooserFace(chooser, "f1") != null }
        chooserFace(chooser, "f1")!!.findViewById<View>(R.id.face).performClick()
        // The selection is written as soon as the face is clicked.
        assertEquals("f1", app.prefs.selectedFaceId)
        assertTrue(host.findViewById<View>(R.id.buttonLetsGo).isEnabled)
        // The chooser dismisses itself after telling the host.
        idleUntil { !chooser.isAdded }
    }

    @Test
    fun cameraOpenedFromTheChooserReturnsTheNewFaceInsteadOfOpeningHome() {
        val (host, chooser) = openChooser()
        chooser.requireView().findViewById<View>(R.id.buttonCamera).performClick()
        val request = shadowOf(host).nextStartedActivityForResult
        // The host is passed as the caller, so the camera runs in result mode.
        val camera = takePhoto(request.intent, host.componentName)
        idleUntil { camera.findViewById<View>(R.id.buttonUse).visibility == View.VISIBLE }
        camera.findViewById<View>(R.id.buttonUse).performClick()
        idleUntil { camera.isFinishing }
        // Every queued start is drained, so home being started anywhere in the queue fails the
        // test.
        assertTrue(generateSequence { shadowOf(camera).nextStartedActivity }.none { it.component?.className == HomeActivity::class.java.name })
        val faceId = shadowOf(camera).resultIntent.getStringExtra("faceId")!!
        // The camera's result is delivered to the host's request, which selects the face and
        // enables Let's Go.
        shadowOf(host).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        assertEquals(faceId, app.prefs.selectedFaceId)
        assertTrue(host.findViewById<View>(R.id.buttonLetsGo).isEnabled)
    }

    @Test
    fun withoutCameraPermissionItOffersTheAppSettingsOrCloses() {
        shadowOf(app as Application).denyPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(NewImageActivity::class.java).setup().get()
        // Robolectric does not answer permission requests, so the denial is delivered by hand with
        // the request's own code.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { alertShowing() }
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The positive button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // No fragment was ever added, because the camera cannot start without permission.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_container))
        // The negative button closes the activity.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { activity.isFinishing }
    }

    @Test
    fun faceAddedFromTheGalleryIsStoredShownAndSelected() {
        // The fake store is registered under the "media" authority, so the MediaStore URIs the
        // gallery queries resolve to it.
        Robolectric.buildContentProvider(Photos::class.java).create("media")
        // The photo is 300 by 200 pixels, and the crop checked below depends on these sizes.
        val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Reading the URI for photo 7 returns the JPEG bytes encoded above.
        shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")) { photo.toByteArray().inputStream() }
        val (host, chooser) = openChooser()
        chooser.requireView().findViewById<View>(R.id.buttonGallery).performClick()
        val request = shadowOf(host).nextStartedActivityForResult
        // The gallery is built from the chooser's request, so it finishes with a result.
        val gallery = Robolectric.buildActivity(ImageGalleryActivity::class.java, request.intent).setup().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.recycler)
        // The grid has one cell, for the single row that Photos returns.
        idleUntil { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        idleUntil { gallery.isFinishing }
        val result = shadowOf(gallery).resultIntent
        val faceId = result.getStringExtra("faceId")!!
        // The upload's face, cut square from the photo, is stored and shown by the chooser still open behind.
        assertEquals(200, BitmapFactory.decodeFile(File(app.filesDir, "faces/$faceId.jpg").path).width)
        idleUntil { chooserFace(chooser, faceId) != null }

        // Only once the host gets the gallery's result does it select the face and enable Let's
        // Go.
        shadowOf(host).receiveResult(request.intent, shadowOf(gallery).resultCode, result)
        assertEquals(faceId, app.prefs.selectedFaceId)
        assertTrue(host.findViewById<View>(R.id.buttonLetsGo).isEnabled)
    }
}

/** The device's image store, holding one photo (id 7). */
private class Photos : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query, whatever its arguments, returns a single row: photo id 7 with a taken date of
     * 0.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN)).apply { addRow(arrayOf(7L, 0L)) }
    /**
     * The store is read-only: it has no type, and inserts, deletes and updates change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
