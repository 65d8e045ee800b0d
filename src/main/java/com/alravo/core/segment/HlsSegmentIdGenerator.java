/*
 * Maps a stream id, sn, segment URL and optional range to a non-null segment id string.
 */
package com.alravo.core.segment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HlsSegmentIdGenerator {
    @NotNull
    String onSegmentId(@NotNull String streamId, long sn, @NotNull String segmentUrl, @Nullable String range);
}
