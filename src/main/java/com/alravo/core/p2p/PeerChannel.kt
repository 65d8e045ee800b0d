/*
 * Wraps one libdc peer connection and its data channel under a label, turning connection events
 * into listener calls and outgoing signal messages. Work that touches the connection runs on a
 * single-thread executor through post, so answer, candidate and write actions and received
 * messages run one at a time in the order they were posted. Volatile flags carry shared state:
 * connected follows ICE and channel events, disposing marks a teardown in progress, and destroyed
 * stops further posts and events. An initiator builds its connection and data channel from the
 * constructor; an answerer waits for an offer and gets its channel from the remote side.
 */
package com.alravo.core.p2p

import com.galvilor.libdc.Configuration
import com.galvilor.libdc.DcEvent
import com.galvilor.libdc.DcMessageCallback
import com.galvilor.libdc.IceServer
import com.galvilor.libdc.IceServerRelayType
import com.galvilor.libdc.IceServerType
import com.galvilor.libdc.IceState
import com.galvilor.libdc.LibDC
import com.galvilor.libdc.PeerConnection
import com.galvilor.libdc.SignalingState
import com.galvilor.libdc.createDataChannel
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LogConfig
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ThrowableUtils
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PeerChannel(
    val label: String,
    initiator: Boolean,
    var listener: PeerChannelListener?,
    iceServers: ArrayList<com.alravo.core.p2p.IceServer>
) {

    @Volatile
    var peerConnection: PeerConnection? = null

    @Volatile
    var dataChannel: com.galvilor.libdc.DataChannel? = null

    @Volatile
    var connected = false

    @Volatile
    var destroyed = false

    /**
     * Set from dispose until its queued teardown ends; close handlers return early while it is
     * set.
     */
    @Volatile
    var disposing = false
    /**
     * Single thread, so posted blocks never overlap; once dispose shuts it down, post ignores new
     * blocks.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // signals produced while no listener is attached
    val pendingSignals = ConcurrentLinkedQueue<JsonObject>()
    /**
     * Remote candidates held while they cannot be added; null entries are skipped when they are
     * replayed.
     */
    internal val pendingCandidates = CopyOnWriteArrayList<ICECandidate?>()

    /**
     * Set by post(data, callback) when a write leaves the buffer full; a later full write replaces
     * it, and the earlier callback is not called from here.
     */
    var bufferedAmountCallback: ((Boolean) -> Unit)? = null

    /**
     * Built once in init from the ICE servers and reused for every connection this channel
     * creates, including the one made for each new offer.
     */
    var configuration: Configuration

    fun attachListener(listener: PeerChannelListener) {
        this.listener = listener
        // Signals are replayed but not removed; the queue is emptied only when the data channel
        // opens, so attaching again before then replays them again.
        pendingSignals.forEach(listener::onSignal)
    }

    fun isBufferFull(): Boolean {
        // The 65536 limit matches the low threshold set in setupDataChannel. For example, 65537
        // buffered bytes count as full, exactly 65536 do not, and a missing channel counts as 0.
        return (dataChannel?.bufferedAmount() ?: 0) > 65536
    }

    fun dispose() {
        if (LogConfig.isDebugEnabled()) Logger.d("dispose simplechannel $label")
        // The listener is dropped and the flags are set at once on the caller's thread, so events
        // that arrive before the queued teardown runs notify no one.
        listener = null
        connected = false
        disposing = true
        // Teardown is queued behind blocks already posted, so those finish first; shutting the
        // executor down at the end turns later posts into no-ops.
        post {
            dataChannel?.close()
            dataChannel = null
            peerConnection?.close()
            peerConnection = null
            destroyed = true
            disposing = false
            if (!executor.isShutdown) executor.shutdown()
        }
    }

    fun post(block: () -> Unit) {
        // Once destroyed is set or the executor is shut down, the block is dropped without notice;
        // if shutdown happens between this check and execute, the rejection is caught and logged.
        if (!destroyed && !executor.isShutdown) {
            try {
                executor.execute { block() }
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
            }
        }
    }

    fun sendJsonMessage(map: Map<String, Any?>) {
        // The map must serialize to non-null JSON, or the !! throws in the caller.
        post(SendJsonMessageAction(this, JsonUtils.toJson(map)!!))
    }

    /**
     * Writes data after what is queued. The callback gets true when more can be written: at once,
     * or once a full buffer has drained; false when the channel is gone.
     */
    fun post(data: Any, callback: (Boolean) -> Unit) {
        post {
            WriteMessageAction(this, data).invoke()
            // For example, if a write leaves 70000 bytes buffered, the callback waits in
            // bufferedAmountCallback until the buffer drains to 65536 or less; otherwise it is
            // called now with the connected flag.
            if (connected && isBufferFull()) bufferedAmountCallback = callback else callback(connected)
        }
    }

    /**
     * Returns null on any failure, the connection closed. The local-description handler is
     * registered before the offer is applied, so a description produced by that call still reaches
     * onLocalDescription.
     */
    fun createPeerConnection(initiator: Boolean, offerDescription: String?): PeerConnection? {
        val pc: PeerConnection? = PeerConnection.create(configuration)

        if (pc == null) {
            Logger.e("$label peerConnection == null")
            return null
        }
        pc.onLocalDescription { desc ->
            onLocalDescription(peer = this, initiator = initiator, sdp = desc)
        }
        setupPeerConnection(pc)
        // An answerer created with no offer gets a connection with neither a data channel nor an
        // onDataChannel handler.
        if (!initiator && offerDescription != null) {
            try {
                pc.setRemoteDescription(offerDescription)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                pc.close()
                return null
            }
            pc.onDataChannel { channel ->
                onDataChannelReceived(peer = this, channel = channel)
            }
        } else if (initiator) {
            // The initiator opens the channel itself under this label; the answerer gets its
            // channel through onDataChannelReceived.
            val channel: com.galvilor.libdc.DataChannel? = try {
                pc.createDataChannel(label)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                null
            }
            if (channel == null) {
                Logger.e("$label datachannel == null")
                pc.close()
                return null
            }
            dataChannel = channel
            setupDataChannel(channel)
        }
        return pc
    }

    fun setupDataChannel(channel: com.galvilor.libdc.DataChannel) {
        // Low-buffer events fire at the same 65536 bytes that isBufferFull uses, so a waiting
        // write callback can be released.
        channel.setBufferedAmountLowThreshold(65536)
        channel.onMessage(object : DcMessageCallback {
            override fun onBinary(msg: ByteArray) {
                // Messages that arrive before connected is set are dropped; accepted ones are
                // delivered on the executor, in order with other posted work.
                if (!connected) return
                post {
                    listener?.didReceiveBinaryMessage(ByteBuffer.wrap(msg))
                }
            }

            override fun onText(msg: String) {
                if (!connected) return
                post {
                    listener?.didReceiveJSONMessage(JsonUtils.parseJsonObject(msg))
                }
            }
        })
        channel.onBufferedAmountLow { onBufferedAmountLow(this, it) }
        channel.onOpen { onChannelOpen(this, it) }
        channel.onClosed { onChannelClosed(this, it) }
        channel.onError { onDataChannelError(this, it) }
    }

    fun setupPeerConnection(pc: PeerConnection) {
        pc.onStateChange { onIceStateChange(this, it) }
        pc.onLocalCandidate { candidate, mid -> onLocalCandidate(this, candidate, mid) }
    }

    /**
     * This block comes after every property initializer, so executor and configuration already
     * exist when the post below runs.
     */
    init {
        // Hostname entries are TURN relays: they need port, username and password to be non-null,
        // or the !! throws. Entries with neither url nor hostname are skipped.
        val rtcIceServers = iceServers.flatMap {
            if (it.url != null) {
                listOf(LibDC.rtcIceServer(it.url!!))
            } else if (it.hostname != null) {
                listOf(
                    IceServer(
                        null,
                        it.hostname!!,
                        it.port!!,
                        IceServerType.TURN,
                        it.username!!,
                        it.password!!,
                        IceServerRelayType.TURNUDP
                    )
                )
            } else {
                listOf()
            }
        }.toList()
        configuration = LibDC.rtcConfiguration(rtcIceServers)
        // Only the initiator builds its connection here; an answerer's connection is built by
        // OnReceiveOfferAction when an offer arrives.
        if (initiator) {
            post {
                if (LogConfig.isDebugEnabled()) Logger.d("createPeerConnection for $label")
                peerConnection = createPeerConnection(initiator = true, offerDescription = null)
            }
        }
    }

    companion object {
        fun isSignalingStable(peer: PeerChannel): Boolean {
            // Any state other than HAVELOCALOFFER counts as stable; a missing connection counts as
            // unstable.
            return peer.peerConnection != null && peer.peerConnection!!.signalingState() != SignalingState.HAVELOCALOFFER
        }

        private fun onDataChannelReceived(peer: PeerChannel, channel: com.galvilor.libdc.DataChannel?) {
            // A null channel is ignored, and dataChannel stays unchanged.
            channel ?: return
            peer.dataChannel = channel
            peer.setupDataChannel(channel)
        }

        private fun onBufferedAmountLow(peer: PeerChannel, event: DcEvent) {
            if (peer.bufferedAmountCallback == null) return
            // If the buffer is still over 65536 bytes, the callback stays stored for the next low
            // event.
            if (!peer.isBufferFull()) {
                // the callback fires only once
                val callback = peer.bufferedAmountCallback
                // The field is cleared before the call, so a callback that posts another full
                // write can store a new callback.
                peer.bufferedAmountCallback = null
                callback?.invoke(true)
            }
        }

        private fun onChannelOpen(peer: PeerChannel, event: DcEvent) {
            peer.connected = true
            // Once the channel is open, queued signals are discarded, even if no listener ever
            // received them.
            peer.pendingSignals.clear()
            peer.listener?.peerChannelDidOpen()
        }

        private fun onChannelClosed(peer: PeerChannel, event: DcEvent) {
            Logger.i("DataChannel closed ${peer.label}")
            // A close that happens during dispose is not reported.
            if (peer.disposing) return
            peer.connected = false
            peer.listener?.peerChannelDidClose()
        }

        private fun onDataChannelError(peer: PeerChannel, error: String) {
            Logger.e("datachannel ${peer.label} $error")
        }

        private fun onIceStateChange(peer: PeerChannel, iceState: IceState) {
            if (peer.destroyed) return
            when (iceState) {
                IceState.CONNECTED -> {
                    // CONNECTED only sets the flag; the listener is told through the channel's
                    // open callback instead.
                    peer.connected = true
                }

                IceState.CLOSED -> {
                    if (LogConfig.isDebugEnabled()) Logger.d("${peer.label} CLOSED")
                    if (peer.disposing) return
                    peer.connected = false
                    peer.listener?.peerChannelDidClose()
                }

                IceState.FAILED -> {
                    // Unlike CLOSED, connected is cleared here before the disposing check.
                    peer.connected = false
                    if (peer.disposing) return
                    peer.listener?.peerChannelDidFail()
                }

                IceState.DISCONNECTED -> {
                    // DISCONNECTED is reported even while disposing; by then dispose has already
                    // cleared the listener.
                    peer.connected = false
                    peer.listener?.peerChannelDidDisconnect()
                }

                else -> Unit
            }
        }

        private fun onLocalCandidate(
            peer: PeerChannel,
            candidate: String,
            mid: String
        ) {
            if (peer.destroyed) return
            // After connecting, new local candidates are no longer signalled.
            if (peer.connected) {
                if (LogConfig.isDebugEnabled()) Logger.d("${peer.label} already connected")
                return
            }
            // sdpMLineIndex is always sent as 0, whatever the mid, giving {type: candidate,
            // candidate: {sdpMLineIndex: 0, sdpMid: mid, candidate: candidate}}.
            val jsonMap = mutableMapOf<String, Any>(
                "sdpMLineIndex" to 0,
                "sdpMid" to mid,
                "candidate" to candidate,
            )

            val map = mutableMapOf<String, Any>(
                "candidate" to jsonMap,
                "type" to "candidate"
            )

            val message = JsonUtils.toJsonObject(map)
            val listener = peer.listener
            // Without a listener, the signal waits in pendingSignals until attachListener replays
            // it.
            if (listener == null) peer.pendingSignals.add(message) else listener.onSignal(message)
        }

        private fun onLocalDescription(
            peer: PeerChannel,
            initiator: Boolean,
            sdp: String
        ) {

            // The initiator's description is sent as an offer and the answerer's as an answer, in
            // the form {type, sdp}.
            val type = if (initiator) "offer" else "answer"
            if (peer.destroyed) return
            val jsonMap = mapOf(
                "type" to type, "sdp" to sdp
            )
            val message = JsonUtils.toJsonObject(jsonMap)
            val listener = peer.listener
            if (listener == null) peer.pendingSignals.add(message) else listener.onSignal(message)
        }
    }
}
