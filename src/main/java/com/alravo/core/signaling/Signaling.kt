/*
 * Signaling is the connection interface that DualSignaling implements. SignalListener receives its
 * open, close and message events. PollingListener is a separate callback set that gets a version
 * number on open and messages delivered together in a JsonArray.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A connection to a signaling server, which relays offers, answers and candidates between peers.
 */
interface Signaling {
    val name: String
    var listener: SignalListener?
    var normalClosed: Boolean
    val isClosed: Boolean
    val isOpen: Boolean
    /**
     * In DualSignaling, whether the backup connection is open.
     */
    val isBackupConnected: Boolean

    fun connect()

    fun close()

    fun destroy()

    fun reconnect()

    fun sendReject(remotePeerId: String, reason: String?, fatal: Boolean, signalType: String?)

    fun sendSignal(remotePeerId: String, data: JsonObject, signalType: String?)
}

interface SignalListener {
    fun onOpen()

    fun onClose()

    // signalType names the signaling that brought the message: main or backup
    fun onMessage(data: JsonObject, signalType: String?)
}

interface PollingListener {
    fun onOpen(ver: Int)

    fun onClose()

    fun onError(e: Exception?)

    fun onMessage(msgs: JsonArray)
}
