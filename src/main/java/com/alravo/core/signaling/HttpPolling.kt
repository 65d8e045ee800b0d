/*
 * Provides an HTTP fallback for the signaling WebSocket: the ws/wss address becomes http/https,
 * poll() keeps one GET outstanding, and sendQueued() POSTs queued messages as a single JSON array.
 * The flags are shared with the callbacks and WebSocketSignaling: active marks an opened session,
 * stopped makes poll() return without requesting, and sending marks a batch in flight. A hello
 * POST made elsewhere opens the session, and its callback starts the poll loop; stop() ends it.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

class HttpPolling(addr: String) {

    @Volatile
    var active = false

    @Volatile
    var stopped = false

    var retryCount = 0

    @Volatile
    var sending = false

    val pendingMessages = ConcurrentLinkedQueue<Map<String, Any>>()

    private val httpAddr = mutableListOf<String>().apply {
        if (addr.startsWith("wss")) {
            add(addr.replaceFirst("wss", "https"))
        } else {
            add(addr.replaceFirst(Regex("^ws"), "http"))
        }
    }[0]

    val client: OkHttpClient

    var listener: PollingListener? = null

    var call: Call? = null

    init {
        val builder = HttpClientBase.instance.httpClient.newBuilder()
        // A zero timeout means none in OkHttp, so a long poll can stay open until the server
        // answers.
        builder.callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
        client = builder.build()
    }


    fun stop() {
        // Repeat calls do nothing; stopped is set before the cancel so a response arriving
        // meanwhile does not schedule another poll.
        if (active) {
            stopped = true
            active = false
            call?.cancel()
            listener?.onClose()
        }
    }

    fun sendQueued() {
        val array = JsonArray()
        // each message is taken off the queue as it joins the batch, so one queued meanwhile waits
        for (m in generateSequence { pendingMessages.poll() }) {
            array.add(GsonHelper.gson.toJsonTree(m))
        }
        sending = true
        val json = JsonUtils.toJson(array)!!
        client.newCall(buildRequest(false, true, json))
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    sending = false
                    if (call.isCanceled()) return
                    listener?.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                    sending = false
                    // Messages queued while this batch was in flight go out as the next batch.
                    if (pendingMessages.isNotEmpty()) sendQueued()
                }
            })
    }

    fun buildRequest(hello: Boolean, post: Boolean, json: String): Request {
        val url = if (hello) {
            "$httpAddr&hello"
        } else {
            httpAddr
        }
        val reqBuilder = Request.Builder().url(url)
        if (post) {
            val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
            reqBuilder.post(body)
        }
        return reqBuilder.build()
    }

    companion object {
        fun poll(polling: HttpPolling) {
            if (polling.stopped) return
            val req = polling.buildRequest(false, false, "")
            val call = polling.client.newCall(req)
            call.enqueue(PollingMessageCallback(polling))
            // Kept so stop() cancels the newest outstanding poll.
            polling.call = call
        }
    }
}
