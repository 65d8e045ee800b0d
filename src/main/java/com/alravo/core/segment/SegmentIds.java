/*
 * Builds an id as prefix, dash, number: prefix 2 and number 15 give "2-15".
 */
package com.alravo.core.segment;

import org.jetbrains.annotations.NotNull;

public final class SegmentIds {
    @NotNull
    public static final String buildSegmentId(long number, int prefix) {
        return prefix + "-" + number;
    }
}
