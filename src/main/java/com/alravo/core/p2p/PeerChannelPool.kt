/*
 * Keeps a queue of ready PeerChannel objects built from config.iceServers; obtain hands out a
 * pooled one, or builds a fresh one when the queue is empty. A main-looper timer posted at
 * construction calls clearPool, which disposes the leftovers and cancels pending callbacks. An
 * earlier clearPool call therefore also stops the timer, and obtain keeps working afterwards by
 * creating channels on demand.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Pre-creates size channels; after 20 seconds any still unused are disposed.
 */
class PeerChannelPool(private val config: P2pConfig, size: Int) {
    private val handler = Handler(Looper.getMainLooper())
    val pool: ConcurrentLinkedQueue<PeerChannel>  = ConcurrentLinkedQueue<PeerChannel>()
    private val expiryTask = Runnable { recycleOnTimeout(this) }

    init {
        for (index in 0 until size) {
            pool.add(createPeerChannel())
        }
        handler.postDelayed(expiryTask, 20000)
    }

    private fun createPeerChannel(): PeerChannel {
        return PeerChannel(
            System.currentTimeMillis().toString(),
            true,
            null,
            config.iceServers
        )
    }

    @Synchronized
    fun obtain(): PeerChannel {
        return if (pool.isEmpty()) createPeerChannel() else pool.poll()
    }

    @Synchronized
    fun clearPool() {
        for (item in pool) {
            item.dispose()
        }
        pool.clear()
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private fun recycleOnTimeout(channelPool: PeerChannelPool) {
            channelPool.clearPool()
        }
    }
}
