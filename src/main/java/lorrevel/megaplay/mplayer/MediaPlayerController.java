/*
 * Plays a stream with an Android MediaPlayer that renders onto a SurfaceView, with message,
 * loading and splash views in an overlay group and a VideoControllerView for the on-screen
 * controls. The constructor styles the subtitle text and hooks the surface callback; init()
 * creates the player and attaches the view and player listeners. play() then resets the player,
 * sets the data source with a User-Agent header and prepares it asynchronously. onPrepared starts
 * playback, applies the preferred languages, rebuilds the track lists and seeks to the start
 * position. The shared suppressCallbacks flag keeps error and completion handling quiet between
 * play() or stop() and the next prepare, and errors on live streams schedule restarts with a
 * growing delay.
 */
package lorrevel.megaplay.mplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.Fonts;
import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.ChannelInfo;
import lorrevel.megaplay.ChannelNavigator;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.VideoFormat;
import lorrevel.megaplay.content.Channel;
import lorrevel.megaplay.content.Episode;
import lorrevel.megaplay.content.Language;
import lorrevel.megaplay.videoplayer.DisplayStyle;
import lorrevel.megaplay.videoplayer.MediaTrack;
import lorrevel.megaplay.videoplayer.PlaybackCallback;
import lorrevel.megaplay.videoplayer.PlayerControl;
import lorrevel.megaplay.videoplayer.PlayerControlsAdapter;
import lorrevel.megaplay.videoplayer.ScaleMode;
import lorrevel.megaplay.videoplayer.StreamType;
import lorrevel.megaplay.videoplayer.VideoControllerView;
import lorrevel.megatv.R;

/**
 * Controls media playback for the video player
 */
public class MediaPlayerController implements PlayerControl, MediaPlayer.OnTimedTextListener {

    private static final String TAG = MediaPlayerController.class.getSimpleName();

    /**
     * How long showLoadingMessage waits before showing the loading splash and icon; a stream that
     * prepares sooner calls hideSplash, which clears pendingMessage so they do not appear.
     */
    private static final int SPLASH_DELAY_MS = 4000;
    private static final int ONE_SECOND_MS = 1000;

    private final ViewGroup overlayGroup;
    private final VideoControllerView controlView;
    private final SurfaceView surfaceView;
    private final TextView subtitleView;
    private final PlayerControlsAdapter controls;
    private final Context context;
    /**
     * Position given to play(); onPrepared seeks to it only when it is greater than zero.
     */
    private long startPosition = 0;
    /**
     * Created by init() and set to null by stop(); the surface callback and applyVideoLayout check
     * it for null before use.
     */
    private MediaPlayer player;
    /**
     * Set by play() before preparation finishes, so it reports a requested playback; stop(),
     * errors, completion and a failed setDataSource clear it.
     */
    private boolean isPlaying = false;
    private StreamType streamType;
    private ChannelInfo channelInfo;
    private boolean suppressCallbacks = false;
    /**
     * When set, onError only resets the player, as it does for suppressed errors, so the live
     * restart path is not taken.
     */
    private boolean liveFlag = false;
    /**
     * Set by the first scheduled restart and cleared by onPrepared; while it stays set, each
     * further error raises restartAttempts and lengthens the restart delay.
     */
    private boolean restartPending = false;
    private boolean restartRequested = false;
    private int restartAttempts = 0;
    private ActionCallback backAction;
    private PlaybackCallback listener = null;
    private Episode nextEpisode;
    private Episode previousEpisode;
    private ChannelNavigator channelCallback;
    private String userAgent;
    private Language audioLanguage = Language.ENG;
    private Language subtitleLanguage = Language.ENG;
    private PlayerControl.PlaybackListener playbackListener;
    private ScaleMode scaleMode = ScaleMode.Original;
    private int videoWidth;
    private int videoHeight;
    /**
     * Receives the video height once after each successful prepare.
     */
    private ResultCallback<Integer> videoHeightListener;
    private int bufferPercent = 0;
    /**
     * Rebuilt around each new player by attachPlayerListeners; the control view, the playback
     * callback and restart() read position, duration and live state through it.
     */
    private PlayerWrapper playerWrapper;
    private Exception lastError;
    /**
     * Tracks the surface lifecycle so init() can attach a surface that was created before the
     * player.
     */
    private boolean surfaceReady = false;

