package com.galvilor.libdc;

import androidx.annotation.NonNull;

/**
 * Interface to receive log messages from the native library.
 */
public interface LogCallback {
    /**
     * @param logLevel The log level.
     * @param message The log message.
     */
    void onLog(@NonNull LogLevel logLevel, @NonNull String message);
}
