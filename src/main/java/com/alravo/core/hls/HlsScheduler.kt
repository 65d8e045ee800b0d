/*
 * Schedules HLS segment loads for a player by choosing among the local segment cache, peers
 * reached over data channels and plain HTTP, and keeps connected peers told which segments this
 * node holds. load() blocks on a SegmentWaiter while one path (cache hit, HTTP, or peer loading
 * through a Synthesizer) later calls SegmentWaiter.deliver with the segment. Synthesizers are
 * keyed by buildSegmentId(sn, level) and gather pieces from a forward and a reverse peer; their
 * listener callbacks store the result, mark it complete and announce it to other peers.
 * localAvailability, requestTracker, snToSegId, synthesizers and segmentBuffers are shared between
 * the loading thread and peer callbacks. In live mode liveLatch lets the loading thread wait
 * briefly for a peer to announce the segment, and checkPeers starts prefetch synthesizers ahead of
 * playback.
 */
package com.alravo.core.hls

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.abs.TimedData
import com.alravo.core.download.SegmentWaiter
import com.alravo.core.logger.LogConfig
import com.alravo.core.p2p.ChannelScheduler
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerInfo
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuffer
import com.alravo.core.segment.SegmentIds.buildSegmentId
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.P2pTracker
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.BufferedPredictor
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.ThrowableUtils
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HlsScheduler(config: P2pConfig, listener: P2pStatisticsListener?, live: Boolean) :
    ChannelScheduler(config, listener, live), SynthesizerListener {
    /**
     * Sequence number that a live hang-up in loadWithoutPrefetch is waiting for; 0 means nothing
     * is pending. It is set on the loading path and cleared by onDataChannelHave and
     * releaseLiveLatch, so it is volatile for visibility across threads.
     */
    @Volatile
    var requestingSN: Long = 0
    /**
     * Set by the HTTP success path and by onCacheHit; checkPeers does nothing while it is still 0,
     * so no prefetch starts before the first segment has been obtained that way.
     */
    var lastCachedSN: Long = 0
    /**
     * Latest playlist text and sequence per URL; broadcastPlaylist overwrites the entry on every
     * call, even when no channel needed the update.
     */
    val playlists: MutableMap<String, TimedData> = HashMap()
    /**
     * Non-null only while a live hang-up is waiting; releaseLiveLatch, onDataChannelHave and
     * destroy count it down to wake the loading thread early.
     */
    var liveLatch: CountDownLatch? = null
    /**
     * Holds (sn, level) pairs that some peer has announced and that this node does not hold; peers
     * are only asked for a segment when its pair is present here.
     */
    var requestTracker = RequestTracker()
    /**
     * Records what this node holds and in which state; notifyAllPeers uses it to suppress repeated
     * announcements and sendMetaData sends a snapshot of it to peers.
     */
    internal var localAvailability = SegmentStateCache(live)

    /**
     * VOD prefetch bounds used by checkPeers: once lastCachedSN reaches prefetchStartSN the scan
     * starts at prefetchEndSN, and any candidate beyond prefetchStartSN ends the pass.
     */
    var prefetchStartSN: Long = -1
    var prefetchEndSN: Long = 0
    /**
     * Sequence number of the last disk eviction, -1 until one happens; only the VOD branch of
     * checkPeers reads it.
     */
    var lastRemovedSN: Long = -1

    /**
     * Maps sn to the segId stored for it so requests that arrive without a segId (prefetch
     * requests) can be resolved; it is keyed by sn alone, so levels share one entry.
     */
    val snToSegId: MutableMap<Long, String> = ConcurrentHashMap()

    init {
        // Live keeps at most 2 peer channels and VOD up to 150.
        if (live) {
            maxChannels = 2
            minChannels = 1
        } else {
            maxChannels = 150
            minChannels = 1
            // VOD also seeds the prefetch bounds from P2pTracker values here; live leaves them at
            // -1 and 0, and checkPeers ignores them in live mode.
            prefetchStartSN = P2pTracker.lastReportTime
            prefetchEndSN = P2pTracker.startTimeMillis
        }
    }

    /**
     * Live only: sends the playlist to every channel whose last recorded sequence for this URL is
     * older than sq, so each peer gets each update at most once and never an older one. Example: a
     * peer recorded seq 10, so sq 10 is skipped and sq 11 is sent and recorded as 11. On cellular
     * nothing is sent but the playlist is still cached.
     */
    fun broadcastPlaylist(url: String, data: String, sq: Long) {
        if (!live) return
        if (!P2pTracker.cellularNet) {
            Logger.i("broadcast playlist seq $sq")
            val channels = channelPool.allChannels
            for (dataChannel in channels) {
                val timedData = dataChannel.playlists[url]
                if (timedData != null && timedData.timestamp >= sq) {
                    continue
                }
                val jsonObject = mutableMapOf<String, Any>()
                jsonObject["event"] = "PLAYLIST"
                jsonObject["url"] = url
                jsonObject["data"] = data
                jsonObject["seq"] = sq
                // The channel's record is updated before sending, so a repeated call with the same
                // sq skips this channel.
                dataChannel.playlists[url] = TimedData(sq, data)
                dataChannel.sendJson(jsonObject)
            }
        }
        playlists[url] = TimedData(sq, data) // cache to apply new peers
    }

    /**
     * Switches the current load to HTTP; the HttpLoaderCallback below stores, delivers and
     * announces the result.
     */
    fun loadByHttp(segment: SegmentBase) {
        p2pLoading = false
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        val headers = segment.headers ?: mutableMapOf()
        // A synthesizer for the same sn and level with no listeners is dropped because HTTP will
        // produce the segment; one still feeding downstream peers is kept.
        val syn = synthesizers[buildSegmentId(sn, level)]
        if (syn != null && syn.listenerCount == 0) {
            Logger.w("http loading $segId, destroy syn")
            synthesizers.remove(buildSegmentId(sn, level))
        }
        // init stream download
        HttpSegmentLoader.loadSegment(
            segment,
            headers,
            HttpLoaderCallback(segment, this, sn, level, segId),
            config.okHttpClient,
            skipDiskCache
        )
    }

    /**
     * Receives HTTP results for one segment; the scheduler argument is the enclosing instance.
     * onResponseStream and onFailure always deliver to SegmentWaiter, while onResponse delivers
     * only when skipDiskCache is false.
     */
    inner class HttpLoaderCallback(
        private val segment: SegmentBase,
        private val scheduler: HlsScheduler,
        private val sn: Long,
        private val level: Int,
        private val segId: String
    ) : SegmentLoaderCallback {
        override fun onResponse(data: ByteArray, contentType: String) {
            segment.contentType = contentType
            if (LogConfig.isDebugEnabled()) {
                Logger.d("receive ts from http size ${data.size} SN $sn level $level segId $segId")
            }
            // Data that fails this check is still delivered below, but it is never stored, marked
            // complete or announced to peers.
            val isValid = ThrowableUtils.isValid(contentType, data.size)
            if (isValid) {
                segment.buffer = data
                snToSegId[segment.sn] = segId
                // The existence check runs outside the lock and only the add runs under it.
                if (!scheduler.segmentManager.hasSegment(segment.segId)) {
                    synchronized(lock) {
                        scheduler.segmentManager.addSegment(segId, segment)
                    }
                }
            }
            if (!skipDiskCache) {
                SegmentWaiter.deliver(segId, segment)
            }
            // Once the full body has arrived, the streaming buffer for this sn and level is no
            // longer offered to peers, and a synthesizer without listeners is dropped.
            val sid = buildSegmentId(sn, level)
            scheduler.segmentBuffers.remove(sid)
            val syn = scheduler.synthesizers[sid]
            if (syn != null && syn.listenerCount == 0) {
                scheduler.synthesizers.remove(sid)
            }
            if (!isValid) {
                Logger.e("loaded segment contentType is $contentType size ${data.size}")
                return
            }
            // download data successfully
            if (scheduler.localAvailability.checkState(segment.sn, segment.level)) {
                return
            }
            scheduler.lastCachedSN = segment.sn
            // notify neighbours we have the segment
            scheduler.notifyAllPeers(segment.sn, segId, segment.level, SegmentState.COMPLETE)
            scheduler.markSegmentComplete(segment.sn, segment.level, segId)
            scheduler.recordHttpBytes(data.size)
        }

        /**
         * Streaming path: the stream is handed to the waiter at once so the player can read while
         * the download continues. The buffer is registered so onDataChannelRequest can serve
         * forward requests from it.
         */
        override fun onResponseStream(
            ins: InputStream,
            contentType: String,
            contentLength: Long,
            segmentBuffer: SegmentBuffer?
        ) {
            segment.stream = ins
            segment.contentType = contentType
            segment.contentLength = contentLength
            SegmentWaiter.deliver(segId, segment)
            if (segmentBuffer != null) {
                scheduler.segmentBuffers[buildSegmentId(sn, level)] = segmentBuffer
            }
            // notify neighbours we are downloading the segment
            if (!P2pTracker.cellularNet) {
                scheduler.notifyAllPeers(
                    segment.sn,
                    segId,
                    segment.level,
                    SegmentState.PARTIAL_FORWARD
                )
            }
        }

        /**
         * Headers need no handling; content type and length are taken from the other callbacks.
         */
        override fun onHeader(contentType: String, contentLength: Long) {}
        /**
         * The status code is stored and the segment delivered anyway, so the waiting load()
         * returns now instead of waiting out its timeout. The segId parameter shadows the
         * callback's field, and deliver uses the parameter.
         */
        override fun onFailure(segId: String, statusCode: Int, reuse: Boolean) {
            Logger.e("failed to request ts from ${segment.segId}")
            scheduler.segmentBuffers.remove(buildSegmentId(sn, level))
            segment.statusCode = statusCode
            SegmentWaiter.deliver(segId, segment)
        }
    }

    /**
     * Keeps tracking in step with cache eviction: live reacts to memory removals, while VOD reacts
     * to disk removals and tells open peers that the segment is gone.
     */
    override fun initObserver() {
        segmentManager.observer = object : SegmentManager.Observer {
            override fun onSegmentAdded(segId: String, segment: SegmentBase) {
                if (LogConfig.isDebugEnabled()) {
                    Logger.d("cacheManager onSegmentAdded ${segment.sn}")
                }
            }

            override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
                if (live) {
                    localAvailability.getSegmentMap(level).remove(sn)
                    requestTracker.requestsAt(level).remove(sn)
                    snToSegId.remove(sn)
                }
            }

            override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
                // Updated in both modes, but only the VOD branch of checkPeers reads it.
                lastRemovedSN = sn
                if (!live) {
                    // Peers are only told about a loss when the local record still claims the
                    // segment, so segments this node never announced produce no LOST message.
                    if (localAvailability.checkState(sn, level)) {
                        localAvailability.getSegmentMap(level).remove(sn)
                        requestTracker.requestsAt(level).remove(sn)
                        snToSegId.remove(sn)
                        // notify neighbours we lost the segment
                        val channels = channelPool.allChannels
                        for (peer in channels) {
                            if (!peer.open) continue
                            peer.sendLost(sn, segId, level)
                        }
                    }
                }
            }
        }
    }

    /**
     * Background prefetch: starts at most one synthesizer per chosen peer for upcoming segments
     * that peers advertise and this node lacks. It is synchronized so overlapping calls from HAVE
     * callbacks and releaseLiveLatch cannot create two synthesizers for one sn. Example for the
     * VOD eviction guard: currentSN 100 and lastRemovedSN 80 give a gap of 20, which is at most
     * 30, so nothing is prefetched.
     */
    @Synchronized
    override fun checkPeers() {
        val level = P2pTracker.level
        if (channelLimit() == 0) return
        if (lastCachedSN == 0L) return
        if (requestTracker.requestsAt(level).size == 0) return
        if (!live && lastRemovedSN > 0 && currentSN - lastRemovedSN <= 30) return

        if (LogConfig.isDebugEnabled()) {
            Logger.d("-------check peers--------")
        }

        val channels = channelPool.getSortedActiveChannels()
        if (channels.size == 0) {
            return
        }

        // Live uses at most one peer per pass and VOD at most five; the loop is also bounded by
        // the number of active channels and by maxPrefetchSteps.
        val maxDownloadChannels = if (live) 1 else 5
        var sn = currentSN + prefetchWindow

        // Vod 分支
        if (!live && lastCachedSN >= prefetchStartSN) {
            if (segmentManager.getIsCacheFull()) {
                return
            }
            sn = prefetchEndSN
        }
        val peers = HashSet<DataChannel>() // build distribution
        var prefetchCount = 0
        while (peers.size < maxDownloadChannels
            && peers.size < channels.size
            && prefetchCount < maxPrefetchSteps
        ) {
            // VOD never prefetches past prefetchStartSN, and live never goes more than two
            // segments beyond playback; with currentSN 50, live candidates stop at 52.
            if (!live && sn > prefetchStartSN) {
                return
            }
            if (live && sn > currentSN + 2) {
                return
            }
            // Segments already held are skipped without using up a peer.
            if (localAvailability.checkState(sn, level)) {
                sn++
                continue
            }
            // A candidate must not be the segment load() is handling, must be advertised by some
            // peer and must not already have a synthesizer.
            if (sn != currentSN && requestTracker.isRequested(sn, level)
                && !synthesizers.containsKey(buildSegmentId(sn, level))
            ) {
                for (channel in channels) {
                    if (peers.contains(channel)) {
                        continue
                    }
                    // The peer must itself advertise this sn and level; a missing state entry also
                    // skips the peer.
                    if (!(channel as HlsDataChannel).checkState(sn, level)) {
                        continue
                    }

                    val reverse: Boolean
                    val stateCache = channel.stateCache
                    val state = stateCache?.getSegmentMap(level)?.get(sn)?.state ?: continue
                    // A complete copy can be read from either end, so the direction is random to
                    // spread load; a partial copy must be read in the direction the peer holds it.
                    reverse = if (state === SegmentState.COMPLETE) {
                        Math.random() > 0.5
                    } else {
                        state === SegmentState.PARTIAL_REVERSE
                    }
                    // Each peer is used at most once per pass, and the inner loop stops after the
                    // first peer that accepts, so each sn gets one peer.
                    peers.add(channel)
                    val segId = stateCache?.getSegmentMap(level)?.get(sn)?.segId
                    val syn = Synthesizer(
                        speedStats, config, sn, level, segId,
                        P2pTracker.enabled, this, null
                    )
                    if (reverse) {
                        syn.attachReverseChannel(channel)
                    } else {
                        syn.attachForwardChannel(channel)
                    }
                    this.synthesizers[buildSegmentId(sn, level)] = syn
                    // request prefetch segment from neighbour, null segId
                    Logger.i("request prefetch $level-$sn from peer ${channel.remotePeerId}")
                    // The request is sent with isParty false; the peer's pieces come back through
                    // onDataChannelPiece, which routes them to the synthesizer stored above.
                    channel.sendRequest(null, sn, level, false, reverse)
                    break
                }
            }
            sn++
            prefetchCount++
        }
        // Recorded only when the loop finishes; the early returns inside it leave the previous
        // count.
        prefetchPeerCount = peers.size
    }

    /**
     * Loads a segment from peers: it reuses an existing synthesizer, such as one started by
     * checkPeers, or creates one, and falls back to HTTP when there is neither a synthesizer nor a
     * target peer. Requests sent here carry isParty true.
     */
    fun loadWithPeers(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        targetPeers: TargetPeers,
        loadTimeout: Long,
        sid: String
    ) {
        p2pLoading = true
        val forwardPeer = targetPeers.forwardPeer
        val reversePeer = targetPeers.reversePeer
        val existing = synthesizers[sid]
        // The HTTP time limit given to the synthesizer is 500 ms below config.httpLoadTime; for
        // example, 3000 gives 2500.
        val httpLoadMaxRange = config.httpLoadTime - 500
        val synExt = SynthesizerExtra(segment, httpLoadMaxRange)
        val syn: Synthesizer
        if (existing == null) {
            if (targetPeers.isEmpty()) {
                loadByHttp(segment)
                return
            }
            syn = Synthesizer(
                speedStats, config, sn, level, segId,
                P2pTracker.enabled, this, synExt
            )
            synthesizers[sid] = syn
        } else {
            syn = existing
            // A reused prefetch synthesizer gains the segment and limit here, since checkPeers
            // created it without an extension.
            syn.applyExtension(synExt)
        }
        if (forwardPeer != null) {
            syn.attachForwardChannel(forwardPeer)
            forwardPeer.sendRequest(segId, sn, level, true, false)
        }
        if (reversePeer != null) {
            syn.attachReverseChannel(reversePeer)
            reversePeer.sendRequest(segId, sn, level, true, true)
        }
        var timeout: Long = loadTimeout
        // With no channel attached the timeout is 0; for example, a reused synthesizer whose peers
        // were all detached, called with empty target peers, is not given time to wait for data.
        if (syn.hasNoChannel()) {
            timeout = 0
        }
        Logger.i("syn setTimeout $timeout")
        // let the synthesizer load segment from peers
        syn.startTimeout(timeout)
    }

    /**
     * SynthesizerListener callback, drop the synthesizer and fall back to http for the current segment
     */
    override fun onSynthesizerError(
        pieceMsg: DataChannelPieceMsg,
        segment: SegmentBase?
    ) {
        val sid = buildSegmentId(pieceMsg.sn, pieceMsg.level)
        synthesizers.remove(sid)
        // Fallback to HTTP happens only when the failed synthesizer belongs to the segment load()
        // is waiting for; a failed prefetch is simply dropped.
        if (segment != null) {
            Logger.w("onSynthesizerError sn ${segment.sn}")
            if (currentSegment?.segId == segment.segId) {
                loadByHttp(segment)
            }
        }
        if (live) {
            releaseLiveLatch()
        }
    }

    /**
     * Wakes a live hang-up only if requestingSN is still tracked as advertised at the current
     * level, then clears it. When no load is in progress it also runs checkPeers so prefetch
     * continues after failures.
     */
    fun releaseLiveLatch() {
        if (liveLatch != null) {
            if (requestTracker.isRequested(requestingSN, P2pTracker.level)) {
                Logger.i("notify $requestingSN to liveLatch")
                requestingSN = 0
                liveLatch?.countDown()
            }
        }
        if (currentSegment == null) {
            // let me check peers in the case that downloading always fail or interval
            checkPeers()
        }
    }

    /**
     * Only synthesizers at or behind playback are dropped; one for a segment ahead of currentSN
     * stays in the map with its partial data.
     */
    override fun onSynthesizerAbort(pieceMsg: DataChannelPieceMsg) {
        Logger.w("syn abort with partial buffer")
        if (pieceMsg.sn <= currentSN) {
            val sid = buildSegmentId(pieceMsg.sn, pieceMsg.level)
            synthesizers.remove(sid)
        }
        if (live) {
            releaseLiveLatch()
        }
    }

    /**
     * Called with a finished segment from a synthesizer; it delivers the segment to load(),
     * records statistics, stores and announces the segment if new, and removes the synthesizer.
     */
    override fun onSynthesizerOutput(
        segment: SegmentBase,
        info: SynthesizerInfo
    ) {
        val speed = info.speed
        val http = info.http
        val p2p = info.p2p

        // httpOutputCount goes up for each output that used HTTP and down, but not below 0, for
        // each pure peer output; for example, http, http, p2p gives 1, 2, then 1.
        if (http > 0) {
            httpOutputCount++
        } else {
            if (httpOutputCount > 0) {
                httpOutputCount--
            }
        }

        val sn = segment.sn
        val level = segment.level
        val segmentId = segment.segId
        Logger.i("onSynthesizerOutput sn $sn http $http p2p $p2p")
        // The segment must carry a buffer here; a null buffer throws before delivery.
        segment.buffer!!
        segment.contentType = HlsSegment.CONTENT_TYPE
        SegmentWaiter.deliver(segmentId, segment)
        // Peer statistics are counted only the first time this sn and level are obtained, while
        // HTTP bytes are recorded on every output.
        if (!localAvailability.checkState(sn, level)) {
            recordP2pStats(p2p, speed)
        }
        recordHttpBytes(http)
        if (!segmentManager.hasSegment(segmentId)) {
            snToSegId[sn] = segmentId
            synchronized(lock) {
                if (LogConfig.isDebugEnabled()) {
                    Logger.d("segment manager add seg $segmentId")
                }
                segmentManager.addSegment(segmentId, segment)
            }
            notifyAllPeers(
                sn,
                segmentId,
                level,
                SegmentState.COMPLETE
            )
            markSegmentComplete(sn, level, segmentId)
        }
        // The synthesizer is removed whether or not the segment was new.
        synthesizers.remove(buildSegmentId(sn, level))
        if (live) {
            releaseLiveLatch()
        }
    }

    /**
     * Sends a HAVE for this sn, level and state to each open channel that needs it. It does
     * nothing when choking is enabled or the local record already has this state. It skips
     * channels feeding this segment's synthesizer, peers that already hold the state, channels
     * already told (seenIds) and channels that are uploading.
     */
    fun notifyAllPeers(sn: Long, segId: String, level: Int, state: SegmentState) {
        if (P2pTracker.chokeEnabled) return
        if (LogConfig.isDebugEnabled()) {
            Logger.d("notifyAllPeers $sn level $level state $state")
        }
        if (localAvailability.checkState(sn, level, state)) {
            return
        }
        // The key combines sn, level and state, so the same announcement is sent at most once per
        // channel while the key stays in seenIds.
        val logId = "$sn-$level-$state"
        // isComplete is true only for COMPLETE; the reverse flag is true only for PARTIAL_REVERSE,
        // and PARTIAL_FORWARD sends both false.
        val isComplete = state !== SegmentState.PARTIAL_REVERSE && state === SegmentState.COMPLETE
        val synthesizer = synthesizers[buildSegmentId(sn, level)]
        val channels = channelPool.allChannels
        for (dataChannel in channels) {
            if (synthesizer != null && synthesizer.isOwnChannel(dataChannel)) {
                continue
            }
            if (!dataChannel.open) {
                continue
            }
            if ((dataChannel as HlsDataChannel).stateCache?.isReady(
                    sn,
                    level,
                    state
                ) == true
            ) {
                continue
            }
            if (dataChannel.seenIds.contains(logId)) {
                continue
            }
            if (dataChannel.uploading) {
                continue
            }
            dataChannel.sendHave(
                sn,
                segId,
                level,
                state === SegmentState.PARTIAL_REVERSE,
                isComplete
            )
            dataChannel.seenIds.add(logId)
            // In live mode entries are removed from the head of seenIds until 20 remain, so older
            // announcements can be sent again later.
            if (live) {
                // seenIds max 20
                val seenIds = dataChannel.seenIds
                if (seenIds.size > 20) {
                    do {
                        val first = seenIds.first()
                        seenIds.remove(first)
                    } while (seenIds.size > 20)
                }
            }
        }
    }

    /**
     * The latch is released before teardown so a loading thread blocked in a live hang-up wakes
     * up.
     */
    override fun destroy() {
        liveLatch?.countDown()
        super.destroy()
        Logger.i("destroy HlsScheduler")
    }

    /**
     * Blocking entry point for the player: it picks a load path and waits up to
     * config.downloadTimeout for a delivery. The waiter is registered before any path starts, so
     * an early delivery (such as the pooled cache-hit task) is not missed.
     */
    override fun load(segment: SegmentBase): SegmentBase? {
        segment as HlsSegment
        lastMediaLoadTime = System.currentTimeMillis()

        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        val waiter = SegmentWaiter.register(segId)

        val playerBuffered = playerBufferedDuration
        // The player's reported buffer is preferred; BufferedPredictor is used only when it is 0
        // or less.
        val bufferTime = if (playerBuffered > 0) {
            playerBuffered
        } else {
            BufferedPredictor.instance.getRemainingTime()
        }
        Logger.i("load segment bufferTime: $bufferTime playerBufferedDuration: $playerBuffered")

        // currentSN is updated even when the request turns out to be a duplicate.
        currentSN = segment.sn
        // A second request for the segment already in progress returns null at once without
        // touching currentSegment.
        if (segment.segId == currentSegment?.segId) {
            Logger.w("duplicateRequest $currentSN")
            return null
        }
        requestCount.incrementAndGet()
        currentSegment = segment
        val sid = buildSegmentId(sn, level)
        if (segmentManager.hasSegment(segId)) {
            onCacheHit(segment)
        } else {
            // Time left for peers is the buffer minus HTTP time. Low buffer or prefetch-only caps
            // it at 2500. Otherwise it is capped at dcDownloadTimeout or raised to at least 3500.
            // Example: buffer 20000, httpLoadTime 3000, dcDownloadTimeout 8000 gives 17000, capped
            // to 8000; buffer 5000 gives 2000, raised to 3500.
            var remainLoadTime = bufferTime - config.httpLoadTime
            if (config.prefetchOnly || bufferTime < lowBufferThreshold) {
                remainLoadTime = Math.min(remainLoadTime, 2500)
                loadWithLowBuffer(sn, level, segId, segment, remainLoadTime, sid)
            } else {
                if (remainLoadTime > config.dcDownloadTimeout) {
                    remainLoadTime = config.dcDownloadTimeout
                } else {
                    remainLoadTime = Math.max(remainLoadTime, 3500)
                }
                if (synthesizers.containsKey(sid)) {
                    loadWithPrefetch(sn, level, segId, segment, remainLoadTime, sid)
                } else {
                    loadWithoutPrefetch(sn, level, segId, segment, remainLoadTime, sid)
                }
            }
        }

        val result = waiter.awaitSegment(config.downloadTimeout)
        if (result != null) {
            Logger.i("load segment ret sn $sn size ${result.bufLength}")
        } else {
            Logger.w("load segment $sn ret is null")
        }
        // Cleared after success or timeout so the next request for this segment is not treated as
        // a duplicate and releaseLiveLatch may run checkPeers.
        currentSegment = null

        // An empty content type is replaced with the HLS segment type before returning.
        if (result != null && result.contentType == "") {
            result.contentType = HlsSegment.CONTENT_TYPE
        }
        return result
    }

    /**
     * Continues a prefetch synthesizer for the segment now being played. It falls back to
     * loadWithoutPrefetch if the synthesizer is gone or was built for another segId. If the
     * synthesizer cannot finish in the remaining time, it tries to add a peer in the missing
     * direction before loadWithPeers.
     */
    fun loadWithPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        loadTimeout: Long,
        sid: String
    ) {
        Logger.i("loadWithPrefetch $level-$sn remainLoadTime $loadTimeout")
        val synthesizer = synthesizers[sid]
            ?: return loadWithoutPrefetch(sn, level, segId, segment, loadTimeout, sid)

        val targetPeers = TargetPeers(null, null)
        val synSegId = synthesizer.segId
        if (synSegId != null && synSegId != segId) {
            Logger.w("syn segId $synSegId not match $segId")
            synthesizers.remove(sid)
            return loadWithoutPrefetch(sn, level, segId, segment, loadTimeout, sid)
        }

        // When this is true no peers are added and loadWithPeers just restarts the synthesizer's
        // timeout with empty target peers.
        val needsWait = synthesizer.needsWaitForRemain(loadTimeout)
        if (!needsWait) { // timeout branch
            Logger.w("syn prefetch timeout at $sn")
            if (synthesizer.hasBothChannels()) { //already use 2 weaker peers for prefetch, hang on
                Logger.w("syn is full")
                return loadWithLowBuffer(sn, level, segId, segment, loadTimeout, sid)
            }
            val channels = channelPool.getSortedActiveChannels()
            var peerFound = false
            val forwardPieces = PeerSelector.filterPeers(
                channels,
                SegmentState.COMPLETE,
                sn,
                level,
                segId
            ).toMutableList()
            val forwardPartial = PeerSelector.filterPeers(
                channels,
                SegmentState.PARTIAL_FORWARD,
                sn,
                level,
                segId
            )
            val reversePieces = PeerSelector.filterPeers(
                channels,
                SegmentState.PARTIAL_REVERSE,
                sn,
                level,
                segId
            )
            // With only a reverse peer attached, a forward peer is chosen from complete holders,
            // then from forward-partial holders; with only a forward peer, a reverse peer is
            // chosen from complete holders, then reverse-partial holders.
            if (synthesizer.hasReverseChannel()) {
                forwardPieces.addAll(forwardPartial)
                if (forwardPieces.isNotEmpty()) {
                    targetPeers.forwardPeer = forwardPieces.first()
                    peerFound = true
                }
            } else if (synthesizer.hasForwardChannel()) {
                forwardPieces.addAll(reversePieces)
                if (forwardPieces.isNotEmpty()) {
                    targetPeers.reversePeer = forwardPieces.first()
                    peerFound = true
                }
            } else {
                // With no channel attached, a complete holder goes to the direction the
                // synthesizer lacks a piece in; without complete holders, partial holders fill
                // each direction independently.
                if (forwardPieces.isNotEmpty()) { // found a piece for both way
                    if (synthesizer.hasForwardPiece()) {
                        targetPeers.reversePeer = forwardPieces.first()
                    } else {
                        targetPeers.forwardPeer = forwardPieces.first()
                    }
                    peerFound = true
                } else {
                    if (forwardPartial.isNotEmpty()) {
                        targetPeers.forwardPeer = forwardPartial.first()
                        peerFound = true
                    }
                    if (reversePieces.isNotEmpty()) {
                        targetPeers.reversePeer = reversePieces.first()
                        peerFound = true
                    }
                }
            }
            // If no new peer is found and P2P is enabled, HTTP is used only when loadTimeout is at
            // or below lowBufferThreshold or no channel is attached; otherwise the synthesizer
            // keeps its current peers. With P2P disabled it always falls back to HTTP.
            if (!peerFound) { //if failed to find a weaker peer for prefetch, retry highly possible p2p peer asap
                if (P2pTracker.enabled) {
                    if (loadTimeout <= lowBufferThreshold || synthesizer.hasNoChannel()) {
                        return loadWithLowBuffer(sn, level, segId, segment, loadTimeout, sid)
                    }
                } else {
                    return loadWithLowBuffer(sn, level, segId, segment, loadTimeout, sid)
                }
            }
        } else {
            Logger.i("prefetch $sn wait for remain")
        }
        loadWithPeers(sn, level, segId, segment, targetPeers, loadTimeout, sid)
    }

    /**
     * Chooses peers for a segment that has no synthesizer, or falls back to HTTP or a live
     * hang-up. Peers are considered only when channels exist and requestTracker lists this sn at
     * this level.
     */
    fun loadWithoutPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        loadTimeout: Long,
        sid: String
    ) {
        Logger.i("loadWithNoPrefetch $level-$sn loadTimeout $loadTimeout")
        val targetPeers: TargetPeers =
            if (hasChannels() && requestTracker.requestsAt(level).containsKey(sn)) {
                val channels = channelPool.getSortedActiveChannels()
                val srcList = PeerSelector.filterPeers(
                    channels,
                    SegmentState.COMPLETE,
                    sn,
                    level,
                    segId
                )
                // Two complete holders give forward and reverse. One complete holder pairs with a
                // forward-partial peer (partial forward, complete reverse) or else a
                // reverse-partial peer (complete forward, partial reverse), and otherwise gets a
                // random direction. With no complete holder, one partial peer is used in its own
                // direction.
                if (srcList.size >= 2) {
                    TargetPeers(srcList[0], srcList[1])
                } else if (srcList.size == 1) {
                    val forwardPartial = PeerSelector.filterPeers(
                        channels,
                        SegmentState.PARTIAL_FORWARD,
                        sn,
                        level,
                        segId
                    )
                    if (forwardPartial.isNotEmpty()) {
                        TargetPeers(forwardPartial[0], srcList[0])
                    } else {
                        val reversePartial = PeerSelector.filterPeers(
                            channels,
                            SegmentState.PARTIAL_REVERSE,
                            sn,
                            level,
                            segId
                        )
                        if (reversePartial.isNotEmpty()) {
                            TargetPeers(srcList[0], reversePartial[0])
                        } else {
                            val probability = Math.random()
                            if (probability > 0.5) {
                                TargetPeers(null, srcList[0])
                            } else {
                                TargetPeers(srcList[0], null)
                            }
                        }
                    }
                } else {
                    val forwardPartial = PeerSelector.filterPeers(
                        channels,
                        SegmentState.PARTIAL_FORWARD,
                        sn,
                        level,
                        segId
                    )
                    if (forwardPartial.isNotEmpty()) {
                        TargetPeers(forwardPartial[0], null)
                    } else {
                        val reversePartial = PeerSelector.filterPeers(
                            channels,
                            SegmentState.PARTIAL_REVERSE,
                            sn,
                            level,
                            segId
                        )
                        if (reversePartial.isNotEmpty()) {
                            TargetPeers(null, reversePartial[0])
                        } else {
                            TargetPeers(null, null)
                        }
                    }
                }
            } else {
                TargetPeers(null, null)
            }
        // The hang-up waits loadTimeout minus 1500 ms, at most 2000; for example, 3500 waits 2000
        // and 2500 waits 1000. It happens only in live mode, when canHangup allows it, no other
        // hang-up is active and the wait is positive.
        val timeToWait = loadTimeout - 1500
        if (targetPeers.isEmpty()) {
            if (live && canHangup(p2pLoading, hasRequest) && liveLatch == null && timeToWait > 0) {
                requestingSN = sn

                Logger.i("loadWithNoPrefetch start hangup")
                liveLatch = CountDownLatch(1)
                val startTime = System.currentTimeMillis()
                try {
                    if (LogConfig.isDebugEnabled()) {
                        Logger.d("liveLatch await for $timeToWait")
                    }
                    liveLatch!!.await(
                        if (timeToWait > 2000) 2000 else timeToWait,
                        TimeUnit.MILLISECONDS
                    )
                } catch (e: InterruptedException) {
                    Logger.e(ThrowableUtils.getStackTraceString(e))
                } finally {
                    // The latch is cleared whether the wait ended by countdown, timeout or
                    // interruption.
                    liveLatch = null
                }
                // After waking: a cached segment is served directly, and a synthesizer created
                // meanwhile is continued through loadWithPrefetch. If requestingSN was cleared
                // because a peer announced the segment, peer selection is retried with the time
                // already spent removed; for example, 3500 minus 400 gives 3100.
                if (segmentManager.hasSegment(segId)) {
                    onCacheHit(segment)
                    return
                }
                if (synthesizers.containsKey(sid)) {
                    return loadWithPrefetch(sn, level, segId, segment, loadTimeout, sid)
                }
                if (requestingSN == 0.toLong()) {
                    val spentTime = System.currentTimeMillis() - startTime
                    return loadWithoutPrefetch(
                        sn,
                        level,
                        segId,
                        segment,
                        loadTimeout - spentTime,
                        sid
                    )
                }
            }
            // HTTP is the fallback when no peer was chosen and the hang-up did not lead to another
            // path.
            loadByHttp(segment)
        } else {
            loadWithPeers(sn, level, segId, segment, targetPeers, loadTimeout, sid)
        }
    }

    /**
     * Serves a stored segment on the thread pool: it copies the cached buffer into the requested
     * segment object, pauses 100 ms, then delivers it to the waiter registered in load().
     * lastCachedSN is updated at once.
     */
    fun onCacheHit(segment: SegmentBase) {
        Logger.i("hit cache ${segment.segId}")
        lastCachedSN = segment.sn
        FixedThreadPool.instance.execute {
            val cachedSegment = segmentManager.getSegment(segment.segId)
            cachedSegment?.buffer?.let { segment.buffer = it }
            try {
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            SegmentWaiter.deliver(segment.segId, segment)
        }
    }

    /**
     * Always loads by HTTP; loadTimeout and sid are used only for logging or not at all.
     */
    fun loadWithLowBuffer(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        loadTimeout: Long,
        sid: String
    ) {
        Logger.i("loadWithLowBuffer $level-$sn remainLoadTime $loadTimeout prefetchOnly ${config.prefetchOnly}")
        Logger.i("low buffer time, http loadSegment $segId")
        loadByHttp(segment)
    }

    /**
     * A peer reported losing a segment: its record is dropped and the requestTracker entry is
     * removed too, even if other peers still advertise that segment.
     */
    override fun onDataChannelLost(peer: DataChannel, sn: Long, segId: String?, level: Int) {
        val peerId = peer.remotePeerId
        if (LogConfig.isDebugEnabled()) {
            Logger.d("dc $peerId lost $sn")
        }
        peer as HlsDataChannel
        if (peer.checkState(sn, level)) {
            peer.stateCache?.getSegmentMap(level)?.remove(sn)
            requestTracker.remove(sn, level)
        }
    }

    /**
     * Serves a peer's request in this order: a stored segment at the same level (if it has not
     * expired in live mode), then an HTTP stream still downloading (forward only), then a
     * synthesizer that has started and has pieces, otherwise not found. hasRequest is set for
     * canHangup.
     */
    override fun onDataChannelRequest(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int,
        isParty: Boolean,
        reverse: Boolean
    ) {
        hasRequest = true
        if (LogConfig.isDebugEnabled()) {
            Logger.d("onDataChannelRequest $sn from ${peer.remotePeerId}")
        }
        // Prefetch requests arrive without a segId, so the locally stored segId for this sn is
        // used.
        val pieceSegId = segId ?: snToSegId[sn]
        val sid = buildSegmentId(sn, level)
        val syn = synthesizers[sid]
        val hasPieces = syn != null && syn.hasStarted() && syn.pieceMsg.attachments > 0
        val builder = segmentBuffers[sid]
        var buffer = if (pieceSegId == null) null else segmentManager.getSegment(pieceSegId)
        if (live && buffer != null && buffer.isExpired) {
            Logger.e("onDataChannelRequest seg $pieceSegId is expired for ${System.currentTimeMillis() - buffer.timestamp}")
            buffer = null
        }
        if (buffer != null && buffer.level == level) {
            Logger.i("found seg $level-$sn from bufMgr")
            buffer.buffer?.let { buf ->
                peer.sendData(
                    buf,
                    buffer.segId,
                    buffer.sn, buffer.level, reverse
                )
            }
        } else if (!reverse && builder != null) { //only forward way accept party stage
            // Locking the builder keeps the piece message sent and the listener registration
            // together against other code that synchronizes on the same builder; the listener then
            // streams the rest to the peer.
            synchronized(builder) {
                Logger.i("peer request ${sn} wait from builder, sent ${builder.buffers.size}")
                val msg = builder.pieceMsg
                peer.sendPiece(msg)
                builder.addStreamListener(false, HlsStreamListener(peer, msg))
            }
        } else if (hasPieces && syn != null) {
            val msg = syn.pieceMsg
            // The piece header is copied with the requester's direction, and the listener is
            // registered on that side of the synthesizer.
            peer.sendPiece(msg.copy(reverse = reverse))
            syn.addStreamListener(reverse, HlsStreamListener(peer, msg))
            Logger.i(
                "syn had ${syn.getLoadedCount()}/${msg.attachments} packets, wait for remain from upstream ${syn.peerDescription}"
            )
        } else {
            // When nothing can be served, the local record and the sn mapping are dropped so the
            // local record no longer claims this sn at this level.
            localAvailability.getSegmentMap(level).remove(sn)
            snToSegId.remove(sn)

            peer.sendPieceNotFound(pieceSegId, sn, level)
        }
    }

    /**
     * Pieces are passed only to an existing synthesizer; the partial state is announced in the
     * message's direction either way, and notifyAllPeers skips the synthesizer's own channels.
     */
    override fun onDataChannelPiece(peer: DataChannel, msg: DataChannelPieceMsg) {
        if (LogConfig.isDebugEnabled()) {
            Logger.d("receive piece ${msg.sn} from ${peer.remotePeerId} size ${msg.dataSize}")
        }
        val sid = buildSegmentId(msg.sn, msg.level)
        if (synthesizers.containsKey(sid)) {
            synthesizers[sid]?.handlePiece(peer, msg)
        }
        // notify neighbors
        notifyAllPeers(
            msg.sn,
            msg.segId,
            msg.level,
            if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD
        )
    }

    /**
     * The peer no longer has the segment: it is detached from a live synthesizer, its record and
     * the tracker entry are removed, and chokeIfSlow(true) is called on it.
     */
    override fun onDataChannelPieceNotFound(peer: DataChannel, segId: String?, sn: Long, level: Int) {
        Logger.i("piece %d not found", sn)
        val sid = buildSegmentId(sn, level)
        if (synthesizers.containsKey(sid)) {
            synthesizers[sid]?.let {
                if (!it.destroyed) {
                    it.detachChannel(peer)
                }
            }
        }
        (peer as HlsDataChannel).stateCache?.getSegmentMap(level)?.remove(sn)
        requestTracker.remove(sn, level)
        peer.chokeIfSlow(true)
    }

    /**
     * A peer stopped receiving: its listener is removed from the HTTP stream buffer and from both
     * listener lists of the synthesizer; any exception is logged and not rethrown.
     */
    override fun onDataChannelPieceCancel(peer: DataChannel, segId: String, sn: Long, level: Int) {
        try {
            val sid = buildSegmentId(sn, level)
            segmentBuffers[sid]?.removeStreamListener(peer.remotePeerId)
            val syn = synthesizers[sid]
            if (syn != null) {
                val id = peer.remotePeerId
                Synthesizer.removeListenerByPeer(id, syn.forwardListeners)
                Synthesizer.removeListenerByPeer(id, syn.reverseListeners)
            }
        } catch (e: Exception) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
        }
    }

    /**
     * Only logged; cleanup for failed peer transfers happens in the not-found and synthesizer
     * callbacks.
     */
    override fun onDataChannelDownloadError(
        peer: DataChannel,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.w("datachannel download error $sn from ${peer.remotePeerId}")
    }

    /**
     * Records a peer's announcement and, in live mode, may wake a waiting hang-up or start
     * prefetch.
     */
    override fun onDataChannelHave(
        peer: DataChannel,
        sn: Long,
        segId: String,
        level: Int,
        reverse: Boolean,
        complete: Boolean
    ) {
        peer as HlsDataChannel
        val peerId = peer.remotePeerId
        if (LogConfig.isDebugEnabled()) {
            Logger.d("dc $peerId have $sn level $level")
        }
        // reverse takes priority over complete: reverse true with complete true records
        // PARTIAL_REVERSE.
        val state: SegmentState = if (reverse) {
            SegmentState.PARTIAL_REVERSE
        } else if (complete) {
            SegmentState.COMPLETE
        } else SegmentState.PARTIAL_FORWARD
        // The peer is locked while its state cache is updated.
        synchronized(peer) {
            peer.stateCache?.put(sn, level, segId, state)
        }
        // Only segments this node lacks are added to the tracker, so checkPeers and
        // loadWithoutPrefetch consider this peer for them.
        if (!localAvailability.checkState(sn, level)) {
            requestTracker.add(sn, level)
        }
        if (peer.isAvailable()) {
            notifyPeer(peer, buildSegmentId(sn, level), segId, sn, level, state)
            // In live mode, when no load is in progress, a new announcement immediately triggers a
            // prefetch check.
            if (live && currentSegment == null) {
                checkPeers()
            }
        }
        // no need call this in vod mode
        if (live) {
            // A matching announcement from an available peer ends the live hang-up early;
            // loadWithoutPrefetch sees requestingSN as 0 and retries peer selection.
            if (sn == requestingSN && peer.isAvailable()) {
                Logger.i("receive requestingSN $sn from $peerId")
                requestingSN = 0
                liveLatch?.countDown()
            }
        }
    }

    /**
     * Sends the local availability snapshot, the channel limit and network facts so the peer can
     * fill its view of this node.
     */
    override fun sendMetaData(peer: DataChannel) {
        if (LogConfig.isDebugEnabled()) {
            Logger.d("sendMetaData to ${peer.remotePeerId}")
        }
        peer.sendMetadata(
            localAvailability.snapshot(),
            true,
            channelLimit(),
            P2pTracker.geoInfo,
            P2pTracker.cellularNet
        )
    }

    /**
     * After the base handling, every sn in the peer's existing state cache is removed from
     * requestTracker.
     */
    override fun onPeerConnected(peer: DataChannel) {
        super.onPeerConnected(peer)
        val stateCache = (peer as HlsDataChannel).stateCache
        if (stateCache != null) {
            for ((level, value) in stateCache.snapshot()) {
                for (sn in value) {
                    requestTracker.remove(sn, level)
                }
            }
        }
    }

    /**
     * Reads the "field" object, which maps level keys to arrays of sequence numbers, and installs
     * it as the peer's state cache. A non-numeric key makes toInt throw, and an item that cannot
     * be read as a long is logged and left as 0. Example: {"2":[10,11]} yields level 2 with 10 and
     * 11, both tracked unless held here.
     */
    override fun onPeerMetadata(peer: DataChannel, metadata: JsonObject) {
        val field = JsonUtils.getJsonObject(metadata, "field")
        val cacheMap: MutableMap<Int, Array<Long>> = LinkedHashMap()
        for (fKey in field.keySet()) {
            val fVal = field.get(fKey)
            val arr = fVal.asJsonArray
            val sns = Array<Long>(arr.size()) { 0 }
            var i = 0
            for (item in arr) {
                try {
                    sns[i] = item.asLong
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                i++
            }
            cacheMap[fKey.toInt()] = sns
        }
        val hlsDataChannel = peer as HlsDataChannel
        hlsDataChannel.stateCache = SegmentStateCache(
            hlsDataChannel.live,
            cacheMap
        )
        // The base class is passed only the "field" object, not the whole metadata.
        super.onPeerMetadata(peer, field)

        for ((level, value) in cacheMap) {
            for (sn in value) {
                if (!localAvailability.checkState(sn, level)) {
                    requestTracker.add(sn, level)
                }
            }
        }
    }

    /**
     * Records a segment as complete locally and removes it from the tracker; it returns early if
     * already complete, so repeated calls change nothing.
     */
    fun markSegmentComplete(sn: Long, level: Int, segId: String) {
        val state = SegmentState.COMPLETE
        if (localAvailability.isReady(sn, level, state)) {
            return
        }
        localAvailability.put(sn, level, segId, state)
        requestTracker.requestsAt(level).remove(sn)
    }

    /**
     * Removing a peer detaches it from every synthesizer that uses it and forgets what it was
     * serving; unknown ids and channels that are not HlsDataChannel are ignored.
     */
    override fun deletePeer(peerIdToDelete: String) {
        val channel = channelPool.channels[peerIdToDelete] as? HlsDataChannel ?: return
        for (entry in synthesizers.map.entries) {
            val key = entry.key
            // synthesizer ids are "level-sn"
            val parts = key.split("-")
            // A key whose parts are not numeric makes toInt or toLong throw.
            val (level, sn) = Pair(parts[0].toInt(), parts[1].toLong())
            val synthesizer = entry.value
            if (synthesizer.isPeerInUse(peerIdToDelete)) {
                Logger.i("delete $peerIdToDelete in synthesizer ${entry.key}")
                synthesizer.detachChannel(channel)
                requestTracker.remove(sn, level)
                channel.removeSegment(sn, level)
            }
        }
    }

    /**
     * Reports HLS as this scheduler's streaming type.
     */
    override val streamingType: StreamingType
        get() = StreamingType.HLS
}
