/*
 * Handles the reply to the hello POST that opens a polling session, marking it active and starting
 * polling before the body is parsed.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PollingOpenCallback(
    private val polling: HttpPolling,
    private val onOpened: () -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        polling.stopped = true
        if (call.isCanceled()) return
        polling.listener?.onError(e)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // active is set first so poll failures retry and sendMessage routes through polling; a
        // body that is not a JSON object gives onError(null).
        polling.active = true
        onOpened.invoke()
        val body = response.body!!.string()
        val resp = GsonHelper.fromJson(body, JsonObject::class.java)
        if (resp == null) {
            polling.listener?.onError(null)
        } else {
            polling.listener?.onOpen(JsonUtils.getInt(resp, "ver"))
        }
    }

}
