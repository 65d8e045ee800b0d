package com.alravo.core.segment;

import annotation.NotNull;

public final class SegmentIds {
    @NotNull
    public static final String buildSegmentId(long number, int prefix) {
        return prefix + "-" + number;
    }
}
