/*
 * onReady hands over the PlaybackControl through which the receiver then drives the player.
 */
package lorrevel.megaplay.videoplayer;

/**
 * Told of the player's progress: ready and started once prepared, completed at the end of the
 * media, stopped whenever playback ends.
 */
public interface PlaybackCallback {
    void onReady(PlaybackControl control);

    void onStart();

    void onCompleted();

    void onStop();
}
