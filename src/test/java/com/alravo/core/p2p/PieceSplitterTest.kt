/*
 * Checks that splitBuffer cuts a byte array into 64000-byte ByteBuffers plus a shorter tail, and
 * that reading them in order gives the input back.
 */
package com.alravo.core.p2p

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PieceSplitterTest {
    @Test
    fun cutsIntoFullPiecesAndAShorterTail() {
        val data = ByteArray(150000) { it.toByte() }
        val pieces = PieceSplitter.splitBuffer(data)
        // 150000 = 2 × 64000 + 22000.
        assertEquals(listOf(64000, 64000, 22000), pieces.map { it.remaining() })
        val joined = pieces.flatMap { piece -> ByteArray(piece.remaining()).also { piece.get(it) }.toList() }
        assertArrayEquals(data, joined.toByteArray())
    }

    @Test
    fun exactMultiplesHaveNoTailAndNothingGivesNoPieces() {
        assertEquals(listOf(64000, 64000), PieceSplitter.splitBuffer(ByteArray(128000)).map { it.remaining() })
        // An empty array gives no pieces, not one empty piece.
        assertEquals(0, PieceSplitter.splitBuffer(ByteArray(0)).size)
    }
}
