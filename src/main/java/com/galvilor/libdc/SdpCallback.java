package com.galvilor.libdc;

import annotation.NonNull;

/**
 * Receives the session description as one non-null SDP string.
 */
public interface SdpCallback {

    void onSdp(@NonNull String sdp);
}
