/*
 * Returns the channel scheduler for a stream: HLS gets an HlsScheduler and DASH a DashPeerLoader,
 * both built from the same config, listener and live flag.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.DashPeerLoader
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.tracking.StreamingType

object PeerLoaderFactory {
    @JvmStatic
    fun create(
        streamingType: StreamingType,
        config: P2pConfig,
        listener: P2pStatisticsListener?,
        live: Boolean
    ): ChannelScheduler {
        // Any other streaming type throws a RuntimeException.
        return when (streamingType) {
            StreamingType.HLS -> HlsScheduler(config, listener, live)
            StreamingType.DASH -> {
                DashPeerLoader(config, listener, live)
            }

            else -> throw RuntimeException("Not yet implemented")
        }
    }
}
