/*
 * Value holder bundling a Reliability, a negotiated flag, an optional Short id and a protocol
 * string for a data channel. The constructor stores each argument in a final field as given, the
 * getters return those same references, and toString lists all four fields. Same-package code
 * reads the fields directly rather than through the getters.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Data channel initialization.
 */
public final class DataChannelInit {
    /*package*/ final Reliability mReliability;

    /*package*/ final boolean mNegotiated;

    /*package*/ final Short mId;

    /*package*/ final String mProtocol;

    /**
     * No null checks run here, because the NonNull and Nullable annotations only guide tools, so a
     * null reliability or protocol is kept as passed.
     */
    public DataChannelInit(
            @NonNull Reliability mReliability,
            boolean mNegotiated,
            @Nullable Short mId,
            @NonNull String mProtocol) {
        this.mReliability = mReliability;
        this.mNegotiated = mNegotiated;
        this.mId = mId;
        this.mProtocol = mProtocol;
    }

    /**
     * The id is boxed, so a null result can be told apart from an explicit id of 0.
     */
    public @Nullable Short getId() {
        return mId;
    }

    public boolean getNegotiated() {
        return mNegotiated;
    }

    public @NonNull String getProtocol() {
        return mProtocol;
    }

    public @NonNull Reliability getReliability() {
        return mReliability;
    }

    @Override
    public String toString() {
        return "DataChannelInit{" +
                "mReliability=" + mReliability +
                "," + "mNegotiated=" + mNegotiated +
                "," + "mId=" + mId +
                "," + "mProtocol=" + mProtocol +
                "}";
    }
}
