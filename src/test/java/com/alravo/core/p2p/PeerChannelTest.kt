/*
 * Builds real peer connections with no signaling server. An initiating PeerChannel produces an
 * offer, and an answering channel receives it twice. The connection made for the first offer must
 * close when the second replaces it. A second test checks that two DataChannels not yet measured
 * compare as equal in both directions.
 */
package com.alravo.core.p2p

import com.alravo.core.utils.JsonUtils
import com.galvilor.libdc.IceState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeerChannelTest {
    @Test
    fun anOfferReceivedAgainClosesTheConnectionItReplaces() {
        // an initiator with no listener keeps its offer among its pending signals
        val offerer = PeerChannel("a-b", true, null, ArrayList())
        val end = System.currentTimeMillis() + 10000
        // The offer is created asynchronously, so the test polls for up to 10 s until it shows up
        // among the pending signals.
        while (offerer.pendingSignals.isEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        val offer = JsonUtils.getString(offerer.pendingSignals.peek(), "sdp")
        val answerer = PeerChannel("a-b", false, null, ArrayList())
        OnReceiveOfferAction(answerer, offer).invoke()
        // This keeps the connection made for the first offer, so its state can be checked after
        // the second offer.
        val replaced = answerer.peerConnection!!
        OnReceiveOfferAction(answerer, offer).invoke()
        assertEquals(IceState.CLOSED, replaced.state())
        offerer.dispose()
        answerer.dispose()
    }

    @Test
    fun peersNotYetMeasuredCompareEqual() {
        val config = P2pConfig("http://localhost")
        val first = DataChannel("a", "b", false, config, null, false, "channel-1", null, null)
        val second = DataChannel("a", "c", false, config, null, false, "channel-1", null, null)
        // Both directions are checked, so the ordering is symmetric for unmeasured peers.
        assertEquals(0, first.compareTo(second))
        assertEquals(0, second.compareTo(first))
        first.cleanup()
        second.cleanup()
    }
}
