/*
 * Tests the HTTP side of segment loading against MockWebServer and an in-memory body. loadSegment
 * reports through a LoaderCallback on another thread, so the outcome is collected in a
 * CompletableFuture with a five-second limit. ProgressResponseBody wraps a body, streams each
 * chunk it reads to a ProgressListener and passes the whole bytes to bodyComplete.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpSegmentLoaderTest {
    @Test
    fun anErrorStatusIsAFailureWithItsCode() {
        val server = MockWebServer()
        // The 404 comes with a body, so the loader must go by the status rather than by whether
        // data arrived.
        server.enqueue(MockResponse().setResponseCode(404).setBody("<html>not found</html>"))
        val result = CompletableFuture<String>()
        val segment = SegmentBase(1, "seg-1", 0, server.url("/1.ts").toString())
        HttpSegmentLoader.loadSegment(segment, null, object : LoaderCallback {
            override fun onFailure(segId: String, code: Int, reuse: Boolean) {
                result.complete("failure $code")
            }
            override fun onHeader(contentType: String, contentLength: Long) {}
            // Completing with a data size would fail the assertion, which shows the HTML error
            // page is never delivered as segment data.
            override fun onResponse(data: ByteArray, contentType: String) { result.complete("data ${data.size}") }
        }, OkHttpClient(), false)
        assertEquals("failure 404", result.get(5, TimeUnit.SECONDS))
        server.shutdown()
    }

    @Test
    fun aBodyReadWholeReachesTheListenerUnchanged() {
        // The values repeat every 251 bytes, which does not divide a power-of-two buffer size, so
        // a repeated or misplaced chunk changes the bytes.
        val data = ByteArray(100000) { (it % 251).toByte() }
        val chunks = ByteArrayOutputStream()
        var body = ByteArray(0)
        val listener = object : ProgressListener {
            override fun onError(reason: String) {}
            override fun update(buffer: ByteBuffer, isLast: Boolean) {
                chunks.write(ByteArray(buffer.remaining()).also { buffer.get(it) })
            }
            override fun bodyComplete(data: ByteArray, contentType: String) { body = data }
        }
        val progress = ProgressResponseBody(data.toResponseBody("video/mp2t".toMediaType()), listener)
        // bytes() reads on while the earlier reads stay in the buffer
        assertArrayEquals(data, progress.bytes())
        // The chunks joined in order equal the input, so update received every byte exactly once
        // and in sequence.
        assertArrayEquals(data, chunks.toByteArray())
        assertArrayEquals(data, body)
    }
}
