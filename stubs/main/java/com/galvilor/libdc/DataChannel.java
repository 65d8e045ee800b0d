// Stand-in for the data-channel binding's DataChannel (libdatachannel through djinni, whose native
// library can't be had here): a plain in-process object that keeps the callbacks that the engine
// registers. It is not joined to a remote end yet, so it never opens and sending on it fails.
package com.galvilor.libdc;

import androidx.annotation.NonNull;

public final class DataChannel {
    private final String label;

    private DcMessageCallback messageCallback;

    private DcEventCallback bufferedAmountLowCallback;

    private DcEventCallback openCallback;

    private DcEventCallback closedCallback;

    private DcErrorCallback errorCallback;

    private int bufferedAmountLowThreshold;

    private boolean open;

    private boolean closed;

    /*package*/ DataChannel(@NonNull String label) {
        this.label = label;
    }

    /**
     * Nothing is queued in process, so the buffered amount is always 0.
     */
    public int bufferedAmount() {
        return 0;
    }

    public void setBufferedAmountLowThreshold(int amount) {
        bufferedAmountLowThreshold = amount;
    }

    public synchronized void onMessage(@NonNull DcMessageCallback callback) {
        messageCallback = callback;
    }

    public synchronized void onBufferedAmountLow(@NonNull DcEventCallback callback) {
        bufferedAmountLowCallback = callback;
    }

    public synchronized void onOpen(@NonNull DcEventCallback callback) {
        openCallback = callback;
    }

    public synchronized void onClosed(@NonNull DcEventCallback callback) {
        closedCallback = callback;
    }

    public synchronized void onError(@NonNull DcErrorCallback callback) {
        errorCallback = callback;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public void sendText(@NonNull String msg) {
        if (!isOpen()) throw new IllegalStateException("data channel " + label + " is not open");
    }

    public void sendBinary(@NonNull byte[] msg) {
        if (!isOpen()) throw new IllegalStateException("data channel " + label + " is not open");
    }

    /**
     * Reports the close to this end's own callback once.
     */
    public void close() {
        DcEventCallback callback;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = false;
            callback = closedCallback;
        }
        if (callback != null) callback.onEvent(new DcEvent());
    }
}
