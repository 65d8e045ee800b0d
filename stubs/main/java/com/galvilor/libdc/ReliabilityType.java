// Stand-in for the data-channel binding's ReliabilityType enum (no native library here): the data channel reliability kinds,
// with only the values that the code and this stand-in use.
package com.galvilor.libdc;

public enum ReliabilityType {
    RELIABLE,
}
