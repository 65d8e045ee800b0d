/*
 * Listener that is passed a non-null IceState on each onStateChanged call.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface IceStateCallback {

    void onStateChanged(@NonNull IceState state);
}
