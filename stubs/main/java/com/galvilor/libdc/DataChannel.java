// Stand-in for the data-channel binding's DataChannel (libdatachannel through djinni, whose native
// library can't be had here): one end of an ordered, reliable channel between two connections of this
// process. What one end sends reaches the other end's message callback, in order and copied; open and
// close reach the callbacks of both ends, also when they are registered late. Messages that come
// before the open is reported, or before a message callback is there, wait for them. Events come on
// the connections' one event thread.
package com.galvilor.libdc;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;

public final class DataChannel {
    /*package*/ final String label;

    private DcMessageCallback messageCallback;

    private DcEventCallback bufferedAmountLowCallback;

    private DcEventCallback openCallback;

    private DcEventCallback closedCallback;

    private DcErrorCallback errorCallback;

    private int bufferedAmountLowThreshold;

    private DataChannel remote;

    private boolean open;

    private boolean closed;

    private boolean openReported;

    private boolean closeReported;

    // received messages not yet handed on: String for text, byte[] for binary
    private final ArrayDeque<Object> inbox = new ArrayDeque<>();

    /*package*/ DataChannel(@NonNull String label) {
        this.label = label;
    }

    /*package*/ static void join(DataChannel offered, DataChannel answered) {
        synchronized (offered) {
            offered.remote = answered;
            offered.open = true;
        }
        synchronized (answered) {
            answered.remote = offered;
            answered.open = true;
        }
        offered.report();
        answered.report();
    }

    /**
     * Messages are handed on as they are sent, so the buffered amount is always 0.
     */
    public int bufferedAmount() {
        return 0;
    }

    /**
     * The threshold is only stored here, and the low-amount callback is never called, unlike
     * libdatachannel, which calls it once the buffered amount falls to the threshold.
     */
    public void setBufferedAmountLowThreshold(int amount) {
        bufferedAmountLowThreshold = amount;
    }

    public synchronized void onMessage(@NonNull DcMessageCallback callback) {
        messageCallback = callback;
        report();
    }

    public synchronized void onBufferedAmountLow(@NonNull DcEventCallback callback) {
        bufferedAmountLowCallback = callback;
    }

    public synchronized void onOpen(@NonNull DcEventCallback callback) {
        openCallback = callback;
        report();
    }

    public synchronized void onClosed(@NonNull DcEventCallback callback) {
        closedCallback = callback;
        report();
    }

    /**
     * The error callback is stored but never called here; libdatachannel reports channel errors
     * through it.
     */
    public synchronized void onError(@NonNull DcErrorCallback callback) {
        errorCallback = callback;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public void sendText(@NonNull String msg) {
        remoteOf().receive(msg);
    }

    public void sendBinary(@NonNull byte[] msg) {
        remoteOf().receive(msg.clone());
    }

    /**
     * Closes this end and the other one; each reports the close to its own callback once.
     */
    public void close() {
        DataChannel other;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = false;
            other = remote;
        }
        report();
        if (other != null) other.close();
    }

    private synchronized DataChannel remoteOf() {
        if (!open) throw new IllegalStateException("data channel " + label + " is not open");
        return remote;
    }

    private void receive(Object msg) {
        synchronized (this) {
            if (closed) return;
            inbox.add(msg);
        }
        report();
    }

    // hands on, on the event thread, what has happened and has a callback to go to
    private void report() {
        PeerConnection.EVENTS.execute(this::deliver);
    }

    private void deliver() {
        DcEventCallback opened = null;
        DcEventCallback closing = null;
        synchronized (this) {
            if (openCallback != null && !openReported && (open || closed && remote != null)) {
                openReported = true;
                opened = openCallback;
            }
        }
        if (opened != null) opened.onEvent(new DcEvent());
        while (true) {
            DcMessageCallback callback;
            Object msg;
            synchronized (this) {
                if (!openReported || messageCallback == null || inbox.isEmpty()) break;
                callback = messageCallback;
                msg = inbox.poll();
            }
            if (msg instanceof String) callback.onText((String) msg);
            else callback.onBinary((byte[]) msg);
        }
        synchronized (this) {
            if (closed && !closeReported && closedCallback != null && inbox.isEmpty()) {
                closeReported = true;
                closing = closedCallback;
            }
        }
        if (closing != null) closing.onEvent(new DcEvent());
    }
}
