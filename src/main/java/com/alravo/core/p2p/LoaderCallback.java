/*
 * Receives failure details, header content type and length, or response bytes with their content
 * type.
 */
package com.alravo.core.p2p;

import org.jetbrains.annotations.NotNull;

public interface LoaderCallback {
    void onFailure(@NotNull String segId, int code, boolean reuse);

    void onHeader(@NotNull String contentType, long contentLength);

    void onResponse(@NotNull byte[] data, @NotNull String contentType);
}
