/*
 * Counts references per segment id: acquire increments, release decrements and drops the entry at
 * zero, and discard removes it whatever the count.
 */
package com.alravo.core.dash

import java.util.concurrent.ConcurrentHashMap

class SegmentRefCounter {
    @JvmField
    val refCounts: MutableMap<String, Int> = ConcurrentHashMap<String, Int>()

    @Synchronized
    fun release(segId: String) {
        // Releasing an unknown id is ignored; a count of 2 becomes 1, and a count of 1 removes the
        // key.
        if (refCounts.containsKey(segId)) {
            val count = refCounts[segId]!!
            if (count == 1) refCounts.remove(segId)
            else refCounts[segId] = count - 1
        }
    }

    // check, read and write of a count go together under the counter's lock
    @Synchronized
    fun acquire(segId: String) {
        if (!refCounts.containsKey(segId)) {
            refCounts[segId] = 1
        } else {
            val rc = refCounts[segId]!!
            refCounts[segId] = rc + 1
        }
    }

    @Synchronized
    fun discard(segId: String) {
        refCounts.remove(segId)
    }
}
