// Stand-in for the data-channel binding's IceState enum (no native library here): the connection (ICE) states,
// with only the values that the code and this stand-in use.
package com.galvilor.libdc;

public enum IceState {
    NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED,
}
