/*
 * Drives a Synthesizer by hand. A piece message announces the segment, raw pieces arrive through
 * receivePieceData, and a listener added afterwards is handed the pieces already held. The
 * listener passed in ignores every outcome, so the tests look only at what is handed out and at
 * destruction by DestroyerCache.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SynthesizerTest {
    private val config = P2pConfig("http://localhost")

    private fun synthesizer() = Synthesizer(SpeedStats(), config, 0, 0, "0", false, object : SynthesizerListener {
        override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) {}
        override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {}
        override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {}
    }, null)

    // what a peer that asks for the segment in that direction is handed at once
    private fun Synthesizer.snapshot(reverse: Boolean): List<ByteBuffer> {
        // pieces is returned right after addStreamListener, so this relies on onInitialBufferArray
        // running during that call.
        var pieces = emptyList<ByteBuffer>()
        addStreamListener(reverse, object : StreamListener {
            override val peerId = "c"
            override fun onAbort(reason: String) {}
            override fun onData(data: ByteBuffer, isLast: Boolean) {}
            override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
                pieces = bufArr
            }
        })
        return pieces
    }

    @Test
    fun aSegmentLoadedFromTheBackIsHandedOnInEachDirectionsOrder() {
        val pieces = PieceSplitter.splitBuffer(ByteArray(128000) { it.toByte() })
        val syn = synthesizer()
        val peer = DataChannel("a", "b", false, config, null, false, "channel-1", null, null)
        // The message announces 128000 bytes in 2 pieces, loaded from the back.
        syn.handlePiece(peer, DataChannelPieceMsg(0, "0", 0, 128000, 2, true))
        // Piece numbers start at 1 from the front, so pieces[1] is number 2 and arrives first.
        syn.receivePieceData(true, 2, pieces[1], true)
        syn.receivePieceData(true, 1, pieces[0], true)
        assertEquals(pieces, syn.snapshot(false))
        // A forward listener gets [p0, p1] and a reverse one gets [p1, p0], whatever the arrival
        // order.
        assertEquals(pieces.reversed(), syn.snapshot(true))
        peer.cleanup()
    }

    @Test
    fun aSynthesizerReplacedInTheCacheIsDestroyed() {
        val cache = DestroyerCache<Synthesizer>()
        val first = synthesizer()
        cache["0-0"] = first
        // Storing a new value under an existing key destroys the value it replaces.
        cache["0-0"] = synthesizer()
        assertTrue(first.destroyed)
    }
}
