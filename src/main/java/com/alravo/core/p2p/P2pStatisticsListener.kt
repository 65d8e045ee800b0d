/*
 * Lets the app learn whether the engine's server connection is up; ChannelScheduler accepts it as
 * an optional constructor argument.
 */
package com.alravo.core.p2p

interface P2pStatisticsListener {
    fun onServerConnected(connected: Boolean)
}
