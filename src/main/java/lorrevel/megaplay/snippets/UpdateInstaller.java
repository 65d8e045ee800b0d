/*
 * Downloads and installs an application update behind a progress panel. downloadUpdate shows the
 * panel and runs the download in the background. The backend reports progress through
 * progressListener, which refreshes the bar at most about every 100 ms and returns the cancel
 * flag. After the download, a cancelled run finishes the activity; otherwise the user confirms and
 * the APK goes to the installer through the app's file provider.
 */
package lorrevel.megaplay.snippets;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.ProgressListener;
import lorrevel.corelib.ResultTask;
import lorrevel.corelib.Utils;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

public class UpdateInstaller extends BasePanel {

	private final TextView infoText;
	private final TextView valueText;
	private final ProgressBar progressBar;
	private final ProgressListener progressListener;
	/**
	 * Set by the Cancel button on the main thread and read by the listener during the download.
	 */
	boolean cancelled = false;
	long lastProgressTime = 0;

	public UpdateInstaller(MainActivity activity) {
		super(activity);
		infoText = (TextView)findView(R.id.txtUpdateInstallerInfo);
		valueText = (TextView)findView(R.id.txtUpdateInstallerValue);
		progressBar = (ProgressBar)findView(R.id.barUpdateInstallerProgress);
		((Button)findView(R.id.btnUpdateInstallerCancel)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelled = true;
			}
		});
		progressListener = new ProgressListener(){
			@Override
			public boolean onProgress(int done, int total) {
				updateProgress(done, total);
				// Returning true asks the download to stop once Cancel has been pressed.
				return cancelled;
			}
		};

	}

	private void installApk(File apk) {
		hide();
		String prepareMessage = getString(R.string.update_info_prepare);
		ModalDialogs.showMessageWithCallback(activity, prepareMessage, new ActionCallback() {
			@Override
			public void onNegative() {
				// Declining the install ends the activity.
				finishActivity();
			}

			@Override
			public void onPositive() {
				String pkg = activity.getPackageName();
				// The authority passed is the package name with ".fileprovider" appended.
				AndroidUtils.installApk(activity, (pkg + ".fileprovider"), apk);
			}
		});
	}

	private void updateProgress(final int done, final int total) {
		long now = System.currentTimeMillis();
		// A call less than 100 ms after the last shown update is dropped. With calls at 0, 50 and
		// 130 ms, only 0 and 130 are shown. The first call always passes because lastProgressTime
		// starts at 0.
		if (now-lastProgressTime<100) return;
		lastProgressTime = now;
		// Progress arrives from the background download, so the views are changed on the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax(total);
				progressBar.setProgress(done);
				String value = Utils.formatSize(done) + " / " + Utils.formatSize(total);
				valueText.setText(value);
			}
		});
	}

	private void setPanelVisible(boolean visible) {
		int v = visible ? View.VISIBLE : View.GONE;
		findView(R.id.bootInfoPanel).setVisibility(v);
		findView(R.id.splashIcon).setVisibility(v);
	}
	public void downloadUpdate(String versionName) {
		// Hides the boot info and splash icon so the progress panel is the only thing shown.
		setPanelVisible(false);
		String text = getString(R.string.update_info_downloading);
		text = text.replace("{name}", versionName);
		infoText.setText(text);
		getPanel().setVisibility(View.VISIBLE);
		findView(R.id.btnUpdateInstallerCancel).requestFocus();


		new ResultTask<File>(){
			@Override
			public void onError(Exception e) {
				String message = getString(R.string.update_installer_error).replace("{message}", String.valueOf(e.getMessage()));
				ModalDialogs.showMessageWithCallback(activity, message, new ActionCallback() {
					@Override
					public void onNegative() {
						finishActivity();
					}

					@Override
					public void onPositive() {
					}
				});

			}

			@Override
			public File runInBackground() throws Exception {
				return activity.getBackend().downloadUpdateApk(activity, progressListener);
			}

			@Override
			public void onSuccess(File apk) {
				// The download can still return a file after Cancel, so the flag is checked again
				// before installing.
				if (cancelled) {
					finishActivity();
				} else {
					installApk(apk);
				}
			}
		}.execute();

	}

	private void finishActivity() {
		activity.finish();
	}

	@Override
	public View getPanel() {
		return findView(R.id.updateInstallerPanel);
	}

}
