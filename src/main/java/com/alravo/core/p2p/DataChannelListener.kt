/*
 * Callbacks through which a DataChannel reports its lifecycle and signaling traffic to its owner:
 * opening, closing or failing with a flag for whether the peer was blacklisted, timing out,
 * relayed signal data, metadata, and requests for peer lists with their replies.
 */
package com.alravo.core.p2p

import com.alravo.core.tracking.PeerInfo
import com.google.gson.JsonObject

/**
 * Connection events of a DataChannel, for its owner (the tracker).
 */
interface DataChannelListener {
    fun onDataChannelOpen(peer: DataChannel)

    fun onDataChannelClose(peer: DataChannel, blacklisted: Boolean)

    fun onDataChannelFail(peer: DataChannel, blacklisted: Boolean)

    fun onDataChannelTimeout(peer: DataChannel)

    fun onDataChannelSignal(peer: DataChannel, data: JsonObject)

    fun onDataChannelMetaData(peer: DataChannel, fields: JsonObject)

    fun onDataChannelGetPeers(peer: DataChannel)

    fun onDataChannelPeers(peer: DataChannel, peers: List<PeerInfo>)

    fun onDataChannelPeerSignal(
        peer: DataChannel, action: String, toPeerId: String, fromPeerId: String,
        data: JsonObject?, reason: String?, fatal: Boolean
    )
}
