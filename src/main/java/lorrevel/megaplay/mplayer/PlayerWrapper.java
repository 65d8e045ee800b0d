/*
 * Adapts one MediaPlayer to PlaybackControl: play, pause, seek, position and duration go straight
 * to the player, while stream type, seek support, track lists and the track dialogs come from the
 * MediaPlayerController.
 */
package lorrevel.megaplay.mplayer;

import android.media.MediaPlayer;

import java.util.List;

import lorrevel.megaplay.videoplayer.MediaTrack;
import lorrevel.megaplay.videoplayer.PlaybackControl;
import lorrevel.megaplay.videoplayer.StreamType;

/**
 * One MediaPlayer of the controller as the on-screen controls drive it.
 */
public class PlayerWrapper implements PlaybackControl {
    private final MediaPlayer player;
    private final MediaPlayerController controller;
    /**
     * Not read from the player: it holds whatever updateBuffer stored last, and 0 before the first
     * call.
     */
    private int bufferPercent = 0;

    public PlayerWrapper(MediaPlayer player, MediaPlayerController controller) {
        this.player = player;
        this.controller = controller;
    }

    public boolean isLive() {
        // Reads the controller's stream type at each call, so it follows the controller rather
        // than this player.
        return controller.getStreamType() == StreamType.LIVE;
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    public void updateBuffer(int percent) {
        bufferPercent = percent;
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return getPosition();
    }

    @Override
    public List<MediaTrack> getAudioTracks() {
        return controller.getAudioOptions();
    }

    @Override
    public List<MediaTrack> getTextTracks() {
        return controller.getTextOptions();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public boolean canPause() {
        // Pause is offered for every stream, live ones included.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Both seek directions follow the one controller answer.
        return controller.isSeekSupported();
    }

    @Override
    public boolean canSeekForward() {
        return controller.isSeekSupported();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void seekTo(long position) {
        // MediaPlayer takes an int, so the cast keeps only the low 32 bits of positions past
        // Integer.MAX_VALUE milliseconds.
        player.seekTo((int) position);
    }

    @Override
    public void showAudioTracks() {
        controller.getControls().showAudioTracks();
    }

    @Override
    public void showTextTracks() {
        controller.getControls().showTextTracks();
    }
}
