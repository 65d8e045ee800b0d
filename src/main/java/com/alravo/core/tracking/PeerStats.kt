/*
 * Plain counters. The three byte totals are volatile and raised by ChannelScheduler; requests,
 * successes and failures are ordinary fields.
 */
package com.alravo.core.tracking

/**
 * Bytes loaded over HTTP, loaded from peers and sent to peers since the start, for the share ratio
 * asked with more peers; and the counts of the last peers request.
 */
class PeerStats {
    @Volatile
    var httpDownloaded = 0
    @Volatile
    var p2pDownloaded = 0
    @Volatile
    var p2pUploaded = 0
    var requests = 0
    var successes = 0
    var failures = 0
}
