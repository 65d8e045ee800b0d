/*
 * Writes a String as text or a ByteBuffer as binary when the data channel is open; other types and
 * closed channels send nothing. A send failure outside dispose marks the peer disconnected and
 * reports a close.
 */
package com.alravo.core.p2p

import com.orhanobut.logger.Logger
import com.alravo.core.utils.ThrowableUtils
import java.nio.ByteBuffer

open class WriteMessageAction(private val channel: PeerChannel, private val data: Any) : () -> Unit  {
    override fun invoke() {
        if (channel.dataChannel?.isOpen() == true) {
            try {
                when (data) {
                    is String -> {
                        channel.dataChannel!!.sendText(data)
                    }
                    is ByteBuffer -> {
                        // array() sends the whole backing array, ignoring position and limit.
                        channel.dataChannel!!.sendBinary(data.array())
                    }
                }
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
