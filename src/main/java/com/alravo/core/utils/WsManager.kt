/*
 * WsSender owns one OkHttp WebSocket at a time and forwards its events to a Listener. startConnect
 * opens the socket. After a failure or a close, a daemon Timer schedules a new connect with a
 * delay that grows by reconnectFactor on each try and resets once a socket opens. Callbacks from a
 * socket that was replaced, or that arrive after a stop, are ignored by comparing against the
 * current socket. stopConnect cancels the timer, closes the socket with code 1000 and marks the
 * sender stopped, so a retry already scheduled does nothing.
 */
package com.alravo.core.utils

import android.content.Context
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * A WebSocket on OkHttp that reconnects after a failure or a close it did not ask for.
 */
object WsManager {

    interface Listener {
        fun onOpen(response: Response)

        fun onReconnect()

        fun onClosed(code: Int, reason: String)

        fun onFailure(t: Throwable)

        fun onMessage(text: String)

        fun onMessage(bytes: ByteString)
    }

    /**
     * state is -1 closed, 0 connecting, 1 open. The reconnect delay starts at reconnectInterval ms
     * and grows by reconnectFactor after each try, until a connection opens.
     */
    class WsSender(builder: Builder) {
        /**
         * build() throws a NullPointerException when no url was set.
         */
        private val wsUrl = builder.wsUrl!!
        private val needReconnect = builder.needReconnect
        private val reconnectInterval = builder.reconnectInterval
        private val reconnectFactor = builder.reconnectFactor
        /**
         * Without a client of its own, the sender uses the shared HttpClientBase client.
         */
        private val client = builder.client ?: HttpClientBase.instance.httpClient

        @Volatile
        var state = -1

        @Volatile
        private var listener: Listener? = null
        private var webSocket: WebSocket? = null
        /**
         * Kept as a double so fractional factors accumulate: with interval 1000 and factor 1.5,
         * the waits are 1000, 1500 and 2250 ms.
         */
        private var reconnectDelay = reconnectInterval.toDouble()
        /**
         * Created on the first retry as a daemon Timer and reused until stopConnect cancels it.
         */
        private var timer: Timer? = null

        /**
         * Starts true, so the sender stays idle until startConnect.
         */
        @Volatile
        private var stopped = true

        fun setListener(listener: Listener) {
            this.listener = listener
        }

        fun isWsConnected(): Boolean = state == 1

        /**
         * Returns false when no socket exists; otherwise it returns whatever OkHttp's send
         * returns.
         */
        fun send(text: String): Boolean = webSocket?.send(text) ?: false

        @Synchronized
        fun startConnect() {
            stopped = false
            connect()
        }

        @Synchronized
        fun stopConnect() {
            stopped = true
            timer?.cancel()
            timer = null
            // The socket reference is cleared right after the close, so its later callbacks fail
            // isCurrent and start no reconnect.
            webSocket?.close(1000, null)
            webSocket = null
            state = -1
        }

        /**
         * Not synchronized itself; both callers, startConnect and the timer task, already hold the
         * sender's lock.
         */
        private fun connect() {
            state = 0
            val request = Request.Builder().url(wsUrl).build()
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (!isCurrent(webSocket)) return
                    state = 1
                    // A successful open resets the backoff, so the next outage starts again from
                    // reconnectInterval.
                    reconnectDelay = reconnectInterval.toDouble()
                    listener?.onOpen(response)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (isCurrent(webSocket)) listener?.onMessage(text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (isCurrent(webSocket)) listener?.onMessage(bytes)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close with the same code; onClosed follows and decides
                    // whether to reconnect.
                    webSocket.close(code, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (!isCurrent(webSocket)) return
                    state = -1
                    listener?.onClosed(code, reason)
                    // A close started by the server also triggers a reconnect.
                    reconnect()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (!isCurrent(webSocket)) return
                    state = -1
                    listener?.onFailure(t)
                    reconnect()
                }
            })
        }

        @Synchronized
        private fun isCurrent(socket: WebSocket): Boolean = !stopped && socket === webSocket

        @Synchronized
        private fun reconnect() {
            // With needReconnect false, the Builder default, nothing retries.
            if (!needReconnect || stopped) return
            // The delay is read before it grows, so the first retry waits exactly
            // reconnectInterval.
            val delay = reconnectDelay.toLong()
            reconnectDelay *= reconnectFactor
            val t = timer ?: Timer(true).also { timer = it }
            t.schedule(object : TimerTask() {
                override fun run() {
                    synchronized(this@WsSender) {
                        // Checked again under the lock because stopConnect may have run after this
                        // task was scheduled.
                        if (stopped) return
                        // The listener hears onReconnect before the new socket is opened.
                        listener?.onReconnect()
                        connect()
                    }
                }
            }, delay)
        }

        /**
         * Settings of a WsSender, set as fields or through the chained calls.
         */
        class Builder(val context: Context) {
            var wsUrl: String? = null
            var needReconnect = false
            /**
             * With the default interval of 0, every retry runs at once, whatever the factor.
             */
            var reconnectInterval = 0
            /**
             * A factor of 1.0 keeps every retry delay equal to reconnectInterval.
             */
            var reconnectFactor = 1.0
            var client: OkHttpClient? = null

            /**
             * Each setter returns the builder, so the calls chain up to build().
             */
            fun url(url: String) = apply { wsUrl = url }

            fun autoReconnect(reconnect: Boolean) = apply { needReconnect = reconnect }

            fun reconnectInterval(millis: Int) = apply { reconnectInterval = millis }

            fun backoffFactor(factor: Double) = apply { reconnectFactor = factor }

            fun client(client: OkHttpClient) = apply { this.client = client }

            fun build() = WsSender(this)
        }
    }
}
