/*
 * Runs one peer-to-peer data link: it exchanges JSON control events (metadata, have, request,
 * piece, ack, cancel, signalling) and binary piece buffers with a single remote peer over a
 * PeerChannel. Received text events are decoded in didReceiveJSONMessage and handed to the
 * listener or message listener. Binary buffers are matched against the last PIECE header to number
 * them and detect completion. Outgoing pieces go out as a PIECE header followed by chunked
 * buffers, sent one at a time through a send queue that also honours cancellation. Downloads run
 * one at a time, with extra requests queued, and uploads are likewise single, guarded by the
 * uploading flag.
 */
package com.alravo.core.p2p

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.TimedData
import com.alravo.core.geoip.GeoData
import com.alravo.core.logger.LogConfig
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ThrowableUtils
import java.nio.ByteBuffer
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Implements PeerChannelListener so the underlying channel reports open, close, failure and
 * messages here, and Comparable so peers can be ranked by measured weight.
 */
open class DataChannel(
    peerId: String,
    remotePeerId: String,
    initiator: Boolean,
    config: P2pConfig,
    listener: DataChannelListener?,
    live: Boolean,
    channel: String,
    intermediator: String?,
    pool: PeerChannelPool?
) :
    PeerChannelListener, Comparable<DataChannel> {

    internal val remotePeerId: String
    internal val peerChannel: PeerChannel
    internal val live: Boolean
    private val config: P2pConfig
    private val channel: String

    /**
     * Both ends build the same key: initiator "a" talking to "b" gives "a-b", and the
     * non-initiator "b" with remote "a" also gives "a-b".
     */
    internal val channelKey: String = if (initiator) {
        (String.format("%s-%s", peerId, remotePeerId))
    } else {
        (String.format("%s-%s", remotePeerId, peerId))
    }
    internal val initiator: Boolean

    @Volatile
    internal var listener: DataChannelListener? = null

    internal var intermediator: String? = null

    // the signaling route to this peer (main or backup), and whether it moved to backup
    internal var signalType: String? = null
    internal var usingBackupSignal = false
    // when the tracker last sent this peer GET_PEERS
    internal var lastGetPeersTime = 0L

    internal var binaryHandler: ((ByteBuffer, Int, DataChannelPieceMsg) -> Unit)? = null
    @JvmField
    internal var errorMessage: String? = null

    @Volatile
    internal var downloading = false

    @Volatile
    internal var signalsClosed = false
    internal val pendingSignals: MutableList<JsonObject> = ArrayList()

    @Volatile
    @JvmField
    internal var open = false
    internal var platform = "unknown"
    internal var superPeer = false
    internal var superToken: String? = null
    internal var mobile = false
    internal var mobileNet = false
    @JvmField
    internal var mobileWeb = false

    internal var region: RegionInfo? = null
    internal val playlists: MutableMap<String, TimedData> = HashMap()

    @Volatile
    internal var currentPiece: DataChannelPieceMsg = DataChannelPieceMsg(-1L, "", 0, 0, 0, false)

    internal val seenIds = CopyOnWriteArraySet<String>()
    private val timeoutTask: Runnable = Runnable { handleTimeout(this) }

    @Volatile
    internal var msgListener: DataChannelMsgListener? = null

    @Volatile
    internal var uploading = false

    @Volatile
    private var choked = false

    /**
     * Counts down from the PIECE header's attachment count as each buffer arrives, and reaches 0
     * when the piece is complete.
     */
    @Volatile
    internal var pendingAttachments = 0

    /**
     * Holds REQUEST messages built while a download is running, and they are sent one by one as
     * each download ends.
     */
    private val requestQueue = ConcurrentLinkedQueue<Map<String, Any?>>()
    @Volatile
    private var cancelSegId: String? = null
    @Volatile
    private var currentUpload: UploadInterrupter = UploadInterrupter(null, -1L, 0, false)
    internal var missCount = 0
    private var requestTime = 0L
    private var lastSendTime: Long = 0
    internal var lastPieceTime: Long = 0
    /**
     * Measured download rate in bytes per ms; 0 means not yet measured. It drives compareTo.
     */
    private var weight = 0
    private var ackTime: Long = 0
    private var speed = 0
    private var sendQueue: Queue<Any> = ConcurrentLinkedQueue()
    /**
     * True while a buffer is in flight in PeerChannel.post, so sendRaw does not start a second
     * drain loop.
     */
    @Volatile
    private var sendingData = false
    private var bytesSent = 0
    internal var peerCount = 1

    @Volatile
    internal var receivedBytes = 0
    init {
        this.remotePeerId = remotePeerId
        this.initiator = initiator
        this.config = config
        this.listener = listener
        this.live = live
        this.channel = channel
        this.intermediator = intermediator
        // If the channel neither opens nor is cleaned up within 15000 ms, handleTimeout reports a
        // timeout to the listener.
        PieceSplitter.mainHandler.postDelayed(this.timeoutTask, 15000L)

        // A pooled PeerChannel may already hold buffered signals (its offer): attaching this channel
        // as its listener replays them. Otherwise a fresh PeerChannel is built with the same key.
        var pc = pool?.obtain()
        // Either branch leaves peerChannel set, so the val is always initialised before the
        // constructor ends.
        if (pc != null) {
            Logger.i("get peer from pool, signal size ${pc.pendingSignals.size}")
            pc.attachListener(this)
        } else {
            pc = PeerChannel(channelKey, initiator, this, config.iceServers)
        }
        peerChannel = pc
    }

    /**
     * Sends a CLOSE event to the peer. A non-fatal close also sets closing, which makes a later
     * failure be reported as not an initial connect failure.
     */
    internal fun closeChannel(fatal: Boolean): Boolean {
        if (!fatal) {
            closing = true
        }

        val map = LinkedHashMap<String, Any?>()
        map["event"] = "CLOSE"
        map["fatal"] = fatal
        return sendJson(map)
    }

    private var closing = false
    /**
     * Disposes the peer channel, cancels the pending timeout and drops both listeners so no
     * further callbacks reach the owner.
     */
    fun cleanup() {
        peerChannel.dispose()
        open = false
        PieceSplitter.mainHandler.removeCallbacks(this.timeoutTask)
        listener = null
        this.msgListener = null
    }

    /**
     * Zero weight means unmeasured, and such peers sort ahead of measured ones. Measured peers
     * sort by descending weight: weights 0, 50, 200 order as 0, 200, 50. Equal weights compare
     * equal.
     */
    override fun compareTo(other: DataChannel): Int =
        if (other.weight == this.weight) 0
        else if (other.weight == 0) 1 else if (this.weight == 0) -1 else other.weight - this.weight

    /**
     * Handles one binary chunk of the current piece. The chunk number comes from the countdown:
     * for 3 attachments in order, chunks are numbered 1, 2, 3, and when reversed they are numbered
     * 3, 2, 1, which matches the reversed send order in sendData.
     */
    override fun didReceiveBinaryMessage(data: ByteBuffer) {
        if (!downloading) {
            Logger.e("peer is not downloading, data ignored")
            return
        }
        if (currentPiece.attachments == 0) {
            Logger.e("peer pieceMsg is not init, data ignored")
            return
        }
        // Decrementing before numbering means the first chunk of a forward 3-chunk piece gets 3 -
        // 2 = 1.
        pendingAttachments--
        val dataSn = if (currentPiece.reverse) (pendingAttachments + 1) else currentPiece.attachments - pendingAttachments
        if (dataSn <= 0) {
            Logger.e("peer dataSn ${dataSn}, data ignored")
            return
        }
        // Computed before the handler runs, because the handler is given this same countdown
        // state.
        val completed = pendingAttachments == 0
        synchronized(this) {
            receivedBytes += data.remaining()
        }
        val handler = binaryHandler
        if (handler != null) {
            // The handler gets a fresh buffer over the chunk's backing array, starting at position
            // 0.
            val newBuffer = ByteBuffer.wrap(data.array())
            handler(newBuffer, dataSn, currentPiece)
        }

        if (completed) {
            if (requestTime > 0) {
                // Measured from the REQUEST send in startRequest to the last chunk.
                val duration = (System.currentTimeMillis() - requestTime).toInt()
                if (duration > 0) {
                    // super peers keep a fixed weight of 1
                    var weight = if (superPeer) 1 else currentPiece.dataSize / duration
                    if (!superPeer && this.weight > 0) {
                        weight = (this.weight * 0.6 + weight * 0.4).toInt()
                    }
                    this.weight = weight
                }
            }

            // Acknowledges the whole piece. The sender uses size and miss in updateSpeedStats.
            val map = LinkedHashMap<String, Any?>()
            map["event"] = "PIECE_ACK"
            map["sn"] = currentPiece.sn
            map["seg_id"] = currentPiece.segId
            if (currentPiece.sn >= 0) {
                map["level"] = currentPiece.level
            }
            map["size"] = currentPiece.dataSize
            if (missCount > 0) {
                map["miss"] = missCount
            }
            sendJson(map)
            requestTime = 0
            lastPieceTime = 0
            receivedBytes = 0
            // Starts the next queued request right away. downloading is cleared only when the
            // queue is empty, so isAvailable stays false between queued downloads.
            if (!sendQueuedRequest()) {
                synchronized(this) {
                    downloading = false
                }
            }
        }
    }

    /**
     * handle callback messages
     *
     * @param json txt messages
     */
    override fun didReceiveJSONMessage(json: JsonObject) {
        val event = JsonUtils.getString(json, "event")
        when (event) {
            "HAVE", "HAVE_REVERSE" -> {
                val sn = JsonUtils.getLong(json, "sn")
                val segId = JsonUtils.getString(json, "seg_id")
                val level = JsonUtils.getInt(json, "level")
                val complete = JsonUtils.getBoolean(json, "complete")
                val reverse = event == "HAVE_REVERSE"
                if (this.msgListener != null && segId != null) {
                    this.msgListener?.onDataChannelHave(this, sn, segId, level, reverse, complete)
                } else if (segId == null) {
                    Logger.e("$event segId is null")
                }
            }

            "REQUEST" -> {
                // Also refreshed by PIECE. Callers can read it to see when the peer last showed
                // request activity.
                lastRequestTime = System.currentTimeMillis()
                val urgent = JsonUtils.getBoolean(json, "urgent")
                val segId = JsonUtils.getString(json, "seg_id")
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                val reverse = JsonUtils.getBoolean(json, "reverse")
                // Only one upload runs at a time. A request arriving mid-upload is answered with
                // PIECE_NOT_FOUND, and the running upload goes on.
                if (this.uploading) {
                    Logger.e("$remotePeerId is uploading when receive request")
                    sendPieceNotFound(segId, sn, level, false)
                    return
                }
                // Set before the listener is told, so a second REQUEST is turned away. It is
                // cleared by finishUpload through sendData, sendPieceNotFound or sendPieceAbort.
                this.uploading = true
                this.msgListener?.onDataChannelRequest(this, segId, sn, level, urgent, reverse)
            }

            "METADATA" -> {
                // Only the initiator recorded requestTime in sendMetadata, so this round trip
                // gives an initial weight. A 250 ms reply gives 100000 / 250 = 400.
                if (initiator) {
                    val duration = (System.currentTimeMillis() - requestTime).toInt()
                    if (duration > 0) {
                        weight = 100000 / duration
                        Logger.i("handle Metadata from $remotePeerId initial weight $weight")
                    }
                    requestTime = 0
                }
                val channel = JsonUtils.getString(json, "channel")
                // A peer on a different channel is torn down at once, and none of its metadata is
                // stored or reported.
                if (channel != this.channel) {
                    Logger.e("peer channel $channel not matched!")
                    cleanup()
                    return
                }

                json.getAsJsonObject("region")?.apply {
                    region = RegionInfo(
                        JsonUtils.getString(this, "asn"),
                        JsonUtils.getString(this, "country")
                    )
                }

                // Only these three values are taken; any other value leaves platform as it was
                // ("unknown" by default).
                JsonUtils.getString(json, "platform")?.apply {
                    when (this) {
                        "ANDROID" -> {
                            platform = "ANDROID"
                        }
                        "IOS" -> {
                            platform = "IOS"
                        }
                        "WEB" -> {
                            platform = "WEB"
                        }
                    }
                }
                mobile = JsonUtils.getBoolean(json, "mobile")
                mobileNet = JsonUtils.getBoolean(json, "mobile_net")
                // Mobile web peers are those that report mobile while running on the WEB platform.
                mobileWeb = mobile && platform == "WEB"
                if (JsonUtils.getBoolean(json, "super")) {
                    Logger.i("got super peer $remotePeerId")
                    superPeer = true
                    superToken = JsonUtils.getString(json, "token")
                }

                val version = JsonUtils.getString(json, "version")
                val peers = JsonUtils.getInt(json, "peers")
                // peerCount starts at 1, so a peer reporting 4 peers makes it 5. A later STATS
                // total_conns replaces this sum.
                if (peers > 0) {
                    peerCount += peers
                    Logger.i("$remotePeerId now has $peerCount peers")
                }
                Logger.i("$remotePeerId platform $platform version $version")
                try {
                    this.listener?.onDataChannelMetaData(this, json)
                } catch (e: Exception) {
                    Logger.e(ThrowableUtils.getStackTraceString(e))
                }
            }

            "GET_PEERS" -> {
                if (LogConfig.isDebugEnabled()) Logger.d("Receive DC_GET_PEERS")
                this.listener?.onDataChannelGetPeers(this)
            }

            "PEERS" -> {
                if (LogConfig.isDebugEnabled()) Logger.d("Receive DC_PEERS")
                val peersData = JsonUtils.getJsonArray(json, "peers")
                val peers = GsonHelper.fromJsonArray(peersData, PeerInfo::class.java)
                if (peers.isNotEmpty()) {
                    this.listener?.onDataChannelPeers(this, peers)
                }
            }

            "CHOKE" -> {
                Logger.i("choke peer $remotePeerId")
                choked = true
            }

            "UNCHOKE" -> {
                Logger.i("unchoke peer $remotePeerId")
                choked = false
            }

            "PIECE" -> {
                // Starts the timing used by calcSpeed for this piece.
                lastPieceTime = System.currentTimeMillis()
                lastRequestTime = lastPieceTime
                val segId = JsonUtils.getString(json, "seg_id")
                if (segId == null) {
                    Logger.e("DC_PIECE segId == null")
                    return
                }
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                val dataSize = JsonUtils.getInt(json, "size")
                val reverse = JsonUtils.getBoolean(json, "reverse")
                // Resets the countdown and header used by didReceiveBinaryMessage for the chunks
                // that follow.
                pendingAttachments = JsonUtils.getInt(json, "attachments")
                currentPiece = DataChannelPieceMsg(
                    sn, segId, level, dataSize, pendingAttachments, reverse
                )
                synchronized(this) {
                    receivedBytes = 0
                }
                this.msgListener?.onDataChannelPiece(this, currentPiece)
            }

            "PIECE_CANCEL" -> {
                // Stored even if no message listener is set, so a later sendPiece or
                // drainSendQueue for this segment still stops.
                cancelSegId = JsonUtils.getString(json, "seg_id")
                if (LogConfig.isDebugEnabled()) Logger.d("DC_PIECE_CANCEL segId $cancelSegId from $remotePeerId")
                if (this.msgListener != null && cancelSegId != null) {
                    this.msgListener?.onDataChannelPieceCancel(
                        this,
                        cancelSegId!!,
                        JsonUtils.getLong(json, "sn"),
                        JsonUtils.getInt(json, "level")
                    )
                }
            }

            "PIECE_ABORT" -> {
                // An abort is reported only while a download is in progress; otherwise it is
                // ignored. The next queued request starts at once, as after a miss.
                if (downloading) {
                    if (!sendQueuedRequest()) downloading = false
                    val reason = JsonUtils.getString(json, "reason")
                    this.msgListener?.onDataChannelPieceAbort(
                        this,
                        currentPiece.sn,
                        currentPiece.segId,
                        currentPiece.level,
                        reason
                    )
                }
            }

            "PIECE_ACK" -> {
                // A canceled upload was already reported through onDataChannelPieceAck by
                // drainSendQueue, so the peer's ack for it is ignored.
                if (currentUpload.canceled) return
                val size = JsonUtils.getInt(json, "size")
                // Uses lastSendTime from sendData to turn the acked size into speed, which is then
                // passed to the listener.
                updateSpeedStats(size, JsonUtils.getInt(json, "miss"))
                val segId = JsonUtils.getString(json, "seg_id")
                if (segId == null) {
                    Logger.e("DC_PIECE_ACK segId == null")
                    return
                }
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                if (LogConfig.isDebugEnabled()) Logger.d(
                    "Receive DC_PIECE_ACK SN $sn segId $segId from $remotePeerId"
                )
                this.msgListener?.onDataChannelPieceAck(this, segId, sn, level, size, speed)
            }

            "PIECE_NOT_FOUND" -> {
                if (LogConfig.isDebugEnabled()) Logger.d("Receive DC_PIECE_NOT_FOUND")
                // A miss ends this download, so the next queued request starts as it would after a
                // completed piece.
                if (!sendQueuedRequest()) {
                    synchronized(this) {
                        downloading = false
                    }
                }

                val segId = JsonUtils.getString(json, "seg_id")
                val sn = JsonUtils.getLong(json, "sn")
                val level = JsonUtils.getInt(json, "level")
                this.msgListener?.onDataChannelPieceNotFound(this, segId, sn, level)
            }

            "LOST" -> {
                val sn = JsonUtils.getLong(json, "sn")
                val segId = JsonUtils.getString(json, "seg_id")
                val level = JsonUtils.getInt(json, "level")
                this.msgListener?.onDataChannelLost(this, sn, segId, level)
            }

            "CLOSE" -> {
                if (LogConfig.isDebugEnabled()) Logger.d("Receive DC_CLOSE")
                // A CLOSE is passed on only while the peer channel still reports connected.
                if (peerChannel.connected) {
                    this.listener?.onDataChannelClose(this, JsonUtils.getBoolean(json, "fatal"))
                }
            }

            "STATS" -> {
                lastStatsTime = System.currentTimeMillis()
                val totalConns = JsonUtils.getInt(json, "total_conns")
                // Only a positive total that differs from the current count replaces peerCount.
                if (totalConns > 0 && peerCount != totalConns) {
                    peerCount = totalConns
                    Logger.i("$remotePeerId now has $peerCount peers")
                }
                JsonUtils.getInt(json, "level")
            }

            "PEER_SIGNAL" -> {
                val action = JsonUtils.getString(json, "action")
                val toPeerId = JsonUtils.getString(json, "to_peer_id")
                val fromPeerId = JsonUtils.getString(json, "from_peer_id")
                val data = json.getAsJsonObject("data")
                val reason = JsonUtils.getString(json, "reason")
                val fatal = JsonUtils.getBoolean(json, "fatal")
                // Signals lacking a route or an action are dropped without notice.
                if (toPeerId == null || fromPeerId == null || action == null) {
                    return
                }
                this.listener?.onDataChannelPeerSignal(this, action, toPeerId, fromPeerId, data, reason, fatal)
            }

            "PLAYLIST" -> {
                // Playlists are kept only when sharing is enabled. A newer entry for the same url
                // replaces the older one.
                if (!config.isSharePlaylist) {
                    return
                }
                val url = JsonUtils.getString(json, "url")
                val playlist = JsonUtils.getString(json, "data")
                val seq = JsonUtils.getLong(json, "seq")
                if (url == null || playlist == null) {
                    return
                }
                playlists[url] = TimedData(seq, playlist)
            }

            else -> {
                Logger.w("unknown dc event")
                if (LogConfig.isDebugEnabled()) {
                    Logger.d(json)
                }
            }
        }
    }

    /**
     * Keeps at most 10 outgoing signals until the channel opens or signalsClosed is set, and the
     * buffer is cleared in peerChannelDidOpen. The listener sees every signal either way.
     */
    override fun onSignal(json: JsonObject) {
        if (!signalsClosed && pendingSignals.size < 10) {
            pendingSignals.add(json)
        }
        listener?.onDataChannelSignal(this, json)
    }

    override fun peerChannelDidDisconnect() {
        if (LogConfig.isDebugEnabled()) Logger.d("peerchannel disconnected $channelKey")
        // Only a channel that had opened tells its peer about the disconnect, and that CLOSE is
        // non-fatal.
        if (open) {
            closeChannel(false)
        }
        this.msgListener?.onDataChannelDisconnect(this)
    }

    override fun peerChannelDidClose() {
        if (LogConfig.isDebugEnabled()) Logger.d("peerchannel closed $channelKey")
        try {
            this.listener?.onDataChannelClose(this, false)
        } catch (e: Exception) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
        }
    }

    override fun peerChannelDidOpen() {
        if (LogConfig.isDebugEnabled()) Logger.d("peerchannel opened $channelKey")
        // Buffered signals are no longer needed once connected, and the connect timeout is
        // cancelled.
        pendingSignals.clear()
        PieceSplitter.mainHandler.removeCallbacks(this.timeoutTask)
        // onDataChannelOpen fires only on the first open, even if the peer channel reports open
        // again.
        if (!open) {
            this.listener?.onDataChannelOpen(this)
            open = true
        }
    }

    override fun peerChannelDidFail() {
        if (LogConfig.isDebugEnabled()) Logger.d("peerchannel failed $channelKey")
        try {
            // The flag is true only for a failure before the first open when no non-fatal close
            // was started, which marks a failed connect attempt.
            this.listener?.onDataChannelFail(this, !open && !closing)
        } catch (e: Exception) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
        }
    }

    @JvmField
    internal val createdTime = System.currentTimeMillis()
    @JvmField
    internal var lastRequestTime = createdTime
    @JvmField
    internal var lastStatsTime = createdTime

    /**
     * Sends this side's description. It is the counterpart of the METADATA branch in
     * didReceiveJSONMessage, which checks channel and reads platform, peers, mobile flags and
     * region.
     */
    fun <T> sendMetadata(
        field: T,
        sequential: Boolean,
        peers: Int,
        geo: GeoData?,
        mobileNet: Boolean
    ): Boolean {
        // Starts the clock that the initiator's METADATA handler turns into an initial weight.
        if (this.initiator) {
            requestTime = System.currentTimeMillis()
        }
        val mobile = !config.isSetTopBox
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "METADATA"
        map["field"] = field
        map["platform"] = "ANDROID"
        map["channel"] = channel
        map["version"] = "3.6.12"
        map["sequential"] = sequential
        map["peers"] = peers
        map["mobile"] = mobile
        map["mobile_net"] = mobileNet
        if (geo != null) map["region"] = RegionInfo(geo.asn, geo.countryCode)
        return sendJson(map)
    }

    /**
     * Bytes per ms received so far for the current piece. 32000 bytes, 200 ms after the PIECE
     * header, gives 160. It is 0 before any header or after a completed piece.
     */
    internal fun calcSpeed() = if (lastPieceTime == 0L) {
        0
    } else {
        val duration = (System.currentTimeMillis() - lastPieceTime).toInt()
        if (duration == 0) {
            0
        } else {
            receivedBytes / duration
        }
    }

    /**
     * Returns false without sending when the peer channel is not connected, and true once the
     * message is handed to it.
     */
    internal fun sendJson(map: Map<String, Any?>): Boolean {
        if (peerChannel.connected) {
            if (LogConfig.isDebugEnabled() && (map["event"] != "PLAYLIST" && map["event"] != "PEER_SIGNAL")) {
                Logger.d(
                    "dc bufferSize ${peerChannel.dataChannel?.bufferedAmount() ?: 0} sendJSON $map to $remotePeerId"
                )
            }
            peerChannel.sendJsonMessage(map)
        } else {
            Logger.w("peerChannel $channelKey not connected")
            return false
        }
        return true
    }

    /**
     * Returns false when no upload is running and nothing is queued. A fatal abort goes as
     * serialized text through sendRaw and so joins the send queue, while a non-fatal one goes
     * straight through sendJson.
     */
    internal fun sendPieceAbort(reason: String, fatal: Boolean = true): Boolean {
        if (!uploading && sendQueue.isEmpty()) {
            return false
        }
        finishUpload()
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "PIECE_ABORT"
        map["reason"] = reason
        if (fatal) {
            val json = JsonUtils.toJson(map)!!
            return sendRaw(json)
        } else {
            return sendJson(map)
        }
    }

    /**
     * A negative sn marks a piece known only by segId, so level is sent only for sn >= 0. Only
     * plain HAVE carries the complete flag.
     */
    fun sendHave(sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean): Boolean {
        if (sn >= 0) {
            if (LogConfig.isDebugEnabled()) Logger.d("sendMsgHave $sn to $remotePeerId reverse $reverse complete $complete")
        } else {
            if (LogConfig.isDebugEnabled()) Logger.d("sendMsgHave $segId to $remotePeerId reverse $reverse complete $complete")
        }

        val map = LinkedHashMap<String, Any?>()
        if (reverse) {
            map["event"] = "HAVE_REVERSE"
        } else {
            map["event"] = "HAVE"
            map["complete"] = complete
        }
        map["sn"] = sn
        if (sn >= 0) {
            map["level"] = level
        }
        map["seg_id"] = segId
        return sendJson(map)
    }

    fun sendLost(sn: Long, segId: String, level: Int): Boolean {
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "LOST"
        map["sn"] = sn
        map["seg_id"] = segId
        if (sn >= 0) {
            map["level"] = level
        }
        return sendJson(map)
    }

    /**
     * finish ends the running upload. The REQUEST handler passes false so an upload already in
     * progress keeps going.
     */
    fun sendPieceNotFound(segId: String?, sn: Long, level: Int, finish: Boolean = true): Boolean {
        if (finish) finishUpload()
        if (LogConfig.isDebugEnabled()) {
            Logger.d("sendPieceNotFound $sn to $remotePeerId")
        }
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "PIECE_NOT_FOUND"
        map["sn"] = sn
        if (sn >= 0) {
            map["level"] = level
        }
        if (segId != null) {
            map["seg_id"] = segId
        }
        return sendJson(map)
    }

    fun sendPeerSignal(toPeerId: String, fromPeerId: String, data: JsonObject?): Boolean {
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "PEER_SIGNAL"
        map["action"] = "signal"
        map["to_peer_id"] = toPeerId
        map["from_peer_id"] = fromPeerId
        if (data != null) {
            map["data"] = data
        }
        return sendJson(map)
    }

    fun sendPeerReject(toPeerId: String, fromPeerId: String, reason: String?, fatal: Boolean): Boolean {
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "PEER_SIGNAL"
        map["action"] = "reject"
        map["to_peer_id"] = toPeerId
        map["from_peer_id"] = fromPeerId
        map["fatal"] = fatal
        if (reason != null) {
            map["reason"] = reason
        }
        return sendJson(map)
    }

    /**
     * Sends the PIECE header that precedes the binary chunks. It returns false without sending
     * when the segment was already canceled, and then sendData sends no data.
     */
    internal fun sendPiece(pieceMsg: DataChannelPieceMsg): Boolean {
        // got cancel msg already
        if (cancelSegId == pieceMsg.segId) {
            Logger.i("cancel send piece msg")
            sendPieceAbort("$cancelSegId piece canceled", false)
            currentUpload.canceled = true
            return false
        }
        // Starts tracking a new upload, and drops leftovers and byte counts from any earlier one.
        currentUpload = UploadInterrupter(pieceMsg.segId, pieceMsg.sn, pieceMsg.level, false)
        sendQueue.clear()
        bytesSent = 0
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "PIECE"
        map["attachments"] = pieceMsg.attachments
        map["seg_id"] = pieceMsg.segId
        map["sn"] = pieceMsg.sn
        if (pieceMsg.sn >= 0) {
            map["level"] = pieceMsg.level
        }
        map["size"] = pieceMsg.dataSize
        map["reverse"] = pieceMsg.reverse
        return sendJson(map)
    }

    /**
     * Queues each buffer through sendRaw in order and returns how many were given, whatever each
     * send returned.
     */
    internal fun sendBuffers(bufArray: List<ByteBuffer>): Int {
        val len = bufArray.size
        if (len > 0) {
            var i = 0
            do {
                sendRaw(bufArray[i])
                ++i
            } while (i < len)
        }
        return len
    }

    internal fun finishUpload() {
        Logger.i("$remotePeerId upload complete")
        uploading = false
    }

    /**
     * Chunk count rounds up: 130000 bytes with 64000-byte chunks gives 2 + 1 = 3, and 128000 gives
     * exactly 2. This must match how PieceSplitter splits the buffer, since the receiver counts
     * attachments down to 0.
     */
    internal fun sendData(buffer: ByteArray, segId: String, sn: Long, level: Int, reverse: Boolean) {
        val size = buffer.size
        val attachment = if (size % maxPieceSize == 0) {
            size / maxPieceSize
        } else {
            size / maxPieceSize + 1
        }
        if (sendPiece(DataChannelPieceMsg(sn, segId, level, size, attachment, reverse))) {
            var bufArray = PieceSplitter.splitBuffer(buffer)
            // Reversed pieces send chunks last to first, and the receiver numbers them downward to
            // match.
            if (reverse) {
                bufArray = bufArray.reversed()
            }
            val len = bufArray.size
            if (len - 1 >= 0) {
                var i = 0
                do {
                    sendRaw(bufArray.get(i))
                } while (++i <= len - 1)
            }
            // The upload is marked finished once all chunks are queued. lastSendTime is kept for
            // the speed measured when the ack arrives.
            finishUpload()
            lastSendTime = System.currentTimeMillis()
        }
    }

    /**
     * Only one REQUEST is outstanding at a time. While downloading, a new request is queued and
     * reported as accepted (true) without being sent.
     */
    fun sendRequest(
        segId: String?,
        sn: Long,
        level: Int,
        urgent: Boolean,
        reverse: Boolean
    ): Boolean {
        val map = LinkedHashMap<String, Any?>()
        map["event"] = "REQUEST"
        map["sn"] = sn
        if (segId != null) {
            map["seg_id"] = segId
        }
        if (sn >= 0) {
            map["level"] = level
        }
        map["urgent"] = urgent
        map["reverse"] = reverse
        return if (downloading) {
            Logger.i("$remotePeerId add req $segId in queue")
            requestQueue.offer(map)
            true
        } else {
            startRequest(map)
        }
    }

    /**
     * Marks the channel busy and records requestTime, which later yields the weight when the piece
     * completes.
     */
    private fun startRequest(request: Map<String, Any?>): Boolean {
        synchronized(this) {
            downloading = true
        }
        requestTime = System.currentTimeMillis()
        return sendJson(request)
    }

    /**
     * Returns false when nothing was queued, which tells callers to clear downloading.
     */
    private fun sendQueuedRequest(): Boolean {
        if (!requestQueue.isEmpty()) {
            val request = requestQueue.poll()
            Logger.i("get msg from sendReqQueue $request")
            return startRequest(request)
        }
        return false
    }

    /**
     * A slow or forced miss increments missCount, which is also reported in PIECE_ACK. choked is
     * set only on the call that brings the count to exactly 5.
     */
    fun chokeIfSlow(forceChoke: Boolean) {
        val duration = System.currentTimeMillis() - requestTime
        if (!forceChoke && duration < 1500) {
            Logger.i("duration $duration no need choke")
            return
        }
        if (++missCount == 5) {
            Logger.w("Choke peer $remotePeerId")
            choked = true
        }
    }

    /**
     * Queues text or binary data and starts the drain loop unless one is already running. It
     * returns false only when the channel is not connected.
     */
    fun sendRaw(data: Any): Boolean {
        if (peerChannel.connected) {
            sendQueue.offer(data)
            if (!sendingData) {
                drainSendQueue()
            }
        } else {
            Logger.w("peerChannel $channelKey not connected")
            return false
        }
        return true
    }

    /**
     * Sends one queued item per call. The post callback calls back in when the channel is ready,
     * so items go out strictly one after another.
     */
    private fun drainSendQueue() {
        val segId = currentUpload.currentSegId
        val sn = currentUpload.sn
        val level = currentUpload.level
        var canceled = currentUpload.canceled
        // The cancel check runs before each item, so a PIECE_CANCEL stops the upload between
        // chunks. The listener then gets an ack for the bytes already sent.
        if (!canceled && cancelSegId != null && cancelSegId == segId) {
            Logger.i("cancel send data")
            sendPieceAbort("$segId transfer canceled", false)
            sendQueue.clear()
            canceled = true
            currentUpload.canceled = true
            updateSpeedStats(bytesSent, 0)
            this.msgListener?.onDataChannelPieceAck(this, segId, sn, level, bytesSent, speed)
        }
        if (canceled) {
            sendingData = false
            return
        }
        // The loop stops on disconnect or an empty queue, and the next sendRaw restarts it.
        if (!peerChannel.connected || sendQueue.isEmpty()) {
            sendingData = false
            return
        }

        sendingData = true
        val data = sendQueue.poll() ?: return
        if (data is ByteBuffer) {
            // Only binary chunks count toward bytesSent, which is the partial size reported on
            // cancel.
            bytesSent += data.remaining()
        }
        val callback: (Boolean) -> Unit = { ready: Boolean ->
            if (!ready) {
                sendingData = false
                Logger.e("datachannel send buffer error!")
            } else {
                drainSendQueue()
            }
        }
        peerChannel.post(data, callback)
    }

    internal fun updateSpeedStats(sent: Int, miss: Int) {
        if (lastSendTime != 0L) {
            // The interval from last send to its ack, doubled. Sent 128000 with a 400 ms gap
            // gives 128000/800 = 160. lastSendTime is reset so each upload is measured once.
            val sendDuration = (System.currentTimeMillis() - lastSendTime).toInt() * 2
            if (sendDuration != 0)
                this.speed = sent / sendDuration
            lastSendTime = 0L
        }
        if (miss > 0) {
            Logger.w("peer $remotePeerId miss $miss")
        }
    }

    /**
     * A peer can take a new request only when it is open, not downloading and not choked. It is
     * synchronized with the download flag updates.
     */
    @Synchronized
    fun isAvailable(): Boolean {
        return open && !downloading && !choked
    }

    override fun toString(): String {
        return "peerId $remotePeerId weight $weight platform $platform"
    }

    companion object {
        // the size of every piece of a segment but its last
        internal const val maxPieceSize = 64000

        /**
         * Runs on the delayed timer posted in the constructor, which peerChannelDidOpen and
         * cleanup cancel.
         */
        private fun handleTimeout(dc: DataChannel) {
            Logger.w("dc ${dc.channelKey} connection timeout")
            dc.listener?.onDataChannelTimeout(dc)
        }

    }
}
