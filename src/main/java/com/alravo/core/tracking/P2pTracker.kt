/*
 * Runs peer-to-peer delivery for one media channel: it announces the node to an HTTP tracker,
 * opens WebSocket signaling, and turns peer lists from the tracker or from connected peers into
 * outgoing data channels. doChannelRequest posts the announce, and onChannelResponse then stores
 * the assigned peerId, builds signaling, queues the first peers and starts a fixed-rate stats
 * timer; connectPeers and createChannel need that peerId first. Peers pass through filterPeers
 * into pendingPeers and are drained by connectPeers. The DataChannelListener callbacks feed
 * closures, failures and relayed signals back into refreshConnections and checkSignalConnection.
 * The channels map, the blocked and rejected sets and the one Timer are used from timer,
 * HTTP-callback and main-looper threads, and stop() cancels the timer before it tears down
 * channels, signaling and the scheduler.
 */
package com.alravo.core.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.galvilor.libdc.LibDC
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.dash.DashDataChannel
import com.alravo.core.geoip.GeoData
import com.alravo.core.hls.HlsDataChannel
import com.alravo.core.logger.LogConfig
import com.alravo.core.logger.WsLogSink
import com.alravo.core.p2p.ChannelScheduler
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.ICECandidate
import com.alravo.core.p2p.IceServer
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.p2p.PeerLoaderFactory
import com.alravo.core.p2p.OnReceiveAnswerAction
import com.alravo.core.p2p.OnReceiveCandidateAction
import com.alravo.core.p2p.OnReceiveOfferAction
import com.alravo.core.p2p.RegionInfo
import com.alravo.core.signaling.DualSignaling
import com.alravo.core.signaling.Signaling
import com.alravo.core.signaling.WebSocketSignaling
import com.alravo.core.utils.ClientFactory
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.EngineExceptionEmitter
import com.alravo.core.utils.FixedThreadPool
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.HashUtils
import com.alravo.core.utils.HttpClientBase
import com.alravo.core.utils.JsonUtils
import com.alravo.core.utils.LogLevel
import com.alravo.core.utils.ThrowableUtils
import com.alravo.core.utils.WsManager
import com.alravo.core.utils.getDiskCacheDir
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Tracker for one channel and the listener of every DataChannel it creates; the companion context
 * must be set before construction, because init dereferences it with !!.
 */
