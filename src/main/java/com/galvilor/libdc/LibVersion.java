/*
 * Offers a static native version() lookup that returns a non-null string. CppProxy holds a native
 * handle as a long, checks it, and registers itself with NativeObjectManager at construction.
 * nativeDestroy takes a raw handle and is static.
 */
package com.galvilor.libdc;

import androidx.annotation.NonNull;

import com.snapchat.djinni.NativeObjectManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gets the version of the library.
 */
public abstract class LibVersion {
    /**
     * @return The library version string.
     */
    public static native @NonNull String version();

    public static final class CppProxy extends LibVersion
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused before registration, so the manager never tracks a zero
            // reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
            NativeObjectManager.register(this, nativeRef);
        }

        public static native void nativeDestroy(long nativeRef);
    }
}
