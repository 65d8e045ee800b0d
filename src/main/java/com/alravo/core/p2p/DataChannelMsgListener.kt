/*
 * Callbacks for the segment protocol: announcements, requests, pieces and their cancel, abort,
 * acknowledgement and not-found replies, plus loss, disconnect and download errors.
 * ChannelScheduler implements it, and addPeer makes the scheduler the message listener of every
 * channel that joins.
 */
package com.alravo.core.p2p

/**
 * Segment messages of a DataChannel, for the scheduler that loads and shares segments.
 */
interface DataChannelMsgListener {
    /**
     * reverse and complete tell how much of the segment the peer holds; DashPeerLoader maps them
     * to a SegmentState.
     */
    fun onDataChannelHave(peer: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean)

    fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, isParty: Boolean, reverse: Boolean)

    fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg)

    fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int)

    fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, level: Int, reason: String?)

    fun onDataChannelPieceAck(peer: DataChannel, segId: String?, sn: Long, level: Int, size: Int, speed: Int)

    fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int)

    fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int)

    fun onDataChannelDisconnect(peer: DataChannel)

    fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int)
}
