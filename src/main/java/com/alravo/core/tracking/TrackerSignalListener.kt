/*
 * Relays signaling-channel events to a P2pTracker. Opening marks the tracker running, reports the
 * connection and starts connecting peers, and closing reports the disconnection. Each message is
 * routed by its action field to onSignal or onSignalRejected.
 */
package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.signaling.SignalListener
import com.alravo.core.utils.asBoolean
import com.alravo.core.utils.asString

internal class TrackerSignalListener(private val tracker: P2pTracker) :
    SignalListener {
    override fun onOpen() {
        tracker.running = true
        // Statistics callbacks are posted to mainHandler so statisticsListener is called on that
        // handler's thread, not the signaling thread.
        P2pTracker.mainHandler.post { notifyServerConnected(tracker) }

        tracker.connectPeers(tracker)
    }

    override fun onClose() {
        P2pTracker.mainHandler.post { notifyServerDisconnected(tracker) }
    }

    override fun onMessage(data: JsonObject, signalType: String?) {
        val action = data.asString("action")
        // The sender id comes from from_peer_id, falling back to from, and a message with neither
        // is dropped. Actions other than signal and reject are ignored.
        val originPeerId = data.asString("from_peer_id") ?: data.asString("from") ?: return
        if (action == "signal") {
            val signal = data.getAsJsonObject("data")
            tracker.onSignal(originPeerId, signal, null, signalType)
        } else if (action == "reject") {
            val reason = data.asString("reason")
            val fatal = data.asBoolean("fatal")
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
