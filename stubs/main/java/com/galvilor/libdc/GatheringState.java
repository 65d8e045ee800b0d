// Stand-in for the data-channel binding's GatheringState enum (no native library here): the candidate gathering states,
// with only the values that the code and this stand-in use.
package com.galvilor.libdc;

public enum GatheringState {
    NEW,
}
