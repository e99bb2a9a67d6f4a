/*
 * Exercises the swap-server client through the app's reface object against the local server. It
 * covers photo upload and face detection, catalog swaps and status polling, the free-swap limit,
 * home-layout parsing, GIF-to-MP4 transcoding, error mapping and Tenor search. Most tests first
 * call launch, which builds the launcher activity so that the client holds its auth. The await,
 * value and error helpers subscribe to an Rx Single and idle until it terminates. Two server
 * properties that tests may change are captured when the test instance is built and restored in
 * tearDown, along with any registered shadow codecs.
 */
package com.elmerio.faceswap.videoeditor.reface

import android.graphics.Bitmap
import android.net.Uri
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.gif2mp4.GifMp4Transcoder
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.util.HttpException
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

/** The swap-server client as the screens call it (RefaceApp.reface), against the local server. */
@RunWith(AppRunner::class)
class RefaceClientTest {
    /**
     * Server-side switches read as system properties; a test sets one to change what the server
     * answers.
     */
    private val properties = listOf("stubserver.freeSwaps", "stubserver.country")
    /**
     * Captured when the test instance is built, before any test changes them; a null entry means
     * the property was absent.
     */
    private val saved = properties.associateWith { System.getProperty(it) }
    private lateinit var app: RefaceApp

    @Before
    fun setUp() = startProviders()

    @After
    fun tearDown() {
        // System.setProperty rejects a null value, so properties that were absent are cleared
        // instead of set back.
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        // Drops the encoder the transcoding test registers, so later tests start with no shadow
        // codecs.
        ShadowMediaCodec.clearCodecs()
    }

    /** The launcher screen brings the app to the foreground (auth refresh) and runs initUI (Fresco, home). */
    private fun launch() {
        Robolectric.buildActivity(NewImageActivity::class.java).setup()
        // Read only after the activity is set up, once the app has been brought up by it.
        app = RuntimeEnvironment.getApplication() as RefaceApp
    }

    /**
     * test() subscribes at once; idleUntil then keeps running pending work, with 30_000 as its
     * limit, until the observer holds a value or an error.
     */
    private fun <T> Single<T>.await(): TestObserver<T> = test().also { idleUntil(30_000) { it.isTerminated } }

    /**
     * A Single emits at most one value, so index 0 is the result; any error fails the test first.
     */
    private fun <T> Single<T>.value(): T = await().assertNoErrors().values()[0]

    /**
     * If the Single succeeded instead, errors() is empty and indexing it throws, failing the test.
     */
    private fun error(single: Single<*>): Throwable = single.await().errors()[0]