class P2pTracker(
    val token: String,
    val channelId: String,
    val config: P2pConfig,
    var statisticsListener: P2pStatisticsListener?,
    val natType: String,
    val streamingType: StreamingType,
    val abr: Boolean,
    val live: Boolean
) : DataChannelListener {
    /**
     * Announce endpoint; stats and peers URLs append "/{channelId}/node/{peerId}/stats" or
     * "/peers" to it, so a config.announce of "H" posts the announce to "H/channel".
     */
    val announceUrl: String = config.announce + "/channel"

    /**
     * Last quality level sent in stats, so buildStatsBody adds "level" only when abr is on and the
     * level has changed since the previous body.
     */
    var lastLevel = 0
    /**
     * Set in init to config.maxPeerConns - 5 and used as the cap for outgoing connections and peer
     * requests, while inbound offers in onSignal are capped by maxPeerConns itself; e.g.
     * maxPeerConns 20 gives 15 outgoing.
     */
    val maxConns: Int
    /**
     * Read from timer and OkHttp threads; gates scheduleGetPeers and reportStats, and is cleared
     * by stop, a failed announce, a non-zero announce ret or a stats reply with ret != 0.
     */
    @Volatile
    var running = false
    /**
     * Null until onChannelResponse stores the tracker-assigned id; connectPeers returns early
     * while it is null, and createChannel would throw on its !!.
     */
    var peerId: String? = null
    /**
     * Keeps stats posts from overlapping; the async callbacks clear it again.
     */
    @Volatile
    var statsReporting = false
    /**
     * Taken from the server's min_conns, capped at maxConns, with 3 used when the result is zero
     * or less.
     */
    var minConns = 0
    var signaling: Signaling? = null
    /**
     * Main-looper runnable that closes a peer-exchange round after 10 s; while it is non-null a
     * round is in progress and requestPeersFromPeers returns at once.
     */
    var peersTask: Runnable? = null
    /**
     * Candidates waiting for an outgoing connection, drained by connectPeers and refilled at the
     * tail when the cap or low memory stops the drain.
     */
    val pendingPeers = ConcurrentLinkedQueue<PeerInfo>()
    /**
     * Collects peer lists from GET_PEERS replies until onPeersCollected merges, orders and moves
     * them to pendingPeers.
     */
    val receivedPeers = ConcurrentLinkedQueue<PeerInfo>()
    /**
     * Seconds since the epoch; sent as "ts", hashed into the announce "v" value and into the
     * checksum that onChannelResponse checks.
     */
    val startTime = System.currentTimeMillis() / 1000
    /**
     * Every channel keyed by remote peer id, inbound or outbound, open or still signaling; its
     * size is what both connection caps are checked against.
     */
    val channels = ConcurrentHashMap<String, DataChannel>(16)
    /**
     * Declared var because requestPeers swaps in a trimmed copy once the set grows past 50
     * entries.
     */
    var blockedPeers: MutableSet<String>
    /**
     * Peers the signaling server reported missing; trimmed to the last 20 by requestPeers and sent
     * as exclusions with each peers request.
     */
    var rejectedPeers: MutableSet<String>
    /**
     * Failed-connection count reported as failConns; a stats reply with ret 0 subtracts only the
     * amount that was reported.
     */
    val failCount = AtomicInteger(0)
    /**
     * Reported as rebuffers and reduced the same way after a stats reply with ret 0.
     */
    val statsFailCount = AtomicInteger(0)
    /**
     * One Timer carries the peer-request, retry and stats tasks; after cancel() any further
     * schedule call throws IllegalStateException, which the surrounding try blocks log.
     */
    var timer = Timer()
    /**
     * True while a peer-request task waits on the timer, so at most one is queued.
     */
    var peersTimerScheduled = false
    /**
     * Delay in seconds of the next peer request; it starts at 35, grows by 10% on each scheduling
     * and is not reset in this class.
     */
    var peersDelay = 0.0
    /**
     * GET_PEERS replies still awaited in the current exchange round; onDataChannelPeers ends the
     * round early once it reaches zero.
     */
    var pendingPeerReplies = 0
    /**
     * Connected-peer count from the server's fuse_rate at which signaling is closed; zero or less
     * turns checkSignalConnection off.
     */
    var fuseRate = -1
    /**
     * Set from the server's "overload" flag; refreshConnections then prefers peer exchange over
     * the tracker unless connections are down to minConns.
     */
    var overloaded = false
    /**
     * Remote log sink created only when the server enables debug mode; stop pauses it and stops
     * its connection.
     */
    var logger: WsLogSink? = null
    var netType = "wifi"
    /**
     * Set once by stop(); the listener callbacks and timer tasks test it first so no work starts
     * during or after teardown.
     */
    @Volatile
    var stopped = false
    /**
     * Counts metadata from peers reached through an intermediator; above 3, with at least 3
     * connections, the peer task tries peer exchange before the tracker. Reset after each
     * peer-task run.
     */
    var emptyGetPeersCount = 0
    /**
     * Set when a tracker peers request is sent and cleared when a peer-exchange round starts, so
     * the next peer task alternates toward peer exchange.
     */
    var peersRequested = false
    /**
     * Consecutive failed stats posts; the third cancels the shared timer, and any stats response
     * resets it.
     */
    var statsFailures = 0
    val scheduler: ChannelScheduler
    val httpClient: OkHttpClient
    /**
     * Pool handed to initiator channels; left null when config.isFastStartup is set.
     */
    var peerPool: PeerChannelPool? = null
    /**
     * Falls back to an empty PeerStats, so requestPeers can compute its ratio without a null
     * check.
     */
    val currentStats: PeerStats
        get() {
            val stat = scheduler.stats
            return stat ?: PeerStats()
        }

    /**
     * Queues one delayed peer request with growing delay: 35, 38.5, 42.35 s, truncated by toInt to
     * 35, 38 and 42 s. Nothing is queued when not running, when connections already reach
     * maxConns, or while a request is pending.
     */
    fun scheduleGetPeers() {
        if (!running) {
            return
        }
        val connectedCount = scheduler.connectedCount()
        if (connectedCount >= maxConns) {
            return
        }
        if (peersTimerScheduled) {
            // already scheduled
            return
        }
        if (peersDelay == 0.0) {
            peersDelay = 35.0
        } else {
            peersDelay *= 1.1
        }
        Logger.i(
            "get more peers, delay %f",
            peersDelay
        )
        // Set before scheduling so concurrent callers return early; the task clears it when it
        // runs so the next call can queue again.
        peersTimerScheduled = true
        try {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (stopped) {
                        return
                    }
                    // Cleared first so work done in this run can queue the next request.
                    peersTimerScheduled = false
                    Logger.i("-------get peers--------")
                    // With at least 3 connections and either more than 3 intermediated peers seen
                    // or a tracker request already made since the last exchange, peers are asked
                    // first; the tracker is asked only when no peer could be.
                    if (scheduler.connectedCount() >= 3
                        && (emptyGetPeersCount > 3 || peersRequested)
                    ) {
                        if (!requestPeersFromPeers(scheduler.connectedCount())) {
                            try {
                                requestPeers(this@P2pTracker)
                            } catch (e: Exception) {
                                Logger.e(ThrowableUtils.getStackTraceString(e))
                            }
                        }
                        // Either path restarts the intermediated-peer count, so the choice above
                        // is made again from zero.
                        emptyGetPeersCount = 0
                    } else {
                        try {
                            requestPeers(this@P2pTracker)
                        } catch (e: Exception) {
                            Logger.e(ThrowableUtils.getStackTraceString(e))
                        }
                        emptyGetPeersCount = 0
                    }
                }
            }, peersDelay.toInt() * 1000L)
        } catch (e: Exception) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
        }
    }

    /**
     * Closes a peer-exchange round, called by the 10 s runnable or by the last awaited reply; it
     * cancels the runnable, dedupes and orders the collected peers, filters them, queues them and
     * drains the queue.
     */
    fun onPeersCollected() {
        if (peersTask != null) {
            mainHandler.removeCallbacks(peersTask!!)
            peersTask = null
        }
        // With nothing collected the queue already held is still drained by connectPeers below.
        if (!receivedPeers.isEmpty()) {
            val list = receivedPeers.toList()
            // Built from the shared geoInfo; with no geo data both fields are null and the
            // grouping below is skipped.
            val thisRegion = RegionInfo(geoInfo?.asn, geoInfo?.countryCode)
            // dedupe
            var combined: MutableList<PeerInfo> = ArrayList()
            val seen: MutableSet<String> = HashSet()
            for (pi in list) {
                // Keeps the first entry for each id and drops entries without an id.
                if (pi.peerId != null && !seen.contains(pi.peerId)) {
                    seen.add(pi.peerId!!)
                    combined.add(pi)
                }
            }

            // peer grouping
            if (!thisRegion.asn.isNullOrBlank() && !thisRegion.country.isNullOrBlank() && combined.size >= 2) {
                val peersWithoutAsnAndCountry: MutableList<PeerInfo> = ArrayList()
                for (peer in combined) {
                    // Only peers missing both fields land here; a peer with country X but no ASN
                    // counts as same country, different ASN.
                    if (peer.asn.isNullOrBlank() && peer.country.isNullOrBlank()) {
                        peersWithoutAsnAndCountry.add(peer)
                    }
                }
                val peersWithSameCountryAndDifferentAsn: MutableList<PeerInfo> = ArrayList()
                for (peer in combined) {
                    if (peer.country == thisRegion.country && peer.asn != thisRegion.asn) {
                        peersWithSameCountryAndDifferentAsn.add(peer)
                    }
                }
                val peersWithSameAsnAndSameCountry: MutableList<PeerInfo> = ArrayList()
                for (peer in combined) {
                    if (peer.asn == thisRegion.asn && peer.country == thisRegion.country) {
                        peersWithSameAsnAndSameCountry.add(peer)
                    }
                }
                val randomPeers: MutableList<PeerInfo> = ArrayList()
                for (peer in combined) {
                    // Membership uses List.contains, so PeerInfo equality decides which peers
                    // count as already grouped.
                    if (!peersWithoutAsnAndCountry.contains(peer)
                        && !peersWithSameAsnAndSameCountry.contains(peer)
                        && !peersWithSameCountryAndDifferentAsn.contains(peer)
                    ) {
                        randomPeers.add(peer)
                    }
                }
                // The same-ASN list becomes the result and the other groups are appended to it in
                // order.
                combined = peersWithSameAsnAndSameCountry
                combined.addAll(peersWithSameCountryAndDifferentAsn)
                combined.addAll(peersWithoutAsnAndCountry)
                combined.addAll(randomPeers)
            }
            // Appended to what is already queued, unlike onPeersResponse, which replaces the
            // queue.
            pendingPeers.addAll(filterPeers(combined))
            receivedPeers.clear()
        }
        connectPeers(this)
    }

    /**
     * Handles a tracker peers reply: with ret 0 and a non-empty list the pending queue is replaced
     * by the filtered peers and drained; an empty list or another ret leaves the queue as it was.
     */
    fun onPeersResponse(response: JsonObject) {
        val ret = JsonUtils.getInt(response, "ret")
        val data = JsonUtils.getJsonObject(response, "data")
        if (ret == 0) {
            val peers = JsonUtils.getJsonArray(data, "peers")
            val tempPeers: List<PeerInfo> = GsonHelper.fromJsonArray(
                peers,
                PeerInfo::class.java
            )
            if (!tempPeers.isEmpty()) {
                Logger.json(JsonUtils.toJson(tempPeers))
                pendingPeers.clear()
                pendingPeers.addAll(filterPeers(tempPeers))
                connectPeers(this)
            }
        }
    }

    /**
     * Runs after a channel is lost: the tracker is asked (with backoff) when signaling is absent
     * or not closed and the node is not overloaded or is at or below minConns; otherwise peers are
     * asked. Queued peers are drained either way.
     */
    fun refreshConnections() {
        val connectedCount = scheduler.connectedCount()
        // E.g. overloaded with 6 connected and minConns 3 takes the peer-exchange branch; with 3
        // connected it goes to the tracker.
        if ((signaling == null || !signaling!!.isClosed) && (!overloaded || connectedCount <= minConns)) {
            scheduleGetPeers()
        } else {
            requestPeersFromPeers(connectedCount)
        }
        connectPeers(this)
    }

    /**
     * Sends GET_PEERS to each eligible channel and starts a 10 s collection round. Returns true
     * when a round is already running or the cap is reached, and false when no peer could be
     * asked, so the caller can fall back to the tracker.
     */
    fun requestPeersFromPeers(connectedCount: Int): Boolean {
        // has timer set
        if (peersTask != null) {
            return true
        }

        // no need get more
        if (connectedCount >= maxConns) {
            return true
        }
        Logger.i("request peers from peer")
        val now = System.currentTimeMillis()
        var requestedCount = 0
        val nodes = scheduler.channelPool.allChannels
        for (node in nodes) {
            // Mobile-web peers and super peers are never asked for peers.
            if (node.mobileWeb || node.superPeer) {
                continue
            }
            // A channel asked within the last 60 s is skipped, so rounds closer together reach
            // fewer peers.
            if (now - node.lastGetPeersTime < 60000L) {
                Logger.w(node.remotePeerId + " just got peers, ignored")
                continue
            }
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["event"] = "GET_PEERS"
            node.sendJson(map)
            node.lastGetPeersTime = now
            requestedCount++
        }
        // No reply is expected, so the count is zeroed and no collection runnable is posted.
        if (requestedCount == 0) {
            pendingPeerReplies = 0
            return false
        }
        // onDataChannelPeers counts this down and finishes the round early when every asked peer
        // has answered; otherwise the 10 s runnable does.
        pendingPeerReplies = requestedCount
        peersRequested = false
        peersTask = Runnable { onPeersCollected() }
        mainHandler.postDelayed(peersTask!!, 10000L)
        return true
    }

    /**
     * Schedules one announce retry on the shared timer after a whole number of seconds from 30 to
     * 59; e.g. Math.random() of 0.5 gives 45 s.
     */
    fun scheduleRetry() {
        val retryTime = (30 + Math.random() * 30).toInt()
        Logger.i("retry after $retryTime" + "s")
        try {
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    if (stopped) return
                    doChannelRequest()
                }
            }
            timer.schedule(timerTask, retryTime * 1000L)
        } catch (e: Exception) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
        }
    }

    /**
     * Tears down the tracker. The timer is cancelled and stopped is set before channels are
     * cleaned, so callbacks raised by cleanup return early.
     */
    fun stop() {
        timer.cancel()
        timer.purge()
        peersTask?.let { mainHandler.removeCallbacks(it) }
        stopped = true
        if (logger != null) {
            logger!!.paused = true
            logger!!.uploader.stopConnect()
            synchronized(LogConfig::class.java) { Logger.clearLogAdapters() }
        }
        // Must come before running is cleared, because reportStats returns when running is false;
        // finished = true sends the final "off" report synchronously on a pool thread.
        reportStats(true)
        if (running) {
            running = false
            // The listener is notified on the main looper.
            mainHandler.post { notifyServerDisconnected(this@P2pTracker) }
        }

        // dispose DataChannels
        val startClose = System.currentTimeMillis()
        // Entries stay in the channels map; only each channel's cleanup is called here.
        for (node in channels.values) {
            node.cleanup()
        }
        val closeTime = System.currentTimeMillis() - startClose
        Logger.i(
            "DataChannel close take $closeTime"
        )
        if (peerPool != null) {
            peerPool!!.clearPool()
        }

        // dispose Signaling
        if (signaling != null) {
            // Signaling is destroyed and its reference dropped, so later onDataChannelSignal calls
            // find it null and send nothing through it.
            signaling!!.destroy()
        }
        signaling = null

        // dispose ChannelScheduler
        val startDestroy = System.currentTimeMillis()
        scheduler.destroy()
        val endDestroy = System.currentTimeMillis()
        Logger.i(
            "scheduler destroy take " + (endDestroy - startDestroy) + "ms"
        )

        // finish
        Logger.i(
            "tracker stop p2p take " + (endDestroy - startClose) + "ms"
        )
    }

    /**
     * Builds an HLS or DASH channel from the scheduler's streaming type and registers it under
     * remotePeerId, overwriting any entry for that id; any other type throws. Needs peerId to be
     * set.
     */
    fun createChannel(
        remotePeerId: String,
        initiator: Boolean,
        intermediator: String?
    ): DataChannel {
        val channel: DataChannel = when (scheduler.streamingType) {
            StreamingType.HLS -> HlsDataChannel(
                peerId!!,
                remotePeerId,
                initiator,
                config,
                this,
                live,
                channelId,
                intermediator,
                if (initiator && peerPool?.pool?.size ?: 0 > 0) peerPool else null
            )
            StreamingType.DASH -> DashDataChannel(
                peerId!!,
                remotePeerId,
                initiator,
                config,
                this,
                live,
                channelId,
                intermediator,
                if (initiator && peerPool?.pool?.size ?: 0 > 0) peerPool else null
            )
            else -> throw RuntimeException("unknown streaming type " + scheduler.streamingType)
        }
        channels[remotePeerId] = channel
        return channel
    }

    /**
     * Unregisters before cleanup and returns the removed channel or null; onDataChannelClose uses
     * that result to decide whether the scheduler must drop the peer.
     */
    fun removeChannel(remotePeerId: String): DataChannel? {
        val dataChannel = channels[remotePeerId]
        if (dataChannel != null) {
            // remove from pending cache
            channels.remove(remotePeerId)

            // close datachannel
            dataChannel.cleanup()
        }
        return dataChannel
    }

    /**
     * Handles a signal relayed through a connected peer. A signal meant for another node is
     * forwarded over that node's channel; if there is none or the send fails, a null-data signal
     * goes back to the sender, which onSignal on that side reads as "peer not found".
     */
    override fun onDataChannelPeerSignal(
        peer: DataChannel,
        action: String,
        toPeerId: String,
        fromPeerId: String,
        data: JsonObject?,
        reason: String?,
        fatal: Boolean
    ) {
        if (stopped) {
            return
        }
        if (toPeerId != peerId) {
            // redirect
            Logger.i("relay signal for $fromPeerId")
            val nodeChannel = channels[toPeerId]
            if (nodeChannel != null) {
                if (action == "signal") {
                    if (nodeChannel.sendPeerSignal(toPeerId, fromPeerId, data)) {
                        return
                    }
                } else if (action == "reject") {
                    if (nodeChannel.sendPeerReject(
                            toPeerId,
                            fromPeerId,
                            reason,
                            fatal
                        )
                    ) {
                        return
                    }
                }
            }
            // The arguments are swapped, so the original sender gets a signal appearing to come
            // from the unreachable target.
            peer.sendPeerSignal(
                fromPeerId,
                toPeerId,
                null
            )
            return
        }
        if (action == "signal") {
            // via is the relaying peer, so any reply or reject goes back over the same relay; type
            // stays null.
            onSignal(fromPeerId, data, peer.remotePeerId, null)
        } else if (action == "reject") {
            onSignalRejected(fromPeerId, reason, fatal)
        }
    }

    /**
     * Drains the pending queue into outgoing channels. It stops, leaving the rest queued, at the
     * connection cap or under low memory (the peer at hand queued again), or when channel creation
     * throws. connsOffset raises the cap, e.g. +2 allows maxConns + 2.
     */
    fun connectPeers(tracker: P2pTracker, connsOffset: Int = 0) {
        // Without an assigned peerId no channel can be created, so the queue is kept for a later
        // call.
        if (tracker.pendingPeers.size <= 0 || tracker.peerId == null) {
            return
        }
        if (LogConfig.isDebugEnabled()) {
            Logger.d(
                "try connect to %d peers",
                pendingPeers.size
            )
        }
        while (tracker.pendingPeers.size > 0) {
            // Another thread may drain the queue between the size check and poll, so a null result
            // just rechecks the loop condition.
            val peer = tracker.pendingPeers.poll() ?: continue

            // new DataChannel
            val remotePeerId = peer.peerId
            val intermediator = peer.intermediator
            if (remotePeerId == null) {
                Logger.e("remotePeerId is empty, skip")
                continue
            }
            // a peer queued twice (tracker reply and peer exchange) is connected once
            if (tracker.channels.containsKey(remotePeerId)) {
                continue
            }
            // With the signaling socket closed, a peer can be reached only through an
            // intermediator that is itself connected; other peers are dropped from the queue.
            if ((tracker.signaling != null && tracker.signaling!!.isClosed)
                && (intermediator == null || !tracker.channels.containsKey(intermediator))
            ) {
                Logger.i("skip peer $remotePeerId without intermediator")
                continue
            }
            // The cap counts every channel in the map, inbound and still-signaling ones included.
            if (tracker.channels.size >= tracker.maxConns + connsOffset) {
                Logger.i(
                    "p2p connections reach MAX_CONNS " + (tracker.maxConns + connsOffset)
                )
                // Requeued at the tail, so this peer is tried after any peers queued meanwhile.
                tracker.pendingPeers.add(peer)
                break
            }
            if (tracker.config.playerInteractor.onStateLowMemory()) {
                Logger.w("low memory state, ignore new peer")
                tracker.pendingPeers.add(peer)
                break
            }
            try {
                tracker.createChannel(remotePeerId, true, intermediator)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                // The peer whose creation failed is not requeued; the rest stay queued.
                break
            }
        }
    }

    /**
     * Receives a peer list from a GET_PEERS reply; each entry is tagged with the sender as
     * intermediator so later signaling to it goes through that peer. Even an empty reply counts
     * down the awaited replies.
     */
    override fun onDataChannelPeers(peer: DataChannel, peers: List<PeerInfo>) {
        if (stopped) {
            return
        }
        if (peers.isNotEmpty()) {
            Logger.i("receive " + peers.size + " peers from " + peer.remotePeerId)
            for (info in peers) {
                info.intermediator = peer.remotePeerId
            }
            receivedPeers.addAll(peers)
        }
        pendingPeerReplies--
        if (pendingPeerReplies <= 0) {
            onPeersCollected()
        }
    }

    /**
     * Appends the node id, platform and optional token; e.g. base S, peerId "abc" and token "t"
     * give "S?id=abc&p=android&token=t".
     */
    fun buildSignalUrl(tracker: P2pTracker, signalUrl: String, token: String?): String {
        var signal = String.format("%s?id=%s&p=android", signalUrl, tracker.peerId)
        if (token != null) {
            signal = String.format("%s&token=%s", signal, token)
        }
        return signal
    }

    /**
     * Handles one incoming signal. Null data means the target was not found by the server;
     * otherwise blocked peers are rejected, an existing channel is reused or rebuilt, a new
     * inbound channel is created within limits, and the SDP or candidate is posted to the peer
     * channel.
     */
    fun onSignal(peerId: String, data: JsonObject?, via: String?, type: String?) {
        if (data == null) {
            // no data, peer not found in tracker
            val channel = channels[peerId] ?: return
            // When the main server reports the peer missing, the backup is connected and signals
            // are pending, the pending signals are replayed over the backup and the channel is
            // kept.
            if (signaling != null && signaling!!.isBackupConnected && channel.pendingSignals.size > 0
                && type == "main" && !channel.usingBackupSignal
            ) {
                channel.usingBackupSignal = true
                channel.signalType = "backup"
                Logger.w("$peerId not found from main, try backup signal")
                for (signal in channel.pendingSignals) {
                    if (signaling == null) {
                        continue
                    }
                    signaling!!.sendSignal(
                        peerId,
                        signal,
                        "backup"
                    )
                }
                return
            }
            // A miss after switching to backup leaves the channel in place and does nothing more.
            if (channel.usingBackupSignal) {
                // backup signal node not found
                return
            }
            // Otherwise the channel is dropped and the tracker asked for more; the peer is
            // remembered as rejected only when the miss came from the server (via null), then
            // queued peers are drained.
            removeChannel(peerId)
            Logger.i("signal from $type peer $peerId not found")
            scheduleGetPeers()
            if (via == null) {
                rejectedPeers.add(peerId)
            }
            connectPeers(this)
            return
        }
        if (blockedPeers.contains(peerId)) {
            sendRejectTo(
                peerId,
                "peer $peerId in blocked list",
                via,
                true,
                type
            )
            return
        }
        var channel: DataChannel?
        val channelExisted = channels[peerId]
        val typeValue = JsonUtils.getString(data, "type")
        if (channelExisted != null) {
            channel = channelExisted
            // Once the channel is open, further signals for it are ignored.
            if (channel.open) {
                Logger.i("datachannel had connected, signal ignored")
                return
            }
            // Settles simultaneous offers by id order: the side whose own id is smaller or equal
            // keeps its offer and ignores the remote one, the other rebuilds as answerer. E.g. own
            // "a", remote "b": "a".compareTo("b") < 0, so the offer is ignored.
            if (typeValue != null && typeValue == "offer"
                && this@P2pTracker.peerId!!.compareTo(peerId) <= 0
            ) {
                // datachannel not connected, and peerId <= peer remote id
                Logger.w("signal type wrong $typeValue, ignored")
                return
            }
            // This side has the larger id, so its initiator channel is replaced by a non-initiator
            // one routed via the same relay.
            if (typeValue != null && typeValue == "offer") {
                removeChannel(peerId)

                // initiator wrong, recreate
                Logger.w("signal type wrong $typeValue, convert to non initiator")
                // create new DataChannel
                try {
                    channel = createChannel(peerId, false, via)
                } catch (e: Exception) {
                    Logger.e(ThrowableUtils.getStackTraceString(e))
                    return
                }
            }
        } else {
            // new DataChannel
            if (typeValue != null && typeValue == "answer") {
                // initiator wrong, ignore
                val reason = "signal type wrong $typeValue"
                Logger.e(reason)
                sendRejectTo(
                    peerId,
                    reason,
                    via,
                    false,
                    type
                )
                removeChannel(peerId)
                return
            }
            Logger.i("receive node $peerId connection request")
            val reason: String?
            if (config.playerInteractor.onStateLowMemory()) {
                reason = "low memory state, ignore new peer"
                Logger.w(reason)
                sendRejectTo(
                    peerId,
                    reason,
                    via,
                    false,
                    type
                )
                return
            }
            val maxPeerConns = config.maxPeerConns
            // Inbound offers are capped by the full maxPeerConns, while outgoing connections stop
            // at maxConns; this leaves 5 slots for inbound peers.
            if (channels.size >= maxPeerConns) {
                reason = "p2p connections reach limit $maxPeerConns"
                Logger.i(reason)
                sendRejectTo(
                    peerId,
                    reason,
                    via,
                    false,
                    type
                )
                return
            }
            try {
                channel = createChannel(peerId, false, via)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                return
            }
        }
        // Records which signaling server the channel's replies must use.
        if (type != null) {
            channel!!.signalType = type
        }
        val peerChannel = channel!!.peerChannel
        // Signals reaching a connected or destroyed peer channel are dropped.
        if (peerChannel.connected || peerChannel.destroyed) {
            return
        }
        // Offers, answers and candidates are posted as actions to the peer channel rather than
        // applied here.
        when (JsonUtils.getString(data, "type")) {
            "offer" -> {
                val sdp = JsonUtils.getString(data, "sdp")
                peerChannel.post(OnReceiveOfferAction(peerChannel, sdp))
            }
            "answer" -> {
                val sdp = JsonUtils.getString(data, "sdp")
                peerChannel.post(OnReceiveAnswerAction(peerChannel, sdp))
            }
            "candidate" -> {
                val iceCandidate = JsonUtils.getJsonObject(data, "candidate")
                val candidate = JsonUtils.getString(iceCandidate, "candidate")
                val sdpMLineIndex = JsonUtils.getInt(iceCandidate, "sdpMLineIndex")
                val sdpMid = JsonUtils.getString(iceCandidate, "sdpMid")
                // Candidates without a candidate string or sdpMid are dropped; those arriving
                // before a peerConnection exists are buffered in pendingCandidates.
                if (candidate != null && sdpMid != null) {
                    if (peerChannel.peerConnection == null) {
                        peerChannel.pendingCandidates.add(
                            ICECandidate(
                                candidate,
                                sdpMLineIndex,
                                sdpMid
                            )
                        )
                    } else {
                        peerChannel.post(
                            OnReceiveCandidateAction(peerChannel, candidate, sdpMid, sdpMLineIndex)
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles a reject from the remote side: a channel that never opened is dropped, the tracker
     * is asked for more peers, a fatal reject blocks the peer, and queued peers are drained.
     */
    fun onSignalRejected(peerId: String, reason: String?, fatal: Boolean) {
        Logger.w("signaling $peerId rejected, reason $reason")
        val channel = channels[peerId]
        if (channel != null && !channel.open) {
            channels.remove(peerId)
            channel.cleanup()
        }
        scheduleGetPeers()
        if (fatal) {
            blockedPeers.add(peerId)
        }
        connectPeers(this)
    }

    /**
     * Returns a new list without peers that already have a channel, are blocked, or carry this
     * node's own id.
     */
    fun filterPeers(tempPeers: List<PeerInfo>): List<PeerInfo> {
        val peers = ArrayList<PeerInfo>()
        var remotePeerId: String?
        for (peer in tempPeers) {
            remotePeerId = peer.peerId
            if (channels.containsKey(remotePeerId) || blockedPeers.contains(remotePeerId)
                || remotePeerId == peerId
            ) {
                if (LogConfig.isDebugEnabled()) {
                    Logger.d("peer $remotePeerId ignored")
                }
                continue
            }
            peers.add(peer)
        }
        return peers
    }

    /**
     * Sends a reject over the relay channel when one exists and accepts it, otherwise over
     * signaling with the given server type; with neither, nothing is sent.
     */
    fun sendRejectTo(
        peerId: String,
        reason: String,
        via: String?,
        fatal: Boolean,
        type: String?
    ) {
        if (via != null) {
            val viaChannel = channels[via]
            if (viaChannel != null) {
                if (viaChannel.sendPeerReject(peerId, this.peerId!!, reason, fatal)) {
                    return
                }
            }
        }
        if (signaling != null) {
            signaling!!.sendReject(peerId, reason, fatal, type)
        }
    }

    /**
     * Builds the announce JSON (device, stream type, channel, NAT, certificate signature,
     * position, hashed "v", app label, network type, signal URLs, geo, tag) and posts it
     * asynchronously; the response goes to onChannelResponse.
     */
    fun doChannelRequest() {
        val tag = config.customTag ?: String.format(Locale.ENGLISH, "API%d", Build.VERSION.SDK_INT)
        val map: MutableMap<String, Any> = LinkedHashMap()
        map["device"] = "android-native"
        map["type"] = streamingType.value()
        map["channel"] = channelId
        map["version"] = "3.6.12"
        map["ts"] = startTime
        map["nat"] = natType
        var signature: String? = null
        val ctx = context!!
        try {
            val packageInfo = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            // SHA-1 of the first signing certificate, written as uppercase hex pairs joined by
            // colons; e.g. bytes 0x0A and 0xFF give "0A:FF".
            val certStr = signatures!![0].toByteArray()
            val md = MessageDigest.getInstance("SHA1")
            val publicKey = md.digest(certStr)
            val hexString = StringBuilder()
            for (i in publicKey.indices) {
                val appendString = Integer.toHexString(0xFF and publicKey[i].toInt())
                    .uppercase(Locale.US)
                // Pads single-digit bytes so each byte takes exactly two characters.
                if (appendString.length == 1) hexString.append("0")
                hexString.append(appendString).append(":")
            }
            // Drops the trailing colon added after the last byte.
            signature = hexString.toString().substring(0, hexString.length - 1)
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        } catch (e1: NoSuchAlgorithmException) {
            e1.printStackTrace()
        }
        if (signature == null) {
            Logger.e("getSHA1Signature is null")
        }
        signature?.let {
            map["signature"] = it
        }
        if (live) {
            map["live"] = true
        } else {
            map["player_hooked"] = true
            // currentPosition waits on the main looper; called on the main thread it times out and
            // pos is left out.
            val pos = currentPosition
            if (pos >= 0) {
                // Milliseconds are sent as whole seconds; e.g. 95500 becomes 95.
                map["pos"] = pos / 1000
            }
        }
        val packageName = ctx.packageName
        if (packageName != null) {
            var hostname = config.announce
            if (hostname.startsWith("http://")) {
                hostname = hostname.replace("http://", "")
            } else if (hostname.startsWith("https://")) {
                hostname = hostname.replace("https://", "")
            }
            if (hostname.endsWith("/")) {
                hostname = hostname.substring(0, hostname.lastIndexOf("/"))
            }
            map["announce"] = hostname
            // "v" is the first 8 characters of HashUtils.hmacMd5 over token, package, version
            // text, host and channel together with the startTime digits.
            val str = token + "-" + packageName + "3.6.12" + hostname + channelId
            val v = HashUtils.hmacMd5(str.toByteArray(StandardCharsets.UTF_8), startTime.toString().toByteArray(StandardCharsets.UTF_8)).substring(0, 8)
            map["v"] = v
        }
        var appName: String? = null
        try {
            val applicationInfo = ctx.packageManager
                .getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            appName = applicationInfo.loadLabel(ctx.packageManager).toString()
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        appName?.let {
            map["app"] = it
        }
        val connectivityManager =
            context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var type = "wifi"
        if (connectivityManager != null) {
            val activeNetwork = connectivityManager.activeNetworkInfo
            // "non_network" when there is no available active network, "ethernet" for ethernet,
            // and otherwise "wifi" only if the wifi NetworkInfo is connected or connecting, else
            // "cellular".
            type = if (activeNetwork == null || !activeNetwork.isAvailable) {
                "non_network"
            } else if (activeNetwork.type == ConnectivityManager.TYPE_ETHERNET) {
                "ethernet"
            } else {
                val ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                if (ni == null || ni.state == null || ni.state != NetworkInfo.State.CONNECTED && ni.state != NetworkInfo.State.CONNECTING
                ) "cellular" else "wifi"
            }
        }
        if (type != "") {
            netType = type
        }
        // Mobile geo data overrides the detected type; cellularNet also becomes true for
        // "non_network", since only wifi and ethernet count as non-cellular.
        if (geoInfo != null && geoInfo!!.mobile) {
            netType = "cellular"
            cellularNet = true
        } else {
            cellularNet = type != "" && type != "wifi" && type != "ethernet"
        }
        map["netType"] = netType
        if (abr) {
            map["abr"] = true
        }
        if (config.signalConfig.mainUrl != null) {
            map["signal"] = config.signalConfig.mainUrl!!
        }
        if (config.signalConfig.backupUrl != null) {
            map["signal2"] = config.signalConfig.backupUrl!!
        }
        if (geoInfo != null) {
            geoInfo!!.addTo(map)
            map["lat"] = geoInfo!!.lat
            map["lon"] = geoInfo!!.lon
            if (geoInfo!!.isp != null) {
                map["isp"] = geoInfo!!.isp!!
            }
        }
        map["tag"] = tag
        val body = JsonUtils.toJson(map)!!
        Logger.i("channel request body: ")
        Logger.json(body)
        val requestBody = body.toRequestBody(TrackerConstants.jsonMediaType)
        val request = Request.Builder().url(announceUrl).post(requestBody).build()
        httpClient.newCall(request).enqueue(object : Callback {
            // A cancelled call is ignored; any other failure schedules a retry, emits the error
            // and flips running off with a main-looper notification.
            override fun onFailure(call: Call, e: IOException) {
                Logger.e("doChannelReq fail " + e.message)
                if (call.isCanceled()) {
                    return
                }
                scheduleRetry()
                EngineExceptionEmitter.getInstance().emit(
                    EngineException(e)
                )
                if (running) {
                    running = false
                    if (statisticsListener != null) {
                        mainHandler.post { notifyServerDisconnected(this@P2pTracker) }
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (stopped) {
                    response.close()
                    return
                }
                val statusCode = response.code
                // A 200 response is parsed and handled on the OkHttp thread; 5xx schedules a
                // retry, and any other status ends the announce with no retry.
                if (statusCode == 200) {
                    try {
                        val body = response.body!!.string()
                        val json = GsonHelper.fromJson(
                            body,
                            JsonObject::class.java
                        ) ?: return
                        Logger.i("channel response body: ")
                        Logger.json(body)
                        onChannelResponse(json)
                    } catch (e: Exception) {
                        Logger.e(ThrowableUtils.getStackTraceString(e))
                    }
                } else if (statusCode >= 500 && statusCode <= 599) {
                    Logger.e("server response code is $statusCode")
                    scheduleRetry()
                }
                response.close()
            }
        })
    }

    /**
     * Builds a stats body holding only non-zero counters; requests is sent only alongside
     * rebuffers, pos goes out in seconds, and totalConns counts this node too, so 4 connected
     * peers give 5.
     */
    fun buildStatsBody(
        p2p: Int, share: Int, http: Int, failConns: Int, pos: Long, finished: Boolean,
        requests: Int, rebuffers: Int
    ): String {
        val map: MutableMap<String, Any> = LinkedHashMap()
        if (p2p > 0) {
            map["p2p"] = p2p
        }
        if (share > 0) {
            map["share"] = share
        }
        if (http > 0) {
            map["http"] = http
        }
        if (failConns > 0) {
            map["failConns"] = failConns
        }
        if (rebuffers > 0) {
            if (requests > 0) {
                map["requests"] = requests
            }
            map["rebuffers"] = rebuffers
        }
        if (pos >= 0) {
            map["pos"] = pos / 1000
        }
        // Updates lastLevel while building the body, so a level is sent only once even if that
        // post fails.
        if (abr && level != lastLevel) {
            map["level"] = level.toString()
            lastLevel = level
        }
        if (geoInfo != null) {
            geoInfo!!.addTo(map)
        }
        map["totalConns"] = scheduler.connectedCount() + 1
        if (finished) {
            map["off"] = true
        }
        return JsonUtils.toJson(map)!!
    }

    /**
     * Snapshots the counters, posts them, and on ret 0 subtracts exactly the snapshot, so traffic
     * that arrives while the post is in flight stays for the next report; e.g. p2p 500 sent with
     * 120 more arriving leaves 120.
     */
    fun reportStats(finished: Boolean) {
        if (!running) {
            return
        }
        if (statsReporting) {
            Logger.w("duplicated stats report!")
            return
        }
        statsReporting = true
        var pos: Long
        val p2p = scheduler.p2pTraffic.get()
        val share = scheduler.shareTraffic.get()
        val http = scheduler.httpTraffic.get()
        val failConns = failCount.get()
        val requests = scheduler.requestCount.get()
        val rebuffers = statsFailCount.get()
        pos = if (finished) {
            -1
        } else {
            currentPosition
        }
        // A finished or unknown VOD HLS position is estimated as positionRate times the time from
        // startTimeMillis to the last media load.
        if (!live && pos == -1L && scheduler.streamingType === StreamingType.HLS) {
            val duration = scheduler.lastMediaLoadTime - startTimeMillis
            pos = positionRate * duration
        }
        val body: String
        try {
            body = buildStatsBody(p2p, share, http, failConns, pos, finished, requests, rebuffers)
        } catch (e: Exception) {
            Logger.e(ThrowableUtils.getStackTraceString(e))
            return
        }
        Logger.i("report $body")
        val reportUrl = String.format("$announceUrl/%s/node/%s/stats", channelId, peerId)
        val requestBody = body.toRequestBody(TrackerConstants.jsonMediaType)
        val request = Request.Builder().url(reportUrl).post(requestBody).build()
        val call = httpClient.newCall(request)
        if (finished) {
            // The final report runs synchronously on a pool thread without a callback, so its
            // counters are never subtracted.
            FixedThreadPool.getInstance().execute { runCall(call) }
        } else {
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    statsReporting = false
                    Logger.e("stats request failure " + e.message)
                    if (call.isCanceled()) {
                        return
                    }
                    // Three straight failures cancel the shared timer, which also ends pending
                    // peer requests and retries.
                    if (++statsFailures >= 3) {
                        timer.cancel()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (stopped) {
                        response.close()
                        return
                    }
                    statsFailures = 0
                    statsReporting = false
                    if (response.code == 200) {
                        try {
                            val text = response.body!!.string()
                            val json = GsonHelper.fromJson(
                                text,
                                JsonObject::class.java
                            ) ?: JsonObject()
                            val ret = JsonUtils.getInt(json, "ret")
                            val data = JsonUtils.getJsonObject(json, "data")
                            if (ret == 0) {
                                scheduler.p2pTraffic.addAndGet(-p2p)
                                scheduler.shareTraffic.addAndGet(-share)
                                scheduler.httpTraffic.addAndGet(-http)
                                scheduler.requestCount.addAndGet(-requests)
                                failCount.addAndGet(-failConns)
                                statsFailCount.addAndGet(-rebuffers)
                            } else {
                                val msg = JsonUtils.getString(data, "msg")
                                Logger.e("$peerId stats ret -1 msg: $msg")
                                // A non-zero ret ends reporting: running goes false and the timer
                                // is cancelled.
                                running = false
                                timer.cancel()
                            }
                        } catch (e: Exception) {
                            Logger.e(ThrowableUtils.getStackTraceString(e))
                        }
                    }
                    response.close()
                }
            })
        }
    }

    /**
     * Posts the player query to the main looper and waits up to 200 ms; live streams, a timeout or
     * any exception give -1.
     */
    val currentPosition: Long
        get() {
            if (live) {
                return -1
            }
            val future = FutureTask { config.playerInteractor.onCurrentPosition() }
            var position = -1L
            mainHandler.post(future)
            try {
                position = future[200L, TimeUnit.MILLISECONDS]!!
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
            }
            return position
        }

    /**
     * Answers a GET_PEERS request with connected peers that are at least 50 s old, below their
     * peer-count limit (15 mobile, 25 otherwise), not super peers, and neither the requester nor
     * this node. With no channels at all no reply is sent and the requester's 10 s runnable ends
     * its round.
     */
    override fun onDataChannelGetPeers(peer: DataChannel) {
        if (stopped) {
            return
        }
        val now = System.currentTimeMillis()
        val nodes = scheduler.channelPool.allChannels
        if (!nodes.isEmpty()) {
            val peers = JsonArray()
            for (node in nodes) {
                // E.g. a channel created 40 s ago gives 40 and is not shared yet.
                val connectedSeconds = (now - node.createdTime) / 1000
                var limit: Int
                if (node.mobile) {
                    limit = 15
                } else {
                    limit = 25
                }
                if (node.remotePeerId != peer.remotePeerId && node.remotePeerId != peerId && node.peerCount < limit && connectedSeconds > 50
                    && !node.superPeer
                ) {
                    val peerMap: MutableMap<String?, String?> = LinkedHashMap()
                    peerMap["id"] = node.remotePeerId
                    if (node.region != null) {
                        node.region!!.asn?.let {
                            peerMap["asn"] = it
                        }
                        node.region!!.country?.let {
                            peerMap["country"] = it
                        }
                    }
                    peers.add(GsonHelper.gson.toJsonTree(peerMap))
                }
            }
            Logger.i("send " + peers.size() + " peers to " + peer.remotePeerId)
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["event"] = "PEERS"
            map["peers"] = peers
            peer.sendJson(map)
        }
    }

    /**
     * Sends a locally produced signal through the intermediator when that relay accepts it,
     * otherwise through signaling on the channel's signalType; with signaling absent or not open
     * the signal is dropped.
     */
    override fun onDataChannelSignal(peer: DataChannel, data: JsonObject) {
        if (stopped) {
            return
        }
        if (peer.intermediator != null) {
            val nodeChannel = channels[peer.intermediator]
            if (nodeChannel != null) {
                if (nodeChannel.sendPeerSignal(peer.remotePeerId, peerId!!, data)) {
                    return
                }
            }
        }
        if (signaling != null && signaling!!.isOpen) {
            signaling!!.sendSignal(peer.remotePeerId, data, peer.signalType)
        }
    }

    /**
     * A super peer must present this tracker's token or is cleaned up; an initiator joins the
     * scheduler on open, while an answerer joins only when its metadata arrives.
     */
    override fun onDataChannelOpen(peer: DataChannel) {
        if (stopped) {
            return
        }
        Logger.i("datachannel open " + peer.remotePeerId + " from " + if (peer.intermediator == null) "server" else "peer")
        if (peer.superPeer && peer.superToken != token) {
            Logger.e("super peer token " + peer.superToken + " not matched!")
            peer.cleanup()
            return
        }
        if (peer.initiator) {
            scheduler.addPeer(peer)
        }
    }

    /**
     * Metadata completes an inbound peer's setup; it also sends CHOKE when choking is on, counts
     * intermediated peers, asks for more peers below minConns and checks the fuse.
     */
    override fun onDataChannelMetaData(peer: DataChannel, fields: JsonObject) {
        if (stopped) {
            return
        }
        if (!peer.initiator) {
            scheduler.addPeer(peer)
        }
        scheduler.onPeerMetadata(peer, fields)
        if (chokeEnabled) {
            // send CHOKE event
            val map: MutableMap<String, Any> = LinkedHashMap()
            map["event"] = "CHOKE"
            peer.sendJson(map)
        }
        if (peer.intermediator != null) {
            emptyGetPeersCount++
        }

        // refresh conns
        if (channels.size < minConns) {
            scheduleGetPeers()
        }
        checkSignalConnection(scheduler.connectedCount())
    }

    /**
     * A timed-out peer is blocked, counted as a failure and removed before connections are
     * refreshed.
     */
    override fun onDataChannelTimeout(peer: DataChannel) {
        if (stopped) {
            return
        }
        blockedPeers.add(peer.remotePeerId)
        failCount.incrementAndGet()
        removeChannel(peer.remotePeerId)
        refreshConnections()
    }

    override fun onDataChannelClose(peer: DataChannel, blacklisted: Boolean) {
        if (stopped) {
            return
        }
        Logger.i("datachannel closed " + peer.remotePeerId + " fatal " + blacklisted)
        if (blacklisted) {
            blockedPeers.add(peer.remotePeerId)
        }
        val nodeChannel = removeChannel(peer.remotePeerId)
        // Only a channel still in the map is removed from the scheduler, so a close after another
        // removal does not remove it twice.
        if (nodeChannel != null) {
            scheduler.removePeer(nodeChannel)
        }
        checkSignalConnection(scheduler.connectedCount())
        refreshConnections()
    }

    /**
     * Logged even after stop; the failure counts and the peer is blocked only when the channel
     * never opened.
     */
    override fun onDataChannelFail(peer: DataChannel, blacklisted: Boolean) {
        Logger.i("datachannel failed " + peer.remotePeerId + " fatal " + blacklisted)
        if (stopped) {
            return
        }
        scheduler.removePeer(peer)
        if (!peer.open) {
            if (blacklisted) {
                blockedPeers.add(peer.remotePeerId)
            }
            failCount.incrementAndGet()
        }
        removeChannel(peer.remotePeerId)
        checkSignalConnection(scheduler.connectedCount())
        refreshConnections()
    }

    /**
     * Closes signaling once connected peers reach fuseRate, after a stats report when any are
     * connected, and reconnects it after a normal close when peers drop below minConns; e.g.
     * fuseRate 8 and minConns 3 close at 8 and reconnect at 2.
     */
    fun checkSignalConnection(nodes: Int) {
        if (fuseRate <= 0) {
            return
        }
        if (signaling != null && signaling!!.isOpen
            && nodes >= fuseRate && !signaling!!.normalClosed
        ) {
            Logger.w("reach fuseRate, report stats close signal")
            if (scheduler.connectedCount() > 0) {
                reportStats(false)
            }
            signaling?.close()
            return
        }
        if (signaling != null && signaling!!.isClosed
            && nodes < minConns && signaling!!.normalClosed
        ) {
            Logger.w("low conns $nodes, reconnect signal")
            signaling?.reconnect()
        }
    }

    /**
     * Handles the announce reply. On ret 0 it checks the required keys, sets peerId and connection
     * limits, sets up logging, verifies the checksum, queues peers, connects signaling, replaces
     * STUN servers, fills geo data and starts the stats timer; any other ret stops and may
     * schedule a retry.
     */
    fun onChannelResponse(response: JsonObject) {
        val ret = JsonUtils.getInt(response, "ret")
        val data = JsonUtils.getJsonObject(response, "data")
        var msg: String?
        if (ret == 0) {
            // A rejected announce only emits the warning; nothing else is set up.
            if (JsonUtils.getBoolean(data, "rejected")) {
                msg = JsonUtils.getString(data, "warn")
                if (msg != null) {
                    Logger.w(msg)
                }
                EngineExceptionEmitter.getInstance().emit(
                    EngineException(msg)
                )
                return
            }
            msg = JsonUtils.getString(data, "warn")
            if (msg != null) {
                Logger.w(msg)
                println(
                    "P2P warning " + msg
                )
            }
            msg = JsonUtils.getString(data, "info")
            if (msg != null) {
                Logger.i(msg)
            }
            // fuseRate is stored before the key check, so it changes even when the reply is then
            // refused.
            fuseRate = JsonUtils.getInt(data, "fuse_rate")
            if (!JsonUtils.has(data, "id")
                || !JsonUtils.has(data, "v")
                || !JsonUtils.has(data, "report_interval")
                || !JsonUtils.has(data, "peers")
            ) {
                Logger.e("Channel request check failed")
                return
            }
            peerId = JsonUtils.getString(data, "id")
            val v = JsonUtils.getString(data, "v")
            var reportInterval = JsonUtils.getInt(data, "report_interval")
            // E.g. server 10 gives 20; server 60 gives 30 on an "x86_64" os.arch but stays 60 on
            // "aarch64", which upper-cases to "AARCH64".
            if (reportInterval < 20) {
                reportInterval = 20
            } else {
                // non-ARM devices report every 30s
                val arch = System.getProperties().getProperty("os.arch").uppercase(Locale.ROOT)
                if ("AARCH64" != arch && "AARCH32" != arch) {
                    reportInterval = 30
                }
            }
            // E.g. min_conns 10 with maxConns 15 gives 10; min_conns 40 gives 15.
            minConns = Math.min(maxConns, JsonUtils.getInt(data, "min_conns"))
            if (minConns <= 0) {
                minConns = 3
            }
            if (LogConfig.isDebugEnabled()) {
                Logger.d("minConns $minConns")
            }
            scheduler.minConns = minConns
            // Choking applies only when wifi-only is requested by the server or the config and the
            // network counts as cellular.
            chokeEnabled = JsonUtils.getBoolean(data, "wifi_only") || config.isWifiOnly
            chokeEnabled = chokeEnabled && cellularNet
            val debugMode = JsonUtils.getBoolean(data, "debug")
            if (debugMode) {
                val logUrl = JsonUtils.getString(data, "log_url")
                if (logUrl != null) {
                    val url = String.format(
                        "%s?app=%s&id=%s&v=%s",
                        logUrl, context!!.packageName, peerId, "3.6.12"
                    )
                    Logger.i("logUrl $url")
                    // Reconnect delay is a whole number of seconds from 15 to 59.
                    val delay = (Math.random() * 45 + 15).toInt()
                    val logHttpClient =
                        HttpClientBase.instance.httpClient.newBuilder()
                            .pingInterval(270L, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build()
                    val builder = WsManager.WsSender.Builder(
                        context!!
                    )
                    builder.wsUrl = url
                    builder.needReconnect = true
                    builder.reconnectInterval = delay * 1000
                    builder.reconnectFactor = 1.3
                    builder.client = logHttpClient
                    val sender = WsManager.WsSender(builder)
                    sender.startConnect()
                    logger = WsLogSink(sender)
                }
                LogConfig.init(
                    true,
                    config.isLogPersistent,
                    LogLevel.VERBOSE.value(),
                    logger
                )
                Logger.i(
                    "isLive " + live
                            + " channel " + channelId
                )
                Logger.json(JsonUtils.toJson(data))
            } else if (config.isDebug) {
                LogConfig.init(
                    true,
                    config.isLogPersistent,
                    config.logLevel.value(),
                    null
                )
            }
            if (JsonUtils.getBoolean(data, "overload")) {
                overloaded = true
                Logger.w("server overloaded, degrade signaling")
            }
            Logger.i("libDC version " + LibDC.version())
            // verify the checksum sent by the server
            val str = channelId + peerId + startTime + "j<nb&)#9!*@A+"
            val checksum = HashUtils.hmacMd5(
                str.toByteArray(StandardCharsets.UTF_8),
                "3.6.12".toByteArray(StandardCharsets.UTF_8)
            ).substring(0, 8)
            // A mismatch stops here, before peers, signaling and the stats timer are set up,
            // though peerId, minConns and logging have already changed.
            if (checksum != v) {
                Logger.e("failed to do channel reuqest")
                return
            }
            val peers = JsonUtils.getJsonArray(data, "peers")
            val tempPeers: List<PeerInfo> = GsonHelper.fromJsonArray(
                peers,
                PeerInfo::class.java
            )
            if (!tempPeers.isEmpty()) {
                // Peers are only queued here; they are connected by a later connectPeers call.
                pendingPeers.addAll(filterPeers(tempPeers))
            } else {
                scheduleGetPeers()
            }
            // Main URL: the response's "signal", else the configured main URL, else
            // TrackerConstants.emptyString.
            val signalUrl: String = JsonUtils.getString(data, "signal")
                ?: config.signalConfig.mainUrl ?: TrackerConstants.emptyString
            // The backup comes from the response's signal2; if the response gave only "signal",
            // there is no backup; if it gave neither, the configured backup is used.
            val signalUrl2: String?
            if (JsonUtils.getString(data, "signal2") != null) {
                signalUrl2 = JsonUtils.getString(data, "signal2")
            } else {
                if (JsonUtils.getString(data, "signal") != null) { // has signal1 in response
                    signalUrl2 = null
                } else { // no signal1 in response
                    signalUrl2 = config.signalConfig.backupUrl
                }
            }
            val token = JsonUtils.getString(data, "token")
            val token2 = JsonUtils.getString(data, "token2")
            try {
                val signal = buildSignalUrl(this, signalUrl, token)
                // Dual signaling is used only when the second URL differs from the first, ignoring
                // case.
                if (signalUrl2 != null && !signalUrl2.equals(signalUrl, ignoreCase = true)) {
                    // support dual signal
                    val signal2 = buildSignalUrl(this, signalUrl2, token2)
                    this.signaling = DualSignaling(signal, signal2)
                } else {
                    this.signaling = WebSocketSignaling(
                        signal, 270, "main"
                    )
                }
                // The listener is attached before connect so no early events are missed.
                this.signaling!!.listener = TrackerSignalListener(this)
                this.signaling?.connect()
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
                return
            }
            val stunServers = JsonUtils.getJsonArray(data, "stun")
            val stuns = GsonHelper.fromJsonArray(
                stunServers,
                String::class.java
            )
            // An empty STUN list keeps the configured ICE servers.
            if (!stuns.isEmpty()) {
                config.iceServers.clear()
                for (stun in stuns) {
                    config.iceServers.add(IceServer(stun))
                }
            }
            // Geo data from the response is used only when no ASN is known yet.
            if ((if (geoInfo != null) geoInfo!!.asn else null) == null && JsonUtils.getString(data, "asn") != null) {
                val asn = JsonUtils.getString(data, "asn")
                val country = JsonUtils.getString(data, "country")
                val isp = JsonUtils.getString(data, "isp")
                val mobile = JsonUtils.getBoolean(data, "mobile")
                val lat = JsonUtils.getFloat(data, "lat")
                val lon = JsonUtils.getFloat(data, "lon")
                geoInfo = GeoData("", country, isp, asn, lat, lon, mobile)
            }

            try {
                // First report after one full interval, then every interval.
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        if (stopped) {
                            return
                        }
                        if (LogConfig.isDebugEnabled()) {
                            Logger.d("---stats report----")
                        }
                        // For live streams, no media load for 5 minutes stops the tracker from
                        // this timer thread instead of reporting.
                        if (live
                            && System.currentTimeMillis() - scheduler.lastMediaLoadTime > 5 * 60 * 1000L
                        ) {
                            Logger.e("no media load for " + 5 * 60 * 1000 + " ms detected, stop p2p")
                            stop()
                        } else {
                            reportStats(false)
                        }
                    }
                }, reportInterval * 1000L, reportInterval * 1000L)
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
            }
        } else {
            // Flips running off and notifies on the main looper; a retry is scheduled only for
            // data codes of 5000 or more.
            if (running) {
                running = false
                mainHandler.post { notifyServerDisconnected(this@P2pTracker) }
            }
            msg = JsonUtils.getString(data, "msg")
            if (msg != null) {
                Logger.w(msg)
            }
            if (JsonUtils.getInt(data, "code") >= 5000) {
                scheduleRetry()
            }
            EngineExceptionEmitter.getInstance().emit(
                EngineException(msg)
            )
        }
    }

    /**
     * Runs after the property initializers above it; needs the companion context set, reserves 5
     * connections below maxPeerConns, and sizes the peer pool at 10 for set-top boxes and 15
     * otherwise.
     */
    init {
        if (!live) {
            // Disk cache is set up only for VOD.
            cacheDir = context!!.getDiskCacheDir("p2p")
        }
        scheduler = PeerLoaderFactory.create(streamingType, config, statisticsListener, live)
        maxConns = config.maxPeerConns - 5
        blockedPeers = Collections.synchronizedSet(LinkedHashSet())
        rejectedPeers = Collections.synchronizedSet(LinkedHashSet())
        httpClient =
            ClientFactory.getInstance(token, context!!.packageName, "android-native", config.alternativeTrackerIp)
                .apiClient
        if (!config.isFastStartup) {
            peerPool = PeerChannelPool(config, if (config.isSetTopBox) 10 else 15)
        }
    }

    /**
     * Shared by every tracker in the process; other code sets context, geoInfo, level and the
     * position fields.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
        var mainHandler = Handler(Looper.getMainLooper())
        var cacheDir: File? = null
        var lastReportTime: Long = -1
        var startTimeMillis: Long = 0
        var positionRate: Long = 0
        var level = 0
        var geoInfo: GeoData? = null
        var enabled = true
        var cellularNet = false
        var chokeEnabled = false

        private fun notifyServerDisconnected(tracker: P2pTracker) {
            if (tracker.statisticsListener != null) {
                tracker.statisticsListener!!.onServerConnected(false)
            }
        }

        /**
         * Posts a tracker peers request listing exclusions, geo, the wanted count or urgency, and
         * a traffic ratio; the reply goes to PeersRequestCallback.
         */
        private fun requestPeers(tracker: P2pTracker) {
            if (tracker.blockedPeers.size > 50) {
                tracker.blockedPeers =
                    takeLast(tracker.blockedPeers, 50)
            }
            if (tracker.rejectedPeers.size > 20) {
                tracker.rejectedPeers =
                    takeLast(tracker.rejectedPeers, 20)
            }
            val map: MutableMap<String, Any> = LinkedHashMap()
            // Channel ids, blocked and rejected peers merged into a sorted set with no duplicates.
            val exclusions: MutableSet<String> = ConcurrentSkipListSet(tracker.channels.keys)
            exclusions.addAll(tracker.blockedPeers)
            exclusions.addAll(tracker.rejectedPeers)
            map["exclusions"] = exclusions
            if (tracker.abr) {
                map["level"] = level.toString()
            }
            if (geoInfo != null) {
                geoInfo!!.addTo(map)
            }
            var numWant: Int
            val connectedPeers = tracker.scheduler.connectedCount()
            // num_want is sent only when some peers are connected and the cap leaves room; with
            // none connected "urgent" is sent instead.
            if (connectedPeers > 0) {
                numWant = tracker.maxConns - connectedPeers
                if (numWant > 0) {
                    map["num_want"] = numWant
                }
            }
            if (connectedPeers == 0) {
                map["urgent"] = true
            }
            var ratio: Int
            val stats = tracker.currentStats
            if (stats.httpDownloaded == 0) {
                ratio = 1000
            } else {
                // Ratio is p2p down plus up over HTTP, in percent and rounded; e.g. 300 + 100 over
                // 200 gives 200, no HTTP gives 1000, and anything rounding to 0 becomes 1.
                ratio =
                    ((stats.p2pDownloaded + stats.p2pUploaded).toDouble() / stats.httpDownloaded * 100).roundToInt()
                if (ratio <= 0) {
                    ratio = 1
                }
            }
            map["ratio"] = ratio
            val body = JsonUtils.toJson(map)!!
            val requestUrl =
                String.format("${tracker.announceUrl}/%s/node/%s/peers", tracker.channelId, tracker.peerId)
            Logger.i("peers request body $body")
            // Marks that the tracker was asked, so the next peer task may try peer exchange.
            tracker.peersRequested = true
            val requestBody = body.toRequestBody(TrackerConstants.jsonMediaType)
            val request = Request.Builder().url(requestUrl).post(requestBody).build()
            tracker.httpClient.newCall(request)
                .enqueue(PeersRequestCallback(tracker))
        }

        /**
         * Keeps the last n entries in iteration order in a new synchronized insertion-ordered set;
         * e.g. 55 entries with n 50 drop the first 5.
         */
        private fun takeLast(original: Set<String>, n: Int): MutableSet<String> {
            val list = ArrayList(original)
            val lastN = list.subList(Math.max(list.size - n, 0), list.size)
            return Collections.synchronizedSet(LinkedHashSet(lastN))
        }

        /**
         * Runs the call synchronously and closes the response; errors are only logged.
         */
        private fun runCall(call: Call) {
            try {
                call.execute().close()
            } catch (e: Exception) {
                Logger.e(ThrowableUtils.getStackTraceString(e))
            }
        }
    }
}
