/*
 * Keeps, for each level, the sn values added with the time they were added. requestsAt creates a
 * level's map on first use, so even isRequested or remove on an unseen level leaves an empty entry
 * behind.
 */
package com.alravo.core.hls

import java.util.concurrent.ConcurrentHashMap

/**
 * Segments that peers announce and this node does not hold yet, per level: sn to the time of the
 * announcement.
 */
class RequestTracker {
    private val levels = ConcurrentHashMap<Int, MutableMap<Long, Long>>()

    fun requestsAt(level: Int): MutableMap<Long, Long> = levels.getOrPut(level) { ConcurrentHashMap() }

    fun isRequested(sn: Long, level: Int): Boolean = requestsAt(level).containsKey(sn)

    fun add(sn: Long, level: Int) {
        // Adding an sn again only refreshes its time.
        requestsAt(level)[sn] = System.currentTimeMillis()
    }

    fun remove(sn: Long, level: Int) {
        requestsAt(level).remove(sn)
    }
}
