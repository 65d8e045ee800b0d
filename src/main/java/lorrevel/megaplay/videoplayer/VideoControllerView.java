/*
 * Shows a playback control overlay that is inflated into itself and then added to, or removed
 * from, an anchor ViewGroup. The stream type picks one of two layouts: VOD, LOCAL and PLAYBACK get
 * a draggable seek bar plus seek and play/pause buttons, while any other type gets a plain
 * progress bar that tracks a live time window, a channel number and a clock. A weakly referenced
 * handler drives a once-per-second progress refresh and the delayed auto-hide. Callers use
 * setAnchorView to build the views, setMedia to rebind them for a stream type, and setMediaPlayer
 * to supply the control. Keys, touches and trackball events re-show the overlay and restart its
 * fade timer.
 */
package lorrevel.megaplay.videoplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

import lorrevel.corelib.FontUtils;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.Utils;
import lorrevel.megaplay.EpisodeSelectionListener;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.content.ArchiveChannel;
import lorrevel.megaplay.content.Channel;
import lorrevel.megaplay.content.Episode;
import lorrevel.megaplay.PlayerUtils;
import lorrevel.megatv.R;

public class VideoControllerView extends FrameLayout {
	    private static final String TAG = "VideoControllerView";

	    /**
	     * Playback control behind every button. Most methods return early while it is null, and
	     * the handler drops its messages until it is set.
	     */
	    private PlaybackControl mediaPlayer;
	    /**
	     * Parent that show adds this view to and hide removes it from. Both do nothing until
	     * setAnchorView has set it.
	     */
	    private ViewGroup anchorView;
	    /**
	     * Set by show when the view is added and cleared by hide. It stops show from adding the
	     * view twice and ends the progress ticks once hidden.
	     */
	    private boolean controllerShown;
	    /**
	     * True between the start and end of a seek-bar drag. While it is set, updateProgress
	     * leaves the views alone so the ticks do not pull the thumb away from the finger.
	     */
	    private boolean userSeeking;
	    private StringBuilder formatBuilder;

	    private final Context context;

	    /**
	     * Message codes that only ControllerHandler handles.
	     */
	    private static final int MSG_FADE_OUT = 1;
	    private static final int MSG_SHOW_PROGRESS = 2;


	    private static final int DEFAULT_TIMEOUT_MS = 4000; // 4segs


	    protected static final int MILLIS_PER_SECOND = 1000;
        /**
         * Static, so they are shared by every instance. applyFonts uses each one only when it is
         * non-null.
         */
        private static String fontInfo;
        private static String fontStream;
        private static String fontTitle;
        private Channel content;
        private StreamType streamType;
        private static ResultCallback<Long> playbackPositionCallback;

        private String channelNumber;
        private TextView clockView;
	    /**
	     * The live window is compared with System.currentTimeMillis(), so these hold epoch
	     * milliseconds. Both start at 0, which means no window, and the live bar stays hidden.
	     */
	    private long liveEndTime;
	    private long liveStartTime;

	    /**
	     * Holds the view only weakly, so a queued delayed message does not keep a discarded
	     * controller reachable.
	     */
	    private static class ControllerHandler extends Handler {
			private final WeakReference<VideoControllerView> controllerRef;

			ControllerHandler(final VideoControllerView controller) {
				controllerRef = new WeakReference<VideoControllerView>(controller);
			}

			@Override
			public void handleMessage(final Message msg) {
				// Get controller view, will be NULL if no more references or garbage collected
				final VideoControllerView controller = controllerRef.get();

				// Check if view exists
				if (controller == null) {
					return;
				}

				// Check if media player exists
				if (controller.mediaPlayer == null) {
					return;
				}

				// Check what message was received
				long pos;
				switch (msg.what) {
					case MSG_FADE_OUT: {
						controller.hide();
						break;
					}
					case MSG_SHOW_PROGRESS: {
						pos = controller.updateProgress();
						if (!controller.userSeeking && controller.controllerShown && controller.mediaPlayer.isPlaying()) {
							// The delay lines the next tick up with the next whole second of
							// playback. For pos 12340 it waits 1000 - 340 = 660 ms, and for live
							// streams pos is 0, so it waits a full second. The chain stops while
							// the user drags, once the view is hidden or when playback is paused;
							// show and onStopTrackingTouch restart it.
							sendMessageDelayed(obtainMessage(MSG_SHOW_PROGRESS), MILLIS_PER_SECOND - (pos % MILLIS_PER_SECOND));
						}
						break;
					}
					default:
						Log.d(TAG, "Unknown command "+msg.what);
				}
			}
		}

