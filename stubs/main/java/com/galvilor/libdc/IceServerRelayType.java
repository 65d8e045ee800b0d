// Stand-in for the data-channel binding's IceServerRelayType enum (no native library here): the TURN relay transports,
// with only the values that the code and this stand-in use.
package com.galvilor.libdc;

public enum IceServerRelayType {
    TURNUDP,
}
