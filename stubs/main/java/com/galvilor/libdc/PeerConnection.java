// Stand-in for the data-channel binding's PeerConnection (libdatachannel through djinni, whose native
// library can't be had here): it joins connections of this process. A description is a token that
// names its connection ("offer:<id>", "answer:<id>") in place of SDP. The answerer's
// setRemoteDescription of an offer answers it; the offerer's setRemoteDescription of that answer joins
// the two data channels, hands the answerer its channel and opens both ends. Callbacks come on one
// event thread, as the native library's own thread would bring them. No candidates are gathered.
package com.galvilor.libdc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class PeerConnection {
    // the event thread of every connection of this process, in the order events happen
    /*package*/ static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "libdc-events");
        thread.setDaemon(true);
        return thread;
    });

    private static final AtomicLong ids = new AtomicLong();

    // connections by the description that they gave and that no other end has taken yet
    private static final Map<String, PeerConnection> described = new ConcurrentHashMap<>();

    private final Configuration configuration;

    private final long id = ids.incrementAndGet();

    private SdpCallback localDescriptionCallback;

    private DcCallback dataChannelCallback;

    private IceStateCallback stateCallback;

    private CandidateCallback localCandidateCallback;

    private SignalingState signalingState = SignalingState.STABLE;

    private IceState state = IceState.NEW;

    private DataChannel dataChannel;

    private String localDescription;

    // the offerer that this answerer answered
    private PeerConnection offerer;

    private boolean joined;

    private boolean channelAnnounced;

    private PeerConnection(@NonNull Configuration configuration) {
        this.configuration = configuration;
    }

    public static @Nullable PeerConnection create(@NonNull Configuration config) {
        return new PeerConnection(config);
    }

    public synchronized void onLocalDescription(@NonNull SdpCallback callback) {
        localDescriptionCallback = callback;
    }

    public synchronized void onDataChannel(@NonNull DcCallback callback) {
        dataChannelCallback = callback;
        EVENTS.execute(this::announceChannel);
    }

    /**
     * The callback is stored but never called, even though state() moves to CONNECTED and CLOSED;
     * libdatachannel calls it on each state change.
     */
    public synchronized void onStateChange(@NonNull IceStateCallback callback) {
        stateCallback = callback;
    }

    public synchronized void onLocalCandidate(@NonNull CandidateCallback callback) {
        localCandidateCallback = callback;
    }

    /**
     * The offering side's channel: its offer goes to the local description callback, and stays
     * pending until the answer is set.
     */
    public synchronized @NonNull DataChannel createDataChannel(@NonNull String label, @NonNull DataChannelInit init) {
        dataChannel = new DataChannel(label);
        signalingState = SignalingState.HAVELOCALOFFER;
        describe("offer:" + id);
        return dataChannel;
    }

    /**
     * An offer is answered at once; an answer to this connection's offer joins the two ends. A
     * description that no open connection gave is refused.
     */
    public void setRemoteDescription(@NonNull String sdp) {
        PeerConnection remote = described.get(sdp);
        if (remote == null || remote == this) throw new IllegalStateException("unknown description " + sdp);
        if (sdp.startsWith("offer:")) {
            synchronized (this) {
                if (state == IceState.CLOSED) throw new IllegalStateException("connection closed");
                offerer = remote;
                dataChannel = new DataChannel(remote.dataChannel.label);
                describe("answer:" + id);
            }
            return;
        }
        DataChannel offered;
        DataChannel answered;
        synchronized (this) {
            if (state == IceState.CLOSED || remote.offerer != this) throw new IllegalStateException("not an answer to " + localDescription);
            described.remove(sdp);
            described.remove(localDescription);
            signalingState = SignalingState.STABLE;
            state = IceState.CONNECTED;
            offered = dataChannel;
        }
        synchronized (remote) {
            remote.state = IceState.CONNECTED;
            remote.joined = true;
            answered = remote.dataChannel;
        }
        DataChannel.join(offered, answered);
        EVENTS.execute(remote::announceChannel);
    }

    /**
     * In-process connections need no candidates, so a remote one is taken and not used.
     */
    public void addRemoteCandidate(@NonNull String candidate, @NonNull String mid) {
    }

    public synchronized @NonNull SignalingState signalingState() {
        return signalingState;
    }

    /**
     * Always NEW here; in libdatachannel the gathering state moves on to in progress and then
     * complete.
     */
    public @NonNull GatheringState gatheringState() {
        return GatheringState.NEW;
    }

    public synchronized @NonNull IceState state() {
        return state;
    }

    /**
     * Closes the channel, which reaches the other end, and withdraws a description not yet taken.
     */
    public void close() {
        DataChannel channel;
        synchronized (this) {
            if (state == IceState.CLOSED) return;
            state = IceState.CLOSED;
            if (localDescription != null) described.remove(localDescription);
            channel = dataChannel;
        }
        if (channel != null) channel.close();
    }

    // on the event thread: the description goes to the callback registered for it
    private void describe(String description) {
        localDescription = description;
        described.put(description, this);
        EVENTS.execute(() -> {
            SdpCallback callback;
            synchronized (this) {
                callback = localDescriptionCallback;
            }
            if (callback != null) callback.onSdp(description);
        });
    }

    // on the event thread: the answerer gets its channel once joined and once it asks for it
    private void announceChannel() {
        DcCallback callback;
        DataChannel channel;
        synchronized (this) {
            if (!joined || channelAnnounced || dataChannelCallback == null || state == IceState.CLOSED) return;
            channelAnnounced = true;
            callback = dataChannelCallback;
            channel = dataChannel;
        }
        callback.onDataChannel(channel);
    }
}
