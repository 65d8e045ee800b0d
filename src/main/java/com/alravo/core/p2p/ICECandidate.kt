/*
 * Holds one ICE candidate string with its SDP m-line index and mid.
 */
package com.alravo.core.p2p

data class ICECandidate(
    val candidate: String,
    val sdpMLineIndex: Int,
    val mid: String
)
