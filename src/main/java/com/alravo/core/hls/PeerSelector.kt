/*
 * Picks, from the connected peers, those whose segment state cache reports the given segment in
 * the given state.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.segment.SegmentState

internal object PeerSelector {

    fun filterPeers(
        peers: List<DataChannel>, state: SegmentState,
        seg: Long, index: Int, segId: String
    ): MutableList<DataChannel> {
        val peerList = mutableListOf<DataChannel>()
        for (peer in peers) {
            // Every peer must be an HlsDataChannel or the cast throws; peers without a cache are
            // skipped.
            val cache = (peer as HlsDataChannel).stateCache
            if (null != cache) {
                if (cache.matchesSegment(seg, index, segId, state)) {
                    peerList.add(peer)
                }
            }
        }
        return peerList
    }
}
