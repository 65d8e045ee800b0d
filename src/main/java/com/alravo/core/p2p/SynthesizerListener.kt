/*
 * Reports how a Synthesizer ended: the assembled segment with its traffic info, an error with the
 * segment when known, or an abort. DashPeerLoader implements it.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

interface SynthesizerListener {
    fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?)

    fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg)

    fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo)
}
