package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

/**
 * Keyed Destroyer store capped at 13 entries; every removal destroys the value first.
 */
internal class DestroyerCache {
    private val cache = ConcurrentHashMap<String, Destroyer>()

    @Synchronized
    fun contains(key: String): Boolean {
        return cache.containsKey(key)
    }

    @Synchronized
    fun release(key: String) {
        val destroyer: Destroyer? = cache[key]
        destroyer?.also {
            it.destroy()
            cache.remove(key)
        }
    }

    @Synchronized
    fun put(key: String, value: Destroyer) {
        cache[key] = value
        // Beyond 13 entries, the loop destroys whichever key the map iterates first until 13
        // remain.
        if (cache.size <= 13) {
            return
        }
        while ( cache.size > 13) {
            val firstKey = cache.keys().nextElement()
            val destroyer = cache[firstKey]
            destroyer?.apply {
                destroy()
                cache.remove(firstKey)
            }
        }
    }

    @Synchronized
    operator fun get(key: String): Destroyer? {
       return cache[key]
    }
}
