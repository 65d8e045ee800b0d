/*
 * Holds the setup and UI helpers the Robolectric tests share. start runs a BackendServer, commits
 * the device id, the seen release-notes version and the login settings, and makes
 * ShadowMediaPlayer accept only URLs under that server. Tests call start before building the
 * activity. waitFor is the polling loop every other helper builds on. The dialog helpers wait for
 * the dialog's fade-in to finish before they read or click anything.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import lorrevel.corelib.content.KeyValue;
import lorrevel.megatv.R;
import stubs.BackendServer;

/**
 * Starts the stand-in server on a free port and points the app's settings at it, signed in as
 * one of its accounts (password = user name in its data). With it comes the device stand-in:
 * the host's MediaPlayer (ShadowMediaPlayer) plays what the server's URLs name, an hour of
 * media ready 0.2 s after prepareAsync, and the device's id, DEVICE. The release notes of the
 * data's version count as seen, as on a device that has started before.
 */
public final class TestServer {
	/**
	 * Written as ANDROID_ID; tests pass it to server.watching to look up this device's report.
	 */
	public static final String DEVICE = "test-device";

	public static BackendServer start(Context context, String account) throws Exception {
		// Uses backend.json from BackendServer.DATA.
		return start(context, account, BackendServer.DATA.resolve("backend.json"));
	}

	/** The server on another data file. */
	public static BackendServer start(Context context, String account, Path data) throws Exception {
		BackendServer server = new BackendServer(data);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// Marks the data version's notes as already seen, so the boot does not stop on the notes
		// dialog. UpdatesTest clears this file to simulate a first start.
		context.getSharedPreferences("release_notes", Context.MODE_PRIVATE).edit().putString("version", "1.17.13").commit();
		// commit() writes synchronously, so the values are stored before start returns.
		context.getSharedPreferences(Backend.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Backend.KEY_URL, server.url())
				.putString(Backend.KEY_USERNAME, account)
				.putString(Backend.KEY_PASSWORD, account)
				.commit();
		ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3600000, 200);
		// The provider reads the private dataSource field. Only sources that begin with the
		// server's URL get the hour of media; any other source gets null.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				ReflectionHelpers.<String>getField(source, "dataSource").startsWith(server.url()) ? media : null);
		return server;
	}

	/** Runs the main looper, and lets background tasks run, until done holds (10 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds. Each advances the looper clock by 100 ms for posted work and sleeps 20
		// ms of real time for other threads. That is about 10 s of real time, while the looper
		// clock moves up to 50 s.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a condition that never holds fails the test instead
		// of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the dialog's fade-in is over. */
	public static void waitForDialog(Activity activity, int id) throws InterruptedException {
		View view = activity.findViewById(id);
		// The view must be VISIBLE and have no animation attached.
		waitFor(() -> view.getVisibility() == View.VISIBLE && view.getAnimation() == null);
	}

	/** The list dialog's options, once its fade-in is over. */
	public static ListView waitForOptions(Activity activity) throws InterruptedException {
		waitForDialog(activity, R.id.modal_dialog_list);
		return activity.findViewById(R.id.lstDialogList);
	}

	/** Opens the menu and picks the option with that key. */
	public static void menu(Activity activity, String key) throws InterruptedException {
		activity.findViewById(R.id.btnMenu).performClick();
		ListView options = waitForOptions(activity);
		// Items are KeyValue and are compared by key. Every match is clicked, and a key with no
		// match clicks nothing and does not fail.
		for (int i = 0; i < options.getCount(); i++)
			if (((KeyValue) options.getItemAtPosition(i)).getKey().equals(key))
				options.performItemClick(null, i, 0);
	}

	/** Types code into the parental code dialog and confirms it. */
	public static void enterCode(Activity activity, String code) throws InterruptedException {
		waitForDialog(activity, R.id.modal_dialog_custom);
		((EditText) activity.findViewById(R.id.txtParentalCode)).setText(code);
		activity.findViewById(R.id.btnDialogCustomPositive).performClick();
	}

	/** The text of the message dialog, once it shows. */
	public static String message(Activity activity) throws InterruptedException {
		waitForDialog(activity, R.id.modal_dialog_actions);
		return ((TextView) activity.findViewById(R.id.txtDialogAction)).getText().toString();
	}

	private TestServer() {
	}
}
