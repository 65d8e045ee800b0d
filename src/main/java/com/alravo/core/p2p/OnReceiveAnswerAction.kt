/*
 * Applies a remote answer to the channel's connection. Then, if the data channel is not yet open
 * and signaling is stable, it replays the ICE candidates that OnReceiveCandidateAction stored
 * because they could not be added earlier. If the answer cannot be applied, the error is logged
 * and the method returns with the stored candidates kept.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.utils.ThrowableUtils

open class OnReceiveAnswerAction(private val channel: PeerChannel, private val sdpDescription: String?) : () -> Unit  {
    override fun invoke() {
        if (channel.peerConnection != null && sdpDescription != null) {
            try {
                channel.peerConnection!!.setRemoteDescription(sdpDescription)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                return
            }
            if(!channel.connected && PeerChannel.isSignalingStable(peer = channel)) {
                // Inside this anonymous function, return skips only the current null entry, and
                // the loop goes on with the next candidate.
                channel.pendingCandidates.forEach(fun (it: ICECandidate?) {
                    if(it == null)
                        return
                    try {
                        Logger.d("${channel.label} addRemoteCandidate from pendingCandidates")
                        channel.peerConnection!!.addRemoteCandidate(it.candidate, it.mid)
                    } catch (e: Exception) {
                        Logger.e(ThrowableUtils.getStackTraceString(e))
                        val s = channel.peerConnection!!.signalingState().toString()
                        val g = channel.peerConnection!!.gatheringState().toString()
                        Logger.w("signalingState $s gatheringState $g iceState ${channel.peerConnection!!.state()}")
                    }
                })
            }
            // Stored candidates are dropped here even when the replay above was skipped.
            channel.pendingCandidates.clear()
        }
    }
}
