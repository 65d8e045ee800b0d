/*
 * Sends a text message if the data channel is open, and drops it otherwise. A send failure marks
 * the peer disconnected and reports a close, unless the channel is disposing.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.utils.ThrowableUtils

open class SendJsonMessageAction(private val channel: PeerChannel, private val msg: String) : () -> Unit  {
    override fun invoke() {
        if (channel.dataChannel?.isOpen() == true) {
            try {
                channel.dataChannel!!.sendText(msg)
            } catch (e: Exception) {
                Logger.w(ThrowableUtils.getStackTraceString(e))
                if (!channel.disposing) {
                    channel.connected = false
                    channel.listener?.peerChannelDidClose()
                }
            }
        }
    }
}
