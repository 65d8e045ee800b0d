/*
 * Callbacks from the transport beneath a DataChannel: binary and JSON messages, signaling data to
 * relay, and the open, close, fail and disconnect transitions.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import java.nio.ByteBuffer

/**
 * Events of a PeerChannel, for the DataChannel that speaks the peer protocol over it.
 */
interface PeerChannelListener {
    fun didReceiveBinaryMessage(data: ByteBuffer)

    fun didReceiveJSONMessage(json: JsonObject)

    fun onSignal(json: JsonObject)

    fun peerChannelDidOpen()

    fun peerChannelDidClose()

    fun peerChannelDidFail()

    fun peerChannelDidDisconnect()
}
