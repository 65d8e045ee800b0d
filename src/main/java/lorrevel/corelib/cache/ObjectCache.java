/*
 * Keeps String-keyed values in a bounded in-memory map, with a second map holding each key's last
 * write or successful read time in milliseconds. put refreshes that time and, for a new key, first
 * calls trimToSize. trimToSize scans all times and evicts the oldest entry (LRU) or the newest
 * (MRU). get refreshes the time on a hit and, when maxAgeMillis is non-zero, drops an entry whose
 * time is older than that age. Every put, eviction, expiry and clear changes both maps together,
 * so they hold the same keys.
 */
package lorrevel.corelib.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ObjectCache<T> {

    public static enum EvictionPolicy {
        LRU, MRU
    }

    private final Map<String, T> values = new HashMap<String, T>();
    private final Map<String, Long> timestamps = new HashMap<String, Long>();
    final int maxSize;
    final EvictionPolicy policy;
    /**
     * Zero disables expiry; the policy-taking constructor never assigns it, so that cache is
     * limited by size only.
     */
    long maxAgeMillis;

    public ObjectCache(int maxSize, long maxAgeMillis) {
        this.maxSize = maxSize;
        this.policy = EvictionPolicy.LRU;
        this.maxAgeMillis = maxAgeMillis;
    }

    public ObjectCache(int maxSize, EvictionPolicy policy) {
        this.maxSize = maxSize;
        this.policy = policy;
    }

    /**
     * Runs before each put of a new key and evicts until there is room for one more entry. Example: maxSize 3
     * with 3 entries evicts one. A maxSize of 0 or less means no limit.
     */
    private void trimToSize() {
        while (values.size() >= maxSize && maxSize > 0) {
            // Both comparisons are strict, so among keys with equal times the first one met in
            // HashMap iteration order is chosen.
            long leastRecent = Long.MAX_VALUE;
            long mostRecent = Long.MIN_VALUE;
            String mostRecentKey = "";
            String leastRecentKey = "";

            for (Iterator<Entry<String, Long>> iterator = timestamps.entrySet().iterator(); iterator
                    .hasNext(); ) {
                Entry<String, Long> item = iterator.next();
                String key = item.getKey();
                long timestamp = item.getValue();
                if (timestamp < leastRecent) {
                    leastRecent = timestamp;
                    leastRecentKey = key;
                }
                if (timestamp > mostRecent) {
                    mostRecent = timestamp;
                    mostRecentKey = key;
                }
            }
            if (policy == EvictionPolicy.MRU) {
                values.remove(mostRecentKey);
                timestamps.remove(mostRecentKey);
            } else {
                values.remove(leastRecentKey);
                timestamps.remove(leastRecentKey);
            }
        }
    }

    public void clear() {
        values.clear();
        timestamps.clear();
    }

    public T get(String key) {
        T value = values.get(key);
        // A stored null value cannot be told apart from a miss, and its time is not refreshed.
        if (value == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (maxAgeMillis != 0) {
            // Example: with maxAgeMillis 1000, an entry touched at 5000 and read at 6001 gives
            // 1001 > 1000, so it is removed and null returned. Read at 6000, it survives and its
            // time becomes 6000.
            long timestamp = timestamps.get(key);
            if (now - timestamp > maxAgeMillis) {
                // already expired
                values.remove(key);
                timestamps.remove(key);
                return null;
            }
        }

        // Refreshing on read is what makes LRU evict the least recently used key rather than the
        // oldest insert.
        timestamps.put(key, now);
        return value;
    }

    public void put(String key, T value) {
        // Replacing an existing key never evicts; it only swaps the value and refreshes the time.
        if (!values.containsKey(key)) trimToSize();
        values.put(key, value);
        timestamps.put(key, System.currentTimeMillis());
    }
}
