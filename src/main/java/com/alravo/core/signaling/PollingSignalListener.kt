/*
 * Forwards polling events to the signaling's listener, splitting each polled array into single
 * messages tagged with the signaling name.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.orhanobut.logger.Logger
import com.alravo.core.utils.ThrowableUtils

class PollingSignalListener(private val signaling: WebSocketSignaling) :
    PollingListener {
    override fun onClose() {
        // While the WebSocket is connected the polling close is swallowed, so polling stopped from
        // WebSocketSignaling's onOpen reports nothing.
        if (signaling.wsManager.isWsConnected()) return
        signaling.listener?.onClose()
    }

    override fun onError(e: Exception?) {
        if (signaling.wsManager.isWsConnected()) return
        if (e != null) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
        }
        signaling.listener?.onClose()
    }

    override fun onMessage(msgs: JsonArray) {
        signaling.listener?.apply {
            msgs.forEach {
                val msg = it.asJsonObject
                onMessage(msg, signaling.name)
            }
        }
    }

    override fun onOpen(ver: Int) {
        Logger.i("http polling opened")
        signaling.listener?.onOpen()
    }
}
