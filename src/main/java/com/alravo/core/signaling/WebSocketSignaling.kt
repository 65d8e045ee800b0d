/*
 * Carries signaling messages over a self-reconnecting WebSocket, falling back to HTTP long polling
 * while the socket fails. A failure other than SocketException opens a polling session; when the
 * WebSocket opens again polling is stopped, and sendMessage routes through whichever transport is
 * active, polling first. The outer listener sees one onOpen and one onClose across both transports
 * because the polling listener stays quiet while the socket is connected. Reads of wsManager.state
 * are made under its lock.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LogConfig
import com.alravo.core.tracking.P2pTracker
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.EngineExceptionEmitter
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ThrowableUtils
import com.alravo.core.utils.WsManager
import okhttp3.Response
import okio.ByteString
import java.net.SocketException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

class WebSocketSignaling(
    addr: String,
    heartbeatSeconds: Int,
    override val name: String,
) : Signaling {
    override var listener: SignalListener? = null
    private val polling: HttpPolling
    val wsManager: WsManager.WsSender
    private var exceptionReported = false
    override var normalClosed = false

    /**
     * Closed only when the socket state is -1 and no polling session is active; open when either
     * transport is up.
     */
    override val isClosed: Boolean
        get() {
            val wsClosed = synchronized(wsManager) { wsManager.state } == -1
            return wsClosed && !polling.active
        }

    override val isOpen: Boolean
        get() {
            if (polling.active) return true
            return synchronized(wsManager) { wsManager.state } == 1
        }

    override val isBackupConnected: Boolean
        get() {
            return false
        }

    init {
        if (LogConfig.isDebugEnabled())
        Logger.d("websocket $name addr：$addr")
        polling = HttpPolling(addr)

        // The reconnect base interval is a whole number of seconds from 15 to 59, e.g. random 0.5
        // gives 37.5, so 37000 ms, with backoffFactor 1.3 passed to WsManager.
        val randomFactor = 15.0 + 45.0 * Math.random()
        val clientBuilder = HttpClientBase.instance.httpClient.newBuilder()
        clientBuilder.pingInterval(heartbeatSeconds.toLong(), TimeUnit.SECONDS)
        clientBuilder.retryOnConnectionFailure(true)
        val client = clientBuilder.build()
        wsManager = WsManager.WsSender.Builder(P2pTracker.context!!)
            .url(addr).autoReconnect(true)
            .reconnectInterval(randomFactor.toInt() * 1000)
            .backoffFactor(1.3)
            .client(client)
            .build()
        wsManager.setListener(object : WsManager.Listener {
            override fun onOpen(response: Response) {
                Logger.i("$name signal connection opened")
                normalClosed = false
                // If polling already carried the session the listener has seen onOpen, so polling
                // is only stopped; otherwise this is the first open to report.
                if (polling.active) {
                    polling.stop()
                } else {
                    listener?.onOpen()
                }
            }

            override fun onReconnect() {
                Logger.w("$name signal reconnect")
            }

            override fun onClosed(code: Int, reason: String) {
                Logger.i("$name signal ws connection closed, code:$code, reason:$reason")
                // a 4xxx close code closes this signaling instead of reporting the close
                if (code >= 5000 || code < 4000) {
                    // For example 1000 is reported to the listener, while 4001 calls close(),
                    // which also stops polling and sets normalClosed.
                    listener?.onClose()
                } else {
                    close()
                }
            }

            override fun onFailure(t: Throwable) {
                Logger.w("$name signal ws connection failed, reason: ${t.message}")
                // Other failures start polling only if no session is active, via a hello POST
                // whose callback runs StartPollingAction on success.
                if (t is SocketException) return // ignore socket exception
                if (!polling.active) {
                    Logger.i("start polling")
                    polling.stopped = false
                    polling.listener = PollingSignalListener(this@WebSocketSignaling)
                    val action = StartPollingAction(polling)
                    val call = polling.client.newCall(polling.buildRequest(true, true, ""))
                    call.enqueue(PollingOpenCallback(polling, action))
                }
                // exceptionReported is never cleared, so at most one signal exception is emitted
                // per instance.
                if (!exceptionReported) {
                    val ex = EngineException(t)
                    EngineExceptionEmitter.Companion.getInstance().listener
                        ?.onSignalException(ex)
                    exceptionReported = true
                }
            }

            override fun onMessage(text: String) {
                try {
                    val msg = JsonUtils.parseJsonObject(text)
                    // Messages without an action are dropped; parse failures are logged and not
                    // passed on to WsManager.
                    val action = JsonUtils.getString(msg, "action") ?: return
                    if (action == "close") {
                        val reason = JsonUtils.getString(msg, "reason")
                        close()
                        Logger.w("server close signal $name reason $reason")
                        return
                    }

                    // ver messages are consumed here and not forwarded.
                    if (action == "ver") {
                        JsonUtils.getInt(msg, "ver")
                        return
                    }

                    listener?.onMessage(msg, name)
                } catch (e: Exception) {
                    Logger.e(ThrowableUtils.getStackTraceString(e))
                }
            }

            override fun onMessage(bytes: ByteString) {}
        })
    }

    fun sendMessage(msg: Map<String, Any>) {
        // While polling is active messages are batched through it; with neither transport up the
        // message is not sent.
        if (polling.active) {
            polling.pendingMessages.add(msg)
            if (!polling.sending) {
                polling.sendQueued()
            }
            return
        }
        if (wsManager.isWsConnected()) {
            val json = JsonUtils.toJson(msg)!!
            wsManager.send(json)
        }
    }

    override fun connect() {
        wsManager.startConnect()
    }

    override fun close() {
        // Returns early when both transports are already down, leaving normalClosed unchanged.
        if (isClosed) return
        wsManager.stopConnect()
        polling.stop()
        normalClosed = true
    }

    override fun destroy() {
        // listener is cleared first so the close below reaches no outer listener, and
        // polling.listener is cleared afterwards so later polling callbacks reach nothing.
        listener = null
        close()
        polling.stop()
        polling.listener = null
    }

    override fun reconnect() {
        // only start when the socket is neither connected (1) nor connecting (0)
        if (synchronized(wsManager) { wsManager.state } == 1 ||
            synchronized(wsManager) { wsManager.state } == 0
        ) return
        wsManager.startConnect()
    }

    override fun sendReject(
        remotePeerId: String,
        reason: String?,
        fatal: Boolean,
        signalType: String?
    ) {
        // LinkedHashMap keeps insertion order in the JSON. fatal and reason are included only when
        // set, and signalType is not sent.
        val msg: MutableMap<String, Any> = LinkedHashMap()
        msg["action"] = "reject"
        msg["to_peer_id"] = remotePeerId
        if (fatal) msg["fatal"] = true
        if (reason != null) msg["reason"] = reason
        sendMessage(msg)
    }

    override fun sendSignal(
        remotePeerId: String,
        data: JsonObject,
        signalType: String?
    ) {
        // The JSON keys come out in the order to_peer_id, action, data; signalType is not sent.
        val msg = LinkedHashMap<String, Any>()
        msg["to_peer_id"] = remotePeerId
        msg["action"] = "signal"
        msg["data"] = data
        sendMessage(msg)
    }
}
