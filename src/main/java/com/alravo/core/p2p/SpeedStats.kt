/*
 * One speed value shared with every Synthesizer that DashPeerLoader creates; volatile, so readers
 * on other threads see the latest write.
 */
package com.alravo.core.p2p

/**
 * Smoothed HTTP download speed in bytes per ms, 0 until a range load has measured it.
 */
class SpeedStats {
    @Volatile
    var averageSpeed = 0
}
