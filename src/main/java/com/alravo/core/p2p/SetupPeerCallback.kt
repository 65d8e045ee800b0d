/*
 * Handles each piece arriving from one DataChannel for a Synthesizer. It detaches the peer if the
 * synthesizer has no buffers, and ignores pieces whose sn or level differ or that arrive after
 * destroy. A wrongly sized early piece fails the synthesizer; otherwise the data is stored, and
 * the code may cut over to the load-timeout handling early.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.utils.ThrowableUtils
import java.nio.ByteBuffer

internal class SetupPeerCallback(private val synthesizer: Synthesizer, private val peer: DataChannel) :
    (ByteBuffer, Int, DataChannelPieceMsg) -> Unit {

    override fun invoke(data: ByteBuffer, dataSn: Int, pieceMsg: DataChannelPieceMsg) {
        if(synthesizer.bufArr.isEmpty()) {
            Logger.e("bufArr is empty when receivePieceData sn ${synthesizer.sn} pieceMsg.sn ${pieceMsg.sn}")
            synthesizer.detachChannel(peer, true);
        } else {
            if (pieceMsg.sn != synthesizer.sn || pieceMsg.level != synthesizer.level) {
                Logger.e("pieceDataCallback ${pieceMsg.level}-${pieceMsg.sn} not match ${synthesizer.level}-${synthesizer.sn} dataSn $dataSn");
                return
            }
            if (synthesizer.destroyed) {
                return
            }
            // Every piece with dataSn below attachments must be exactly maxPieceSize bytes; any
            // other size reports onSynthesizerError and destroys the synthesizer.
            if (dataSn < pieceMsg.attachments && data.remaining() != DataChannel.maxPieceSize) {
                // piece data with an unexpected size
                Logger.e("${pieceMsg.level}-${pieceMsg.sn} dataSn $dataSn size is ${data.remaining()}");
                synthesizer.listener.onSynthesizerError(pieceMsg, synthesizer.segment);
                synthesizer.destroy()
                return
            }
            try {
                val reverse = pieceMsg.reverse
                if (synthesizer.receivePieceData(reverse, dataSn, data, true)) {
                    if (!synthesizer.waitingForRemain && !synthesizer.rangeRequested && synthesizer.deadline > 0 && synthesizer.isSpeedSufficient()) {
                        Logger.w("should switch to http");
                        // Cancelling the scheduled timeout first keeps it from running the timeout
                        // handling a second time after this direct call.
                        synthesizer.timeoutTask?.cancel()
                        synthesizer.handleLoadTimeout(
                            canWait = false,
                            choke = false
                        );
                    }
                }
            } catch (e: Exception) {
                // A failure while storing the piece detaches only this peer instead of propagating
                // out of the callback.
                Logger.e(ThrowableUtils.getStackTraceString(e));
                synthesizer.detachChannel(peer, true)
            }
        }
    }

}
