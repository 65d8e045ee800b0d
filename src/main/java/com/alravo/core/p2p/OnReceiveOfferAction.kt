package com.alravo.core.p2p

open class OnReceiveOfferAction(private val channel: PeerChannel, private val sdpDescription: String?) : () -> Unit  {
    override fun invoke() {
        // Replaces any existing connection, closed first, and sets it to null if the offer cannot
        // be applied.
        channel.peerConnection?.close()
        channel.peerConnection = channel.createPeerConnection(initiator = false, offerDescription = sdpDescription)
    }
}
