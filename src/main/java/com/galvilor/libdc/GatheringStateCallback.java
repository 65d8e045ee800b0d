/*
 * Listener that is passed a non-null GatheringState on each onStateChanged call.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface GatheringStateCallback {

    void onStateChanged(@NonNull GatheringState state);
}
