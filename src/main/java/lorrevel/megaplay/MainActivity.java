/*
 * Runs the app's single screen: onCreate builds the player, panels and helpers, then boot() shows
 * the splash, checks for updates, signs in through activate() and loads channels and VOD in
 * loadContent(), ending on live TV. Live channels and guide entries picked in the StreamPanel pass
 * parental.guardChannelChange before startPlayback, which stops and reinitialises the shared
 * MediaPlayerController and PostUpdateScheduler for each stream. VodPanel uses the same player and
 * scheduler through the package fields. The static instance lets showBootStatus and
 * showInstantMessage post to the UI thread from any thread, and the BrowseScreen methods tell the
 * views whether the device is in touch mode.
 */
package lorrevel.megaplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.exception.BaseException;
import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.Utils;
import lorrevel.corelib.content.KeyValue;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.dialogs.OptionItem;
import lorrevel.megaplay.content.ArchiveChannel;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megaplay.content.ReleaseNotesTracker;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.content.Season;
import lorrevel.megaplay.content.WatchProgress;
import lorrevel.megaplay.mplayer.MediaPlayerController;
import lorrevel.megaplay.snippets.BaseSearch;
import lorrevel.megaplay.snippets.DeviceDeactivatePanel;
import lorrevel.megaplay.snippets.DeviceInfoPanel;
import lorrevel.megaplay.snippets.DownloadInfoPanel;
import lorrevel.megaplay.snippets.InstantMessagePanel;
import lorrevel.megaplay.snippets.MobileSearch;
import lorrevel.megaplay.snippets.ParentalControl;
import lorrevel.megaplay.snippets.SplashScreen;
import lorrevel.megaplay.snippets.StreamPanel;
import lorrevel.megaplay.snippets.TvSearch;
import lorrevel.megaplay.snippets.UpdateInfo;
import lorrevel.megaplay.snippets.UpdateInstaller;
import lorrevel.megaplay.videoplayer.DisplayStyle;
import lorrevel.megaplay.videoplayer.PlayerControl;
import lorrevel.megaplay.videoplayer.StreamType;
import lorrevel.megatv.R;

public class MainActivity extends Activity implements BrowseScreen {
	/**
	 * Set first thing in onCreate so the static show methods can reach the activity; they do
	 * nothing while it is null.
	 */
	public static MainActivity instance;
	/** A touch screen, not a TV: a tap on a guide entry shows it, rows show no selection. */
	public static boolean touchMode;
	/** The device has a touch screen: selection shows without focus and a tap selects. */
	public static boolean hasTouchScreen;
	/** The player's buttons one and a half times their size. */
	public static boolean largeControls = false;

	/** The images that views show until their own loads. */
	public enum ImageKind {
		/**
		 * The only kind; getDefaultBitmap decodes its drawable as the shared placeholder bitmap.
		 */
		StreamIcon(R.drawable.ic_stream_default);

		final int drawable;

		ImageKind(int drawable) {
			this.drawable = drawable;
		}
	}

	private static final String TAG = "MainActivity";

	private SplashScreen splash;
	private Backend backend;
	private DeviceDeactivatePanel deactivatePanel;
	private ParentalControl parental;
	private StreamPanel streamPanel;
	private BaseSearch search;
	private VodPanel vod;
	/**
	 * Set only once a channel passes the parental check in openChannel; it is the channel
	 * showLiveTv returns to and the one guardChannelChange is told the user leaves.
	 */
	private LiveChannel lastChannel;
	private Bitmap defaultBitmap;
	/**
	 * Shared with VodPanel, which plays movies and episodes on the same controller.
	 */
	MediaPlayerController player;
	private UpdateInfo updateInfo;
	private DeviceInfoPanel deviceInfo;
	private InstantMessagePanel messagePanel;
	private EventsUpdater events;
	/**
	 * Started for each live channel in playChannel and stopped before any other playback, on Back
	 * from the video and on logout.
	 */
	PostUpdateScheduler postUpdates;

	/** Shows live TV again, after a change of what it lists, or after a message, OK or Back. */
	private final ActionCallback showLiveTv = new ActionCallback() {
		@Override
		public void onPositive() {
			showLiveTv();
		}

		@Override
		public void onNegative() {
			showLiveTv();
		}
	};

