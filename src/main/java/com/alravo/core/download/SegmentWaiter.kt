package com.alravo.core.download

import com.alravo.core.segment.SegmentBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

internal class SegmentWaiter {
    private val lock: Lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var segment: SegmentBase? = null

    fun awaitSegment(timeout: Long): SegmentBase? {
        lock.lock()
        try {
            // a segment delivered before the wait began is returned at once; an early wake waits on
            var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)
            while (segment == null && nanos > 0) nanos = condition.awaitNanos(nanos)
        } finally {
            lock.unlock()
        }
        return segment
    }

    companion object WaiterRegistry {
        private val waiters = ConcurrentHashMap<String, MutableList<SegmentWaiter>>()

        // register and deliver hold the registry's lock, so no list is replaced and none gains a
        // waiter after deliver took it
        @Synchronized
        fun register(key: String): SegmentWaiter {
            val waiter = SegmentWaiter()
            if (!waiters.containsKey(key)) {
                waiters[key] = ArrayList()
            }
            waiters[key]!!.add(waiter)
            return waiter
        }

        // Hands the segment to every waiter registered under the key and wakes them up
        @Synchronized
        fun deliver(key: String, segment: SegmentBase) {
            val list = waiters.remove(key)
            if (null != list) {
                for (waiter in list) {
                    waiter.lock.lock()
                    try {
                        waiter.segment = segment
                        waiter.condition.signalAll()
                    } finally {
                        waiter.lock.unlock()
                    }
                }
            }
        }
    }
}
