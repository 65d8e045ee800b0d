// Stand-in for djinni's support-library NativeObjectManager (no native library here): with no native
// objects to free, registering a proxy does nothing.
package com.snapchat.djinni;

public final class NativeObjectManager {

    /**
     * Djinni's own register keeps a phantom reference to the proxy, so that a cleanup thread frees
     * the native object for nativeRef once the proxy is garbage collected; here nothing is kept or
     * freed.
     */
    public static void register(Object proxy, long nativeRef) {
    }
}
