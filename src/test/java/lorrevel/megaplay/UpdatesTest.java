/*
 * Covers work the app does after the boot against a BackendServer. boot waits until the status
 * reads DONE. bootWithUpdate serves a copy of the data with a higher version, so the boot stops at
 * the update panel. idle moves the looper clock forward in one jump, then gives background threads
 * real time to finish. The message and download tests go through TestServer's dialog helpers and
 * check what reached the server, the cache directory and the started intents.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megatv.R;
import stubs.BackendServer;

/**
 * What comes from the server after the start: the operator's messages, the now-watching report,
 * an update of the app and its release notes.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	/**
	 * The boot status once loading has finished with the default data; boot waits for exactly this
	 * string.
	 */
	private static final String DONE = "6 channels, 4 movies and series";
	private BackendServer server;
	private MainActivity activity;

	@After
	public void stopServer() {
		server.stop();
	}

	private MainActivity start() {
		// Also stores the new activity in the field, so text and shown read the newest instance.
		// The release-notes test builds a second one.
		return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void boot() throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		start();
		TestServer.waitFor(() -> text(R.id.txtBootStatus).equals(DONE));
	}

	/** The server offers version 1.17.14; the boot waits on its update panel. */
	private void bootWithUpdate() throws Exception {
		// The data is copied to a temp file with version and versionName raised, so the shared
		// backend.json is left unchanged.
		JSONObject data = new JSONObject(Files.readString(BackendServer.DATA.resolve("backend.json")));
		data.getJSONObject("system").put("version", 11714).put("versionName", "1.17.14");
		Path file = Files.createTempFile("backend", ".json");
		Files.writeString(file, data.toString());
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo", file);
		start();
		TestServer.waitFor(() -> shown(R.id.updateInfoPanel));
		assertEquals("MegaTV 1.17.14 is available", text(R.id.txtUpdateInfo));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// Throws if the view is not in the layout.
		return activity.findViewById(id).isShown();
	}

	/** Lets the app's clock run on by that much, and its background work finish. */
	private static void idle(Duration duration) throws Exception {
		// The whole duration is one jump of the looper clock. The 20 rounds that follow add 100 ms
		// of looper time and 20 ms of real sleep each (about 0.4 s real), so replies from other
		// threads get posted and run.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	@Test
	public void newEventsOpenTheOperatorsMessageOnceForTheirHash() throws Exception {
		boot();
		// the first poll comes 60 to 90 s after the boot (the server's events_delay)
		idle(Duration.ofSeconds(90));
		TestServer.waitFor(() -> shown(R.id.instantMessagePanel));
		assertEquals("Welcome to MegaTV", text(R.id.txtInstantMessage));
		assertTrue(shown(R.id.imgInstantMessageCode));
		// The message is closed before the next poll.
		activity.findViewById(R.id.btnInstantMessageClose).performClick();
		// the next poll sends the hash of the events seen, and nothing is new
		idle(Duration.ofSeconds(90));
		// After another 90 s, which covers at least one more poll, the panel must still be hidden.
		assertFalse(shown(R.id.instantMessagePanel));
	}

	@Test
	public void nowWatchingReachesTheServerWhileAChannelPlays() throws Exception {
		boot();
		LiveChannel channel = activity.getBackend().getContentStore().liveChannelByNumber(5);
		activity.openChannel(channel);
		// 90 s of app time pass before the server is polled for the channel id reported for this
		// device.
		idle(Duration.ofSeconds(90));
		TestServer.waitFor(() -> channel.getId().equals(server.watching(TestServer.DEVICE)));
	}

	@Test
	public void aMovieStopsTheNowWatchingReportOfTheChannelBeforeIt() throws Exception {
		// a channel plays and is reported
		nowWatchingReachesTheServerWhileAChannelPlays();
		// The server's record is cleared, so the null check at the end shows that no report came
		// in after the movie started.
		server.forgetWatching(TestServer.DEVICE);
		// Movies and series from the menu, then the first row's fourth movie at 720p
		TestServer.menu(activity, "vod");
		ListView rows = activity.findViewById(R.id.vodMainMenuPanel);
		TestServer.waitFor(() -> rows.getChildCount() > 0);
		((ViewGroup) rows.getChildAt(0).findViewById(R.id.vodRowSlider)).getChildAt(3).performClick();
		// Picks row 1 of the options that open after the movie is clicked.
		TestServer.waitForOptions(activity).performItemClick(null, 1, 0);
		// media_title may not be in the layout until the player shows, hence the null check before
		// reading it.
		TestServer.waitFor(() -> activity.findViewById(R.id.media_title) != null && text(R.id.media_title).equals("La Última Cena"));
		// 100 s is longer than the 60 to 90 s poll window, so a channel report still being sent
		// would have arrived.
		idle(Duration.ofSeconds(100));
		assertNull(server.watching(TestServer.DEVICE));
	}

	@Test
	public void installDownloadsTheUpdateAndHandsTheFileToTheInstaller() throws Exception {
		bootWithUpdate();
		activity.findViewById(R.id.btnUpdateInfoInstall).performClick();
		assertEquals("The update is downloaded. Install it now?", TestServer.message(activity));
		ProgressBar progress = activity.findViewById(R.id.barUpdateInstallerProgress);
		File apk = new File(activity.getCacheDir(), "update.apk");
		// Max and progress both equal the file's length, so the bar shows a download that ran to
		// its end.
		assertEquals(apk.length(), progress.getMax());
		assertEquals(apk.length(), progress.getProgress());
		// The cached file must match update.apk from the data directory byte for byte.
		assertArrayEquals(Files.readAllBytes(BackendServer.DATA.resolve("update.apk")), Files.readAllBytes(apk.toPath()));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.waitFor(() -> !ModalDialogs.isAnyDialogShown(activity));
		// The install intent is the next activity the application started.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The file is handed out as a content URI from the app's file provider under its cache
		// path.
		assertEquals("content://lorrevel.megatv.fileprovider/cache/update.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		bootWithUpdate();
		// the download waits until Cancel has been pressed
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work goes into held instead of running, so Cancel is pressed before the
		// download starts. Running the held tasks afterwards must end in the cancelled state.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity.findViewById(R.id.btnUpdateInfoInstall).performClick();
		assertTrue(shown(R.id.updateInstallerPanel));
		activity.findViewById(R.id.btnUpdateInstallerCancel).performClick();
		held.forEach(Runnable::run);
		assertTrue(TestServer.message(activity).endsWith("download cancelled"));
		// No partial file is left behind and no installer is started.
		assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void releaseNotesShowOnceForAVersion() throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		// a first start: no notes seen yet
		RuntimeEnvironment.getApplication().getSharedPreferences("release_notes", Context.MODE_PRIVATE).edit().clear().commit();
		start();
		// With nothing marked as seen, the notes dialog opens on start with the text from the
		// server's data.
		assertEquals("Faster channel list.", TestServer.message(activity));
		// Compared without regard to case.
		assertTrue(text(R.id.txtDialogActionTitle).equalsIgnoreCase("MegaTV v1.17.13"));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.waitFor(() -> !ModalDialogs.isAnyDialogShown(activity));
		// A second activity on the same preferences. The version is now stored as seen, so the
		// boot reaches DONE with no dialog open.
		start();
		TestServer.waitFor(() -> text(R.id.txtBootStatus).equals(DONE));
		assertFalse(ModalDialogs.isAnyDialogShown(activity));
	}
}
