/*
 * Listener handed a DataChannel, which may be null per its annotation.
 */
package com.galvilor.libdc;

import androidx.annotation.Nullable;

public interface DcCallback {

    void onDataChannel(@Nullable DataChannel dc);
}
