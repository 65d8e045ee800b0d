/*
 * Listener receiving a single non-null string through onSdp.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface SdpCallback {

    void onSdp(@NonNull String sdp);
}