    /**
     * Builds a comparison key from the track's MediaFormat mime and channel count, for example
     * "mime:X channels:2"; a missing channel key gives channels:0, and a missing format falls back
     * to the mime parsed from toString().
     */
    private String describeTrack(MediaPlayer.TrackInfo track) {
        MediaFormat format = track.getFormat();
        if (format == null) {
            return describeTrackMime(track);
        }
        int channelCount = 0;
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        return String.format("mime:%s channels:%s", format.containsKey(MediaFormat.KEY_MIME) ? format.getString(MediaFormat.KEY_MIME) : "", channelCount);
    }

    /**
     * Takes the text after "mime=" in the track's toString() up to the next ", ", so "... mime=X,
     * more" yields "X"; with no ", " after it the rest of the string is kept, and with no marker
     * it returns "unknown".
     */
    private String getTrackMime(MediaPlayer.TrackInfo track) {
        String full = track.toString();
        int pos = full.indexOf("mime=");
        if (pos < 0) return "unknown";
        String mime = full.substring(pos + 5);
        pos = mime.indexOf(", ");
        if (pos >= 0) mime = mime.substring(0, pos);
        return mime;
    }

    private String describeTrackMime(MediaPlayer.TrackInfo track) {
        return String.format("mime:%s", getTrackMime(track));
    }

    /**
     * Cleared and refilled by refreshTracks on each prepare; the getters hand out these same
     * lists, so callers see them change.
     */
    final List<MediaTrack> audioOptions = new ArrayList<>();
    final List<MediaTrack> textOptions = new ArrayList<>();
    /**
     * Tracks kept so far during refreshTracks, of every type; isDuplicateTrack compares each new
     * track only against these.
     */
    final List<MediaPlayer.TrackInfo> trackInfos = new ArrayList<>();
    /**
     * Given by play(); AUTO together with a source that supportsAudioFilter turns on duplicate
     * track filtering in refreshTracks.
     */
    private VideoFormat videoFormat;

    /**
     * Initializes the controller with the provided context and overlay
     * @param context          - the needed context
     * @param surfaceView         - the surface for the video
     * @param overlayContainer - a view where to place the video controls
     */
    public MediaPlayerController(Context context, SurfaceView surfaceView, ViewGroup overlayContainer) {
        // No player exists after construction, so init() must run before play(). The overlay must
        // contain the subtitle view, and applySubtitleStyle reads MainActivity.instance.
        this.context = context;
        this.surfaceView = surfaceView;
        this.overlayGroup = overlayContainer;
        controls = new PlayerControlsAdapter(this);
        controlView = new VideoControllerView(context);
        subtitleView = (TextView)overlayContainer.findViewById(R.id.systemVideoSubtitles);
        applySubtitleStyle();
        attachSurfaceCallback();
    }

