/*
 * Extends the peer data channel with an optional per-peer record of segment states, through which
 * segments can be dropped or checked by sequence number and index.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.segment.SegmentState

internal class HlsDataChannel(
    peerId: String, remotePeerId: String,
    initiator: Boolean, config: P2pConfig, listener: DataChannelListener?,
    live: Boolean, channel: String, intermediator: String?,
    channelPool: PeerChannelPool?
) : DataChannel(
    peerId, remotePeerId, initiator, config, listener,
    live, channel, intermediator, channelPool
) {
    /**
     * Until a cache is assigned, removeSegment does nothing and checkState answers false.
     */
    var stateCache: SegmentStateCache? = null

    fun removeSegment(seg: Long, index: Int) {
        val ch = stateCache ?: return
        ch.getSegmentMap(index).remove(seg)
    }

    /**
     * With the default ANY, any recorded state counts.
     */
    fun checkState(
        seg: Long, index: Int,
        state: SegmentState = SegmentState.ANY
    ): Boolean {
        val ch = stateCache ?: return false
        return ch.checkState(seg, index, state)
    }
}
