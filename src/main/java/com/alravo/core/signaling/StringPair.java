/*
 * Immutable holder of two nullable strings, first and second, set only in the constructor.
 */
package com.alravo.core.signaling;

import org.jetbrains.annotations.Nullable;

public final class StringPair {

    @Nullable
    public final String first;

    @Nullable
    public final String second;

    public StringPair(@Nullable String first, @Nullable String second) {
        this.first = first;
        this.second = second;
    }
}
