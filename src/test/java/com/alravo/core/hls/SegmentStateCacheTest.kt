/*
 * Tests SegmentStateCache, which keeps a state and an optional id for each level and sequence
 * number. matchesSegment also compares ids, checkState tests one state, and isReady lets a
 * complete entry satisfy any state. Only complete entries reach a snapshot, and with pruning on
 * each put drops the entry twenty behind on every level.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentStateCacheTest {
    @Test
    fun statesMatchBySegmentIdAndState() {
        val cache = SegmentStateCache(false)
        cache.put(5, 1, "a", SegmentState.PARTIAL_FORWARD)
        // An entry stored with a null id matches any id, so "b" matches sn 6 but not sn 5, which
        // holds "a".
        cache.put(6, 1, null, SegmentState.COMPLETE)
        assertTrue(cache.matchesSegment(5, 1, "a", SegmentState.ANY))
        assertFalse(cache.matchesSegment(5, 1, "b", SegmentState.ANY))
        assertTrue(cache.matchesSegment(6, 1, "b", SegmentState.COMPLETE))
        assertFalse(cache.checkState(5, 1, SegmentState.COMPLETE))
        assertFalse(cache.checkState(5, 2))
        // a complete segment is ready whatever state is asked for; a partial one only for its own
        assertTrue(cache.isReady(6, 1, SegmentState.PARTIAL_REVERSE))
        assertFalse(cache.isReady(5, 1, SegmentState.PARTIAL_REVERSE))
    }

    @Test
    fun snapshotHoldsOnlyCompleteSegmentsAndRestoresThem() {
        // The snapshot's keys are only {0}. It leaves out the level -1 entry and the partial sn 4.
        val cache = SegmentStateCache(false, mutableMapOf(0 to arrayOf(1L, 2L), -1 to arrayOf(3L)))
        cache.put(4, 0, null, SegmentState.PARTIAL_REVERSE)
        val snapshot = cache.snapshot()
        assertEquals(setOf(0), snapshot.keys)
        assertArrayEquals(arrayOf(1L, 2L), snapshot[0]!!.sortedArray())
    }

    @Test
    fun pruningForgetsTheSegmentTwentyBehindOnEveryLevel() {
        val cache = SegmentStateCache(true)
        cache.put(10, 0, null, SegmentState.COMPLETE)
        cache.put(10, 1, null, SegmentState.COMPLETE)
        // 30 − 20 = 10, so this put removes sn 10 on level 0 and on level 1.
        cache.put(30, 0, null, SegmentState.COMPLETE)
        assertFalse(cache.checkState(10, 0))
        assertFalse(cache.checkState(10, 1))
        // going backwards nothing is twenty behind; the 61st entry clears the level
        for (sn in 200L downTo 141L) cache.put(sn, 2, null, SegmentState.COMPLETE)
        assertEquals(60, cache.getSegmentMap(2).size)
        // 140 is the 61st entry on level 2, and the whole level empties. Level 0 keeps sn 30.
        cache.put(140, 2, null, SegmentState.COMPLETE)
        assertEquals(0, cache.getSegmentMap(2).size)
        assertTrue(cache.checkState(30, 0))
    }
}