		/**
		 * ControllerHandler calls the no-argument Handler constructor, so messages run on the
		 * looper of the thread that builds this view.
		 */
		private final Handler handler = new ControllerHandler( VideoControllerView.this);
	    private View.OnClickListener prevClickListener;
	    private View.OnClickListener nextClickListener;

	    private ImageButton playPauseButton;
	    private ImageButton forwardButton;
	    private ImageButton rewindButton;
		private ImageButton prevButton;
		private ImageButton nextButton;
		/**
		 * The track button that last gained focus. show tries it second, after play/pause, when it
		 * picks the default focus.
		 */
		private ImageButton focusedButton = null;
	    private ImageButton audioTrackButton;
	    private ProgressBar progressBar;
	    private ImageButton textTrackButton;
	    private TextView durationView;
	    private TextView currentTimeView;
		private View view;
		private final boolean fullscreen;
	    /**
	     * Only the XML constructor sets this; the other constructors leave it false.
	     * setNavigationListeners makes the prev and next buttons visible only while it is false.
	     */
	    private boolean navButtonsHidden;
	    
	    /**
	     * Constructor used for layout inflation from XML.
	     */
	    public VideoControllerView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
			fullscreen = true;
			navButtonsHidden = true;
			Log.i(TAG,"VideoControllerView");
		}

	    /**
	     * Constructor for code. fullscreen is stored as given.
	     */
	    public VideoControllerView(Context context, boolean fullscreen) {
			super(context);
			this.context = context;
			this.fullscreen = fullscreen;
			Log.i(TAG,"VideoControllerView");
		}

		public VideoControllerView(Context context) {
			this(context, true);
			Log.i(TAG,"VideoControllerView");
		}

		/**
		 * Inflates the controller layout and binds its views.
		 * 
		 * @return view
		 */
		protected View createView() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no root, so the attributes of the layout's root params are ignored.
			// setAnchorView adds the result with MATCH_PARENT params.
			view = inflater.inflate(R.layout.video_controller, null);
			bindViews(view);

			return view;
		}

		/**
		 * Both bars run from 0 to this value, so a position is kept as a fraction of the stream in
		 * ten-thousandths.
		 */
		private static final int PROGRESS_MAX = 10000;

	    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
	        @Override public void onStartTrackingTouch(SeekBar bar) {
	            // The one-hour timeout keeps the overlay up during a long drag, and the pending
	            // progress tick is dropped so it cannot move the thumb.
	            show(3600000);

	            userSeeking = true;
	            handler.removeMessages(MSG_SHOW_PROGRESS);
			}

	        @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
	            if (mediaPlayer == null || !fromuser) {
	                // We're not interested in programmatically generated changes to
	                // the progress bar's position.
	                return;
	            }

	            // Both operands are long, so duration * progress cannot overflow for any realistic
	            // duration.
	            long duration = mediaPlayer.getDuration();
	            // Progress units are scaled back to milliseconds; for example, 2500 of 10000 on a
	            // 600000 ms stream seeks to 150000, also while paused.
	            long newposition = (duration * progress) / PROGRESS_MAX;
	            // Seeks on every user move event, not only on release.
	            seekTo(newposition);
	            if (currentTimeView != null)
	                currentTimeView.setText(formatTime((int) newposition));
	        }

	        @Override public void onStopTrackingTouch(SeekBar bar) {
	            userSeeking = false;
				// userSeeking has to be cleared first, or updateProgress would return without
				// refreshing anything.
				updateProgress();
	            updatePlayPauseIcon();

				// show the controller just for a few seconds
	            show(DEFAULT_TIMEOUT_MS);

	            // restart the periodic progress updates
	            handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			}
	    };

		/**
		 * Moves by a signed offset and clamps the result to the stream. A duration of 0 is treated
		 * as unknown, and nothing happens.
		 */
		private void seekBy(final long milliseconds) {
			if (mediaPlayer == null) {
				return;
			}
			long duration = mediaPlayer.getDuration();
			if (duration == 0) {
				return;
			}

			long pos = mediaPlayer.getCurrentPosition();
			long newpos = pos + milliseconds;

			// For example, pos 3000 rewound by 5000 gives -2000, which becomes 0.
			if (newpos < 0) {
				newpos = 0;
			}
			if (newpos > duration) {
				// Seeking past the end lands FORWARD_STEP_MS before the end; for example, duration
				// 600000 gives 585000. Closer to the end than that, it stays where it is.
				newpos = Math.max(pos, duration - FORWARD_STEP_MS);
			}
			// When clamping leaves the position unchanged, neither the seek nor the re-show
			// happens.
			if (newpos == pos) {
				return;
			}
			seekTo(newpos);
			updateProgress();
			show(DEFAULT_TIMEOUT_MS);
		}

	    /**
	     * Refreshes the overlay and returns the current position in ms, but only for a seekable
	     * type that is playing; otherwise it returns 0. It also enables and dims the track
	     * buttons. For live types it sets the title, the live window bar, the channel number and
	     * the clock.
	     */
	    private long updateProgress() {
	        if (mediaPlayer == null || userSeeking) {
	            return 0;
	        }
	        long position;

	        // A selector is offered only when there is more than one track to choose from. Alpha
	        // 64 dims a disabled button.
	        boolean showAudio = mediaPlayer.getAudioTracks().size()>1;
	        boolean showText = mediaPlayer.getTextTracks().size()>1;

	        audioTrackButton.setEnabled(showAudio);
	        textTrackButton.setEnabled(showText);

	        audioTrackButton.setImageAlpha(showAudio?255:64);
	        textTrackButton.setImageAlpha(showText?255:64);

			// For seekable types, nothing changes while paused, so the bar and labels keep their
			// last values.
			if (streamType==StreamType.VOD || streamType==StreamType.LOCAL || streamType==StreamType.PLAYBACK) {
                if (mediaPlayer.isPlaying()) {
                    position = mediaPlayer.getCurrentPosition();
                    long duration = mediaPlayer.getDuration();
                    if (progressBar != null) {
                        if (duration > 0) {
                            // use long to avoid overflow
                            long pos = (PROGRESS_MAX * position) / duration;
                            // For example, position 150000 on a 600000 ms stream gives 2500.
                            progressBar.setProgress((int) pos);
                            progressBar.setVisibility(View.VISIBLE);
                            ((SeekBar) progressBar).setKeyProgressIncrement((int) (PROGRESS_MAX*PROGRESS_MAX / duration));
                        }
                        int percent = mediaPlayer.getBufferPercentage();
                        // The buffer percentage runs from 0 to 100, and scaling by 100 maps it
                        // onto the 0–10000 range; 40% becomes 4000.
                        progressBar.setSecondaryProgress((int) (percent * PERCENT_SCALE));
                    }

                    durationView.setText(formatTime((int) duration));
                    currentTimeView.setText(formatTime((int) position));

                    durationView.setVisibility(View.VISIBLE);
                    currentTimeView.setVisibility(View.VISIBLE);
                    return position;
                }
            } else {
				// LIVE STREAM
				if (content instanceof ArchiveChannel) {
					// setting titulo
					setStreamName(MainActivity.instance.getArchiveTitle((ArchiveChannel) content));

					// configurar barra de progresso
                    progressBar.setProgress(0);
					progressBar.setVisibility(View.INVISIBLE);
					durationView.setVisibility(View.INVISIBLE);
					currentTimeView.setVisibility(View.INVISIBLE);
				} else {
					// configurar titulo
					if (content!=null) {
						setStreamName(content.getName());
					}

					// configurar barra de progresso
					long mediaDuration = liveEndTime - liveStartTime;
					if (mediaDuration > 0) {
						long currentTime = System.currentTimeMillis() - liveStartTime;
						if (currentTime > mediaDuration) {
							currentTime = mediaDuration;
						}
						long progressValue = PROGRESS_MAX*currentTime / mediaDuration;
						progressBar.setProgress((int) progressValue);
						progressBar.setVisibility(View.VISIBLE);
						// Unlike the seekable branch, these labels show the clock times of the
						// window edges, not elapsed time.
						if (durationView != null)
							durationView.setText(PlayerUtils.formatTimeLabel(context, liveEndTime));
						if (currentTimeView != null)
							currentTimeView.setText(PlayerUtils.formatTimeLabel(context, liveStartTime));
						durationView.setVisibility(View.VISIBLE);
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						progressBar.setProgress(0);
						progressBar.setVisibility(View.INVISIBLE);
						durationView.setVisibility(View.INVISIBLE);
						currentTimeView.setVisibility(View.INVISIBLE);
					}
				}

				// Redrawn on each tick, so the clock advances only while the tick chain runs.
				TextView channelNumber = findViewById(R.id.channel_number);
				channelNumber.setText(Utils.isEmpty(this.channelNumber) ? "" : String.valueOf(this.channelNumber));
				clockView.setText(PlayerUtils.formatHourMinute(System.currentTimeMillis()));
            }
            return 0;
	    }

	    /**
	     * Builds H:MM:SS once an hour is reached and MM:SS below it; minutes wrap at 60 because
	     * hours are shown apart. For example, 3725000 gives 1:02:05 and 65000 gives 01:05.
	     */
	    private String formatTime(int timeMs) {
	        int timeSeconds = timeMs / MILLIS_PER_SECOND;
	        int seconds = timeSeconds % SECONDS_PER_MINUTE;
	        int minutes = (timeSeconds / SECONDS_PER_MINUTE) % SECONDS_PER_MINUTE;
	        int hours = timeSeconds / SECONDS_PER_HOUR;

	        if (hours > 0) {
	            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	        } else {
	            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	        }
	    }

		private final View.OnClickListener playPauseClickListener = new OnClickListener() {
		        @Override public void onClick(final View v) {
		            togglePlayPause();
		            show(DEFAULT_TIMEOUT_MS);
		        }
		};
		    
		private final View.OnClickListener rewindClickListener = new OnClickListener() {
		        @Override public void onClick(final View v) {
		        	seekBy(-REWIND_STEP_MS);
				}
		};

		private final View.OnClickListener forwardClickListener = new OnClickListener() {
		        @Override public void onClick(final View v) { 
		        	seekBy(FORWARD_STEP_MS);
		        }
		};

	    private final View.OnClickListener replayClickListener = new OnClickListener() {
	        @Override public void onClick(final View v) {
				seekBy(-REPLAY_STEP_MS);
			}
	    };

	    private final View.OnClickListener forward30ClickListener = new OnClickListener() {
	        @Override public void onClick(final View v) {
				seekBy(FORWARD30_STEP_MS);
	        }
	    };

		/**
		 * FORWARD_STEP_MS also sets how far before the end seekBy stops when a seek runs past the
		 * end.
		 */
		protected static final int FORWARD_STEP_MS = 15000;
		protected static final int REWIND_STEP_MS = 5000;
		protected static final int REPLAY_STEP_MS = 30000;
		protected static final int FORWARD30_STEP_MS = 30000;


		/**
		 * Only disables buttons and never enables them. setEnabled re-enables them first and then
		 * calls this.
		 */
		private void updateButtonStates() {
	    	if (mediaPlayer==null) return;
	    	try {
				if (playPauseButton != null && !mediaPlayer.canPause()) {
					playPauseButton.setEnabled(false);
				}
				if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
					rewindButton.setEnabled(false);
				}
				if (forwardButton != null && !mediaPlayer.canSeekForward()) {
					forwardButton.setEnabled(false);
				}
	    	}catch (IncompatibleClassChangeError ex) {
	    		// leave the buttons as they are if the player lacks these methods
	    	}
		}	    

	    /**
	     * Flips the player's state and redraws the icon to match.
	     */
	    private void togglePlayPause() {
	        if (mediaPlayer == null) {
	            return;
	        }

	        if (mediaPlayer.isPlaying()) {
	            mediaPlayer.pause();
	        } else {
	            mediaPlayer.start();
	        }
	        updatePlayPauseIcon();
	    }

	    /**
	     * Runs from createView and again from setMedia, so setAnchorView must come first, or view
	     * is null. On the first pass streamType is still null, and the live layout is bound until
	     * setMedia rebinds.
	     */
	    private void bindViews(View v) {
	    	playPauseButton = null;
	        forwardButton = null;
	        rewindButton = null;
			prevButton = null;
			nextButton = null;
	        // Seek bars on KitKat and older get an explicit background drawable.
	        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) {
	        	v.findViewById(R.id.barMediaSeek).setBackgroundResource(R.drawable.progressbar_background);
	        }


			View channelNumberView= v.findViewById(R.id.channel_number);
			View timeClockView= v.findViewById(R.id.time_clock);

			if (streamType == StreamType.VOD || streamType == StreamType.LOCAL || streamType == StreamType.PLAYBACK) {
				forwardButton = (ImageButton) v.findViewById(R.id.btnVideoForward);
				forwardButton.setOnClickListener(forwardClickListener);

				rewindButton = (ImageButton) v.findViewById(R.id.btnVideoRewind);
				rewindButton.setOnClickListener(rewindClickListener);

				forwardButton = (ImageButton) v.findViewById(R.id.btnVideoForward30);
				forwardButton.setOnClickListener(forward30ClickListener);

				rewindButton = (ImageButton) v.findViewById(R.id.btnVideoReplay30);
				rewindButton.setOnClickListener(replayClickListener);

				// Play/pause takes focus so a remote's center key acts on it at once.
				playPauseButton = (ImageButton) v.findViewById(R.id.btnVideoPlayPause);
				playPauseButton.requestFocus();
				playPauseButton.setOnClickListener(playPauseClickListener);

				channelNumberView.setVisibility(GONE);
				timeClockView.setVisibility(GONE);

				progressBar = (SeekBar) v.findViewById(R.id.barMediaSeek);
				v.findViewById(R.id.barMediaProgress).setVisibility(GONE);
				v.findViewById(R.id.panelNext).setVisibility(GONE);
				v.findViewById(R.id.panelControls).setVisibility(VISIBLE);
			} else {
                channelNumberView.setVisibility(VISIBLE);
				timeClockView.setVisibility(VISIBLE);

				// A plain ProgressBar, so the drag listener below is not attached and live streams
				// cannot be scrubbed.
				progressBar = (ProgressBar) v.findViewById(R.id.barMediaProgress);
                v.findViewById(R.id.barMediaSeek).setVisibility(GONE);
				v.findViewById(R.id.panelNext).setVisibility(VISIBLE);
				v.findViewById(R.id.panelControls).setVisibility(GONE);
			}

	        // Runs after the layout branch so it resizes the buttons of whichever panel is
	        // visible.
	        applyButtonSizes();

			audioTrackButton = (ImageButton) v.findViewById(R.id.btnAudioTrack);
			textTrackButton = (ImageButton) v.findViewById(R.id.btnTextTrack);

	        audioTrackButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// These buttons are enabled only when updateProgress finds more than one
					// track.
					mediaPlayer.showAudioTracks();
				}
			});

			textTrackButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mediaPlayer.showTextTracks();
				}
			});

	        // Records the last focused track button so show can restore focus to it.
	        audioTrackButton.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) focusedButton = audioTrackButton;
				}
			});
	        
	        textTrackButton.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) focusedButton = textTrackButton;
				}
			});

	        if (progressBar instanceof SeekBar) {
	            SeekBar seeker = (SeekBar) progressBar;
	            seeker.setOnSeekBarChangeListener(seekBarListener);
	        }
	        // Set for both bar kinds so the scaling in updateProgress holds either way.
	        progressBar.setMax(PROGRESS_MAX);

	        durationView = (TextView) v.findViewById(R.id.time);
	        currentTimeView = (TextView) v.findViewById(R.id.time_current);
			clockView = (TextView) v.findViewById(R.id.time_clock);

	        // Reapplies the stored prev/next listeners to the freshly bound buttons.
	        updateNavListeners();
		}

		/**
		 * A button is enabled only while it has a listener, so a null listener also disables the
		 * button.
		 */
		private void updateNavListeners() {
			if(prevButton!=null) {
				prevButton.setOnClickListener(prevClickListener);
				prevButton.setEnabled(prevClickListener!=null);
			}
			if(nextButton!=null) {
				nextButton.setOnClickListener(nextClickListener);
				nextButton.setEnabled(!(nextClickListener==null));
			}
		}
		
		/**
		 * Gives focus to the first non-null enabled view in array order. If none qualifies, focus
		 * stays where it is.
		 */
		private void setDefaultFocus(View[] defaults) {
			View target = null;
			for(View v : defaults) {
				if (v!=null && v.isEnabled()) {
					target = v;
					break;
				}
			}
			
			if (target!=null) {
				target.requestFocus();
			}
		}

        /**
         * Stores the listeners even before the view exists; bindViews applies them later through
         * updateNavListeners.
         */
        public void setNavigationListeners(OnClickListener prevClickListener, OnClickListener nextClickListener) {
			this.prevClickListener = prevClickListener;
        	this.nextClickListener = nextClickListener;
        	if (view!=null) {
        		updateNavListeners();
        		if (prevButton!=null && !navButtonsHidden) {
        			prevButton.setVisibility(VISIBLE);
        		}
        		
        		if (nextButton!=null && !navButtonsHidden) {
        			nextButton.setVisibility(VISIBLE);
        		}
        	}
			
		}
        
		/**
		 * Rebinding replaces the control set, so call this whenever the stream type changes.
		 */
		public void setMedia(Channel channel, StreamType streamType) {
			this.streamType=streamType;
			this.content=channel;
			bindViews(view);
		}

		private static final int SECONDS_PER_MINUTE = 60;
	    private static final int SECONDS_PER_HOUR = 3600;

	    /**
	     * Turns a 0–100 buffer percentage into the 0–10000 progress scale.
	     */
	    private static final float PERCENT_SCALE=100;

	    /**
	     * Looks the text views up within this view's own children and changes only the views whose
	     * font is set.
	     */
	    protected void applyFonts() {
			if (fontTitle!=null) {
				FontUtils.setFont(findViewById(R.id.media_title), fontTitle);
			}
    		if (fontInfo!=null) {
				FontUtils.setFont(findViewById(R.id.time), fontInfo);
				FontUtils.setFont(findViewById(R.id.time_current), fontInfo);
				FontUtils.setFont(findViewById(R.id.time_clock), fontInfo);
				FontUtils.setFont(findViewById(R.id.media_next), fontInfo);
				FontUtils.setFont(findViewById(R.id.media_next_lbl), fontInfo);
    		}
    		if (fontStream!=null) {
				FontUtils.setFont(findViewById(R.id.media_stream), fontStream);
    		}
    	}

	    /**
	     * Only the first call while hidden refreshes the views, picks focus and adds the view at
	     * the bottom of the anchor. Every call still kicks a progress tick and reschedules the
	     * fade-out. A timeout of 0 schedules no fade, so the overlay stays until hide runs.
	     */
	    public void show(final int timeout) {
	        if (!controllerShown && anchorView != null) {

	            updateProgress();
	            updateButtonStates();
	            setDefaultFocus(new View[] { playPauseButton, focusedButton,audioTrackButton,textTrackButton});

	            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	            anchorView.addView(this, params);

	            controllerShown = true;
	            findViewById(R.id.video_controller).setVisibility(View.VISIBLE);
	        }
	        updatePlayPauseIcon();
	        
	        TextView channelNumber = (TextView) findViewById(R.id.channel_number);
	        FontUtils.setFont(channelNumber, "pt-sans/PTSans-Bold.ttf");
	        FontUtils.setFontRecursive(findViewById(R.id.video_controller), "pt-sans/PTSans-Bold.ttf");

	        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);

	        Message msg = handler.obtainMessage(MSG_FADE_OUT);
	        if (timeout != 0) {
	            // Only the latest timeout counts. show(4000) at 0 ms and again at 3000 ms hides at
	            // 7000 ms.
	            handler.removeMessages(MSG_FADE_OUT);
	            handler.sendMessageDelayed(msg, timeout);
	        }
	    }

		public void showDefault() {
            show(DEFAULT_TIMEOUT_MS);
		}

		public boolean isShowing() {
	        return controllerShown;
	    }

	    /**
	     * Stops the progress ticks and marks the overlay hidden, even when the view had already
	     * been detached.
	     */
	    public void hide() {
	        if (anchorView==null) return;
	       
	        try {
	        	anchorView.removeView(this);
	            handler.removeMessages(MSG_SHOW_PROGRESS);
	        } catch (IllegalArgumentException ex) {
	            Log.w("MediaController", "already removed");
	        }
	        controllerShown = false;	        
	    }
	    
	    public void onVisibilityChanged(int visibility) {
	    	
	    }

	    /**
	     * Each call throws away any earlier children and inflates a fresh layout, which bindViews
	     * wires to the current streamType.
	     */
	    public void setAnchorView(ViewGroup view) {
	        anchorView = view;

	        LayoutParams frameParams = new FrameLayout.LayoutParams(
	                LayoutParams.MATCH_PARENT,
	                LayoutParams.MATCH_PARENT
	        );

	        removeAllViews();
	        View v = createView();
	        addView(v, frameParams);
	    }

	    /**
	     * Prev and next are enabled only when they have listeners. updateButtonStates then
	     * disables whatever the player reports it cannot do.
	     */
	    @Override
	    public void setEnabled(boolean enabled) {
	    	if (playPauseButton!=null)
	    		playPauseButton.setEnabled(enabled);
	    	if (forwardButton!=null)
	    		forwardButton.setEnabled(enabled);
	        if (rewindButton!=null)
	        	rewindButton.setEnabled(enabled);
	        if (prevButton!=null)
	        	prevButton.setEnabled(enabled && prevClickListener!=null);
			if (nextButton!=null)
				nextButton.setEnabled(enabled && nextClickListener!=null);
	        if (progressBar!=null)
	        	progressBar.setEnabled(enabled);
	        updateButtonStates();
	        super.setEnabled(enabled);
	    }

		/**
		 * A value of 0 or less clears the icon.
		 */
		public void setFormatIcon(int iconResource) {
			ImageView iv = (ImageView)findViewById(R.id.media_format);
			if (iconResource>0)
				iv.setImageResource(iconResource);
			else
				iv.setImageDrawable(null);
		}

		public void setIcon(Drawable drawable) {
			ImageView iv = (ImageView)findViewById(R.id.media_thumbnail);
			iv.setImageDrawable(drawable);
		}

		public void updatePlayPauseIcon() {
			// Does nothing until the layout, the button and the player all exist, so
			// setMediaPlayer before setAnchorView changes nothing.
			if (view==null || playPauseButton==null || mediaPlayer == null) return;
			if (mediaPlayer.isPlaying()) {
	            playPauseButton.setImageResource(R.drawable.ic_pause_circle_filled_white_48dp);
	        } else {
	            playPauseButton.setImageResource(R.drawable.ic_play_circle_filled_white_48dp);
	        }
		}

		public void setMediaPlayer(PlaybackControl mediaPlayer) {
		       this.mediaPlayer = mediaPlayer;
		       updatePlayPauseIcon();
		}

		public void setStreamName(String streamName) {
			TextView tv = (TextView)findViewById(R.id.media_stream);
			tv.setText(streamName);
			applyFonts();
		}

		/**
		 * An empty or null name hides both the label and the name.
		 */
		public void setStreamNext(String nextStreamName) {
			TextView tv = (TextView)findViewById(R.id.media_next);
			TextView tvl = (TextView)findViewById(R.id.media_next_lbl);
			if (Utils.isEmpty(nextStreamName)) {
				tv.setVisibility(INVISIBLE);
				tvl.setVisibility(INVISIBLE);
			} else {
				tvl.setText(getContext().getString(R.string.player_next));
				tv.setText(nextStreamName);
				tv.setVisibility(VISIBLE);
				tvl.setVisibility(VISIBLE);
			}
		}

		public void setTitle(String title) {
			TextView iv = (TextView)findViewById(R.id.media_title);
			iv.setText(title);
		}
		
		/**
		 * Uses the layout's prev/next views directly, so the view must exist. Both are hidden when
		 * there is no listener or no episode on either side; otherwise a missing side is shown
		 * disabled.
		 */
		public void setChannelNavigation(final Episode prev,final Episode next, final EpisodeSelectionListener listener) {
			View btnPrev = view.findViewById(R.id.btnVideoPrev);
			View btnNext = view.findViewById(R.id.btnVideoNext);
			
			if (listener==null || (prev==null && next==null)) {
				btnPrev.setVisibility(GONE);
				btnNext.setVisibility(GONE);
				return;
			}
			
			btnPrev.setVisibility(VISIBLE);
			btnNext.setVisibility(VISIBLE);
			btnPrev.setEnabled(prev!=null);
			btnNext.setEnabled(next!=null);
			
			btnPrev.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.selectEpisode(prev,false);
				}
			});
			
			btnNext.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.selectEpisode(next,false);
				}
			});
		}

		/**
		 * With no player, every key is consumed, back included. Media keys are consumed here,
		 * volume keys pass through without showing the overlay, and any other key re-shows it and
		 * is then dispatched normally, so D-pad focus still moves.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (this.mediaPlayer == null) {
				return true;
			}

			int keyCode = event.getKeyCode();
			// Only the first down event acts, so key repeats and key-ups
			// do not toggle again.
			boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
				handleCenterKey(uniqueDown);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				handlePlayKey(uniqueDown);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
				handlePauseKey(uniqueDown);
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				return super.dispatchKeyEvent(event);
			}

			// Back and menu are always consumed, and only their first down event hides the
			// overlay.
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				handleBackKey(uniqueDown);
				return true;
			}

			show(DEFAULT_TIMEOUT_MS);
			return super.dispatchKeyEvent(event);
		}

		/**
		 * Returns focus to play/pause after toggling so repeated center presses keep acting on it.
		 */
		private void handleCenterKey(boolean uniqueDown) {
			if (!uniqueDown) {
				return;
			}
			togglePlayPause();
			show(DEFAULT_TIMEOUT_MS);
			if (playPauseButton != null) {
				playPauseButton.requestFocus();
			}
		}

		/**
		 * Acts only while paused, so pressing play during playback changes nothing.
		 */
		private void handlePlayKey(boolean uniqueDown) {
			if (!uniqueDown || this.mediaPlayer.isPlaying()) {
				return;
			}
			this.mediaPlayer.start();
			updatePlayPauseIcon();
			show(DEFAULT_TIMEOUT_MS);
		}

		/**
		 * Acts only while playing. Stop is handled as pause.
		 */
		private void handlePauseKey(boolean uniqueDown) {
			if (!uniqueDown || !this.mediaPlayer.isPlaying()) {
				return;
			}
			this.mediaPlayer.pause();
			updatePlayPauseIcon();
			show(DEFAULT_TIMEOUT_MS);
		}

		private void handleBackKey(boolean uniqueDown) {
			if (uniqueDown) {
				hide();
			}
		}

		/**
		 * Callers check mediaPlayer for null before calling this.
		 */
		private void seekTo(long position) {
			mediaPlayer.seekTo(position);
		}

		/**
		 * Re-shows the overlay but returns false, so the event is not consumed.
		 */
		@Override
		public boolean onTrackballEvent(MotionEvent ev) {
			show(DEFAULT_TIMEOUT_MS);
			return false;
		}

		/**
		 * The static font setters change every instance, and the new fonts apply on the next
		 * applyFonts call.
		 */
		public static void setFontInfo(String fontInfo) {	    	
	    	VideoControllerView.fontInfo = fontInfo;
	    }
	    
	    public static void setFontStream(String fontStream) {	    	
	    	VideoControllerView.fontStream = fontStream;
	    }
	    
	    public static void setFontTitle(String fontTitle) {	    	
	    	VideoControllerView.fontTitle = fontTitle;
	    }
	    
	    public static void setOnPlaybackPositionChangedCallback(ResultCallback<Long> playbackPositionCallback) {	    	
	    	VideoControllerView.playbackPositionCallback = playbackPositionCallback;
	    }
	    
	    private void setPlaybackPosition(long position) {	    	
	    	playbackPositionCallback.onResult(position);
	    }



		/**
		 * With large controls on, every listed button is enlarged by 1.5, so a 48 px button
		 * becomes 72 px. Margins change only when they are already nonzero, which keeps zero
		 * margins at zero. Views that are not found are skipped, and the cast expects a
		 * LinearLayout parent.
		 */
		private void applyButtonSizes() {
	        if (!MainActivity.largeControls) return;
	        int buttonIds[] = new int[] {
					R.id.btnVideoReplay30,
					R.id.btnVideoRewind,
					R.id.btnVideoPlayPause,
					R.id.btnVideoForward,
					R.id.btnVideoForward30,
					R.id.btnAudioTrack,
					R.id.btnTextTrack,
					R.id.btnVideoNext,
					R.id.btnVideoPrev
			};
	        float baseSize = getResources().getDimensionPixelSize(R.dimen.video_controller_button_size)*1.5f;
	        float baseMargin = getResources().getDimensionPixelSize(R.dimen.spacing_small)*1.5f;
	        for(int idx : buttonIds) {
	            View item = findViewById(idx);
	            if (item==null) continue;
	            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
				params.width = params.height = (int)baseSize;
                if (params.leftMargin!=0) params.leftMargin = ((int)baseMargin);
                if (params.rightMargin!=0) params.rightMargin = ((int)baseMargin);
                item.setLayoutParams(params);
                item.forceLayout();
            }

			// Asks the track panel to lay itself out again around the resized buttons.
			View panelTracks = findViewById(R.id.langSelectionPanel);
	        if (panelTracks!=null) {
				panelTracks.requestLayout();
            }
        }

		/**
		 * Re-applies the button sizes, once the layout exists, after the large-controls setting
		 * changes.
		 */
		public void refreshLayout() {
			if (view==null) return;
			applyButtonSizes();
		}

		public ImageView getIconView() {
			return findViewById(R.id.media_thumbnail);
		}

		/**
		 * Consumes every touch and re-shows the overlay, restarting its fade timer.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			show(DEFAULT_TIMEOUT_MS);
			return true;
		}

		/**
		 * Shown on the next live progress tick; an empty value shows blank.
		 */
		public void setChannelNumber(String s) {
			this.channelNumber=s;
		}

		public void setLiveEndingTime(long time) {
			liveEndTime = time;
		}

		public void setLiveStartingTime(long time) {
			liveStartTime = time;
		}
}
