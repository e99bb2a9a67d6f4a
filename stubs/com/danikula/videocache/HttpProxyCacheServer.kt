// Stand-in for AndroidVideoCache's com.danikula.videocache.HttpProxyCacheServer (not served): a small HTTP server on
// 127.0.0.1 that downloads each original URL once (through serverUrl, so the faceswap.server setting applies) into the
// app's cache folder and serves it from there.
package com.danikula.videocache

import android.content.Context
import com.elmerio.faceswap.videoeditor.util.serverUrl
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpProxyCacheServer(context: Context) {
    private val dir = File(context.cacheDir, "video-cache").apply { mkdirs() }
    private val client = OkHttpClient()
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "HttpProxyCacheServer") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    fun isCached(url: String): Boolean = cacheFile(url).exists()

    /** A URL on this server that plays [url] from the cache, downloading it first when needed. */
    fun getProxyUrl(url: String): String =
        "http://127.0.0.1:${server.localPort}/" + URLEncoder.encode(url, "UTF-8")

    private fun cacheFile(url: String) = File(dir,
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })

    /** Answers one request; a client that goes away early only ends it. */
    private fun serve(socket: Socket): Unit = try {
        socket.use { respond(it) }
    } catch (e: IOException) {
    }

    private fun respond(it: Socket) {
        val reader = it.getInputStream().bufferedReader()
        val requestLine = reader.readLine() ?: return
        // Range headers are skipped, so every reply is the whole file with status 200 and is sent
        // only after the download ends. The library's proxy answers ranges and streams while it
        // still downloads.
        while (!reader.readLine().isNullOrEmpty()) {
            // the request headers are not needed
        }
        val url = URLDecoder.decode(requestLine.split(" ").getOrElse(1) { "/" }.removePrefix("/"), "UTF-8")
        val file = try {
            download(url)
        } catch (e: Exception) {
            it.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val type = URLConnection.guessContentTypeFromName(url) ?: "video/mp4"
        it.getOutputStream().write(
            "HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n".toByteArray())
        file.inputStream().use { input -> input.copyTo(it.getOutputStream()) }
    }

    private fun download(url: String): File {
        val file = cacheFile(url)
        if (!file.exists()) {
            client.newCall(Request.Builder().url(serverUrl(url)).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
                val part = File.createTempFile(file.name, ".part", dir)
                part.outputStream().use { response.body!!.byteStream().copyTo(it) }
                if (!part.renameTo(file)) part.delete()
            }
        }
        return file
    }
}
