/*
 * Used by peers' trackers and by notifyPeer, where PARTIAL_FORWARD and PARTIAL_REVERSE each rule
 * out one direction of loading.
 */
package com.alravo.core.segment

/**
 * How much of a segment a peer holds; ANY matches every state when asking.
 */
enum class SegmentState {
    ANY, COMPLETE, PARTIAL_FORWARD, PARTIAL_REVERSE
}
