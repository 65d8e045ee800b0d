/*
 * Runs two P2pTracker engines on one channel against a local TrackerServer, SignalingServer and
 * MediaOrigin, under Robolectric so the package manager and main looper exist. peer() builds an
 * engine and announces at once, and connectedPair() then waits until signaling is open and each
 * scheduler counts one connection. waitFor() drives every wait by idling the main looper, because
 * callbacks the engine posts there run only when a test idles it. Several tests swap a channel's
 * msgListener for a delegating object to change how one peer answers. Each test stops its engines,
 * and the servers close after every test.
 */
package com.alravo.core

import android.content.pm.Signature
import android.os.Looper
import com.alravo.core.dash.filterPeersBySegment
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.p2p.DataChannel
import com.alravo.core.p2p.DataChannelMsgListener
import com.alravo.core.p2p.DataChannelPieceMsg
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PieceSplitter
import com.alravo.core.p2p.SignalConfig
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.P2pTracker
import com.alravo.core.tracking.PeerInfo
import com.alravo.core.tracking.StreamingType
import com.alravo.core.utils.JsonUtils
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.p2p.MediaOrigin
import standin.p2p.SignalingServer
import standin.p2p.TrackerServer

/**
 * Two engines on one channel against the stand-in tracker, signaling server and media origin; their
 * data channels are the binding's in-process stand-in. The README's example is share().
 */
@RunWith(RobolectricTestRunner::class)
class P2pEngineTest {
    /**
     * The path is relative to the working directory. The origin serves these files, and share()
     * reads them back to compare bytes.
     */
    private val media = File("stubs/server/data/media")
    private val tracker = TrackerServer()
    private val signaling = SignalingServer()
    private val origin = MediaOrigin(media)

    @Before
    fun context() {
        // an installed app is signed; the announce carries its certificate's digest
        val app = RuntimeEnvironment.getApplication()
        // This is set before any engine exists, so every P2pTracker built later reads this one
        // signature from the shadowed package info.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
        // The context is set on the class itself, so every engine a test builds shares it. It must
        // be in place before peer() constructs an engine.
        P2pTracker.context = app
    }

    @After
    fun close() {
        tracker.close()
        signaling.close()
        origin.close()
    }

    /**
     * Every engine joins channel-1 with the same token against the same tracker, which is how the
     * two engines of a test find each other.
     */
    private fun peer(type: StreamingType, listener: P2pStatisticsListener? = null, queued: String? = null) = P2pTracker("token", "channel-1", P2pConfig(tracker.announceUrl()).apply {
        // the tracker's DNS drops loopback addresses: this one names the machine
        alternativeTrackerIp = InetAddress.getLoopbackAddress().hostAddress
        // Signaling goes to the local server, so offers and answers between the two engines pass
        // through it.
        signalConfig = SignalConfig(signaling.url(), null)
    }, listener, "unknown", type, false, false).apply {
        // the player holds 20 s, so a load asks peers before HTTP
        scheduler.playerBufferedDuration = 20000
        // a peer that a peer exchange has named already
        queued?.let { pendingPeers.add(PeerInfo(it)) }
        // The announce runs last, after the buffered duration and any queued peer are set, so it
        // sees both.
        doChannelRequest()
    }

    // two engines on the channel, connected to each other; queued: the second has the first in its queue already
    private fun connectedPair(type: StreamingType, queued: Boolean = false): Pair<P2pTracker, P2pTracker> {
        val first = peer(type)
        // The second engine starts only once the first's signaling is open, so the first can
        // receive the second's connection signals.
        waitFor { first.signaling?.isOpen == true }
        val second = peer(type, queued = if (queued) first.peerId else null)
        // Each side must count exactly one connection. aPeerNamedAgainByTheTrackerIsConnectedOnce
        // relies on this wait as its whole check.
        waitFor { first.scheduler.connectedCount() == 1 && second.scheduler.connectedCount() == 1 }
        return first to second
    }

    // runs what the engine posted to the main looper until the condition holds
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 10 s. check() throws IllegalStateException with "timed out" once it
        // passes.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle() runs every task already posted to the main looper. The sleep leaves time for
            // network threads to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // a connected peer has told this one (HAVE or METADATA) that it holds the segment
    private fun P2pTracker.hears(segment: SegmentBase): Boolean = when (val loader = scheduler) {
        is HlsScheduler -> loader.requestTracker.isRequested(segment.sn, segment.level)
        else -> filterPeersBySegment(loader.channelPool.getSortedActiveChannels(), SegmentState.COMPLETE, segment.segId).isNotEmpty()
    }

