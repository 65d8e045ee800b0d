/*
 * StreamListener receives a segment piece by piece. StreamListenerAdder, which SegmentBuffer
 * implements, registers one listener per direction and removes it by peer id.
 */
package com.alravo.core.p2p

import java.nio.ByteBuffer

/**
 * A peer that takes a segment's 64000-byte pieces while they are still being loaded.
 */
interface StreamListener {
    val peerId: String

    fun onAbort(reason: String)

    fun onData(data: ByteBuffer, isLast: Boolean)

    /**
     * Receives the pieces that existed before registration; onData then carries the ones that
     * follow.
     */
    fun onInitialBufferArray(bufArr: List<ByteBuffer>)
}

interface StreamListenerAdder {
    fun addStreamListener(reverse: Boolean, handler: StreamListener)

    fun removeStreamListener(peerId: String)
}
