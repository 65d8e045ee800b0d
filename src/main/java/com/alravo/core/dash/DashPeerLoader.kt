/*
 * Loads DASH segments for the player and shares them with peers, keying every map by segId because
 * DASH segments carry sn -1. load answers from the SegmentManager when it can; otherwise it
 * registers a SegmentWaiter and starts one of two paths: a Synthesizer fed by the first sorted
 * peer whose tracker marks the segment COMPLETE, or HTTP when no such peer exists. Both paths end
 * in SegmentWaiter.deliver, which wakes the waiting load. A good result passes through addSegment,
 * which stores it, records it in localSegments for the metadata, and announces it to peers that
 * lack it. The peer callbacks keep each DashDataChannel's tracker current, pass pieces to
 * synthesizers, and answer requests from the cache or from a synthesizer that is still loading.
 */
package com.alravo.core.dash

import com.alravo.core.download.SegmentWaiter
import com.alravo.core.p2p.ChannelScheduler
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerInfo
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.P2pTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ThrowableUtils
import com.google.gson.JsonObject

/**
 * DASH segments are known by segId alone, and so are their synthesizers. A segment comes from the
 * cache, from a peer that holds it whole, or over HTTP; peers are served from the cache or from a
 * synthesizer still loading.
 */
class DashPeerLoader(config: P2pConfig, listener: P2pStatisticsListener?, live: Boolean) :
    ChannelScheduler(config, listener, live), SynthesizerListener {

    // the segments this node holds, as its metadata tells peers
    private val localSegments = SegmentStateTracker(live)

    override val streamingType: StreamingType
        get() = StreamingType.DASH

    /**
     * Returns a cached segment at once. Otherwise it blocks the calling thread in awaitSegment for
     * up to config.downloadTimeout ms while the peer or HTTP path runs on other threads, and
     * returns whatever that wait yields.
     */
    override fun load(segment: SegmentBase): SegmentBase? {
        lastMediaLoadTime = System.currentTimeMillis()
        // Counted before the cache check, so cache hits count as requests too.
        requestCount.incrementAndGet()
        val segId = segment.segId
        // A cache hit leaves currentSegment and the waiter untouched.
        segmentManager.getSegment(segId)?.let { return it }
        // onSynthesizerError and onSynthesizerAbort compare against currentSegment to decide on an
        // HTTP fallback, so it is set before any request goes out.
        currentSegment = segment
        // Registered before either load path starts, so the waiter is already in place when that
        // path delivers.
        val waiter = SegmentWaiter.register(segId)
        val peer = filterPeersBySegment(channelPool.getSortedActiveChannels(), SegmentState.COMPLETE, segId).firstOrNull()
        if (peer == null) {
            loadByHttp(segment)
        } else {
            // The synthesizer gets httpLoadTime minus 500; with the default 4000 that is 3500 ms.
            val syn = Synthesizer(
                speedStats, config, segment.sn, segment.level, segId,
                P2pTracker.enabled, this, SynthesizerExtra(segment, config.httpLoadTime - 500)
            )
            // Stored before the request is sent, so the peer's pieces find it through
            // onDataChannelPiece.
            synthesizers[segId] = syn
            syn.attachForwardChannel(peer)
            peer.sendRequest(segId, segment.sn, segment.level, true, false)
            // Uses config.dcDownloadTimeout, 5000 ms by default, which is shorter than the 10000
            // ms that load waits in total.
            syn.startTimeout(config.dcDownloadTimeout)
        }
        val result = waiter.awaitSegment(config.downloadTimeout)
        // Cleared once the wait ends, so a synthesizer error that arrives later no longer starts
        // an HTTP load.
        currentSegment = null
        return result
    }

    /**
     * Both outcomes deliver to the waiter. A failure stores the status code and leaves the buffer
     * unset. A response sets the buffer and counts its bytes as HTTP traffic.
     */
    private fun loadByHttp(segment: SegmentBase) {
        HttpSegmentLoader.loadSegment(segment, segment.headers, object : LoaderCallback {
            override fun onFailure(segId: String, code: Int, reuse: Boolean) {
                segment.statusCode = code
                SegmentWaiter.deliver(segId, segment)
            }

            override fun onHeader(contentType: String, contentLength: Long) {}

            override fun onResponse(data: ByteArray, contentType: String) {
                segment.buffer = data
                segment.contentType = contentType
                recordHttpBytes(data.size)
                // Only a response that passes isValid is cached and announced; an invalid one
                // still reaches the waiter.
                if (ThrowableUtils.isValid(contentType, data.size)) addSegment(segment)
                SegmentWaiter.deliver(segment.segId, segment)
            }
        }, config.okHttpClient, false)
    }

    // keeps the segment and tells the peers that lack it
    private fun addSegment(segment: SegmentBase) {
        segmentManager.addSegment(segment.segId, segment)
        // localSegments is what sendMetaData reports to new peers.
        localSegments.putSegment(segment.segId, SegmentState.COMPLETE)
        for (peer in channelPool.allChannels) {
            // Peers whose tracker already records this segId as COMPLETE are not told again.
            if (peer.open && !(peer as DashDataChannel).hasSegment(segment.segId, SegmentState.COMPLETE)) {
                peer.sendHave(segment.sn, segment.segId, segment.level, false, true)
            }
        }
    }

    override fun onSynthesizerOutput(segment: SegmentBase, info: SynthesizerInfo) {
        // A segment assembled from peers always gets video/mp4, whatever the peers sent.
        segment.contentType = DashSegment.DEFAULT_CONTENT_TYPE
        recordP2pStats(info.p2p, info.speed)
        recordHttpBytes(info.http)
        addSegment(segment)
        SegmentWaiter.deliver(segment.segId, segment)
        // Removed only after delivery, so requests that arrive meanwhile can still be served from
        // the synthesizer or from the cache.
        synthesizers.remove(segment.segId)
    }

    // the segment being played goes to HTTP
    override fun onSynthesizerError(pieceMsg: DataChannelPieceMsg, segment: SegmentBase?) {
        synthesizers.remove(pieceMsg.segId)
        // Falls back to HTTP only while load still waits on this same segment; otherwise the
        // synthesizer is just dropped.
        if (segment != null && currentSegment?.segId == segment.segId) loadByHttp(segment)
    }

    override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {
        // Passes currentSegment, so an abort reloads over HTTP whatever segment load is waiting
        // on, and does nothing when load is idle.
        onSynthesizerError(pieceMsg, currentSegment)
    }

    override fun onDataChannelHave(peer: DataChannel, sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean) {
        // reverse wins over complete: a message with both flags set is recorded as
        // PARTIAL_REVERSE.
        val state = if (reverse) {
            SegmentState.PARTIAL_REVERSE
        } else if (complete) {
            SegmentState.COMPLETE
        } else SegmentState.PARTIAL_FORWARD
        (peer as DashDataChannel).tracker?.putSegment(segId, state)
    }

    override fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, isParty: Boolean, reverse: Boolean) {
        // Once set, canHangup reports false for this scheduler.
        hasRequest = true
        // The cache comes first, then a started synthesizer whose pieceMsg has attachments above
        // 0; otherwise the peer is told the segment was not found, which is also the answer for a
        // null segId.
        val buffer = segId?.let { segmentManager.getSegment(it) }?.buffer
        val syn = segId?.let { synthesizers[it] }
        if (buffer != null) {
            peer.sendData(buffer, segId, sn, level, reverse)
        } else if (syn != null && syn.hasStarted() && syn.pieceMsg.attachments > 0) {
            // The piece message is copied with the requester's direction, and the stream listener
            // then passes on the pieces the synthesizer receives from here on.
            peer.sendPiece(syn.pieceMsg.copy(reverse = reverse))
            syn.addStreamListener(reverse, ChannelStreamListener(peer, syn.pieceMsg))
        } else {
            peer.sendPieceNotFound(segId, sn, level)
        }
    }

    override fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg) {
        synthesizers[msg.segId]?.handlePiece(peer, msg)
    }

    override fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int) {
        if (segId == null) return
        // The peer is detached only if it belongs to this synthesizer; a not-found from any other
        // peer changes nothing in the synthesizer.
        synthesizers[segId]?.let { if (it.isOwnChannel(peer)) it.detachChannel(peer) }
        (peer as DashDataChannel).releaseSegment(segId)
    }

    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {
        if (segId != null) (peer as DashDataChannel).releaseSegment(segId)
    }

    override fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int) {
        // Stops passing further pieces to the peer that cancelled.
        synthesizers[segId]?.removeStreamListener(peer.remotePeerId)
    }

    override fun onDataChannelDownloadError(peer: DataChannel, segId: String?, sn: Long, level: Int) {}

    override fun sendMetaData(peer: DataChannel) {
        // Advertises every segId in localSegments and channelLimit() as the number of peers this
        // node serves.
        peer.sendMetadata(localSegments.getSegmentIds(), true, channelLimit(), P2pTracker.geoInfo, P2pTracker.cellularNet)
    }

    // the peer's metadata field lists the segIds it holds
    override fun onPeerMetadata(peer: DataChannel, metadata: JsonObject) {
        // Each element of the "field" array is read as a string, and duplicates collapse in the
        // set.
        val segIds = JsonUtils.getJsonArray(metadata, "field").mapTo(HashSet()) { it.asString }
        (peer as DashDataChannel).tracker = SegmentStateTracker(live, segIds)
        // The tracker is set before super runs, so it already exists when this side answers with
        // its own metadata.
        super.onPeerMetadata(peer, metadata)
    }

    override fun deletePeer(peerIdToDelete: String) {
        // An unknown peer id is ignored. The channel stays in the pool here; removePeer takes it
        // out afterwards.
        val channel = channelPool.channels[peerIdToDelete] ?: return
        for (syn in synthesizers.map.values) {
            if (syn.isPeerInUse(peerIdToDelete)) syn.detachChannel(channel)
        }
    }
}
