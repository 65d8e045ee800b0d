/*
 * Listener that receives one non-null DcEvent per onEvent call.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface DcEventCallback {

    void onEvent(@NonNull DcEvent event);
}