    /**
     * A blank 300×200 bitmap; returns the id of the first face the server reports for it.
     */
    private fun addFace(): String = app.reface.addImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)).value().faces.keys.first()

    /**
     * Relies on the home layout holding at least one category module with at least one GIF.
     */
    private fun catalogGif(): Gif = app.reface.index().value().filterIsInstance<HomeModuleCategory>().first().content.gifs.first()

    @Test
    fun photoFaceIsFoundThroughTheSignedUpload() {
        launch()
        val info = app.reface.addImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)).value()
        assertEquals(listOf(300, 200), listOf(info.width, info.height))
        // single() also asserts that exactly one face was found.
        val (id, face) = info.faces.entries.single()
        assertEquals(id, face.id)
        // A square as tall as the 200-pixel image, centred across its width: (300 − 200) / 2 = 50,
        // so x runs from 50 to 250.
        assertEquals(listOf(listOf(50, 0), listOf(250, 200)), face.bbox.map { it.toList() })
        assertTrue(face.face_versions.isNotEmpty() && face.parrent_id.isNotEmpty())
    }

    @Test
    fun catalogSwapIsReadyAfterProcessing() {
        launch()
        val gif = catalogGif()
        val mapping = mapOf(gif.persons[0].person_id to arrayOf(addFace()))
        // The swap must come back still processing; the cast fails the test if it came back ready
        // or as another result.
        val processing = app.reface.swapVideo(gif.video_id, mapping, false, true).value() as SwapResult.Processing
        assertEquals(1, processing.timeToWait)
        // timeToWait is in seconds, so the asserted 1 becomes a 1000 ms sleep before polling.
        Thread.sleep(processing.timeToWait * 1000L)
        val ready = app.reface.checkStatus(processing.swapId).value() as SwapResult.Ready
        // The finished swap's path is the catalog GIF's own path.
        assertEquals(gif.path, ready.path)
    }

    @Test
    fun spentFreeSwapsReachTheCallerWithTheirRecoveryTimes() {
        launch()
        val gif = catalogGif()
        val mapping = mapOf(gif.persons[0].person_id to arrayOf(addFace()))
        // Set only after the face upload, so that only the swap request meets the limit.
        System.setProperty("stubserver.freeSwaps", "0")
        val e = error(app.reface.swapVideo(gif.video_id, mapping, false, true)) as FreeSwapsLimitException
        // isBro is false for an unpaid user; both recovery times are 86400 s, one day.
        assertEquals(listOf(false, 86400L, 86400L), listOf(e.isBro, e.nextRecovery, e.fullRecovery))
    }

    @Test
    fun homeLayoutParsesIntoPromoAndCategoryModules() {
        launch()
        val modules = app.reface.index().value()
        // Promo module 100 comes first, then categories 10 and 11.
        assertEquals(listOf(100L, 10L, 11L), modules.map { it.id })
        assertEquals("Trending", (modules[1] as HomeModuleCategory).content.title)
        // drop(1) skips the promo; each category carries two GIFs.
        assertEquals(listOf(2, 2), modules.drop(1).map { (it as HomeModuleCategory).content.gifs.size })
        assertTrue((modules[0] as HomeModulePromo).content.banner_url.endsWith(".jpg"))
    }

    /** The shadow muxer writes the samples as they come (no MP4 boxes): 4 frames of w*h*3/2 bytes. */
    @Test
    fun gifFramesEncodeIntoTheMuxedFile() {
        launch()
        // One 128×128 frame at 3/2 bytes per pixel: 16384 × 3 / 2 = 24576 bytes.
        val n = 128 * 128 * 3 / 2
        // The encoder copies each input buffer to its output unchanged, so every muxed sample is
        // exactly one raw frame.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(n, n) { i, o -> o.put(i) })
        // Overwrites any earlier copy, so the test can run again in the same cache directory.
        val gif = File("stubs/server/data/inputs/dance.gif").copyTo(File(app.cacheDir, "dance.gif"), true)
        val mp4 = File(app.cacheDir, "gif2mp4.mp4")
        // Runs the transcode on the io scheduler while value() idles the main thread until it
        // finishes.
        Single.fromCallable { GifMp4Transcoder().transcode(Uri.fromFile(gif), mp4) }.subscribeOn(Schedulers.io()).value()
        // Four frames of 24576 bytes each: 98304 bytes.
        assertEquals(4L * n, mp4.length())
    }

    @Test
    fun serverErrorCodesReachCallersAsTheirExceptions() {
        launch()
        val gif = catalogGif()
        val api = RefaceApi("v1", "v1", "v1")
        // The same faceless image URL is sent with two different Auth values, and the exception
        // depends on which Auth is used.
        assertTrue(error(api.addImage("http://media.example/none.jpg", Auth("jws", "android:5:a:1:b", "key"))) is NoFaceException)
        assertTrue(error(api.addImage("http://media.example/none.jpg", Auth("", "", ""))) is SafetyNetNegativeException)
        assertTrue(error(app.reface.swapVideo("no-such-video", emptyMap(), false, true)) is UnableToDecodeException)
        assertTrue(error(app.reface.swapVideo(gif.video_id, mapOf(gif.persons[0].person_id to arrayOf("x")), false, true)) is AddNewFaceException)
        // An empty video body comes back as ZeroVideoException.
        assertTrue(error(app.reface.addVideo(ByteArray(0))) is ZeroVideoException)
        // A client error without its own exception is passed on at once, not retried.
        val started = System.currentTimeMillis()
        // The server answers 404 for this page, and the HttpException carries that status
        // unchanged.
        assertEquals(404, (error(app.reface.indexCategoryPage(999, 1)) as HttpException).code)
        assertTrue(System.currentTimeMillis() - started < 3000)
    }

    @Test
    fun homeLayoutFollowsTheGeoCountry() {
        // Set before launch so that the first home request is already made for this country, whose
        // layout lacks category 11.
        System.setProperty("stubserver.country", "DE")
        launch()
        assertEquals(listOf(100L, 10L), app.reface.index().value().map { it.id })
    }

    @Test
    fun unknownModuleTypesParseAsUnknown() {
        // Uses the deserializer on its own, with no app or server, so launch isn't needed.
        val gson = GsonBuilder().registerTypeAdapter(HomeModule::class.java, HomeModuleDeserializer()).create()
        // The type "banner" has no module class, so it becomes HomeModuleUnknown even though its
        // content is an array.
        val json = """[{"type":"banner","id":7,"content":[1]},{"type":"category","id":3,
            "content":{"id":3,"title":"T","page_count":1,"gifs":[]}}]"""
        val modules: List<HomeModule<*>> = gson.fromJson(json, object : TypeToken<List<HomeModule<*>>>() {}.type)
        assertTrue(modules[0] is HomeModuleUnknown && modules[1] is HomeModuleCategory)
    }

    @Test
    fun tenorSearchSendsTheTagEncoded() {
        launch()
        assertEquals(listOf("8001", "8003"), app.reface.tenorGifsByTag("dance", "0").value().results.map { it.id })
        // Sent unencoded, '#' would begin a URL fragment and cut off the tag; sent encoded, the
        // server searches for the literal "#dance" and finds nothing.
        assertEquals(0, app.reface.tenorGifsByTag("#dance", "0").value().results.size)
    }
}
