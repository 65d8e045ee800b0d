/*
 * Tracks, per index, which segment numbers are known and in what state, optionally with a segment
 * id, in concurrent maps that can be seeded from tracker data and snapshotted back as lists of
 * complete segments. put records states, matchesSegment, checkState and isReady query them, and
 * getSegmentMap underlies put and the queries, creating an index's map on first use.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

internal class SegmentStateCache(
    private val pruneOldSegments: Boolean,
    trackerStates: MutableMap<Int, Array<Long>>? = null,
) {

    private val states = ConcurrentHashMap<Int, MutableMap<Long, SegmentStateEntry>>()

    init {
        if (null != trackerStates) {
            for ((index, value) in trackerStates) {
                // Negative indexes are dropped; every seeded segment counts as complete with no
                // id.
                if (0 <= index) {
                    val segments = ConcurrentHashMap<Long, SegmentStateEntry>()
                    for (seg in value) {
                        segments[seg] = SegmentStateEntry(null, SegmentState.COMPLETE)
                    }
                    states[index] = segments
                }
            }
        }
    }

    fun snapshot(): MutableMap<Int, Array<Long>> {
        val stateMap = LinkedHashMap<Int, Array<Long>>()

        for ((key, segmentMap) in states) {
            val completedSegments = ArrayList<Long>()

            for ((seg, obj) in segmentMap) {
                if (obj.state == SegmentState.COMPLETE) {
                    completedSegments.add(seg)
                }
            }
            // An index with no complete segment still appears, with an empty array.
            stateMap[key] = completedSegments.toTypedArray()
        }
        return stateMap
    }

    /**
     * Even a read creates and keeps an empty map for an unknown index.
     */
    fun getSegmentMap(index: Int): MutableMap<Long, SegmentStateEntry> {
        var segmentMap = states[index]
        if (segmentMap == null) {
            segmentMap = ConcurrentHashMap()
            // a map another thread put first is kept, with what it holds
            segmentMap = states.putIfAbsent(index, segmentMap) ?: segmentMap
        }
        return segmentMap
    }

    fun checkState(seg: Long, index: Int, state: SegmentState = SegmentState.ANY): Boolean {
        return matchesSegment(seg, index, null, state)
    }

    fun put(seg: Long, index: Int, id: String?, state: SegmentState) {
        val segmentMap = getSegmentMap(index)
        segmentMap[seg] = SegmentStateEntry(id, state)

        if (pruneOldSegments) {
            // forget the segment SEG_QUANTITY behind and reset maps that have grown too large
            val oldSeg = seg - SEG_QUANTITY
            // With SEG_QUANTITY 20, putting segment 25 removes segment 5 from every index's map
            // and clears any map over 60 entries; segments 20 and below prune nothing.
            if (0 < oldSeg) {
                for ((_, value) in states) {
                    value.remove(oldSeg)
                    if (value.size > SEG_QUANTITY * 3) {
                        value.clear()
                    }
                }
            }
        }
    }

    fun matchesSegment(seg: Long, index: Int, id: String?, state: SegmentState): Boolean {
        val segmentMap = getSegmentMap(index)
        val obj = segmentMap[seg] ?: return false

        // Ids are compared only when both sides have one, so a null on either side matches.
        if (null != id && null != obj.segId) {
            if (obj.segId != id) {
                return false
            }
        }
        if (state == SegmentState.ANY) {
            return true
        }
        return (obj.state === state)
    }

    fun isReady(seg: Long, index: Int, state: SegmentState): Boolean {
        val segmentMap = getSegmentMap(index)
        val obj = segmentMap[seg] ?: return false

        // COMPLETE satisfies any requested state.
        return (obj.state === SegmentState.COMPLETE || (obj.state === state))
    }

    companion object {
        private const val SEG_QUANTITY: Long = 20L
    }
}
