/*
 * Relays a locally served segment to the remote peer over the data channel and closes the upload
 * when the data ends or is aborted.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.StreamListener
import java.nio.ByteBuffer

internal class HlsStreamListener(
    private val channel: DataChannel,
    private val pieceMsg: DataChannelPieceMsg
) : StreamListener {

    override val peerId: String
        get() = channel.remotePeerId

    override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
        if (!bufArr.isEmpty()) {
            channel.sendBuffers(bufArr)
        }
        // When the initial buffers already number as many as the piece message's attachments, the
        // upload is finished here without waiting for onData.
        if (bufArr.size == pieceMsg.attachments) {
            channel.finishUpload()
        }
    }

    override fun onData(data: ByteBuffer, isEnd: Boolean) {
        if (channel.uploading) {
            channel.sendRaw(data)
        }
        if (isEnd) {
            channel.finishUpload()
        }
    }

    override fun onAbort(reason: String) {
        channel.sendPieceAbort(reason)
        channel.finishUpload()
    }

}
