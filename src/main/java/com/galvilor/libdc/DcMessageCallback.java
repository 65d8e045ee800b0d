/*
 * Listener with separate entry points for byte-array and string messages.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface DcMessageCallback {

    void onBinary(@NonNull byte[] msg);

    void onText(@NonNull String msg);
}
