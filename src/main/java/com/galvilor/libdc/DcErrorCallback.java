/*
 * Listener that receives an error, described as a non-null string.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public interface DcErrorCallback {

    void onError(@NonNull String error);
}
