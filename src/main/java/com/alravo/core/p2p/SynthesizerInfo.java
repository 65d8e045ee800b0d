/*
 * Immutable value holding three ints, speed, http and p2p, with equality, hashing and text form
 * all based on those three fields.
 */
package com.alravo.core.p2p;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SynthesizerInfo {
    public final int http;
    public final int p2p;
    public final int speed;

    /**
     * Argument order is speed, http, p2p, not the field declaration order.
     */
    public SynthesizerInfo(int speed, int http, int p2p) {
        this.speed = speed;
        this.http = http;
        this.p2p = p2p;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SynthesizerInfo)) {
            return false;
        }
        SynthesizerInfo synthesizerInfo = (SynthesizerInfo) obj;
        return this.speed == synthesizerInfo.speed && this.http == synthesizerInfo.http && this.p2p == synthesizerInfo.p2p;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination: speed 1, http 2, p2p 3 give (1*31+2)*31+3 = 1026.
        return (((this.speed * 31) + this.http) * 31) + this.p2p;
    }

    @Override
    @NotNull
    public String toString() {
        return "SynthesizerInfo(speed=" + this.speed + ", http=" + this.http + ", p2p=" + this.p2p + ")";
    }
}
