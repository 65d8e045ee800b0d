// Stand-in for the data-channel binding's SignalingState enum (no native library here): the signaling states,
// with only the values that the code and this stand-in use.
package com.galvilor.libdc;

public enum SignalingState {
    STABLE, HAVELOCALOFFER,
}
