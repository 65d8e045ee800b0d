/*
 * Runs two WebSocketSignaling connections at once and presents them as one Signaling. Lifecycle
 * calls go to both, the state flags combine the two, and each outgoing message picks a single
 * connection through route. The whole counts as open when either connection is open and as closed
 * only when both are.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject

/**
 * Main and backup signaling side by side. A message goes out on the route its peer uses
 * (signalType is "main" or "backup"), or on the other one while that route is down.
 */
class DualSignaling(mainUrl: String, backupUrl: String) : Signaling {
    private val main = WebSocketSignaling(mainUrl, 270, "main")
    private val backup = WebSocketSignaling(backupUrl, 270, "backup")
    override val name = "dual"

    /**
     * Reads from main only; the setter keeps both connections on the same listener.
     */
    override var listener: SignalListener?
        get() = main.listener
        set(value) {
            main.listener = value
            backup.listener = value
        }

    /**
     * True only when both connections were closed normally.
     */
    override var normalClosed: Boolean
        get() = main.normalClosed && backup.normalClosed
        set(value) {
            main.normalClosed = value
            backup.normalClosed = value
        }

    override val isClosed: Boolean
        get() = main.isClosed && backup.isClosed

    override val isOpen: Boolean
        get() = main.isOpen || backup.isOpen

    override val isBackupConnected: Boolean
        get() = backup.isOpen

    override fun connect() {
        main.connect()
        backup.connect()
    }

    override fun close() {
        main.close()
        backup.close()
    }

    override fun destroy() {
        main.destroy()
        backup.destroy()
    }

    override fun reconnect() {
        main.reconnect()
        backup.reconnect()
    }

    private fun route(signalType: String?): WebSocketSignaling {
        val preferred = if (signalType == "backup") backup else main
        // A "backup" message goes to backup while it is open and to main otherwise; any other
        // signalType prefers main. When both are down, the non-preferred one is returned anyway.
        return if (preferred.isOpen) preferred else if (preferred === main) backup else main
    }

    override fun sendReject(remotePeerId: String, reason: String?, fatal: Boolean, signalType: String?) {
        route(signalType).sendReject(remotePeerId, reason, fatal, signalType)
    }

    override fun sendSignal(remotePeerId: String, data: JsonObject, signalType: String?) {
        route(signalType).sendSignal(remotePeerId, data, signalType)
    }
}
