/*
 * Keeps data channels in a concurrent map keyed by string and returns snapshot lists of them: all
 * channels, or only available ones in their natural sort order.
 */
package com.alravo.core.p2p;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DataChannelPool {
    @NotNull
    public final Map<String, DataChannel> channels = new ConcurrentHashMap<>();

    @NotNull
    public final List<DataChannel> getAllChannels() {
        // A copy, so callers can change the list without touching the map.
        return new ArrayList<>(this.channels.values());
    }

    @NotNull
    public final ArrayList<DataChannel> getSortedActiveChannels() {
        ArrayList arrayList = new ArrayList<>(30);
        for (DataChannel dataChannel : this.channels.values()) {
            if (dataChannel.isAvailable()) {
                arrayList.add(dataChannel);
            }
        }
        // Sorted by the channels' natural order.
        Collections.sort(arrayList);
        return arrayList;
    }
}
