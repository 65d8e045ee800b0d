/*
 * Boot-time update check. checkForUpdates shows a status line, fetches a JSON system-info object
 * in the background and copies its settings into static Backend fields. It then stores data
 * versions and release notes and compares the offered version with the installed versionCode. With
 * no newer version, or on an error, the callback's onPositive is called so startup can go on. With
 * a newer one, this panel asks the user and either hands the version name to UpdateInstaller or
 * finishes the activity.
 */
package lorrevel.megaplay.snippets;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONObject;

import lorrevel.corelib.ActionCallback;
import lorrevel.corelib.ResultTask;
import lorrevel.megaplay.Backend;
import lorrevel.megaplay.BasePanel;
import lorrevel.megaplay.MainActivity;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megatv.R;

public class UpdateInfo extends BasePanel {
	private static final String TAG = "UpdateInfo";
	private final UpdateInstaller installer;
	/**
	 * Filled from the "notes" object only when one is present; otherwise both stay null.
	 */
	String notesVersion, notesText;
	/**
	 * Set by applyUpdateInfo; stays false until a check has succeeded.
	 */
	boolean updateAvailable = false;

	public UpdateInfo(final MainActivity activity, UpdateInstaller installer) {
		super(activity);
		this.installer = installer;
		((Button)findView(R.id.btnUpdateInfoClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				// Closing the update prompt ends the activity instead of continuing startup.
				activity.finish();
			}
		});
	}

	private void setPanelVisible(boolean visible) {
		int v = visible ? View.VISIBLE : View.GONE;
		findView(R.id.bootInfoPanel).setVisibility(v);
		findView(R.id.splashIcon).setVisibility(v);
	}

	@Override
	public void hide() {
		// Shows the boot info panel and splash icon again before the base class hides this panel.
		setPanelVisible(true);
		super.hide();
	}

	public void checkForUpdates(final ActionCallback callback) {
		AsyncTask<Void,Void,Exception> info = new ResultTask<JSONObject>() {
			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "Error processing system info", ex);
				// Errors do not stop startup: the callback goes on as if no update existed.
				callback.onPositive();
			}

			@Override
			public JSONObject runInBackground() throws Exception {
				String pkgName = activity.getPackageName();
				return activity.getBackend().getSystemInfo(activity, pkgName);
			}

			@Override
			public void onSuccess(JSONObject result) {
				try {
					// A reply with an "error" key is treated like a failure, and startup
					// continues.
					if (result.has("error")) {
						Log.e(TAG, "Error getting system info " + result);
						callback.onPositive();
					} else {
						// Only the presence of "beta" matters, not its value. The int and boolean
						// settings keep their current values when absent, while the string
						// settings become empty strings.
						Backend.betaMode = result.has("beta");
						Backend.p2pPeers = result.optInt("p2p_peers", Backend.p2pPeers);
						Backend.p2pTimeout = result.optInt("p2p_timeout", Backend.p2pTimeout);
						Backend.contactInfo = result.optString("contact_info");
						Backend.downloadUrl = result.optString("download_url");
						Backend.forcedTransport = result.optString("forced_transport");
						Backend.forcedSocket = result.optString("forced_socket");
						Backend.sendTraceEnabled = result.optBoolean("send_trace_enabled", Backend.sendTraceEnabled);
						// Data versions and notes are saved before the version check, so they are
						// stored even when an update is offered.
						saveDataVersions(result);
						applyUpdateInfo(result, callback);
					}
				} catch (PackageManager.NameNotFoundException ex) {
					// Missing package info from applyUpdateInfo ends up on the same path as a
					// failed request.
					onError(ex);
				}
			}


		};
		MainActivity.showBootStatus(getString(R.string.boot_check_for_updates));
		info.execute();
	}

	protected void applyUpdateInfo(JSONObject result, ActionCallback callback) throws PackageManager.NameNotFoundException {
		//get server seed
		String seed = result.optString("seed");
		backend.setSeed(seed);

		//updates
		String pkg = activity.getPackageName();
		int currentVersion = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		int version = result.optInt("version");
		// For example, a server version 42 against an installed versionCode 41 gives true. A
		// missing "version" reads as 0, which offers no update for any positive versionCode.
		updateAvailable = version > currentVersion;

		if (!updateAvailable) {
			// The callback runs only when no update is offered; with an update, startup waits for
			// the user's choice.
			callback.onPositive();
			return;
		}
		// Without "versionName" the number itself is shown, for example "42".
		final String versionName = result.optString("versionName", String.valueOf(version));
		String updateInfo = getString(R.string.update_info);
		final String info = updateInfo.replace("{versionName}", versionName).replace("{clientName}", getString(R.string.app_name));
		TextView txtInfo = (TextView)findView(R.id.txtUpdateInfo);
		txtInfo.setText(info);

		Button installButton = (Button)findView(R.id.btnUpdateInfoInstall);
		installButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateInfo.this.hide();
				installer.downloadUpdate(versionName);
			}
		});

		// The boot status views are hidden so only the prompt shows, and focus goes to Install for
		// remote navigation.
		setPanelVisible(false);
		getPanel().setVisibility(View.VISIBLE);
		installButton.requestFocus();
	}

	protected void saveDataVersions(JSONObject result) {
		JSONObject versions = result.optJSONObject("versions");
		if (versions==null) return;

		final long now = System.currentTimeMillis();

		final ContentStore store = backend.getContentStore();
		Iterator<String> keys = versions.keys();
		while (keys.hasNext()) {
			String id = keys.next();
			// Each key in "versions" gets its version string and the same timestamp. The overall
			// timestamp is written once after the loop, even for an empty object.
			String version = versions.optString(id);
			store.saveConfigValue(null, ContentStore.DATA_VERSION_PREFIX + id, version);
			store.saveConfigLong(null, ContentStore.DATA_VERSION_UPDATE_PREFIX + id, now);
		}
		store.saveConfigLong(null, ContentStore.DATA_VERSION_UPDATE_ALL_KEY, now);

		//save update text
		JSONObject updateNotes = result.optJSONObject("notes");
		if (updateNotes != null ) {
			notesText = updateNotes.optString("text");
			notesVersion = updateNotes.optString("version");
		}
	}



	@Override
	public View getPanel() {
		return findView(R.id.updateInfoPanel);
	}

	public String getNotesText() {
		return notesText;
	}
	public String getNotesVersion() {
		return notesVersion;
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}
}
