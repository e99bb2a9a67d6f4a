/*
 * Shared helpers for the Robolectric tests. They reset app-wide state and start providers before
 * each test, pump the main looper until a condition holds, drive the prepare-to-swap flow and send
 * single server paths to a local handler. The divert helpers rewrite the faceswap.server property,
 * so divert and stopDivert go in pairs, and only one divert is held at a time in divertServer.
 */
package com.elmerio.faceswap.videoeditor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.VideoView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.BillingClient
import com.elmerio.faceswap.videoeditor.data.AppDatabase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.intercom.android.sdk.Injector
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.util.ReflectionHelpers
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors

/**
 * Creates the manifest's content providers, as Android does before the application starts. Each
 * test is a new process for the app, but Robolectric keeps the statics of the test before: the
 * database, view-model factory and Intercom singletons, FileProvider's cached roots, a test's
 * WorkManager and its store purchase go, and ProcessLifecycleOwner's activity counts start again
 * from none.
 */
fun startProviders() {
    // Clearing each singleton makes its next access build a fresh one for the new application.
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
    ReflectionHelpers.setStaticField(AppDatabase::class.java, "instance", null)
    ReflectionHelpers.setStaticField(Intercom::class.java, "instance", null)
    ReflectionHelpers.setStaticField(Injector::class.java, "instance", null)
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    WorkManagerImpl.setDelegate(null)
    BillingClient.setTestPurchase(null)
    val owner = ProcessLifecycleOwner.get()
    // Counters of 0 with both sent flags true describe a process with no activity started or
    // resumed.
    for ((field, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)) {
        ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }
    val context = RuntimeEnvironment.getApplication()
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
    // providers is null when the manifest declares none. create(it) hands each provider its
    // manifest entry, as the system does.
    info.providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** Runs the main looper, while background work goes on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The deadline is checked only after the condition, so a condition that already holds returns
    // even with a zero timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        // Example: with the default 20_000 ms and 20 ms sleeps, the loop makes at most about 1000
        // passes before check throws IllegalStateException.
        Thread.sleep(20)
    }
}

/**
 * Presses Let's go on a prepare screen once it is enabled, starts the swap screen that it opens and
 * waits until that screen plays the swapped video with its success elements shown.
 */
fun <T : Activity> letsGoToSwappedVideo(prepare: Activity, swapClass: Class<T>): T {
    val letsGo = prepare.findViewById<View>(R.id.buttonLetsGo)
    idleUntil { letsGo.isEnabled }
    letsGo.performClick()
    idleUntil(30_000) { shadowOf(prepare).peekNextStartedActivity() != null }
    // nextStartedActivity removes the intent that peek only looked at; the class check fails the
    // test if another screen opened.
    val intent = shadowOf(prepare).nextStartedActivity
    assertEquals(swapClass.name, intent.component!!.className)
    val swap = Robolectric.buildActivity(swapClass, intent).setup().get()
    val player = swap.findViewById<VideoView>(R.id.videoView)
    // A non-null video Uri on the player's shadow is the sign that the swap finished.
    idleUntil(30_000) { shadowOf(player).videoURIString != null }
    assertTrue(shadowOf(player).videoURIString.endsWith("/doublicat.mp4"))
    assertEquals(View.VISIBLE, swap.findViewById<View>(R.id.successElements).visibility)
    return swap
}

private var divertServer: HttpServer? = null

/**
 * Puts a local server in the swap server's place: a request whose path ends with [path] goes to
 * [handle], the rest on to the real one. [stopDivert] puts the real one back.
 */
fun divert(path: String, handle: (HttpExchange) -> Unit) {
    // Port 0 lets the system pick a free loopback port, which is read back below for the property.
    divertServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> if (ex.requestURI.path.endsWith(path)) handle(ex) else forward(ex) }
        executor = Executors.newCachedThreadPool()
        start()
    }
    System.setProperty("faceswap.server", "http://127.0.0.1:${divertServer!!.address.port}")
}

fun stopDivert() {
    // The StubServer's origin is restored first, then the local server stops without waiting.
    System.setProperty("faceswap.server", AppRunner.server.origin())
    divertServer?.stop(0)
    divertServer = null
}

/** Passes the request on to the real server, with [body] as its body, and its answer back. */
fun forward(ex: HttpExchange, body: ByteArray = ex.requestBody.readBytes()) {
    // requestURI keeps both path and query, so the forwarded request hits the same resource on the
    // StubServer.
    val c = URL(AppRunner.server.origin() + ex.requestURI).openConnection() as HttpURLConnection
    c.requestMethod = ex.requestMethod
    // Only X- headers and Content-Type are copied, each with its first value.
    ex.requestHeaders.forEach { (k, v) -> if (k.startsWith("X-", true) || k.equals("Content-Type", true)) c.setRequestProperty(k, v[0]) }
    // Only a POST sends a body; a handler that has already read the request body passes it in as
    // body.
    if (ex.requestMethod == "POST") c.apply { doOutput = true }.outputStream.use { it.write(body) }
    // Status 400 and above is read from the error stream; a null stream becomes an empty body.
    val out = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0)
    // -1 tells HttpServer there is no response body.
    ex.sendResponseHeaders(c.responseCode, if (out.isEmpty()) -1 else out.size.toLong())
    ex.responseBody.use { it.write(out) }
}
