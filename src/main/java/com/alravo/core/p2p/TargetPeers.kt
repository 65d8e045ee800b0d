/*
 * Holds up to two data channels; it is empty only when both are null.
 */
package com.alravo.core.p2p

data class TargetPeers(var forwardPeer: DataChannel?, var reversePeer: DataChannel?) {
    fun isEmpty(): Boolean = forwardPeer == null && reversePeer == null
}
