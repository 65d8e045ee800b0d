package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

interface SynthesizerListener {
    fun onSynthesizerError(p: DataChannelPieceMsg, segment: SegmentBase?)

    fun onSynthesizerAbort(p: DataChannelPieceMsg)

    fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo)
}
