/*
 * Tests HttpPolling, which carries signaling over HTTP when given a ws URL. Messages are added to
 * pendingMessages and sendQueued posts them as one batch. A failed post reaches listener.onError,
 * and a later batch reuses the same connection, as each request's sequenceNumber shows.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpPollingTest {
    private val server = MockWebServer()
    /**
     * lazy defers server.url(), which starts the server, until a test first uses polling. The http
     * scheme is turned into ws, so HttpPolling has to turn it back.
     */
    private val polling by lazy { HttpPolling(server.url("/signal?id=1").toString().replaceFirst("http", "ws")) }

    @After
    fun close() = server.shutdown()

    private fun send(n: Int) {
        polling.pendingMessages.add(mapOf("n" to n))
        polling.sendQueued()
    }

    @Test
    fun onlyTheSchemeTurnsIntoHttp() {
        // The host contains "ws" inside "news", so only a replacement limited to the scheme leaves
        // it intact.
        val url = HttpPolling("ws://news.example.com/ws?id=1").buildRequest(false, false, "").url
        assertEquals("http://news.example.com/ws?id=1", url.toString())
    }

    @Test
    fun aBatchThatCannotBeSentIsReported() {
        // The server drops the connection before responding, so the post fails.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val failed = CountDownLatch(1)
        polling.listener = object : PollingListener {
            override fun onOpen(ver: Int) {}
            override fun onClose() {}
            override fun onError(e: Exception?) = failed.countDown()
            override fun onMessage(msgs: JsonArray) {}
        }
        send(1)
        assertTrue(failed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun theNextBatchGoesOnTheSameConnection() {
        repeat(2) { server.enqueue(MockResponse().setBody("ok")) }
        send(1)
        // sequenceNumber counts requests on one connection and starts at 0.
        assertEquals(0, server.takeRequest().sequenceNumber)
        // The second batch is sent only after the first has finished, and then it must get
        // sequence number 1 on the same connection.
        while (polling.sending) Thread.sleep(10)
        send(2)
        assertEquals(1, server.takeRequest(5, TimeUnit.SECONDS)!!.sequenceNumber)
    }
}
