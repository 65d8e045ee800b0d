// Stand-in for the data-channel binding's PeerConnection (libdatachannel through djinni, whose native
// library can't be had here): a plain in-process object that keeps the callbacks and the signaling state
// that the engine registers and reads. It reaches no other connection yet, so no description, channel
// or candidate ever arrives through it.
package com.galvilor.libdc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PeerConnection {
    private final Configuration configuration;

    private SdpCallback localDescriptionCallback;

    private DcCallback dataChannelCallback;

    private IceStateCallback stateCallback;

    private CandidateCallback localCandidateCallback;

    private SignalingState signalingState = SignalingState.STABLE;

    private IceState state = IceState.NEW;

    private DataChannel dataChannel;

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
    }

    public synchronized void onStateChange(@NonNull IceStateCallback callback) {
        stateCallback = callback;
    }

    public synchronized void onLocalCandidate(@NonNull CandidateCallback callback) {
        localCandidateCallback = callback;
    }

    /**
     * The offering side's channel; the offer stays pending until the answer is set.
     */
    public synchronized @NonNull DataChannel createDataChannel(@NonNull String label, @NonNull DataChannelInit init) {
        dataChannel = new DataChannel(label);
        signalingState = SignalingState.HAVELOCALOFFER;
        return dataChannel;
    }

    public synchronized void setRemoteDescription(@NonNull String sdp) {
        if (state == IceState.CLOSED) throw new IllegalStateException("connection closed");
        signalingState = SignalingState.STABLE;
    }

    /**
     * In-process connections need no candidates, so a remote one is taken and not used.
     */
    public void addRemoteCandidate(@NonNull String candidate, @NonNull String mid) {
    }

    public synchronized @NonNull SignalingState signalingState() {
        return signalingState;
    }

    public @NonNull GatheringState gatheringState() {
        return GatheringState.NEW;
    }

    public synchronized @NonNull IceState state() {
        return state;
    }

    public void close() {
        DataChannel channel;
        synchronized (this) {
            if (state == IceState.CLOSED) return;
            state = IceState.CLOSED;
            channel = dataChannel;
        }
        if (channel != null) channel.close();
    }
}
