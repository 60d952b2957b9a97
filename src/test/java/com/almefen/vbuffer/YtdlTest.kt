/*
 * Tests the download functions through Dart against a local HttpServer that serves a fixed
 * 300,000-byte clip as video/mp4. Every test gets its own server, temp directory and a Dart on
 * which initYtdl has already succeeded. The stopDownload test uses a /slow path that sends the
 * clip over about 6 s. It counts the bytes flushed in slowSent, so it can check that sending stops
 * once the download is stopped. The server is stopped after each test.
 */
package com.almefen.vbuffer

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YtdlTest {
    /**
     * The fixed seed gives the same bytes on every run. The downloaded file must match them
     * exactly.
     */
    private val clip = Random(1).nextBytes(300_000)
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    @Volatile private var slowSent = 0

    /** 以 video/mp4 提供 clip；/slow 下每 0.2 秒只发 10 KB */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            // The full length of 300,000 bytes is declared before any body is sent.
            exchange.sendResponseHeaders(200, clip.size.toLong())
            val slow = exchange.requestURI.path.startsWith("/slow")
            exchange.responseBody.use { out ->
                for (chunk in clip.asList().chunked(10_000)) {
                    out.write(chunk.toByteArray())
                    if (slow) {
                        out.flush()
                        // Counted only after a flush. Once the client has gone, a later write is
                        // expected to fail, and then the count stops growing.
                        slowSent += chunk.size
                        Thread.sleep(200)
                    }
                }
            }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/clip.mp4"
    private val dir = Files.createTempDirectory("dl").toFile()
    /**
     * initYtdl must succeed first, which needs the Aria2c stub to find libaria2c.so.
     */
    private val dart = Dart().apply { assertEquals("success" to null, call("initYtdl", null)) }

    @After
    fun stopServer() = server.stop(0)

    /**
     * All calls use taskId t1. The name "my clip:1" is expected to be saved as my_clip_1.mp4.
     */
    private fun download(url: String, dirPath: String? = dir.path) = dart.call("downloadUrl",
        hashMapOf("taskId" to "t1", "url" to url, "name" to "my clip:1", "dirPath" to dirPath))

    @Test
    fun probeUrl() {
        val info = dart.call("probeUrl", url).second as Map<*, *>
        // id and title are the URL's file name without its extension.
        assertEquals(listOf("clip", "clip", url), listOf(info["id"], info["title"], info["infoUrl"]))
        assertEquals(listOf(url), (info["details"] as List<*>).map { (it as Map<*, *>)["url"] })
        // probeUrl takes the URL as a plain string argument. A map argument fails with YTDL ERROR.
        assertEquals("YTDL ERROR", dart.call("probeUrl", hashMapOf("url" to url)).first)
    }

    @Test
    fun downloadUrl() {
        assertEquals("success" to null, download(url))
        dart.waitFor { dart.running.isEmpty() }
        // The first callback is an updateProgress for t1, and the last is downloadFinished with
        // exitCode 0.
        assertEquals("updateProgress" to "t1", dart.invoked.first().let { it.first to it.second["taskId"] })
        assertEquals("downloadFinished" to 0, dart.invoked.last().let { it.first to it.second["exitCode"] })
        assertArrayEquals(clip, File(dir, "my_clip_1.mp4").readBytes())
    }

    @Test
    fun stopDownload() {
        download(url.replace("clip", "slow"))
        // More than 50,000 bytes means at least 6 chunks have been sent, about 1.2 s into the 6 s
        // stream.
        dart.waitFor { slowSent > 50_000 }
        assertEquals("success" to null, dart.call("stopDownload", hashMapOf("taskId" to "t1")))
        // Two samples one second apart must match. An unstopped stream would add about 5 chunks,
        // or 50,000 bytes, per second.
        Thread.sleep(1000)
        val sent = slowSent
        Thread.sleep(1000)
        // Only drains the main looper, so the posted downloadFinished reaches invoked.
        dart.waitFor { true }
        // Some, but not all, of the clip was sent before the stop.
        assertTrue(sent in 1 until clip.size)
        assertEquals(sent, slowSent)
        val finished = dart.invoked.last()
        assertEquals("downloadFinished" to "t1", finished.first to finished.second["taskId"])
        // A stopped download reports err as a string.
        assertTrue(finished.second["err"] is String)
    }

    @Test
    fun argumentErrors() {
        assertEquals("INVALID_PARAMS" to "参数dirPath不能为空", download(url, null))
        assertEquals("INVALID_PARAMS" to "参数非字典格式", dart.call("downloadUrl", url))
        assertEquals("INVALID_PARAMS" to "参数taskId不能为空", dart.call("stopDownload", hashMapOf<String, Any>()))
    }
}
