/*
 * Holds one channel's programme-guide entries in start-time order and mirrors them to the content
 * store. addEntries merges in new entries, sorts the whole list again and writes it back.
 * loadFromCache reads the channel's stored update time and loads the stored entries only when
 * isFresh holds; otherwise it leaves an empty list.
 */
package lorrevel.megaplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.EpgEntry;

public class EpgCache {

    private final static long CACHE_DURATION_MS = 1000L*60*60*2; // 2 hours

    List<EpgEntry> entries = new ArrayList<>();

    final LiveChannel source;
    private final Backend backend;
    long updatedAt = 0;

    public EpgCache(Backend backend, LiveChannel source) {
        this.backend = backend;
        this.source = source;
    }

    private void saveToCache() {
        getStore().storeEpgEntries(null, source.getId(), entries);
    }

    public void addEntries(List<EpgEntry> entries) {
        this.entries.addAll(entries);
        // Duplicates are kept. Entries with equal start times compare as zero, and because
        // Collections.sort is stable they stay in the order they were merged.
        Collections.sort(this.entries, new Comparator<EpgEntry>() {
            @Override
            public int compare(EpgEntry o1, EpgEntry o2) {
                return (o1.getStartTime() == o2.getStartTime())?0:(o1.getStartTime()<o2.getStartTime()?-1:1);
            }
        });

        saveToCache();
    }

    void loadFromCache() throws Exception {
        ContentStore store = getStore();

        // The key is the store's update-time prefix joined to the channel id, so each channel
        // keeps its own timestamp.
        updatedAt = store.readConfigLong(ContentStore.EPG_UPDATE_TIME_KEY + source.getId());

        if (isFresh())
            this.entries = store.epgEntries(source);
        else
            this.entries = new ArrayList<>();
    }

    private ContentStore getStore() {
        return backend.getContentStore();
    }

    public boolean isFresh() {
        // While updatedAt is still zero, as it is before loadFromCache runs, this compares now
        // with -7,200,000 and returns false.
        return System.currentTimeMillis()<updatedAt-CACHE_DURATION_MS;
    }
}
