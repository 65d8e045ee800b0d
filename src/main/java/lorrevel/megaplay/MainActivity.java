package lorrevel.megaplay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import app.exception.BaseException;
import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.BackgroundTask;
import lorrevel.megaplay.snippets.DeviceDeactivatePanel;
import lorrevel.megaplay.snippets.SplashScreen;
import lorrevel.megaplay.snippets.UpdateInfo;
import lorrevel.megaplay.snippets.UpdateInstaller;
import lorrevel.megatv.R;

public class MainActivity extends Activity {
	public static MainActivity instance;

	private static final String TAG = "MainActivity";

	private SplashScreen splash;
	private Backend backend;
	private DeviceDeactivatePanel deactivatePanel;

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
		new UpdateInfo(this, new UpdateInstaller(this)).checkForUpdates(new ActionCallback() {
			@Override
			public void onPositive() {
				activate();
			}
		});
	}

	@Override
	protected void onDestroy() {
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
