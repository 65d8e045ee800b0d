/*
 * Selects the channels whose tracker reports the given segment in the given state, keeping input
 * order.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.segment.SegmentState

fun filterPeersBySegment(peers: List<DataChannel>, state: SegmentState, segId: String): List<DataChannel> {
    val out = mutableListOf<DataChannel>()
    for (ch in peers) {
        // Every element must be a DashDataChannel; any other type throws ClassCastException.
        val dash = ch as DashDataChannel
        if (dash.tracker?.hasSegment(segId, state) == true) {
            out.add(ch)
        }
    }
    return out
}
