/*
 * Single contract between the screens and a player: lifecycle, playing a Channel with its stream
 * type, info, start position and format, on-screen controls, track choice, live position data and
 * callbacks for play, pause, stop and back. Tracks the user picks in the track dialogs come back
 * through selectTrack.
 */
package lorrevel.megaplay.videoplayer;

import android.view.View;
import android.widget.ImageView;

import java.util.List;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.ChannelInfo;
import lorrevel.megaplay.ChannelNavigator;
import lorrevel.megaplay.VideoFormat;
import lorrevel.megaplay.content.Channel;
import lorrevel.megaplay.content.Episode;
import lorrevel.megaplay.content.Language;

/**
 * A video player as the screens drive it: init() before play(), and again after stop().
 */
public interface PlayerControl {
    /**
     * Asked whether the screen is ready for the player's controls to show.
     */
    interface PlaybackListener {
        boolean isReady();
    }

    void init();

    boolean isAudioOnly();

    void release();

    /**
     * streamType tells the player whether the source is live, VOD, local or catch-up; position is
     * where playback starts.
     */
    void play(Channel streamSource, StreamType streamType, ChannelInfo info, long position, VideoFormat videoFormat);

    void stop();

    void setBufferLevels(int filled, int capacity);

    void setAudioAndSubtitleLanguage(Language audio, Language subtitle);

    void showInvalidStreamError();

    void setPlaybackListener(PlaybackListener playbackListener);

    void showControls();

    void hideControls();

    void setChannelNavigator(ChannelNavigator channelListener);

    /**
     * One of Original, Expand and Fullscreen, as ScaleMode describes them.
     */
    void setScaleMode(ScaleMode scaleMode);

    void applySubtitleStyle();

    void restart();

    void setUserAgent(String userAgent);

    void setStreamName(String name);

    void setNextStreamTitle(String name);

    void setChannelNumber(String s);

    void selectTrack(MediaTrack track);

    void setStopAction(ActionCallback callback);

    /**
     * The adapter that keeps the current audio and text tracks and opens their choice dialogs.
     */
    PlayerControlsAdapter getControls();

    boolean isControlsShowing();

    void setPauseAction(ActionCallback callback);

    void setAutoStart(boolean autoStart);

    void invokeStop();

    void setNextEpisode(Episode nextEpisode);

    StreamType getStreamType();

    boolean isLiveStream();

    long getLiveOffset();

    void setLiveFlag(boolean live);

    List<MediaTrack> getAudioOptions();

    List<MediaTrack> getTextOptions();

    ImageView getIconView();

    Exception getLastError();

    boolean isSeekSupported();

    void refreshLayout();

    void setPlayAction(ActionCallback callback);

    void setLiveRange(long from, long to);

    void resume();

    void pause();

    boolean isPlaying();

    long getDuration();

    long getPosition();

    void setBackAction(ActionCallback callback);

    /**
     * Registers the receiver of ready, start, completion and stop events.
     */
    void setPlaybackCallback(PlaybackCallback callback);

    void setTitle(String title);

    void setPreviousEpisode(Episode previousEpisode);

    int getBufferPercent();

    void setTouchListener(View.OnTouchListener listener);

    void setFormatIcon(int resId);

    void setDebugMode(boolean debugMode);

    void setVideoHeightListener(ResultCallback<Integer> listener);
}
