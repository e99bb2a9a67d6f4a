/*
 * Robolectric tests drive the GIF upload flow from the storage permission screen through the
 * gallery, validation, MP4 conversion and upload, and on to the swap screen's save and share.
 * setUp starts the providers and registers GifStore under the media store authority, so the
 * gallery's queries reach a fresh in-memory SQLite table in each test. writeGif builds small
 * one-colour GIFs whose size and frame delays hit the validator's limits. Mp4Muxer turns encoder
 * output into a file with just enough MP4 boxes to carry size and duration. Activities are built
 * directly, and idleUntil waits for their asynchronous work before each assertion.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.gif2mp4.GifValidator
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.letsGoToSwappedVideo
import com.elmerio.faceswap.videoeditor.share.ShareDialog
import com.elmerio.faceswap.videoeditor.startProviders
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/** The Add GIF tab against the local server: storage access, the device's GIFs, upload, swap, save and share. */
@RunWith(AppRunner::class)
@Config(shadows = [AddGifTest.Mp4Muxer::class])
class AddGifTest {
    private lateinit var app: RefaceApp
    /**
     * A new provider with its own in-memory database is built in every setUp, so rows added in one
     * test never appear in another.
     */
    private lateinit var store: GifStore

    @Before
    fun setUp() {
        startProviders()
        app = RuntimeEnvironment.getApplication() as RefaceApp
        // Registered under MediaStore.AUTHORITY, this provider answers the app's media store
        // queries and file opens.
        store = Robolectric.buildContentProvider(GifStore::class.java).create(MediaStore.AUTHORITY).get()
    }

    @After
    fun tearDown() = ShadowMediaCodec.clearCodecs()

    private fun launch(): UploadGifActivity = Robolectric.buildActivity(UploadGifActivity::class.java).setup().get()

    private fun shown(activity: UploadGifActivity) = activity.supportFragmentManager.findFragmentById(R.id.uploadGifContainer)

    private fun cells(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler)

