/*
 * Copies each byte read from a response body into a growing buffer and hands it to a
 * ProgressListener in pieces of DataChannel.maxPieceSize as they fill. The buffer's mark and
 * chunkIndex both track the first byte not yet handed out. read emits at most one full piece per
 * call, and close emits the remaining tail as the last piece, then passes the buffer through
 * bodyComplete. Tracking needs a known length that fits an Int; otherwise reads pass through
 * untouched.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.DataChannel
import com.orhanobut.logger.Logger
import java.io.IOException
import okio.Buffer
import okio.ForwardingSource
import okio.Source
import java.nio.ByteBuffer

internal class ProgressSource(
    val responseBody: ProgressResponseBody,
    source: Source
) : ForwardingSource(source) {
    private val contentLength: Long = responseBody.responseBody.contentLength()
    /**
     * An unknown length (-1) or one above Int range becomes 0, which turns tracking off.
     */
    private val expectedLength: Int =
        if (contentLength in 0L..Int.MAX_VALUE.toLong()) contentLength.toInt() else 0
    private var byteBuffer = ByteBuffer.allocate(minOf(expectedLength, DataChannel.maxPieceSize))

    private var marked = false

    /**
     * Makes the tail emission and bodyComplete run once, even if close is called again.
     */
    @Volatile
    private var completed = false
    /**
     * Count of full pieces handed out; chunkIndex times maxPieceSize is the offset of the first
     * byte not yet sent.
     */
    private var chunkIndex = 0

    override fun close() {
        super.close()
        if (completed) {
            return
        }
        completed = true
        // With expectedLength of 2.5 pieces, read sends two full pieces and close sends the last
        // half with isLast true. With exactly 2 pieces, the second piece is already last and
        // nothing remains here. A leftover larger than one piece is only logged.
        if (byteBuffer.position() - (chunkIndex) * DataChannel.maxPieceSize > 0) {
            val size = byteBuffer.position() - (chunkIndex) * DataChannel.maxPieceSize
            if (size in 1..DataChannel.maxPieceSize) {
                val chunkArray = ByteArray(size)
                byteBuffer.reset()
                byteBuffer.get(chunkArray, 0, size)
                val output = ByteBuffer.wrap(chunkArray)
                responseBody.progressListener.update(output, true)
            } else {
                Logger.e("error in InputStreamWrapper, size is $size")
            }
        }

        // Passes the whole backing array, whose length is its capacity rather than the count of
        // bytes read; with tracking off, the array is empty.
        responseBody.progressListener.bodyComplete(
            byteBuffer.array(),
            responseBody.contentType().toString()
        )
    }

    override fun read(sink: Buffer, byteCount: Long): Long {
        if (byteCount == -1L) {
            responseBody.progressListener.onError("ProgressResponseBody byteCount is $byteCount")
            return 0L
        }
        val bytesRead = super.read(sink, byteCount)

        if (expectedLength == 0 || bytesRead == -1L) {
            return bytesRead
        }

        if (!marked) {
            marked = true
            byteBuffer.mark()
        }

        // Keeps position within expectedLength, which both ensureCapacity and the last-piece test
        // rely on.
        if (bytesRead > (expectedLength - byteBuffer.position()).toLong()) {
            val reason = "ProgressResponseBody body exceeds content length $contentLength"
            responseBody.progressListener.onError(reason)
            throw IOException(reason)
        }
        ensureCapacity(bytesRead.toInt())

        val temp = Buffer()
        // this read's bytes are the last ones in the sink, after whatever the caller held before
        sink.copyTo(temp, sink.size - bytesRead, bytesRead)
        val byteArray = temp.readByteArray()

        byteBuffer.put(byteArray, 0, bytesRead.toInt())

        // Hand out the buffered data to the listener in chunks of 64000 bytes
        if (byteBuffer.position() - (chunkIndex) * DataChannel.maxPieceSize >= DataChannel.maxPieceSize) {
            val chunkArray = ByteArray(DataChannel.maxPieceSize)
            val current = byteBuffer.position()

            // reset jumps to the first byte not yet sent, the piece is copied out, and the new
            // mark records where the next piece starts. The position is then restored so that
            // later puts append.
            byteBuffer.reset()
            byteBuffer.get(chunkArray, 0, DataChannel.maxPieceSize)
            byteBuffer.mark()
            val output = ByteBuffer.wrap(chunkArray)

            // True only when this piece ends exactly at expectedLength.
            responseBody.progressListener.update(output, byteBuffer.position() == expectedLength)

            byteBuffer.position(current)
            chunkIndex++
        }

        return bytesRead
    }

    private fun ensureCapacity(extra: Int) {
        val current = byteBuffer.position()
        val required = current + extra
        if (required <= byteBuffer.capacity()) {
            return
        }
        // With capacity P, expectedLength 3P, position P and 100 more bytes, the new capacity is
        // 2P.
        val doubled = minOf(byteBuffer.capacity().toLong() * 2, expectedLength.toLong()).toInt()
        val grown = ByteBuffer.allocate(maxOf(required, doubled))
        grown.put(byteBuffer.array(), 0, current)
        // A new buffer has no mark, so the mark is set again at the first byte not yet sent, where
        // the old mark stood.
        grown.position(chunkIndex * DataChannel.maxPieceSize)
        grown.mark()
        grown.position(current)
        byteBuffer = grown
    }
}
