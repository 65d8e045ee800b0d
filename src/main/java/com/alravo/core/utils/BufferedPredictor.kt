/*
 * Keeps one shared estimate of buffered time left: callers add buffered milliseconds, and the
 * estimate is that total minus the time since the last reset, plus a 1500 ms margin.
 */
package com.alravo.core.utils

import com.orhanobut.logger.Logger

class BufferedPredictor private constructor() {
    private var startTime: Long = 0
    private var bufferMillis: Long = 0

    fun addBuffered(millis: Long) {
        bufferMillis += millis
    }

    fun reset() {
        Logger.i("BufferedPredictor reset")
        startTime = System.currentTimeMillis()
        bufferMillis = 0
    }

    /**
     * For example, 10000 ms added with 4000 ms elapsed returns 7500. Before the first reset
     * startTime is 0, so the first call resets and returns 0.
     */
    fun getRemainingTime(): Long {
        val elapsedTime = System.currentTimeMillis() - startTime
        val remaining = bufferMillis - elapsedTime
        if (remaining < 0) {
            reset()
            return 0
        }
        return remaining + 1500L
    }

    companion object : LazyValue<BufferedPredictor>() {
        override fun getCreator(): () -> BufferedPredictor = { BufferedPredictor() }
    }
}
