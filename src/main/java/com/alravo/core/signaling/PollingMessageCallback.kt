/*
 * Drives the long-poll loop: each response starts the next poll before its body is read, and
 * failures retry up to a limit.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.utils.GsonHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class PollingMessageCallback(private val polling: HttpPolling) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (call.isCanceled()) return
        if (!polling.active) {
            return
        }
        // retryCount runs 0 to 3 here, so four consecutive failures retry and the fifth
        // deactivates polling and reports the error; any response resets it.
        if (polling.retryCount <= 3) {
            polling.retryCount++
            HttpPolling.poll(polling)
        } else {
            polling.active = false
            polling.listener?.onError(e)
        }
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        polling.retryCount = 0
        HttpPolling.poll(polling)
        response.body?.apply {
            val bodyStr = string()
            val root = GsonHelper.fromJson(bodyStr, JsonArray::class.java)
            if (root != null) {
                polling.listener?.onMessage(root)
            }
        }
    }
}
