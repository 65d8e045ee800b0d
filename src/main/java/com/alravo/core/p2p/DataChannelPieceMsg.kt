package com.alravo.core.p2p

/**
 * Piece header; SN and level must match the synthesizer before its chunks are accepted.
 */
data class DataChannelPieceMsg(
    val sn: Long,
    val segId: String,
    val level: Int,
    val dataSize: Int,
    val attachments: Int,
    val reverse: Boolean
)
