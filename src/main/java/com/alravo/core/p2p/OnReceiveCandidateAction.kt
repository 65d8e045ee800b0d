/*
 * Adds a received remote ICE candidate to the connection while the data channel is not yet open.
 * If an offer is still pending locally or adding fails, the candidate goes into pendingCandidates
 * for OnReceiveAnswerAction to replay. With no connection, or once connected, the candidate is
 * discarded.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.utils.ThrowableUtils

open class OnReceiveCandidateAction(
    private val channel: PeerChannel,
    private val candidateMessage: String,
    private val sdpMid: String,
    private val sdpMLineIndex: Int
) : () -> Unit {
    override fun invoke() {
        if (channel.peerConnection != null && !channel.connected) {
            if (PeerChannel.isSignalingStable(peer = channel)) {
                try {
                    // Only the mid is passed here; sdpMLineIndex is kept only in the stored
                    // ICECandidate.
                    channel.peerConnection!!.addRemoteCandidate(candidateMessage, sdpMid)
                } catch (e: Exception) {
                    Logger.e(ThrowableUtils.getStackTraceString(e))
                    val s = channel.peerConnection!!.signalingState().toString()
                    val g = channel.peerConnection!!.gatheringState().toString()
                    Logger.w("${channel.label} addRemoteCandidate error: signalingState $s gatheringState $g iceState ${channel.peerConnection!!.state()}, store it")
                    channel.pendingCandidates.add(
                        ICECandidate(candidateMessage, sdpMLineIndex, sdpMid)
                    )
                    return
                }
            } else {
                // This branch runs in the HAVELOCALOFFER state, before the answer has been
                // applied.
                Logger.w("${channel.label} addIceCandidate error: signalingState is ${channel.peerConnection!!.signalingState()}, store it")
                channel.pendingCandidates.add(
                    ICECandidate(candidateMessage, sdpMLineIndex, sdpMid)
                )
            }
        }
    }
}
