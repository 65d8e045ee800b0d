/*
 * Four threads started together each register one waiter for each of 20000 ids. The test thread
 * then delivers one SegmentBase per id, and all 80000 waiters must return that exact object.
 */
package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentWaiterTest {
    @Test
    fun everyWaiterRegisteredAtOnceGetsTheSegment() {
        // four loads of each segment register at the same moment
        val start = CountDownLatch(1)
        val threads = (1..4).map {
            val waiters = ArrayList<SegmentWaiter>()
            Thread {
                start.await()
                for (sn in 1..20000) waiters.add(SegmentWaiter.register("seg-$sn"))
            }.apply { start() } to waiters
        }
        start.countDown()
        // Each thread is joined before its list is read, so the list it filled is fully visible
        // here.
        val waiters = threads.flatMap { (thread, waiters) -> thread.join(); waiters }
        val segment = SegmentBase(1, "seg", 0, "http://origin/1.ts")
        for (sn in 1..20000) SegmentWaiter.deliver("seg-$sn", segment)
        // awaitSegment(0) runs after delivery, so each waiter must already hold its segment.
        assertEquals(80000, waiters.count { it.awaitSegment(0) === segment })
    }
}
