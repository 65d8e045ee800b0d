/*
 * Records a state for each segment of a peer in a concurrent map, optionally seeding given ids as
 * COMPLETE. Queries check presence or an exact state, and putSegment can cap the map at 20
 * entries. getSegmentIds returns a snapshot of the ids capped by their total length.
 */
package com.alravo.core.dash

import com.alravo.core.segment.SegmentState
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

class SegmentStateTracker(@JvmField val evictOldest: Boolean, segIds: MutableSet<String>? = null) {

    @JvmField
    val segmentStates = ConcurrentHashMap<String, SegmentState>()

    init {
        if (segIds != null) {
            for (id in segIds) {
                segmentStates[id] = SegmentState.COMPLETE
            }
        }
    }

    fun hasSegment(segId: String, state: SegmentState = SegmentState.ANY): Boolean {
        return if (state == SegmentState.ANY)
            segmentStates.containsKey(segId)
        else
            segmentStates[segId] == state
    }

    /**
     * Unlike hasSegment, a COMPLETE segment matches any requested state, and a missing id never
     * matches.
     */
    fun matchesState(segId: String, state: SegmentState): Boolean {
        val st = segmentStates[segId]
        return st == SegmentState.COMPLETE || st == state
    }

    fun removeSegment(segId: String) {
        segmentStates.remove(segId)
    }

    fun putSegment(segId: String, state: SegmentState) {
        segmentStates[segId] = state
        if (evictOldest) {
            // keep at most 20 entries
            while (segmentStates.size > 20) {
                // The removed key is the first one the map's key enumeration yields, which follows
                // hash order rather than insertion order, so it can be the entry just put.
                val key = segmentStates.keys().nextElement()
                segmentStates.remove(key)
            }
        }
    }

    fun getSegmentIds(): Set<String> {
        val segmentIds = HashSet<String>()
        var len = 0
        val keys = segmentStates.keys()
        // stop once the collected ids exceed 60000 characters in total
        while (keys.hasMoreElements()) {
            val key = keys.nextElement()
            segmentIds.add(key)
            len += key.length
            // The id that crosses the limit is still included; with ids of 1000 characters,
            // collection stops after the 61st.
            if (len > 60000) {
                break
            }
        }
        return segmentIds
    }
}
