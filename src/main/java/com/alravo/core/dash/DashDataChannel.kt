/*
 * A data channel that records, through an optional SegmentStateTracker, which segments the remote
 * peer holds.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.segment.SegmentState

class DashDataChannel(
    peerId: String,
    remotePeerId: String,
    initiator: Boolean,
    config: P2pConfig,
    listener: DataChannelListener?,
    live: Boolean,
    channel: String,
    intermediator: String?,
    pool: PeerChannelPool?
) : DataChannel(
    peerId, remotePeerId, initiator, config, listener, live, channel, intermediator, pool
) {

    /**
     * While null, hasSegment reports false and releaseSegment does nothing.
     */
    @JvmField
    var tracker: SegmentStateTracker? = null

    fun releaseSegment(segId: String) {
        tracker?.removeSegment(segId)
    }

    /**
     * With the default ANY, any recorded state counts as held; otherwise the recorded state must
     * match exactly.
     */
    fun hasSegment(segId: String, state: SegmentState = SegmentState.ANY): Boolean {
        return tracker?.hasSegment(segId, state) ?: false
    }
}