    /**
     * Creates the media player
     */
    @Override
    public void init() {
        // Each call makes a fresh player without releasing an earlier one; restart() calls stop()
        // first for that reason.
        player = new MediaPlayer();
        // A player made while the surface is already there gets it here, not from its callback.
        if (surfaceReady)
            player.setDisplay(surfaceView.getHolder());
        attachViewListeners();
        // Must come before attachControls, which hands the control view the playerWrapper built
        // here.
        attachPlayerListeners();
        attachControls(overlayGroup);
        surfaceView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Says if the video has audio only
     *
     * @return true, if it's audio only
     */
    @Override
    public boolean isAudioOnly() {
        return false;
    }

    /**
     * Called to release the resources
     */
    @Override
    public void release() {
        // stop() returns early when there is no player, but the surface and subtitle views are
        // still hidden.
        stop();
        surfaceView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
    }

    /**
     * Starts playing the given stream
     *
     * @param streamType - stream type
     * @param info       - stream info
     * @param position   - initial playback position
     */
    @Override
    public void play(Channel streamSource, StreamType streamType, ChannelInfo info, long position, VideoFormat videoFormat) {
        // Source and format are stored before the URL check so restart() can replay them; the
        // zeroed size makes applyVideoLayout skip until the new stream reports its size.
        this.streamSource = streamSource;
        this.videoFormat = videoFormat;
        videoWidth = 0;
        videoHeight = 0;
        controlView.setMedia(streamSource, streamType);

        streamUrl = info.getUrl();
        // A null URL returns before the player or isPlaying is touched, though the fields above
        // are already updated.
        if (streamUrl == null) return;

        subtitleView.setText("");
        subtitleView.setVisibility(View.VISIBLE);

        // The URL serves as the token that later hideSplash or showErrorMessage calls cancel.
        showLoadingMessage(streamUrl);
        // Errors from the reset or the earlier stream during preparation then only reset the
        // player, with no message or restart; onPrepared clears the flag.
        suppressCallbacks = true;
        isPlaying = true;

        this.channelInfo = info;
        this.streamType = streamType;
        // Puts the player back to idle so setDataSource is valid whether or not a stream was
        // loaded; the player must exist, which means init() has run.
        player.reset();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", userAgent);
        try {
            player.setDataSource(context, Uri.parse(streamUrl), headers);
        } catch (Exception e) {
            AndroidUtils.showAlert(context,"Error playing video","Error trying to play video");
            e.printStackTrace();
            isPlaying = false;
            return;
        }
        // prepareAsync returns at once; playback continues in onPrepared, which reads
        // startPosition.
        startPosition = position;
        player.prepareAsync();
    }

    /**
     * Stops the media player and notifies the listener
     */
    @Override
    public void stop() {
        if (player == null) return;
        suppressCallbacks = true;
        // The listener hears onStop before the player is released.
        notifyStopped();
        player.stop();
        player.release();
        // After stop() the player is released and null and most methods skip or fail, so init() must run again
        // before the next play().
        player = null;
        isPlaying = false;
        resetOverlays();
    }

    /**
     * Set buffer levels
     *
     * @param filled   - buffer amount filled
     * @param capacity - buffer maximum capacity
     */
    @Override
    public void setBufferLevels(int filled, int capacity) {
        // Float ratio of filled to capacity, e.g. 3 of 4 gives 0.75 and is passed as the low
        // buffer level; a full buffer (4 of 4 gives 1.0) skips that property, while buffertime is
        // set to capacity every time.
        float level = (float) filled / (float) capacity;
        if (level < 1.0)
            AndroidUtils.runCommand("setprop media.amplayer.lpbufferlevel "+level);
        AndroidUtils.runCommand("setprop media.amplayer.buffertime "+capacity);
    }

    /**
     * Sets the preferred audio and subtitle languages
     *
     * @param audio    - audio language
     * @param subtitle - text language
     */
    @Override
    public void setAudioAndSubtitleLanguage(Language audio, Language subtitle) {
        // Stored even when nothing plays, so onPrepared can apply them after start(); tracks are
        // chosen only while the player is playing.
        this.audioLanguage = audio;
        this.subtitleLanguage = subtitle;
        if ((player != null) && (player.isPlaying())) {
            String audioIso = audio.getIsoCode();
            String subIso = subtitle.getIsoCode();
            MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
            boolean audioSet = false;
            // For Spanish, a "lat" audio track is preferred. With tracks [video, audio eng, audio
            // lat, text spa] and spa/spa, this pass selects index 2, and the next pass skips audio
            // and selects the text at index 3.
            if ("spa".equals(audioIso)) {
                // Prefer a "lat" audio track when Spanish is requested
                for (int index = 0; index < tracks.length; index++) {
                    MediaPlayer.TrackInfo track = tracks[index];
                    // The unbraced check means only the first "lat" audio track is selected.
                    if (!audioSet)
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        String tl = track.getLanguage();
                        if ("lat".equals(tl)) {
                            audioSet = true;
                            player.selectTrack(index);
                        }
                    }
                }
            }
            // Picks the first audio track and the first subtitle or timed text track whose
            // language equals the ISO code; tracks with a null language never match, and when
            // nothing matches the player keeps its current choice.
            boolean subSet = false;
            for (int index = 0; index < tracks.length; index++) {
                MediaPlayer.TrackInfo track = tracks[index];
                if ((!audioSet) && (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)) {
                    String tl = track.getLanguage();
                    if (audioIso.equals(tl)) {
                        audioSet = true;
                        player.selectTrack(index);
                    }
                } else if ((!subSet) && ((track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) || (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT))) {
                    String tl = track.getLanguage();
                    if (subIso.equals(tl)) {
                        subSet = true;
                        player.selectTrack(index);
                    }
                }
            }
        }
    }

