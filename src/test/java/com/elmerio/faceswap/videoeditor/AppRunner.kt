/*
 * The companion init runs once per JVM, when the runner class loads, so the faceswap.server
 * property is set before any test creates the app.
 */
package com.elmerio.faceswap.videoeditor

import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.File

/** Robolectric, with the local stand-in server running and the app's hosts pointed at it. */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        val server: StubServer = StubServer.start(File("stubs/server/data"))

        init {
            System.setProperty("faceswap.server", server.origin())
        }
    }
}
