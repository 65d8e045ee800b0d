package lorrevel.megaplay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import app.exception.BaseException;
import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.content.ArchiveChannel;
import lorrevel.megaplay.content.Channel2;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megaplay.mplayer.MediaPlayerController;
import lorrevel.megaplay.snippets.DeviceDeactivatePanel;
import lorrevel.megaplay.snippets.SplashScreen;
import lorrevel.megaplay.snippets.UpdateInfo;
import lorrevel.megaplay.snippets.UpdateInstaller;
import lorrevel.megaplay.videoplayer.DisplayStyle;
import lorrevel.megaplay.videoplayer.PlayerControl;
import lorrevel.megaplay.videoplayer.StreamType;
import lorrevel.megatv.R;

public class MainActivity extends Activity {
	public static MainActivity instance;
	/** The player's buttons one and a half times their size. */
	public static boolean largeControls = false;

	private static final String TAG = "MainActivity";

	private SplashScreen splash;
	private Backend backend;
	private DeviceDeactivatePanel deactivatePanel;
	MediaPlayerController player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);
		splash = new SplashScreen(this);
		splash.showSplash();
		showBootStatus(getString(R.string.boot_starting));
		backend = new Backend(this);
		deactivatePanel = new DeviceDeactivatePanel(this);
		// the video area: controls show unless a dialog is up; Back with the controls hidden stops
		player = new MediaPlayerController(this, (SurfaceView) findViewById(R.id.videoSurface), (ViewGroup) findViewById(R.id.videoOverlay));
		player.setUserAgent(getString(R.string.app_name) + "/" + Backend.getVersionName());
		player.setPlaybackListener(new PlayerControl.PlaybackListener() {
			@Override
			public boolean isReady() {
				return !ModalDialogs.isAnyDialogShown(MainActivity.this);
			}
		});
		player.setBackAction(new ActionCallback() {
			@Override
			public void onPositive() {
				player.stop();
			}
		});
		new UpdateInfo(this, new UpdateInstaller(this)).checkForUpdates(new ActionCallback() {
			@Override
			public void onPositive() {
				activate();
			}
		});
	}

	@Override
	protected void onDestroy() {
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
	 * Plays a live channel from the stream URL that the server sent; the controls show its name,
	 * number, the clock, and, once the guide is loaded, the programmes now and next.
	 */
	public void openChannel(final Channel2 channel) {
		startPlayback(channel, StreamType.LIVE, channel.m());
		player.setChannelNumber(channel.getNumber());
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
				ModalDialogs.showMessage(MainActivity.this, e.getMessage());
			}
		}.execute();
	}

	/** A fresh player for each stream: stop() leaves none, init() makes it. */
	private void startPlayback(Channel2 channel, StreamType type, String url) {
		player.stop();
		player.init();
		player.play(channel, type, new SimpleCategory(url), 0, VideoFormat.AUTO);
	}

	/** The title of an event's recording: when it started. */
	public String getArchiveTitle(ArchiveChannel channel) {
		return PlayerUtils.formatDateTime(channel.a());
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
		showBootStatus(getString(R.string.boot_activating));
		new BackgroundTask() {
			@Override
			public void runInBackground() throws Exception {
				backend.activate();
			}

			@Override
			public void onComplete() {
				loadContent();
			}

			@Override
			public void onError(Exception e) {
				ActionCallback retry = new ActionCallback() {
					@Override
					public void onPositive() {
						activate();
					}
				};
				if (e instanceof BaseException && deactivatePanel.handleResponse((BaseException) e, retry))
					return;
				showBootError(e);
			}
		}.execute();
	}

	private void loadContent() {
		showBootStatus(getString(R.string.boot_loading_channels));
		backend.getLiveChannels().refresh(new ActionCallback() {
			@Override
			public void onPositive() {
				new BackgroundTask() {
					String status;

					@Override
					public void runInBackground() throws Exception {
						int channels = backend.loadStreams();
						showBootStatus(getString(R.string.boot_loading_vod));
						int vod = backend.loadVod();
						status = getString(R.string.boot_done).replace("{channels}", String.valueOf(channels))
								.replace("{vod}", String.valueOf(vod));
					}

					@Override
					public void onComplete() {
						showBootStatus(status);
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
		showBootStatus(getString(R.string.boot_error).replace("{error}", String.valueOf(e.getMessage())));
	}

	/** Shows a line of boot progress under the splash; callable from any thread. */
	public static void showBootStatus(final String status) {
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
