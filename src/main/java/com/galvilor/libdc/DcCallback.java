package com.galvilor.libdc;

import annotation.Nullable;

/**
 * dc is declared nullable, so implementations must handle a null channel.
 */
public interface DcCallback {

    void onDataChannel(@Nullable DataChannel dc);
}
