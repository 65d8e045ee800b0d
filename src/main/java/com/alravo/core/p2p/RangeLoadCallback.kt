/*
 * Handles the HTTP reply to a range request that fills the missing pieces of a segment held by a
 * Synthesizer. A header length that differs from expectedSize reports an error to the
 * synthesizer's listener. A body updates the shared speed average, is split into pieces, and each
 * piece is written into an empty slot after lastIndexRef. Finally the synthesizer's rangeCall is
 * cleared.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.segment.SegmentBase
import kotlin.jvm.internal.Ref

internal class RangeLoadCallback(
    private val synthesizer: Synthesizer,
    private val segment: SegmentBase,
    private val expectedSize: Int,
    private val requestStartTime: Long,
    private val rangeHeader: String,
    private val sequence: Long,
    private val lastIndexRef: Ref.IntRef
) : LoaderCallback {
    override fun onFailure(segId: String, code: Int, reuse: Boolean) {
        if (synthesizer.destroyed) return
        synthesizer.listener.onSynthesizerError(synthesizer.pieceMsg, segment)
    }

    override fun onHeader(contentType: String, length: Long) {
        if (synthesizer.destroyed) return
        if (length.toInt() != expectedSize) {
            Logger.e("onBodyStart total $length != expectedSize $expectedSize")
            synthesizer.listener.onSynthesizerError(synthesizer.pieceMsg, segment)
        }
    }

    override fun onResponse(httpPayload: ByteArray, contentType: String) {
        if (synthesizer.destroyed) return

        val respTime = System.currentTimeMillis() - requestStartTime
        // Guard against a zero elapsed time for very fast responses
        val avg = httpPayload.size / respTime.toInt().coerceAtLeast(1)
        // Weighted blend: an old 100 and a new 200 give 100*0.4 + 200*0.6 = 160.
        synthesizer.speedStats.averageSpeed = (synthesizer.speedStats.averageSpeed * 0.4 + avg * 0.6).toInt()

        // A range request answered with the whole segment restarts filling from the first piece
        if (httpPayload.size == synthesizer.pieceMsg.dataSize && rangeHeader != "bytes=0-") {
            Logger.w("syn range request $sequence resp whole ts, range $rangeHeader")
            // With -1 here, the fill loop below starts at slot 0.
            lastIndexRef.element = -1
        }

        val splitBuffer = PieceSplitter.splitBuffer(httpPayload)

        // Slot i holds piece i+1, so receivePieceData gets index + 1, and filled slots are skipped
        // but still advance the index.
        var index = lastIndexRef.element + 1
        for (i in 0 until splitBuffer.size) {
            if (synthesizer.destroyed) {
                break
            }
            // Pieces past the end of bufArr are dropped.
            if (index > synthesizer.bufArr.size - 1) {
                Logger.e("fromIndex > bufArr size")
                break
            }
            if (synthesizer.bufArr[index] == null) {
                synthesizer.receivePieceData(false, index + 1, splitBuffer[i], false)
            } else {
                Logger.w("loadRemainBufferByHttp already has $index")
            }
            index++
        }
        synthesizer.rangeCall = null
    }
}
