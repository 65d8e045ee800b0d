/*
 * Mutable settings read by the schedulers, the loaders and the signaling. Besides plain values, it
 * holds the SignalConfig fallback and the PlayerInteractor that the engine queries.
 */
package com.alravo.core.p2p

import com.alravo.core.utils.LogLevel
import okhttp3.OkHttpClient

/**
 * Engine settings. announce is the tracker's base URL; every other setting has a default that the
 * caller may change before the tracker is built.
 */
class P2pConfig(val announce: String) {
    val iceServers = ArrayList<IceServer>()
    var isSharePlaylist = false
    var isSetTopBox = false
    var okHttpClient: OkHttpClient? = null
    // milliseconds: the time an HTTP segment load takes, the peers' share of a load, a whole load
    var httpLoadTime = 4000L
    var dcDownloadTimeout = 5000L
    var downloadTimeout = 10000L
    var prefetchOnly = false
    var maxPeerConns = 20
    var customTag: String? = null
    var isWifiOnly = false
    var isLogPersistent = false
    var isDebug = false
    var logLevel = LogLevel.VERBOSE
    // reaches the tracker at this address besides the ones its host name resolves to
    var alternativeTrackerIp: String? = null
    var isFastStartup = false
    var signalConfig = SignalConfig(null, null)
    var playerInteractor = PlayerInteractor()
}

/**
 * Signaling servers used when the tracker's reply names none.
 */
class SignalConfig(var mainUrl: String?, var backupUrl: String?)

/**
 * What the engine asks the player; the player overrides what it knows.
 */
open class PlayerInteractor {
    /**
     * Returns false unless the player overrides it.
     */
    open fun onStateLowMemory(): Boolean = false

    // playback position in ms, -1 when unknown
    open fun onCurrentPosition(): Long = -1
}
