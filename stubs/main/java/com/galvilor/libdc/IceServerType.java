// Stand-in for the data-channel binding's IceServerType enum (no native library here): the ICE server kinds,
// with only the values that the code and this stand-in use.
package com.galvilor.libdc;

public enum IceServerType {
    STUN,
    TURN,
}