    /**
     * Inserts a row under the external images URI with a GIF mime type and the file path as _data;
     * the returned URI ends with the new row id, which openFile later looks up.
     */
    private fun addToDevice(file: File) =
        store.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put("mime_type", "image/gif"); put("_data", file.path) })

    /**
     * Copies the server's sample GIF into the app's files dir, overwriting any earlier copy, and
     * returns the copy.
     */
    private fun danceGif() = File("stubs/server/data/inputs/dance.gif").copyTo(File(app.filesDir, "dance.gif"), true)

    /** The user's answer to the storage permission the screen asked for. */
    private fun answerPermission(activity: Activity, granted: Boolean) {
        // The request may be recorded after the click returns, so this waits until the shadow
        // holds one.
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Takes the started activity off the queue, so later calls to started() see only what the
        // app itself launches.
        shadowOf(activity).nextStartedActivity // the system's permission dialog
        // The grant is applied before the callback, so the permission state agrees with the result
        // the screen is told.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer; for example, one requested permission
        // gives an IntArray of size 1 that holds PERMISSION_GRANTED or PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun dialogMessage(): String {
        // Waits until any dialog exists, then reads the text of its standard message view.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    /**
     * The cast fails with ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun clickDialog(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()

    private fun started(activity: Activity): Intent {
        // Waits up to 30 seconds for the activity to start something, then removes that intent
        // from the queue, so the next call sees the one after it.
        idleUntil(30_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun withoutStorageAccessTheAccessScreenShowsAndAllowingShowsTheDevicesGifs() {
        // Two GIFs are on the device before access is granted, and the gallery must list both once
        // it is allowed.
        addToDevice(danceGif())
        addToDevice(writeGif("wave.gif", 8, 8, 10, 10))
        val activity = launch()
        // Without READ_EXTERNAL_STORAGE, the container shows the access screen first.
        assertTrue(shown(activity) is AccessToUploadGifFragment)
        activity.findViewById<View>(R.id.buttonAllowAccess).performClick()
        answerPermission(activity, granted = true)
        // The fragment change and both grid cells are awaited together because the gallery fills
        // its list asynchronously.
        idleUntil { shown(activity) is GifGalleryFragment && cells(activity).childCount == 2 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyElements).visibility)
    }

    @Test
    fun denyingStorageAccessOffersTheAppSettings() {
        val activity = launch()
        activity.findViewById<View>(R.id.buttonAllowAccess).performClick()
        answerPermission(activity, granted = false)
        assertEquals(activity.getString(R.string.upload_gif_storage_permission_dialog_message), dialogMessage())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val settings = started(activity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent points at this app's own package.
        assertEquals("package:com.elmerio.faceswap.videoeditor", settings.dataString)
        // After a denial, the access screen stays in place.
        assertTrue(shown(activity) is AccessToUploadGifFragment)
    }

    @Test
    fun anEmptyDeviceShowsTheEmptyState() {
        // The permission is granted before launch, so the gallery loads at once; the store is
        // empty, so the empty view appears.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = launch()
        idleUntil { activity.findViewById<View?>(R.id.emptyElements)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.successElements).visibility)
    }

    @Test
    fun pickedGifIsValidatedTurnedIntoAnMp4UploadedAndPrepared() {
        // The returned URI is kept so it can be compared with the video_path of the prepared GIF.
        val dance = addToDevice(danceGif())
        // One 641 by 1 frame is one pixel wider than the limit that
        // gifLimitsAre640PixelsFifteenSecondsAnd24Fps accepts.
        addToDevice(writeGif("wide.gif", 641, 1, 10))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(UploadGifActivity::class.java).setup()
        val activity = controller.get()
        idleUntil { cells(activity).childCount == 2 }

        // Newest first: the 641 px wide GIF, which is refused.
        cells(activity).getChildAt(0).performClick()
        // The refusal shows the decode error and leaves the spinner hidden.
        assertEquals(activity.getString(R.string.reface_error_unable_to_decode_gif), dialogMessage())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressSpinner).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        // A 4:2:0 frame of 128 by 128 pixels takes 128 * 128 * 3 / 2 = 24576 bytes; the fake
        // encoder gets input and output buffers of that size and copies input straight to output.
        val n = 128 * 128 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(n, n) { i, o -> o.put(i) })
        // This is the converter's output path; metadata registered for it makes the retriever
        // report 128 by 128.
        val mp4 = File(app.cacheDir, "gif2mp4.mp4").path
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "128")
        ShadowMediaMetadataRetriever.addMetadata(mp4, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "128")
        // The second cell is dance.gif, which was inserted first and so sorts after the newer wide
        // GIF.
        cells(activity).getChildAt(1).performClick()
        val prepare = started(activity)
        assertEquals(UserGifPrepareActivity::class.java.name, prepare.component!!.className)
        // Back from the prepare screen, the grid takes taps again.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.progressSpinner, R.id.vail).map { activity.findViewById<View>(it).visibility })
        // Made again for a new configuration, the gallery opens no second prepare screen.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // No intent after recreation shows that the earlier pick is not acted on a second time.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        val gif = prepare.getParcelableExtra<UserGif>("USER_GIF")!!
        // video_path keeps the source content URI and not the MP4 path, and the server found one
        // person in the clip.
        assertEquals(listOf(dance.toString(), 128, 128, false, 1), listOf(gif.video_path, gif.width, gif.height, gif.isMp4, gif.persons.size))
        // The temporary MP4 is gone once the upload has finished.
        assertTrue(!File(mp4).exists())
    }

    @Test
    fun letsGoOnAnUploadedGifSwapsItPlaysSavesAndSharesIt() {
        // Started without a GIF, the swap screen closes at once.
        Robolectric.buildActivity(UserGifSwapActivity::class.java).create().also { assertTrue(it.get().isFinishing) }.destroy()
        launch()
        // The sample MP4 is uploaded directly, so the test has a server video id and persons
        // without using the gallery.
        val video = await(app.reface.addVideo(File("stubs/server/data/inputs/dance.mp4").readBytes()))
        // The size of the converted clip, 128 by 128, is given, and isMp4 is false as in the
        // gallery's own result.
        val gif = UserGif(video.id, Uri.fromFile(danceGif()).toString(), 128, 128, video.persons, false)
        // A selected face is stored in the database and prefs before the prepare screen is built.
        selectNewFace()
        // What the gallery starts after an upload
        val prepareIntent = Intent(app, UserGifPrepareActivity::class.java).putExtra("source", "doublicat").putExtra("USER_GIF", gif)
        val prepare = Robolectric.buildActivity(UserGifPrepareActivity::class.java, prepareIntent).setup().get()
        val swap = letsGoToSwappedVideo(prepare, UserGifSwapActivity::class.java)

        // Saving writes to public storage, so the write permission is granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        swap.findViewById<View>(R.id.buttonSave).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        clickDialog(AlertDialog.BUTTON_NEUTRAL) // video
        idleUntil { swap.findViewById<TextView>(R.id.notificationText).text == swap.getString(R.string.swap_saved) }
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // The saved file is the only one in Movies and has the sample MP4's exact length.
        assertEquals(File("stubs/server/data/inputs/dance.mp4").length(), movies.listFiles()!!.single().length())

        swap.findViewById<View>(R.id.buttonShare).performClick()
        // The share dialog is a fragment whose view exists only after it is added and created, so
        // the test waits for both.
        idleUntil { swap.supportFragmentManager.fragments.any { it is ShareDialog && it.view != null } }
        swap.supportFragmentManager.fragments.first { it is ShareDialog }.requireView().findViewById<View>(R.id.more).performClick()
        val chooser = started(swap)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps an intent that shares the result with a GIF mime type.
        assertEquals(listOf(Intent.ACTION_CHOOSER, "image/gif"), listOf(chooser.action, shared.type))
        assertTrue(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/doublicat.gif"))
    }

    @Test
    fun gifLimitsAre640PixelsFifteenSecondsAnd24Fps() {
        launch()
        // Validation runs on the io scheduler and await waits for it, so GifValidator is never
        // called on the main thread here.
        fun valid(file: File) = await(Single.fromCallable { GifValidator.validate(Uri.fromFile(file)) }.subscribeOn(Schedulers.io()))
        // A 640 px square with two frames of 750 hundredths lasts exactly 15 s and is accepted.
        assertTrue(valid(writeGif("edge.gif", 640, 640, 750, 750)))
        assertTrue(!valid(writeGif("wide.gif", 641, 1, 10)))
        assertTrue(!valid(writeGif("high.gif", 1, 641, 10)))
        // 750 + 751 hundredths make 15.01 s, which is over the limit.
        assertTrue(!valid(writeGif("long.gif", 1, 1, 750, 751)))
        // 40 ms a frame is 25 fps
        assertTrue(!valid(writeGif("fast.gif", 1, 1, 4, 4)))
    }

    /**
     * Subscribes with a TestObserver, waits up to 30 seconds for a terminal event, fails the test
     * on any error and returns the single value.
     */
    private fun <T> await(single: Single<T>): T = single.test().also { idleUntil(30_000) { it.isTerminated } }.assertNoErrors().values()[0]

    /**
     * Uploads a blank 300 by 200 bitmap, stores the first face the server found in the local
     * database and marks it as selected in prefs.
     */
    private fun selectNewFace() {
        val face = await(app.reface.addImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888))).faces.values.first()
        app.db.faceDao().save(Face(face.id, face.face_versions, face.parrent_id, "file:///face.jpg", 1L, 1L))
            .subscribeOn(Schedulers.io()).blockingAwait()
        app.prefs.selectedFaceId = face.id
    }

    /** A one-colour GIF with frames of these delays (1/100 s): every pixel is its own LZW code after a clear code. */
    private fun writeGif(name: String, width: Int, height: Int, vararg delays: Int): File {
        val out = ByteArrayOutputStream()
        // Writes v as two bytes with the low byte first, the order GIF uses for its 16-bit fields.
        fun le(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        // The header is followed by the logical screen width and height.
        out.write("GIF89a".toByteArray()); le(width); le(height)
        out.write(byteArrayOf(0x80.toByte(), 0, 0, 0, 0, 0, -1, -1, -1))
        val lzw = ByteArrayOutputStream()
        var acc = 0
        var bits = 0
        // Appends a 3-bit code, packing from the low bits of acc and flushing every full byte;
        // with a minimum code size of 2, the clear code is 4 and the end code is 5.
        fun code(c: Int) {
            acc = acc or (c shl bits); bits += 3
            while (bits >= 8) { lzw.write(acc and 255); acc = acc shr 8; bits -= 8 }
        }
        // A clear code before every pixel keeps the code table at its initial size, so codes stay
        // 3 bits wide; for example, 2 pixels give codes 4,0,4,0,5, which is 15 bits in 2 bytes.
        repeat(width * height) { code(4); code(0) }
        code(5)
        // Writes the last partial byte, padded with zero bits.
        lzw.write(acc)
        // Every frame reuses the same compressed pixels, and only its delay differs.
        for (delay in delays) {
            // A graphic control extension carries this frame's delay in hundredths of a second and
            // is followed by the image separator.
            out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0)); le(delay); out.write(byteArrayOf(0, 0, 0x2C))
            le(0); le(0); le(width); le(height); out.write(byteArrayOf(0, 2))
            // Image data goes in sub-blocks of at most 255 bytes, each led by its length; a
            // 641-pixel frame gives 1283 codes, or 3849 bits in 482 bytes, which makes blocks of
            // 255 and 227.
            lzw.toByteArray().toList().chunked(255).forEach { out.write(it.size); out.write(it.toByteArray()) }
            // A zero-length block ends the frame's data.
            out.write(0)
        }
        // The trailer byte ends the file.
        out.write(0x3B)
        return File(app.filesDir, name).apply { writeBytes(out.toByteArray()) }
    }

    /** The device's media store, holding the rows a test adds. */
    class GifStore : ContentProvider() {
        /**
         * The database is created with a null path, so it lives in memory and starts empty; _id as
         * INTEGER PRIMARY KEY numbers rows as they are inserted.
         */
        private val db = SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, mime_type TEXT, _data TEXT)") }

        override fun onCreate() = true

        /**
         * Returns the caller's URI with the new row id appended.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("images", null, values))

        /**
         * Every URI reads the same table, with the caller's projection, selection, arguments and
         * sort applied as given.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query("images", projection, selection, args, null, null, sort)

        /**
         * Finds the file by the row id at the end of the URI and opens it read-only, whatever mode
         * was asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            db.query("images", arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null).use {
                it.moveToFirst()
                ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
            }

        /**
         * Every URI is reported as a GIF.
         */
        override fun getType(uri: Uri) = "image/gif"

        /**
         * Updates change nothing and report zero rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        /**
         * Deletes likewise remove nothing.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Robolectric's muxer writes the bare samples; this one puts them in an MP4 that gives the video's
     * size and length (ftyp, moov with mvhd and tkhd, mdat), as far as the server reads.
     */
    @Implements(MediaMuxer::class)
    class Mp4Muxer {
        private lateinit var path: String
        /**
         * The constructor sets path and addTrack sets format; stop reads both, so addTrack must
         * run before stop.
         */
        private lateinit var format: MediaFormat
        /**
         * Collects all sample bytes in write order until stop writes them as the mdat body.
         */
        private val samples = ByteArrayOutputStream()
        /**
         * The presentation time of the latest sample, which stop uses as the movie's duration.
         */
        private var lastUs = 0L

        @Implementation
        fun __constructor__(path: String, format: Int) {
            this.path = path
        }

        @Implementation
        fun addTrack(format: MediaFormat): Int = 0.also { this.format = format }

        @Implementation
        fun start() = Unit

        @Implementation
        fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) {
            // Copies exactly info.size bytes from the buffer's current position, which moves the
            // buffer forward.
            samples.write(ByteArray(info.size).also { data.get(it) })
            lastUs = info.presentationTimeUs
        }

        @Implementation
        fun stop() {
            // The mvhd body puts timescale 1000 at offset 12 and the duration in milliseconds at
            // offset 16; for example, lastUs 14_960_000 is written as 14960.
            val mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, (lastUs / 1000).toInt()).array()
            // The tkhd width and height at offsets 76 and 80 are 16.16 fixed point, hence the
            // shift; 128 is written as 0x00800000.
            val tkhd = ByteBuffer.allocate(84).putInt(76, format.getInteger(MediaFormat.KEY_WIDTH) shl 16)
                .putInt(80, format.getInteger(MediaFormat.KEY_HEIGHT) shl 16).array()
            // Writes ftyp, then moov holding mvhd and a trak with tkhd, then mdat with the raw
            // samples, replacing any file already at path.
            File(path).writeBytes(box("ftyp", "isom".toByteArray() + ByteArray(4)) +
                    box("moov", box("mvhd", mvhd) + box("trak", box("tkhd", tkhd))) + box("mdat", samples.toByteArray()))
        }

        @Implementation
        fun release() = Unit

        /**
         * Builds an MP4 box: a big-endian 4-byte size that counts its own 8-byte header, a 4-byte
         * type, then the body; an empty body gives a size of 8.
         */
        private fun box(type: String, body: ByteArray) =
            ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    }
}
