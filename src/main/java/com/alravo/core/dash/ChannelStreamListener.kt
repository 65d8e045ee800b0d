/*
 * Forwards piece data meant for a remote peer onto its data channel. The upload is finished when
 * the last chunk arrives, on abort, or when the initial buffers number exactly the attachment
 * count in the piece message.
 */
package com.alravo.core.dash

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.StreamListener
import java.nio.ByteBuffer

class ChannelStreamListener(
    @JvmField val channel: DataChannel,
    @JvmField val config: DataChannelPieceMsg
) : StreamListener {

    override val peerId: String
        get() = channel.remotePeerId

    override fun onAbort(reason: String) {
        channel.sendPieceAbort(reason)
        channel.finishUpload()
    }

    override fun onData(data: ByteBuffer, isLast: Boolean) {
        // Chunks are sent only while the channel reports an upload in progress, but a last chunk
        // still finishes the upload even if it was not sent.
        if (channel.uploading) {
            channel.sendRaw(data)
        }
        if (isLast) {
            channel.finishUpload()
        }
    }

    override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
        if (bufArr.isNotEmpty()) {
            channel.sendBuffers(bufArr)
        }
        // If fewer initial buffers arrive than config.attachments, finishing is left to onData or
        // onAbort.
        if (bufArr.size == config.attachments) {
            channel.finishUpload()
        }
    }

}