    /**
     * Shows an error message
     *
     * @param line1 - error line 1
     * @param line2 - error line 2
     */
    public void showErrorMessage(final String line1, final String line2) {
        // Clearing pendingMessage stops a pending loading splash from appearing over the error;
        // the view changes are posted so they run on the UI thread.
        pendingMessage = null;
        overlayGroup.post(new Runnable() {
            @Override
            public void run() {
                setMessageText(line1, line2);
                setLoadingIconVisible(false);
                setMessageOverlayVisible(true);
                setVideoSplashVisible(true);
                setSplashVisible(false);
            }
        });
    }

    @Override
    public void showInvalidStreamError() {
        showErrorMessage(context.getString(R.string.video_invalid_stream_line1), context.getString(R.string.video_invalid_stream_line2));
    }

    /**
     * Stopped state: the message and loading icon are hidden and both splash views are shown.
     */
    private void resetOverlays() {
        setMessageOverlayVisible(false);
        setLoadingIconVisible(false);
        setSplashVisible(true);
        setVideoSplashVisible(true);
    }

    private void setMessageText(String line1, String line2) {
        ((TextView) overlayGroup.findViewById(R.id.video_message_line1)).setText(line1);
        ((TextView) overlayGroup.findViewById(R.id.video_message_line2)).setText(line2);
    }