	/** Logout's answer: signs this device out, then the boot starts again. */
	private final ActionCallback logout = new ActionCallback() {
		@Override
		public void onPositive() {
			// The sign-out runs off the UI thread; only after it succeeds is everything that runs
			// stopped and boot started over, so a failure leaves playback and updates as they were
			// and shows the error.
			new BackgroundTask() {
				@Override
				public void runInBackground() throws Exception {
					backend.logout();
				}

				@Override
				public void onComplete() {
					events.stop();
					postUpdates.stop();
					player.stop();
					streamPanel.hide();
					boot();
				}

				@Override
				public void onError(Exception e) {
					logError(e);
					ModalDialogs.showMessage(MainActivity.this, e.getMessage());
				}
			}.execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before showBootStatus below, which does nothing while instance is null.
		instance = this;
		// The layout must be set before the splash and panels look up their views.
		setContentView(R.layout.main);
		splash = new SplashScreen(this);
		splash.showSplash();
		showBootStatus(getString(R.string.boot_starting));
		backend = new Backend(this);
		deactivatePanel = new DeviceDeactivatePanel(this);
		// the video area: controls show unless a dialog is up; Back with the controls hidden stops
		player = new MediaPlayerController(this, (SurfaceView) findViewById(R.id.videoSurface), (ViewGroup) findViewById(R.id.videoOverlay));
		// Sent as the app's name, a slash and the version name that Backend reports.
		player.setUserAgent(getString(R.string.app_name) + "/" + Backend.getVersionName());
		player.setPlaybackListener(new PlayerControl.PlaybackListener() {
			@Override
			public boolean isReady() {
				// The player's controls stay down while any modal dialog is open.
				return !ModalDialogs.isAnyDialogShown(MainActivity.this);
			}
		});
		player.setBackAction(new ActionCallback() {
			@Override
			public void onPositive() {
				// Back stops the stream and the post updates, then returns to VOD for a movie or
				// episode and to live TV for a live or archive stream.
				player.stop();
				postUpdates.stop();
				if (player.getStreamType() == StreamType.VOD)
					vod.show();
				else
					showLiveTv();
			}
		});
		Configuration config = getResources().getConfiguration();
		// A television counts as non-touch even with a touch screen: a phone with touch gives
		// touchMode true, a television uiMode gives false whatever the screen.
		hasTouchScreen = config.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
		touchMode = hasTouchScreen && (config.uiMode & Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION;
		parental = new ParentalControl(this, showLiveTv);
		// The content store filters channels through parental control, so this is set before the
		// panels and the loading use the store.
		backend.getContentStore().setChannelFilter(parental);
		streamPanel = new StreamPanel(this, new ResultCallback<LiveChannel>() {
			@Override
			public void onResult(LiveChannel channel) {
				openChannel(channel);
			}
		}, new ResultCallback<EpgEntry>() {
			@Override
			public void onResult(final EpgEntry entry) {
				// an entry that can't be played back leaves the user on live TV
				if (!entry.isPlayable()) {
					showLiveTv();
					return;
				}
				// Archive playback goes through the same check as a channel change; a refused code
				// returns to live TV.
				parental.guardChannelChange(lastChannel, entry.getChannel(), new ActionCallback() {
					@Override
					public void onPositive() {
						playArchive(entry);
					}

					@Override
					public void onNegative() {
						showLiveTv();
					}
				});
			}
		});
		// Touch devices get the on-screen search, others the D-pad search.
		search = touchMode ? new MobileSearch(this) : new TvSearch(this);
		vod = new VodPanel(this);
		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
		deviceInfo = new DeviceInfoPanel(this, parental, new DownloadInfoPanel(this), logout);
		messagePanel = new InstantMessagePanel(this);
		events = new EventsUpdater(this);
		postUpdates = new PostUpdateScheduler(this);
		updateInfo = new UpdateInfo(this, new UpdateInstaller(this));
		// Every helper above must exist before boot, since its callbacks reach them.
		boot();
	}

	/** The splash and the update check, then activate(). */
	private void boot() {
		// Shown again here because logout reruns boot after the splash was hidden.
		splash.showSplash();
		updateInfo.checkForUpdates(new ActionCallback() {
			@Override
			public void onPositive() {
				// activate runs only when the update check calls back positively.
				activate();
			}
		});
	}

	@Override
	protected void onDestroy() {
		events.stop();
		postUpdates.stop();
		player.release();
		backend.shutdown();
		super.onDestroy();
	}

	public Backend getBackend() {
		return backend;
	}

	public void logError(Exception e) {
		Log.e(TAG, "error", e);
	}

	/**
	 * The home: live TV's categories and channels, back on the channel played last, or at first
	 * on the first channel of the first category.
	 */
	public void showLiveTv() {
		// Hides both overlays so the stream panel is the only screen left showing.
		search.hide();
		vod.hide();
		List<Category> categories = backend.getLiveCategories().getItems();
		// Favourites are the one pinned category; the panel sorts the categories and lists
		// channels by number.
		streamPanel.setFavoriteIds(Collections.singletonList(ContentStore.FAVORITES_CATEGORY));
		streamPanel.sortCategories(categories);
		streamPanel.setSortMode(ContentStore.SortOrder.ByNum);
		// A channel played before is restored; otherwise the store's nextChannel from null in the
		// first category, by number, gives the starting one.
		streamPanel.setRestoreStream(lastChannel != null ? lastChannel
				: backend.getContentStore().nextChannel(null, categories.get(0).getId(), ContentStore.SortOrder.ByNum));
		streamPanel.setParentalControl(parental);
		// restoreState applies the settings above, so they are all set first.
		streamPanel.restoreState();
	}

	/**
	 * The menu key's list: the way from the home to each screen, a lock for the channel at hand,
	 * the account panel and the start-on-boot setting.
	 */
	private void showMenu() {
		// The channel highlighted in the list, or the last played one when nothing is selected;
		// the lock entry is offered only when either exists.
		Object selected = ((ListView) findViewById(R.id.streamList)).getSelectedItem();
		final LiveChannel channel = selected != null ? (LiveChannel) selected : lastChannel;
		List<OptionItem> options = new ArrayList<>();
		options.add(new OptionItem("live", getString(R.string.menu_live)));
		options.add(new OptionItem("search", getString(R.string.menu_search)));
		options.add(new OptionItem("parental", getString(R.string.parental_code_title)));
		if (channel != null)
			options.add(new OptionItem("lock", getString(isLocked(channel) ? R.string.menu_unlock : R.string.menu_lock)
					.replace("{channel}", channel.getName())));
		options.add(new OptionItem("vod", getString(R.string.menu_vod)));
		final SharedPreferences bootSettings = getSharedPreferences(BootUpReceiver.PREFS_NAME, MODE_PRIVATE);
		// Read when the list is built; the boot entry writes its negation and reopens the menu so
		// the new value shows.
		final boolean startOnBoot = bootSettings.getBoolean(BootUpReceiver.KEY_START_ON_BOOT, false);
		options.add(new OptionItem("account", getString(R.string.menu_account)));
		options.add(new OptionItem("boot", getString(R.string.menu_start_on_boot), getString(startOnBoot ? R.string.menu_on : R.string.menu_off)));
		ModalDialogs.showOptionList(this, getString(R.string.menu_title), options, new ResultCallback<KeyValue>() {
			@Override
			public void onResult(KeyValue item) {
				// the menu's ways start from the home
				if (vod.isShowing())
					showLiveTv();
				// Any key not matched below is the lock entry, which exists only when channel is
				// non-null; it unlocks a locked channel and locks an open one, returning to live
				// TV after either.
				if (item.getKey().equals("live"))
					showLiveTv();
				else if (item.getKey().equals("vod")) {
					streamPanel.hide();
					vod.show();
				} else if (item.getKey().equals("search"))
					search.focusResults();
				else if (item.getKey().equals("parental"))
					parental.showOptions();
				else if (item.getKey().equals("account"))
					deviceInfo.show();
				else if (item.getKey().equals("boot")) {
					// the list is reopened to show the new value
					bootSettings.edit().putBoolean(BootUpReceiver.KEY_START_ON_BOOT, !startOnBoot).apply();
					showMenu();
				} else if (isLocked(channel))
					parental.unlockChannel(channel, showLiveTv);
				else
					parental.lockChannel(channel, showLiveTv);
			}
		});
	}

	/**
	 * Back closes a dialog, the search, the guide and then live TV; the menu key opens the menu;
	 * in live TV, left and right move between categories, channels and the guide, and up and
	 * down wrap around a list's ends. The TV search types the keys it knows. Movies and series
	 * take the keys while they show (VodPanel.handleKey).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order matters: an open dialog takes Back first, the menu key works everywhere, then the
		// search, then VOD, and only then the live panel.
		if (ModalDialogs.handleBackKey(this, keyCode, event))
			return true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		if (search.isShowing()) {
			// Keys the search doesn't use fall through; an unused Back closes it and others go to
			// the default handling.
			if (search.handleKey(event))
				return true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				search.hide();
				return true;
			}
		} else if (vod.isShowing()) {
			// VodPanel consumes Back and its search keys; anything it returns false for goes to
			// the default handling.
			if (vod.handleKey(keyCode, event))
				return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && streamPanel.handleBack()) {
			// handleBack is asked first; when it declines, Back goes to the default Activity
			// handling.
			return true;
		} else if (streamPanel.isShowing() && streamPanel.getPanelView().hasFocus()) {
			// D-pad keys are handled here only while focus is inside the live panel.
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					streamPanel.moveFocusLeft();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					streamPanel.moveFocusRight();
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					streamPanel.wrapSelectionForward();
					// Consumed only when a list has focus after the wrap; otherwise the key goes
					// on unhandled.
					return getCurrentFocus() instanceof ListView;
				case KeyEvent.KEYCODE_DPAD_UP:
					streamPanel.wrapSelectionBackward();
					return getCurrentFocus() instanceof ListView;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The window's focused view, as Android gives it; Robolectric's Activity keeps a copy that nothing sets. */
	@Override
	public View getCurrentFocus() {
		return getWindow().getDecorView().findFocus();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void postDelayed(Runnable task, long delay) {
		// Each call makes a Handler on the main looper, so the tasks always run on the UI thread.
		new Handler(getMainLooper()).postDelayed(task, delay);
	}

	/** On a TV the password shows on the download panel, beside the QR code that takes the app to a phone. */
	public boolean isPasswordPromptRequired() {
		return !touchMode;
	}

	/** Phones get the short times, "10:00 - 11:00", and the colon before the title. */
	@Override
	public boolean useShortTimeFormat() {
		return touchMode;
	}

	@Override
	public boolean useColonSeparator() {
		// The colon follows the same touch-mode rule as the short time format.
		return useShortTimeFormat();
	}

	/** Images are cached in the cache folder "icons", one file for each URL. */
	@Override
	public File getCacheFile(String url) {
		// An empty URL has no cache file, and callers get null.
		if (Utils.isEmpty(url))
			return null;
		File folder = new File(getCacheDir(), "icons");
		folder.mkdirs();
		// The name is the URL's hash in hex: a hashCode of 255 gives "ff", and a negative one such
		// as -1 gives "ffffffff".
		return new File(folder, Integer.toHexString(url.hashCode()));
	}

	@Override
	public Bitmap getDefaultBitmap() {
		// Decoded once on first use; the same Bitmap is returned after that.
		if (defaultBitmap == null)
			defaultBitmap = BitmapFactory.decodeResource(getResources(), ImageKind.StreamIcon.drawable);
		return defaultBitmap;
	}

	@Override
	public void setDefaultImage(ImageView view, ImageKind tv, ImageKind touch) {
		// The tv kind on D-pad devices, the touch kind in touch mode.
		view.setImageResource((touchMode ? touch : tv).drawable);
	}

	@Override
	public boolean isLocked(LiveChannel channel) {
		return parental.isChannelLocked(channel);
	}

	@Override
	public void setProgress(Movie movie, ProgressBar bar, WatchProgress progress) {
		// Delegated so every view that shows movies uses VodPanel's progress rules.
		vod.setProgress(movie, bar, progress);
	}

	@Override
	public void setSeasonProgress(Season season, ProgressBar bar) {
		vod.setSeasonProgress(season, bar);
	}

	/** Touch screens show a row's first movies and a button for the rest; the D-pad scrolls them all. */
	@Override
	public boolean isVodRowsLimited() {
		return touchMode;
	}

	@Override
	public void openVodRow(VodRow row) {
		vod.openVodRow(row);
	}

	/** The last channel search, kept in the preferences file "search". */
	public void saveSearchQuery(String query) {
		// Overwrites the single saved query each time.
		getSharedPreferences("search", MODE_PRIVATE).edit().putString("query", query).apply();
	}

	/**
	 * A channel picked in the list or the search: the code first when it is locked, then it plays
	 * with the list hidden and the home comes back to it.
	 */
	public void openChannel(final LiveChannel channel) {
		parental.guardChannelChange(lastChannel, channel, new ActionCallback() {
			@Override
			public void onPositive() {
				// Remembered only after the check passes, so a refused channel never becomes the
				// restore point.
				lastChannel = channel;
				streamPanel.hide();
				playChannel(channel);
			}

			@Override
			public void onNegative() {
				showLiveTv();
			}
		});
	}

	/**
	 * Plays a live channel from the stream URL that the server sent; the controls show its name,
	 * number, the clock, and, once the guide is loaded, the programmes now and next.
	 */
	private void playChannel(final LiveChannel channel) {
		// startPlayback stops postUpdates, so it is started again after it for this channel.
		startPlayback(channel, StreamType.LIVE, channel.getStreamUrl());
		postUpdates.start(channel);
		player.setChannelNumber(channel.getNumber());
		// The guide loads asynchronously; the title and time range fill in only when a current
		// programme exists, and the next title is cleared when there is none.
		backend.loadEpg(channel, new ResultCallback<EpgCache>() {
			@Override
			public void onResult(EpgCache cache) {
				EpgEntry now = backend.getCurrentProgram(channel);
				if (now != null) {
					player.setTitle(now.getTitle());
					player.setLiveRange(now.getStartTime(), now.getStopTime());
				}
				EpgEntry next = backend.getNextProgram(channel);
				player.setNextStreamTitle(next == null ? null : next.getTitle());
			}
		});
	}

	/** Plays a past programme of a channel with archive (catch-up) from the URL that the server gives for it. */
	public void playArchive(final EpgEntry entry) {
		new ResultTask<String>() {
			@Override
			public String runInBackground() throws Exception {
				// The archive URL for the entry's start and stop times is fetched off the UI
				// thread.
				return backend.getArchiveUrl(entry.getChannel(), entry.getStartTime(), entry.getStopTime());
			}

			@Override
			public void onSuccess(String url) {
				startPlayback(entry.getChannel(), StreamType.PLAYBACK, url);
				player.setStreamName(entry.getChannel().getName());
				player.setTitle(entry.getTitle());
			}

			@Override
			public void onError(Exception e) {
				logError(e);
				// After the error is dismissed the user is back on live TV.
				ModalDialogs.showMessageWithCallback(MainActivity.this, e.getMessage(), showLiveTv);
			}
		}.execute();
	}

	/** A fresh player for each stream: stop() leaves none, init() makes it. */
	private void startPlayback(LiveChannel channel, StreamType type, String url) {
		// Stopping first tears down the previous stream and its post updates before the player is
		// reinitialised.
		player.stop();
		postUpdates.stop();
		player.init();
		// Live and archive streams have no episode navigation; VodPanel sets one for episodes.
		player.setChannelNavigator(null);
		// Live and archive streams start at position 0 with the automatic format.
		player.play(channel, type, new UrlChannelInfo(url), 0, VideoFormat.AUTO);
		// the video area takes the keys from the list that started it
		findViewById(R.id.videoSurface).requestFocus();
	}

	/** The title of an event's recording: when it started. */
	public String getArchiveTitle(ArchiveChannel channel) {
		return PlayerUtils.formatDateTime(channel.getAdded());
	}

	public DisplayStyle getSubtitleStyle() {
		return DisplayStyle.Soft;
	}

	public int getSubtitleColor() {
		return getResources().getColor(R.color.player_subtitle, null);
	}

	public float getSubtitleSize() {
		return getResources().getDimension(R.dimen.player_subtitle_size);
	}

	/**
	 * The boot after the update check: sign in, then the live categories, the channels and the
	 * VOD catalogue. Over the device limit the deactivate panel asks for a device to turn off and
	 * then signs in again; any other refusal stops the boot and is shown.
	 */
	private void activate() {
		// Shown again on each retry after a device is deactivated.
		showBootStatus(getString(R.string.boot_activating));
		new BackgroundTask() {
			@Override
			public void runInBackground() throws Exception {
				// Signing in runs off the UI thread.
				backend.activate();
			}

			@Override
			public void onComplete() {
				loadContent();
			}

			@Override
			public void onError(Exception e) {
				// retry reruns the whole activation, so after the panel frees a device the sign-in
				// starts again.
				ActionCallback retry = new ActionCallback() {
					@Override
					public void onPositive() {
						activate();
					}
				};
				// The panel is asked first for any BaseException; when it returns true it has
				// taken over and no error is shown.
				if (e instanceof BaseException && deactivatePanel.handleResponse((BaseException) e, retry))
					return;
				showBootError(e);
			}
		}.execute();
	}

	private void loadContent() {
		showBootStatus(getString(R.string.boot_loading_channels));
		// Channels and VOD are loaded only after the live categories have refreshed.
		backend.getLiveCategories().refresh(new ActionCallback() {
			@Override
			public void onPositive() {
				new BackgroundTask() {
					// Written in the background and read in onComplete on the UI thread.
					String status;

					@Override
					public void runInBackground() throws Exception {
						int channels = backend.loadStreams();
						List<LiveChannel> locked = new ArrayList<>();
						// Channels the server flags as locked are collected and passed to parental
						// control, apart from the locks the user sets.
						for (LiveChannel channel : backend.searchChannels(""))
							if (channel.isLocked())
								locked.add(channel);
						parental.setServerLocked(locked);
						// Called from the background thread, which showBootStatus allows by
						// posting to the UI thread.
						showBootStatus(getString(R.string.boot_loading_vod));
						int vod = backend.loadVod();
						// For example 150 channels and 900 VOD items put those two numbers in
						// place of {channels} and {vod} in the done text.
						status = getString(R.string.boot_done).replace("{channels}", String.valueOf(channels))
								.replace("{vod}", String.valueOf(vod));
					}

					@Override
					public void onComplete() {
						showBootStatus(status);
						// The splash hides only after everything has loaded; events start once
						// live TV shows.
						splash.hide();
						showLiveTv();
						events.start();
						// The release notes from the update check show only when the tracker
						// reports them as new.
						ReleaseNotesTracker notes = new ReleaseNotesTracker(MainActivity.this, updateInfo.getNotesText(), updateInfo.getNotesVersion());
						if (notes.hasUpdate())
							notes.showReleaseNotes();
					}

					@Override
					public void onError(Exception e) {
						showBootError(e);
					}
				}.execute();
			}
		});
	}

	private void showBootError(Exception e) {
		logError(e);
		// A null message shows as the text "null", since String.valueOf is used.
		showBootStatus(getString(R.string.boot_error).replace("{error}", String.valueOf(e.getMessage())));
	}

	/** Shows an operator's message, with a QR code of qrCode unless it is empty; callable from any thread. */
	public static void showInstantMessage(final String text, final String qrCode) {
		// The activity is read once so the runnable uses the same one; before onCreate the message
		// is dropped.
		final MainActivity activity = instance;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.messagePanel.show(text, qrCode);
			}
		});
	}

	/** Shows a line of boot progress under the splash; callable from any thread. */
	public static void showBootStatus(final String status) {
		// Before onCreate sets instance the status is dropped; otherwise the text is set on the UI
		// thread.
		final MainActivity activity = instance;
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) activity.findViewById(R.id.txtBootStatus)).setText(status);
			}
		});
	}
}