    // the segment that a playlist (HLS) or a manifest (DASH) names first, as a player finds it
    private fun firstSegment(playlist: String): String {
        // The playlist is fetched over HTTP from the origin, as a player would fetch it.
        val text = URL(origin.url(playlist)).readText()
        // In a DASH manifest the first media="..." attribute wins. Otherwise the first non-blank
        // line that is not a tag is taken, so "#EXTM3U\n#EXTINF:4,\n0.ts" gives "0.ts". first()
        // throws if no such line exists.
        return Regex("media=\"([^\"]+)\"").find(text)?.groupValues?.get(1) ?: text.lines().first { it.isNotBlank() && !it.startsWith("#") }
    }

    // the README's example
    private fun share(type: StreamingType, playlist: String, segmentAt: (String) -> SegmentBase) {
        val (first, second) = connectedPair(type)
        val url = origin.url(firstSegment(playlist))
        // Nobody holds the segment yet, so the first engine must fetch it over HTTP.
        val fromHttp = first.scheduler.load(segmentAt(url))!!
        // The second load starts only after the second engine knows the first holds the segment.
        // Otherwise it could go to HTTP as well.
        waitFor { second.hears(fromHttp) }
        val fromPeer = second.scheduler.load(segmentAt(url))!!
        // The test waits until the first engine has counted every byte it uploaded, so the final
        // stats taken at stop() are complete.
        waitFor { first.scheduler.shareTraffic.get() == fromPeer.bufLength }
        first.stop()
        second.stop()

        // Both buffers are checked against the file on disk, not against each other.
        val bytes = File(media, firstSegment(playlist)).readBytes()
        assertArrayEquals(bytes, fromHttp.buffer)
        assertArrayEquals(bytes, fromPeer.buffer)
        // each reports its final stats: the first loaded over HTTP and shared, the second loaded from it
        waitFor { tracker.stats(first.peerId).isNotEmpty() && tracker.stats(second.peerId).isNotEmpty() }
        // The strings are compared whole, so key order and the absence of zero counters matter.
        // pos and totalConns are removed first because they vary from run to run.
        assertEquals("""{"share":${bytes.size},"http":${bytes.size},"off":true}""", finalStats(first))
        assertEquals("""{"p2p":${bytes.size},"off":true}""", finalStats(second))
    }

    private fun finalStats(peer: P2pTracker): String {
        // single() fails if an engine reported more than once.
        val stats = tracker.stats(peer.peerId).single()
        stats.remove("pos")
        stats.remove("totalConns")
        return stats.toString()
    }

    @Test
    fun twoPeersShareAnHlsSegment() {
        // segmentAt builds a separate segment object for each engine from the same URL.
        share(StreamingType.HLS, "index.m3u8") { HlsSegment(0, "0", 0, it) }
    }

    @Test
    fun twoPeersShareADashSegment() {
        // With DASH, hears() looks for a channel holding the segment as COMPLETE instead of asking
        // the HLS request tracker.
        share(StreamingType.DASH, "manifest.mpd") { DashSegment("0", it) }
    }

    @Test
    fun aPeerLeavingMidTransferLeavesTheRestToHttp() {
        val (first, second) = connectedPair(StreamingType.HLS)
        val fromHttp = first.scheduler.load(HlsSegment(0, "0", 0, origin.url("0.ts")))!!
        waitFor { second.hears(fromHttp) }
        // the first peer answers with the piece header and one of the two chunks, then goes away
        var sent = 0
        // Delegating to the scheduler keeps every other message working. Only requests get the
        // truncated answer.
        first.scheduler.channelPool.allChannels.single().msgListener = object : DataChannelMsgListener by first.scheduler {
            override fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
                // Per PieceSplitterTest the pieces are 64000 bytes plus a tail. A reverse request
                // gets the last piece first.
                val pieces = PieceSplitter.splitBuffer(fromHttp.buffer!!)
                val piece = if (reverse) pieces.last() else pieces.first()
                sent = piece.remaining()
                // The header announces the full length and piece count, but only one raw piece
                // follows it.
                peer.sendPiece(DataChannelPieceMsg(sn, segId!!, level, fromHttp.bufLength, pieces.size, reverse))
                peer.sendRaw(piece)
            }
        }
        // The load blocks until the segment is whole, so it runs on another thread while waitFor
        // keeps idling the main looper here.
        val load = Executors.newSingleThreadExecutor().submit(Callable { second.scheduler.load(HlsSegment(0, "0", 0, origin.url("0.ts"))) })
        // "0-0" is the scheduler's level-sn id for this segment. The wait ends once exactly one
        // piece has arrived.
        waitFor { second.scheduler.synthesizers["0-0"]?.getLoadedCount() == 1 }
        // Stopping the first engine breaks off the transfer, so the second must fetch the rest
        // over HTTP.
        first.stop()

