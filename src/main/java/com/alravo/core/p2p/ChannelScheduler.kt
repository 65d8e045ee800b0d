/*
 * Base for the HLS and DASH schedulers. It holds the channel pool, the synthesizers, the
 * SegmentManager, the HTTP buffers still streaming, and the byte counters, and it handles the peer
 * messages that both formats treat alike. A peer joins through addPeer, which makes this object
 * its message listener; the initiating side sends metadata first and the other side replies, so
 * each pair exchanges metadata once. Subclasses implement load, sendMetaData and deletePeer, and
 * call notifyPeer and the record methods as data arrives. destroy removes the synthesizers, aborts
 * the streaming buffers and forgets every peer.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuffer
import com.alravo.core.segment.SegmentIds.buildSegmentId
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.P2pTracker
import com.alravo.core.tracking.PeerStats
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.HttpClientHolder
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * What HLS and DASH scheduling share: the peers that joined, the synthesizers that assemble segments
 * from them, the loaded segments, and the traffic counted for the tracker. A subclass loads the
 * segments of its format and answers their messages.
 */
abstract class ChannelScheduler(
    val config: P2pConfig,
    val listener: P2pStatisticsListener?,
    val live: Boolean
) : DataChannelMsgListener {
    abstract val streamingType: StreamingType

    // joined peers by remote peer id
    val channelPool = DataChannelPool()
    /**
     * Keyed by segId for DASH and by buildSegmentId(sn, level) otherwise, as
     * onDataChannelPieceAbort shows.
     */
    internal val synthesizers = DestroyerCache<Synthesizer>()
    /**
     * VOD passes P2pTracker.cacheDir, so old segments spill to disk; live passes null and keeps
     * only what fits in memory.
     */
    val segmentManager = SegmentManager(if (live) null else P2pTracker.cacheDir)
    // HTTP bodies still streaming, by segment id
    val segmentBuffers: MutableMap<String, SegmentBuffer> = ConcurrentHashMap()
    val speedStats = SpeedStats()
    val stats = PeerStats()
    val lock = Any()

    // live has no disk cache: its HTTP bodies stream to the player and to peers while they arrive
    val skipDiskCache = live

    /**
     * maxChannels caps channelLimit. With 5 peers connected and maxChannels 3, the metadata offers
     * 3; left at 0, it offers 0.
     */
    var maxChannels = 0
    var minChannels = 0
    var minConns = 0

    @Volatile
    var p2pLoading = false

    // some peer has asked this node for a segment
    @Volatile
    var hasRequest = false

    @Volatile
    var currentSN = 0L

    @Volatile
    var currentSegment: SegmentBase? = null

    /**
     * Starts at construction and is refreshed by each load call.
     */
    @Volatile
    var lastMediaLoadTime = System.currentTimeMillis()

    // what the player has buffered, in ms; 0 when it does not say
    @Volatile
    var playerBufferedDuration = 0L

    var httpOutputCount = 0
    var prefetchPeerCount = 0
    val prefetchWindow = 1
    val maxPrefetchSteps = 10

    // with less buffered than one HTTP load takes, a segment goes to HTTP at once
    val lowBufferThreshold: Long
        get() = config.httpLoadTime

    // bytes since the last acknowledged stats report, and the loads asked for
    val p2pTraffic = AtomicInteger()
    /**
     * Raised by onDataChannelPieceAck with the size a peer acknowledges receiving.
     */
    val shareTraffic = AtomicInteger()
    val httpTraffic = AtomicInteger()
    /**
     * Incremented on every load, cache hits included.
     */
    val requestCount = AtomicInteger()

    /**
     * The first scheduler built creates the shared HttpClientHolder from httpLoadTime; later
     * schedulers reuse it even if their httpLoadTime differs.
     */
    init {
        if (HttpClientHolder.instance == null) {
            HttpClientHolder.instance = HttpClientHolder(config.httpLoadTime.toInt())
        }
        // initObserver runs during base construction, so an override runs before the subclass's
        // own properties are initialized and must not rely on them.
        initObserver()
    }

    /**
     * Returns the loaded segment, or null when none arrived.
     */
    abstract fun load(segment: SegmentBase): SegmentBase?

    abstract fun sendMetaData(peer: DataChannel)

    // drops the peer from the synthesizers that load from it
    abstract fun deletePeer(peerIdToDelete: String)

    /**
     * Does nothing unless a subclass overrides it.
     */
    open fun initObserver() {}

    open fun checkPeers() {}

    /**
     * Counts every channel in the pool, whether or not it is open.
     */
    fun connectedCount(): Int = channelPool.channels.size

    fun hasChannels(): Boolean = connectedCount() > 0

    // the peers this node serves, as it tells them in its metadata
    fun channelLimit(): Int = Math.min(connectedCount(), maxChannels)

    // a live load may wait for a peer to announce its segment while nothing loads from peers and
    // no peer asks this node for segments
    fun canHangup(p2pLoading: Boolean, hasRequest: Boolean): Boolean = !p2pLoading && !hasRequest

    /**
     * The peer joins: its segment messages come here. The initiator opens the metadata exchange.
     */
    fun addPeer(peer: DataChannel) {
        // The listener is set before the peer enters the pool and before metadata is sent, so no
        // segment message for it is missed.
        peer.msgListener = this
        channelPool.channels[peer.remotePeerId] = peer
        onPeerConnected(peer)
    }

    fun removePeer(peer: DataChannel) {
        // Runs while the channel is still in the pool, because DashPeerLoader.deletePeer looks the
        // channel up there and returns when it is missing.
        deletePeer(peer.remotePeerId)
        channelPool.channels.remove(peer.remotePeerId)
    }

    open fun onPeerConnected(peer: DataChannel) {
        if (peer.initiator) sendMetaData(peer)
    }

    /**
     * Metadata from the peer; the side that did not initiate answers with its own.
     */
    open fun onPeerMetadata(peer: DataChannel, metadata: JsonObject) {
        if (!peer.initiator) sendMetaData(peer)
    }

    /**
     * A peer that is free announced a segment: a synthesizer loading it takes the peer for a
     * direction that it still lacks and that the peer's part of the segment can serve.
     */
    fun notifyPeer(peer: DataChannel, sid: String, segId: String, sn: Long, level: Int, state: SegmentState) {
        // Only a live synthesizer that does not already use this peer takes it.
        val syn = synthesizers[sid] ?: return
        if (syn.destroyed || syn.isOwnChannel(peer)) return
        // Forward is filled first. A PARTIAL_REVERSE holder cannot serve forward and a
        // PARTIAL_FORWARD holder cannot serve reverse; COMPLETE or ANY can serve either. When both
        // directions are taken, nothing is sent.
        if (!syn.hasForwardChannel() && state !== SegmentState.PARTIAL_REVERSE) {
            syn.attachForwardChannel(peer)
            peer.sendRequest(segId, sn, level, true, false)
        } else if (!syn.hasReverseChannel() && state !== SegmentState.PARTIAL_FORWARD) {
            syn.attachReverseChannel(peer)
            peer.sendRequest(segId, sn, level, true, true)
        }
    }

    fun recordP2pStats(p2p: Int, speed: Int) {
        // The atomic counter is for the next stats report, and stats keeps the running total;
        // speed is accepted but not recorded here.
        p2pTraffic.addAndGet(p2p)
        stats.p2pDownloaded += p2p
    }

    fun recordHttpBytes(size: Int) {
        httpTraffic.addAndGet(size)
        stats.httpDownloaded += size
    }

    override fun onDataChannelPieceAck(peer: DataChannel, segId: String?, sn: Long, level: Int, size: Int, speed: Int) {
        shareTraffic.addAndGet(size)
        stats.p2pUploaded += size
    }

    /**
     * The peer stopped sending a piece: its synthesizer goes on without it. A negative sn keys the
     * segment by segId alone.
     */
    override fun onDataChannelPieceAbort(peer: DataChannel, sn: Long, segId: String, level: Int, reason: String?) {
        // A DASH piece arrives with sn -1 and is found by segId; an HLS piece with sn 12 at level
        // 0 is found under buildSegmentId(12, 0).
        val syn = synthesizers[if (sn < 0) segId else buildSegmentId(sn, level)] ?: return
        if (syn.isOwnChannel(peer)) syn.detachChannel(peer)
    }

    override fun onDataChannelDisconnect(peer: DataChannel) {
        // Only detaches the peer from synthesizers; the channel stays in the pool until
        // removePeer.
        deletePeer(peer.remotePeerId)
    }

    open fun destroy() {
        for (key in synthesizers.map.keys) {
            synthesizers.remove(key)
        }
        // Buffers are destroyed before the map is cleared, so each peer still reading one gets
        // onAbort.
        for (buffer in segmentBuffers.values) {
            buffer.destroy()
        }
        segmentBuffers.clear()
        channelPool.channels.clear()
    }
}
