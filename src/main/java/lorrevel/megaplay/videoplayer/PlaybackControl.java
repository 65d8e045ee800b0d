/*
 * Lets on-screen controls read position, duration and buffering, pause, start and seek, and open
 * the track dialogs; PlayerWrapper implements it over one MediaPlayer.
 */
package lorrevel.megaplay.videoplayer;

import java.util.List;

/**
 * The player as the on-screen controls drive it; times in milliseconds.
 */
public interface PlaybackControl {
    boolean isPlaying();

    long getDuration();

    long getCurrentPosition();

    List<MediaTrack> getAudioTracks();

    List<MediaTrack> getTextTracks();

    int getBufferPercentage();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    void pause();

    void start();

    void seekTo(long position);

    void showAudioTracks();

    void showTextTracks();
}
