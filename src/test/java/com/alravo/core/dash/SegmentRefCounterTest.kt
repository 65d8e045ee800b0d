/*
 * Four threads, released together by a latch, each call acquire or then release 20000 times on one
 * id. A lost update would show as a count other than 80000, and releasing every count must remove
 * the key.
 */
package com.alravo.core.dash

import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SegmentRefCounterTest {
    private fun atOnce(action: () -> Unit) {
        val start = CountDownLatch(1)
        val threads = (1..4).map { Thread { start.await(); repeat(20000) { action() } }.apply { start() } }
        start.countDown()
        threads.forEach { it.join() }
    }

    @Test
    fun countsOfOneIdTakenAndGivenBackAtOnceAddUp() {
        val counter = SegmentRefCounter()
        atOnce { counter.acquire("seg") }
        assertEquals(80000, counter.refCounts["seg"])
        atOnce { counter.release("seg") }
        assertFalse(counter.refCounts.containsKey("seg"))
    }
}
