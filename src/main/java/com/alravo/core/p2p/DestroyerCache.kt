/*
 * Keeps Destroyer values by key under one lock and calls destroy on each value as it leaves the
 * map, whether it is removed, replaced or evicted.
 */
package com.alravo.core.p2p

import java.util.concurrent.ConcurrentHashMap

internal class DestroyerCache<T : Destroyer> {
    val map = ConcurrentHashMap<String, T>()

    @Synchronized
    fun containsKey(key: String): Boolean {
        return map.containsKey(key)
    }

    @Synchronized
    fun remove(key: String) {
        val destroyer: T? = map[key]
        destroyer?.also {
            it.destroy()
            map.remove(key)
        }
    }

    @Synchronized
    operator fun set(key: String, value: T) {
        // the value that the key held before is destroyed, as on removal
        map.put(key, value)?.destroy()
        // Cap of 13 entries: adding a 14th evicts whichever key the map's enumeration yields
        // first, which need not be the oldest and can be the key just set.
        if (map.size <= 13) {
            return
        }
        while ( map.size > 13) {
            val firstKey = map.keys().nextElement()
            val destroyer = map[firstKey]
            destroyer?.apply {
                destroy()
                map.remove(firstKey)
            }
        }
    }

    @Synchronized
    operator fun get(key: String): T? {
       return map[key]
    }
}