    /**
     * Message whose loading splash is pending; cleared by hideSplash()
     */
    String pendingMessage = null;
    /**
     * Schedules the display of the "loading message" on the video player
     */
    public void showLoadingMessage(final String message) {
        // Hides every overlay at once; the delayed task shows the video splash and icon only if no
        // hideSplash, showErrorMessage or newer loading message replaced pendingMessage. Playing
        // URL A and then URL B within 4 s leaves A's task doing nothing, and B's shows after its
        // own delay.
        setMessageOverlayVisible(false);
        setVideoSplashVisible(false);
        setSplashVisible(false);
        setLoadingIconVisible(false);
        pendingMessage = message;
        overlayGroup.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (message.equals(pendingMessage)) {
                    setVideoSplashVisible(true);
                    setLoadingIconVisible(true);
                }
            }
        }, SPLASH_DELAY_MS);
    }

    /**
     * Hide the splash
     */
    public void hideSplash() {
        // Cleared before posting, so a delayed loading task that runs afterwards finds no match.
        pendingMessage = null;
        overlayGroup.post(new Runnable() {
            @Override
            public void run() {
                setVideoSplashVisible(false);
            }
        });
    }

    @Override
    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void showControls() {
        // Requires setPlaybackListener to have been called; the controls show for 5000 ms only
        // once the listener reports ready.
        if (playbackListener.isReady())
            controlView.show(5000);
    }

    @Override
    public void hideControls() {
        controlView.hide();
    }

    @Override
    public void setChannelNavigator(ChannelNavigator channelListener) {
        this.channelCallback = channelListener;
        // The control view gets the previous and next episodes known at this moment; later
        // setNextEpisode or setPreviousEpisode calls reach it only when this runs again.
        controlView.setChannelNavigation(previousEpisode, nextEpisode, channelListener);
    }

    @Override
    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        // Applies at once if a video size is known; otherwise applyVideoLayout does nothing until
        // onVideoSizeChanged.
        applyVideoLayout(this.player, videoWidth, videoHeight);
    }

    @Override
    public void applySubtitleStyle() {
        DisplayStyle displayStyle = MainActivity.instance.getSubtitleStyle();
        Typeface subtitlesStyle;
        // Thin styles use intensity 1 and the rest use 2, giving shadow alpha 220 or 235 and
        // shadow radius 1.6 or 3.2; the text size is taken as pixels.
        int shadowIntensity = 2;
        if (displayStyle == DisplayStyle.SoftThin || displayStyle == DisplayStyle.StrongThin) {
            shadowIntensity = 1;
        }
        int shadowAlpha = 205+(shadowIntensity*15);
        int subtitleColor = MainActivity.instance.getSubtitleColor();
        int shadowColor = Color.argb(shadowAlpha, 45,45, 45);

        subtitlesStyle = Fonts.load(context,"pt-sans/PTSans-Regular.ttf");
        subtitleView.setTextColor(subtitleColor);
        subtitleView.setShadowLayer(shadowIntensity * 1.6f, 1.5f, 1.3f, shadowColor);
        subtitleView.setTypeface(subtitlesStyle);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.instance.getSubtitleSize());
    }

    // Private utilities

    private void applyVideoLayout(MediaPlayer mp, int videoWidth, int videoHeight) {
        // Sizes the surface with int arithmetic that multiplies before dividing. With Original, a
        // 1920x1080 video on a 1280x720 screen gets 1280x720 (1280*1080/1920), and a 640x480 video
        // on a 1920x1080 screen gets 1920x1440. With Expand, that same 640x480 video gets
        // 1440x1080, and a square video takes the else branch in both modes. Fullscreen stretches
        // to the screen size.
        if (mp==null || videoWidth == 0 || videoHeight == 0) return;
        Integer screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        Integer screenHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        switch (scaleMode) {
            case Original:
                if (videoWidth > videoHeight) {
                    lp.width = screenWidth;
                    lp.height = screenWidth * videoHeight / videoWidth;
                } else {
                    lp.width = screenHeight * videoWidth / videoHeight;
                    lp.height = screenHeight;
                }
                break;
            case Expand:
                if (videoWidth > videoHeight) {
                    lp.width = screenHeight * videoWidth / videoHeight;
                    lp.height = screenHeight;
                } else {
                    lp.width = screenWidth;
                    lp.height = screenWidth * videoHeight / videoWidth;
                }
                break;
            case Fullscreen:
                lp.width = screenWidth;
                lp.height = screenHeight;
                break;
        }
        surfaceView.setLayoutParams(lp);
    }

    private void setMessageOverlayVisible(boolean visible) {
        // The background drawable is removed while hidden and restored when shown, along with the
        // visibility of the box and both lines.
        View messageContainer = overlayGroup.findViewById(R.id.video_message_background);
        if (visible)
            messageContainer.setBackgroundResource(R.drawable.video_message_background);
        else
            messageContainer.setBackground(null);
        setViewVisible(R.id.video_message_background, visible);
        setViewVisible(R.id.video_message_line1, visible);
        setViewVisible(R.id.video_message_line2, visible);
    }

    private void setSplashVisible(boolean visible) {
        // As with the message box, the splash drawable is attached only while the splash is
        // visible.
        View splash = overlayGroup.findViewById(R.id.video_stopped_splash);
        if (visible)
            splash.setBackgroundResource(R.drawable.background);
        else
            splash.setBackground(null);
        setViewVisible(R.id.video_stopped_splash, visible);
    }

    private void setViewVisible(int id, boolean visible) {
        overlayGroup.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setLoadingIconVisible(boolean visible) {
        setViewVisible(R.id.video_loading_icon, visible);
    }

    private void setVideoSplashVisible(boolean visible) {
        setViewVisible(R.id.video_splash, visible);
    }

    private void attachPlayerListeners() {
        // Built first because the listeners below and attachControls use it.
        playerWrapper = new PlayerWrapper(player, this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The completion notice and the automatic navigation to nextEpisode happen only for
                // an unsuppressed completion. The stop notice and overlay reset always happen.
                isPlaying = false;
                if (!suppressCallbacks) {
                    if (listener != null) listener.onCompleted();
                }
                notifyStopped();
                // Returns this same player to idle so the next play() can set a new data source on
                // it.
                mp.reset();
                resetOverlays();
                if (!suppressCallbacks && (nextEpisode != null) && (channelCallback != null)) {
                    channelCallback.selectEpisode(nextEpisode, true);
                }
                Log.d(TAG, "RESTART onCompletion");
                // Cleared last so that both checks above saw the flag as it stood when completion
                // arrived.
                suppressCallbacks = false;
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isPlaying = false;
                // While suppressCallbacks is set, errors only reset the player: no error message
                // and no restart. play() and stop() set the flag; onPrepared and the end of
                // onCompletion clear it.
                if (suppressCallbacks || liveFlag) {
                    Log.d(TAG, "RESTART onError mp.reset");
                    notifyStopped();
                    mp.reset();
                    return false;
                }
                // Returning true from a scheduled restart marks the error handled, so MediaPlayer
                // does not go on to call the completion listener; the false returns let it do so.
                if (streamType == StreamType.LIVE) {
                    Log.d(TAG, "RESTART postRestart");
                    return schedulePlayRestart();
                }
                showInvalidStreamError();
                return false;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A successful prepare ends any retry series, so the next failure restarts with no
                // delay.
                restartPending = false;
                restartAttempts = 0;
                // The stream plays: from here on its errors and completion count.
                suppressCallbacks = false;
                hideSplash();
                notifyReady();
                mp.setOnTimedTextListener(MediaPlayerController.this);
                mp.start();
                // Runs after start() because setAudioAndSubtitleLanguage acts only while the
                // player reports it is playing.
                setAudioAndSubtitleLanguage(audioLanguage, subtitleLanguage);
                refreshTracks();
                if (videoHeightListener!=null)
                    videoHeightListener.onResult(mp.getVideoHeight());
                if (startPosition > 0)
                    playerWrapper.seekTo(startPosition);
                if (playbackListener.isReady()) controlView.showDefault();
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Kept for getBufferPercent; it is not reset by play(), so it holds the last
                // stream's value until the first update arrives.
                bufferPercent = percent;
                playerWrapper.updateBuffer(percent);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Stored so setScaleMode can lay out the surface again later.
                videoWidth = width;
                videoHeight = height;
                applyVideoLayout(mp, videoWidth, videoHeight);
            }
        });
    }

    private void attachControls(ViewGroup overlayContainer) {
        controlView.setMediaPlayer(playerWrapper);
        controlView.setAnchorView(overlayContainer);
    }

    private void attachViewListeners() {
        // Focus lets the surface receive key events for the listener below; a click brings up the
        // controls.
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlView.showDefault();
            }
        });
        surfaceView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Ignore volume keys to make the volume control work
                boolean ignore = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE);
                if (ignore) return false;
                // Back hides visible controls on either the down or the up event; otherwise
                // backAction fires on the down event only, so the up event of the same press does
                // nothing more.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (controlView.isShowing()) {
                        controlView.hide();
                    } else {
                        if ((backAction != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                            backAction.onPositive();
                        }
                    }
                } else {
                    controlView.showDefault();
                }
                return true;
            }
        });
    }

    private void attachSurfaceCallback() {
        final SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            // Attaches the display to a player that already exists; init() covers a player created
            // later.
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (player != null)
                    player.setDisplay(surfaceHolder);
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                // Resetting drops the loaded stream, so after the surface returns the stream must
                // be started again with play().
                if (player != null)
                    player.reset();
            }
        });
    }

    // Private utilities
    private boolean schedulePlayRestart() {
        // The first error restarts at once. Later errors before a successful prepare wait
        // attempts*2000 ms, that is 2000, 4000, up to 40000 ms on attempt 20, and the 21st gives
        // up with the invalid stream error.
        long delay = 0;
        if (restartPending) {
            restartAttempts++;
            if (restartAttempts > 20) {
                showInvalidStreamError();
                return false;
            }
            delay = restartAttempts * 2000;
        }
        restartPending = true;
        // Posted on the overlay, which stays in the window; the controls leave it when hidden,
        // and a detached view holds its posts until it is attached again.
        overlayGroup.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Makes restart() replay even when the wrapper does not report a live stream.
                restartRequested = true;
                restart();
            }
        }, delay);
        return true;
    }

    private void notifyReady() {
        if (listener != null) {
            // onReady receives the wrapper, then onStart follows.
            listener.onReady(playerWrapper);
            listener.onStart();
        }
    }

    @Override
    public void restart() {
        Log.d(TAG, "RESTART restart begin");
        // Live state and position are read before stop() releases the player and nulls it.
        boolean wasLive = playerWrapper.isLive();
        long position = playerWrapper.getPosition();
        stop();
        // Without a live stream or a scheduled request, restart only stops playback.
        boolean autoplay = wasLive || restartRequested;
        restartRequested = false;
        if (autoplay) {
            Log.d(TAG, "RESTART restart play");
            // stop() left no player; init() makes the new one.
            init();
            // Replays from the saved position; onPrepared seeks to it only if it is greater than
            // zero.
            play(streamSource, streamType, channelInfo, position, videoFormat);
        }
        Log.d(TAG, "RESTART restart end");
    }

    private Channel streamSource;
    /**
     * Set by play() and used to name the stream in track selection errors.
     */
    private String streamUrl;

    @Override
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void setStreamName(String name) {
        controlView.setStreamName(name);
    }

    @Override
    public void setNextStreamTitle(String name) {
        controlView.setStreamNext(name);
    }

    @Override
    public void setChannelNumber(String s) {
        controlView.setChannelNumber(s);
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A null event or text clears the subtitle line.
        subtitleView.setText((text == null) || (text.getText() == null) ? "" : text.getText());
    }

    @Override
    public void selectTrack(MediaTrack track) {
        // Only MediaPlayerTrack entries are handled. The -1 "None" option hides the subtitle view
        // without deselecting any player track, and any exception, including one from a null
        // player, is wrapped with the stream URL and passed to logError.
        if (!(track instanceof MediaPlayerTrack)) return;
        try {
            int index = ((MediaPlayerTrack) track).index;
            if (index >= 0) {
                player.selectTrack(index);
                if (track.getType() == MediaTrack.Type.TEXT) {
                    // Clean text if needed
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.VISIBLE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Exception newE = new Exception("setTrackOverride failed for " + streamUrl, e);
            MainActivity.instance.logError(newE);
        }
    }

    /**
     * Sets the callback that stops the video
     *
     * @param callback - callback to invoke
     */
    @Override
    public void setStopAction(ActionCallback callback) {
        stopAction = callback;
    }

    /**
     * Returns the controls adapter
     *
     * @return PlayerControlsAdapter
     */
    @Override
    public PlayerControlsAdapter getControls() {
        return controls;
    }

    @Override
    public boolean isControlsShowing() {
        return controlView.isShowing();
    }

    /**
     * Set the callback to be invoked when pause control button is pressed
     *
     * @param callback - callback to be called
     */
    @Override
    public void setPauseAction(ActionCallback callback) {
        pauseAction = callback;
    }

    /**
     * Not supported by this player
     *
     * @param autoStart - ignored
     */
    @Override
    public void setAutoStart(boolean autoStart) {

    }

    /**
     * Asks to stop the video
     */
    @Override
    public void invokeStop() {
        // Needs setStopAction first; the stored callback is called without a null check.
        stopAction.onPositive();
    }

    /**
     * Sets the episode after this one: the next button and the end of this one go to it
     */
    @Override
    public void setNextEpisode(Episode nextEpisode) {
        // onCompletion moves to this episode when completion is not suppressed and a channel
        // navigator is set.
        this.nextEpisode = nextEpisode;
    }


    @Override
    public StreamType getStreamType() {
        return streamType;
    }

    @Override
    public boolean isLiveStream() {
        return false;
    }

    @Override
    public long getLiveOffset() {
        return 0;
    }

    @Override
    public void setLiveFlag(boolean live) {
        this.liveFlag = live;
    }

    @Override
    public List<MediaTrack> getAudioOptions() {
        // The same list instance is cleared and refilled on every prepare.
        return audioOptions;
    }

    @Override
    public List<MediaTrack> getTextOptions() {
        return textOptions;
    }

    @Override
    public ImageView getIconView() {
        return controlView.getIconView();
    }

    @Override
    public Exception getLastError() {
        return lastError;
    }

    @Override
    public boolean isSeekSupported() {
        return true;
    }

    @Override
    public void refreshLayout() {
        controlView.refreshLayout();
    }

    /**
     * Set the callback to be invoked when play control button is pressed
     *
     * @param callback
     */
    @Override
    public void setPlayAction(ActionCallback callback) {
        playAction = callback;
    }

    @Override
    public void setLiveRange(long from, long to) {
        controlView.setLiveStartingTime(from);
        controlView.setLiveEndingTime(to);
    }

    /**
     * Set through the setters above; resume, pause and invokeStop call them without checks.
     */
    ActionCallback playAction,pauseAction,stopAction,seekAction;

    /**
     * Asks to play the video
     */
    @Override
    public void resume() {
        playAction.onPositive();
    }

    /**
     * Asks to pause the video
     */
    @Override
    public void pause() {
        pauseAction.onPositive();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Gets the duration
     */
    @Override
    public long getDuration() {
        // Needs init() to have built the wrapper.
        return playerWrapper.getDuration();
    }

    @Override
    public long getPosition() {
        return playerWrapper.getPosition();
    }

    /**
     * Sets the callback asks to move back in navigation
     *
     * @param callback - callback that will be invoked
     */
    @Override
    public void setBackAction(ActionCallback callback) {
        this.backAction = callback;
    }

    @Override
    public void setPlaybackCallback(PlaybackCallback callback) {
        this.listener = callback;
    }

    /**
     * Sets the title
     *
     * @param title
     */
    @Override
    public void setTitle(String title) {
        controlView.setTitle(title);
    }

    /**
     * Sets the episode before this one, for the previous button
     */
    @Override
    public void setPreviousEpisode(Episode previousEpisode) {
        this.previousEpisode = previousEpisode;
    }

    /**
     * Gets the buffer percentage
     *
     * @return - percentage from 0 to 100
     */
    @Override
    public int getBufferPercent() {
        return bufferPercent;
    }

    @Override
    public void setTouchListener(View.OnTouchListener listener) {
        surfaceView.setOnTouchListener(listener);
    }

    /**
     * Sets the format icon
     *
     * @param resId
     */
    @Override
    public void setFormatIcon(int resId) {
        controlView.setFormatIcon(resId);
    }

    @Override
    public void setDebugMode(boolean debugMode) {

    }

    @Override
    public void setVideoHeightListener(ResultCallback<Integer> listener) {
        this.videoHeightListener = listener;
    }


    /**
     * Notifies to the listener the the player is stopped
     */
    private void notifyStopped() {
        if (listener != null)
            listener.onStop();
    }

    /**
     * Refresh track information
     */
    private void refreshTracks() {
        // Entries keep the player's own track indexes, so selectTrack maps a chosen option back to
        // the player even when earlier tracks were skipped.
        audioOptions.clear();
        textOptions.clear();
        trackInfos.clear();

        // Duplicate filtering applies only when the format is AUTO and the source supports the
        // audio filter.
        boolean detectDuplicate = videoFormat == VideoFormat.AUTO && streamSource.supportsAudioFilter();
        MediaPlayer.TrackInfo[] tracks;
        tracks = player.getTrackInfo();
        for (int index = 0; index < tracks.length; index++) {
            MediaPlayer.TrackInfo track = tracks[index];
            String type = track.getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? "audio" : (track.getTrackType()== MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT || track.getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ? "text" : "video");
            Log.d("TRACK", String.format("index:%d type:%s lang:%s", index, type, track.getLanguage()));
            Log.d("TRACKS", String.format("Track %d %s %s mime:%s", index, describeTrack(track), track.toString(), getTrackMime(track)));
            // The first track of a matching group is kept and later copies are skipped; a skipped
            // track still uses up its index.
            if (detectDuplicate && isDuplicateTrack(track)) {
                    Log.d("TRACKS", "Skipped");
            } else {
                trackInfos.add(track);
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    MediaPlayerTrack mt = new MediaPlayerTrack();
                    mt.setType(MediaTrack.Type.AUDIO);
                    mt.setLanguage(Language.fromCode(track.getLanguage()));
                    mt.setIndex(index);
                    // Audio options are labelled with the parsed mime, while text options get no
                    // label.
                    mt.setLabel(getTrackMime(track));
                    audioOptions.add(mt);
                } else if ((track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) || (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)) {
                    MediaPlayerTrack mt = new MediaPlayerTrack();
                    mt.setType(MediaTrack.Type.TEXT);
                    mt.setLanguage(Language.fromCode(track.getLanguage()));
                    mt.setIndex(index);
                    textOptions.add(mt);
                }
            }
        }
        // Add "None" text option
        MediaPlayerTrack mt = new MediaPlayerTrack();
        // Appended last, with index -1, which selectTrack reads as turning subtitles off.
        mt.setType(MediaTrack.Type.TEXT);
        mt.setLanguage(Language.NONE);
        mt.setIndex(-1);
        textOptions.add(mt);
        controls.setTracks(audioOptions, textOptions);
    }

    /**
     * A match needs the same track type, the same language (two nulls count as equal) and the same
     * describeTrack key as a track kept earlier.
     */
    private boolean isDuplicateTrack(MediaPlayer.TrackInfo track) {
        for (MediaPlayer.TrackInfo ti : trackInfos) {
            boolean sameType = ti.getTrackType() == track.getTrackType();
            boolean sameLang = ((ti.getLanguage() != null) && ti.getLanguage().equals(track.getLanguage())) || ((ti.getLanguage() == null) && (track.getLanguage() == null));
            String key1 = describeTrack(ti);
            String key2 = describeTrack(track);
            if (sameType && sameLang && key1.equals(key2)) {
                return true;
            }
        }
        return false;
    }


}