        assertArrayEquals(fromHttp.buffer, load.get()!!.buffer)
        // the chunk that came counts as P2P, the rest came by a range request
        waitFor { second.scheduler.httpTraffic.get() > 0 }
        // If 0.ts were 150000 bytes and the first piece came, P2P would count 64000 and HTTP would
        // count 86000.
        assertEquals(sent, second.scheduler.p2pTraffic.get())
        assertEquals(fromHttp.bufLength - sent, second.scheduler.httpTraffic.get())
        second.stop()
    }

    @Test
    fun aPeerNamedAgainByTheTrackerIsConnectedOnce() {
        // The second engine already queues the first's id when the tracker names it again. The
        // wait for one connection each inside connectedPair is the check.
        val (first, second) = connectedPair(StreamingType.HLS, queued = true)
        first.stop()
        second.stop()
    }

    @Test
    fun anAbortedPieceStartsTheRequestQueuedBehindIt() {
        val (first, second) = connectedPair(StreamingType.HLS)
        // the first peer aborts every piece asked of it, once the second request is queued
        val asked = CopyOnWriteArrayList<Long>()
        // The latch holds the first peer's handler until both requests have been sent.
        val queued = CountDownLatch(1)
        first.scheduler.channelPool.allChannels.single().msgListener = object : DataChannelMsgListener by first.scheduler {
            override fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
                asked.add(sn)
                // The handler waits at most 5 s, then aborts whatever it was asked.
                queued.await(5, TimeUnit.SECONDS)
                peer.sendPieceAbort("not here")
            }
        }
        val channel = second.scheduler.channelPool.allChannels.single()
        // The requests go straight onto the channel, bypassing the scheduler's load path.
        channel.sendRequest(null, 0, 0, false, false)
        channel.sendRequest(null, 1, 0, false, false)
        queued.countDown()
        // sn 1 reaches the first peer only after sn 0 was aborted, so this wait shows the abort
        // released the request queued behind it.
        waitFor { asked == listOf(0L, 1L) }
        first.stop()
        second.stop()
    }

    @Test
    fun anAcknowledgedUploadHasNoNegativeSpeed() {
        val (first, second) = connectedPair(StreamingType.HLS)
        val fromHttp = first.scheduler.load(HlsSegment(0, "0", 0, origin.url("0.ts")))!!
        waitFor { second.hears(fromHttp) }
        // the first peer takes 50 ms to find the segment, then sends it
        val speeds = CopyOnWriteArrayList<Int>()
        first.scheduler.channelPool.allChannels.single().msgListener = object : DataChannelMsgListener by first.scheduler {
            override fun onDataChannelRequest(peer: DataChannel, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
                // The handler sleeps 50 ms before delegating to the real handler, so the upload
                // starts late.
                Thread.sleep(50)
                first.scheduler.onDataChannelRequest(peer, segId, sn, level, urgent, reverse)
            }

            // Acks are recorded here instead of being passed to the scheduler.
            override fun onDataChannelPieceAck(peer: DataChannel, segId: String?, sn: Long, level: Int, size: Int, speed: Int) {
                speeds.add(speed)
            }
        }
        second.scheduler.load(HlsSegment(0, "0", 0, origin.url("0.ts")))!!
        waitFor { speeds.isNotEmpty() }
        // Exactly one ack is expected, and its speed must not be negative.
        assertTrue(speeds.single() >= 0)
        first.stop()
        second.stop()
    }

    @Test
    fun trackerRefusalsStopTheEngine() {
        val states = ArrayList<Boolean>()
        // This listener overrides only onServerConnected.
        val running = peer(StreamingType.HLS, object : P2pStatisticsListener {
            override fun onServerConnected(connected: Boolean) {
                states.add(connected)
            }
        })
        // A successful announce reports true once.
        waitFor { states == listOf(true) }
        // an error reply: the engine stops running and tells its listener
        running.onChannelResponse(JsonUtils.parseJsonObject("""{"ret":-1,"data":{"msg":"token expired","code":4001}}"""))
        waitFor { states == listOf(true, false) }
        assertFalse(running.running)
        running.stop()

        // a rejected channel: no id, no signaling
        val rejected = P2pTracker("token", "channel-1", P2pConfig(tracker.announceUrl()), null, "unknown", StreamingType.HLS, false, false)
        // The reply carries an id, but rejected:true leaves peerId null anyway.
        rejected.onChannelResponse(JsonUtils.parseJsonObject("""{"ret":0,"data":{"rejected":true,"warn":"channel closed","id":"node9","v":"0","report_interval":20,"peers":[]}}"""))
        assertNull(rejected.peerId)
        assertNull(rejected.signaling)
        rejected.stop()
    }
}
