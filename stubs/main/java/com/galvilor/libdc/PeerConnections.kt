// Stand-in for the data-channel binding's Kotlin helper (no native library here): opens the engine's
// one channel on a connection, ordered and reliable.
package com.galvilor.libdc

fun PeerConnection.createDataChannel(label: String): DataChannel? =
    createDataChannel(label, DataChannelInit(Reliability(ReliabilityType.RELIABLE, false, 0), false, null, ""))
