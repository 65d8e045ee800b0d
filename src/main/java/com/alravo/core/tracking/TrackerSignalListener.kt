package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.signaling.SignalListener
import com.alravo.core.utils.getBoolean
import com.alravo.core.utils.getString

internal class TrackerSignalListener(private val tracker: P2pTracker) :
    SignalListener {
    override fun onOpen() {
        tracker.running = true
        P2pTracker.mainHandler.post { notifyServerConnected(tracker) }

        tracker.connectPeers()
    }

    override fun onClose() {
        P2pTracker.mainHandler.post { notifyServerDisconnected(tracker) }
    }

    override fun onMessage(data: JsonObject, cdnSeq: String?) {
        val action = data.getString("action")
        val originPeerId = data.getString("from_peer_id") ?: data.getString("from") ?: return
        if (action == "signal") {
            val signal = data.getAsJsonObject("data")
            tracker.onSignal(originPeerId, signal, null, cdnSeq)
        } else if (action == "reject") {
            val reason = data.getString("reason")
            val fatal = data.getBoolean("fatal")
            tracker.onSignalRejected(originPeerId, reason, fatal)
        }
    }


    private fun notifyServerConnected(tracker: P2pTracker) {
        tracker.statisticsListener?.onServerConnected(true)
    }

    private fun notifyServerDisconnected(tracker: P2pTracker) {
        tracker.statisticsListener?.onServerConnected(false)
    }
}
