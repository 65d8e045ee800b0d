/*
 * Cuts a byte array into read-ready ByteBuffers of DataChannel.maxPieceSize bytes each, plus one
 * shorter buffer for any remainder.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

object  PieceSplitter {
    val mainHandler = Handler(Looper.getMainLooper())
    fun splitBuffer(buffer: ByteArray): List<ByteBuffer> {
        val bufferSize = DataChannel.maxPieceSize
        val totalSize: Int = buffer.size
        val bufferList = mutableListOf<ByteBuffer>()
        var offset = 0;
        // With a piece size of 1000, a 2500-byte array gives two full buffers and one of 500; an
        // empty array gives an empty list.
        val fullBufferCount: Int = totalSize / bufferSize
        val remainder: Int = totalSize % bufferSize
        for (i in 0 until fullBufferCount) {
            val fullBuffer = ByteBuffer.allocate(bufferSize)
            fullBuffer.put(buffer, offset, bufferSize)
            // flip resets the position to 0, so each buffer's remaining() equals its length.
            fullBuffer.flip()
            bufferList.add(fullBuffer)
            offset += bufferSize
        }
        if (remainder > 0) {
            val remainderBuffer = ByteBuffer.allocate(remainder)
            remainderBuffer.put(buffer,offset, remainder);
            remainderBuffer.flip()
            bufferList.add(remainderBuffer)
        }
        return bufferList
    }
}
