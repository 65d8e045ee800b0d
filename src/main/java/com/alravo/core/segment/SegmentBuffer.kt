/*
 * Collects the chunks of an HTTP body that is still arriving and hands them to peers who ask for
 * it meanwhile. A new listener gets copies of the chunks so far and, while the body is incomplete,
 * stays registered for later ones. destroy aborts every registered listener and drops the chunks.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.StreamListenerAdder
import com.alravo.core.p2p.Synthesizer
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chunks of a segment that HTTP is still streaming, for peers that ask for it meanwhile.
 */
class SegmentBuffer(sn: Long, level: Int, segId: String, size: Int) : StreamListenerAdder {
    @Volatile
    var complete = false
    val buffers: MutableList<ByteBuffer> = CopyOnWriteArrayList()
    val listeners: MutableList<StreamListener> = CopyOnWriteArrayList()
    /**
     * The piece count rounds up: with 64000-byte pieces, 130000 bytes gives (130000 + 63999) /
     * 64000 = 3.
     */
    val pieceMsg = DataChannelPieceMsg(sn, segId, level, size, (size + DataChannel.maxPieceSize - 1) / DataChannel.maxPieceSize, false)

    /**
     * The listener gets the chunks so far, and the rest as they come unless the body is complete.
     */
    override fun addStreamListener(reverse: Boolean, handler: StreamListener) {
        val bufArr = ArrayList<ByteBuffer>()
        // The snapshot and the registration happen together under the listeners lock.
        synchronized(listeners) {
            for (buffer in buffers) {
                // duplicate shares the bytes but gives each listener its own position, so reading
                // one copy leaves the stored chunk untouched.
                bufArr.add(buffer.duplicate())
            }
            if (!complete) {
                listeners.add(handler)
            }
        }
        // Called outside the lock, so a slow listener does not hold up other registrations.
        handler.onInitialBufferArray(bufArr)
    }

    override fun removeStreamListener(peerId: String) {
        Synthesizer.removeListenerByPeer(peerId, listeners)
    }

    fun destroy() {
        for (listener in listeners) {
            listener.onAbort("http stream failed")
        }
        listeners.clear()
        buffers.clear()
    }
}
