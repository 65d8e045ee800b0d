/*
 * Holds data channel delivery settings: a ReliabilityType, an unordered flag and a long named
 * rexmitMs. The constructor stores them unchanged in final fields, and the getters and toString
 * read them back.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

/**
 * Data channel reliability.
 */
public final class Reliability {
    /*package*/ final ReliabilityType mType;

    /*package*/ final boolean mUnordered;

    /*package*/ final long mRexmitMs;

    /**
     * No check relates mRexmitMs to mType, so any long, including a negative one, is stored.
     */
    public Reliability(
            @NonNull ReliabilityType mType,
            boolean mUnordered,
            long mRexmitMs) {
        this.mType = mType;
        this.mUnordered = mUnordered;
        this.mRexmitMs = mRexmitMs;
    }

    public long getRexmitMs() {
        return mRexmitMs;
    }

    public @NonNull ReliabilityType getType() {
        return mType;
    }

    public boolean getUnordered() {
        return mUnordered;
    }

    @Override
    public String toString() {
        return "Reliability{" +
                "mType=" + mType +
                "," + "mUnordered=" + mUnordered +
                "," + "mRexmitMs=" + mRexmitMs +
                "}";
    }
}
