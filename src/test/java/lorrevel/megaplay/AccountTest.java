/*
 * Each test boots MainActivity against a BackendServer that TestServer starts for the "demo"
 * account. It waits for the boot status text and then works the menu and its dialogs with clicks
 * and entered codes. request() calls the server directly, as a second client would, either to set
 * up server-side state or to check what a click changed there. The server is stopped after every
 * test.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import lorrevel.corelib.content.KeyValue;
import lorrevel.megatv.R;
import stubs.BackendServer;

/** The menu's account panel, its download panel, the logout and the start-on-boot setting. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set by boot, which every test calls first; stopServer relies on it.
	 */
	private BackendServer server;
	private MainActivity activity;

	@After
	public void stopServer() {
		server.stop();
	}

	private void boot() throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The boot is done once the status text ends in "series", as in "... movies and series".
		TestServer.waitFor(() -> text(R.id.txtBootStatus).endsWith("series"));
	}

	/** A request to the server as another client makes it, e.g. the phone that signs in. */
	private String request(String pathAndQuery) throws Exception {
		// Paths are given without a leading slash and are appended straight to server.url().
		try (InputStream in = new URL(server.url() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// isShown is true only if the view and all of its ancestors are visible and attached.
		return activity.findViewById(id).isShown();
	}

	/** Opens the menu and picks the option with that key. */
	private void menu(String key) throws Exception {
		activity.findViewById(R.id.btnMenu).performClick();
		pick(key);
	}

	private void pick(String key) throws Exception {
		TestServer.waitForDialog(activity, R.id.modal_dialog_list);
		ListView options = activity.findViewById(R.id.lstDialogList);
		// Clicks every option whose key matches; if no key matches, nothing is clicked and no
		// error is raised.
		for (int i = 0; i < options.getAdapter().getCount(); i++)
			if (((KeyValue) options.getAdapter().getItem(i)).getKey().equals(key))
				options.performItemClick(options.getAdapter().getView(i, null, options), i, 0);
	}

	@Test
	public void accountPanelMasksThePasswordAndRevealsItAfterTheRightCodeOnly() throws Exception {
		boot();
		menu("account");
		TestServer.waitFor(() -> shown(R.id.deviceInfoPanel));
		// Kept so that later asserts can show that a wrong code leaves the text masked and the
		// right code only swaps the asterisks.
		String masked = text(R.id.txtDeviceInfo);
		assertTrue(masked, masked.startsWith("MegaTV 1.17.13\nUser: demo\nPassword: ********\nScreen: "));
		assertTrue(masked, masked.endsWith("\nSerial: " + TestServer.DEVICE));
		activity.findViewById(R.id.btnDeviceInfoShowPassword).performClick();
		// "4321" is rejected and "1234" is accepted, which the later steps rely on.
		TestServer.enterCode(activity, "4321");
		assertEquals("Wrong code", TestServer.message(activity));
		// Confirming the error message also closes the account panel.
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		assertFalse(shown(R.id.deviceInfoPanel));
		assertEquals(masked, text(R.id.txtDeviceInfo));
		menu("account");
		TestServer.waitFor(() -> shown(R.id.deviceInfoPanel));
		activity.findViewById(R.id.btnDeviceInfoShowPassword).performClick();
		TestServer.enterCode(activity, "1234");
		TestServer.waitFor(() -> shown(R.id.deviceInfoPanel) && !text(R.id.txtDeviceInfo).equals(masked));
		// The right code reveals the password "demo" in place of the asterisks and hides the
		// reveal button.
		assertEquals(masked.replace("********", "demo"), text(R.id.txtDeviceInfo));
		assertEquals(View.GONE, activity.findViewById(R.id.btnDeviceInfoShowPassword).getVisibility());
	}

	@Test
	@Config(qualifiers = "+television-notouch")
	public void onATvTheDownloadPanelShowsTheSecondaryDeviceAndRemovesIt() throws Exception {
		boot();
		// Registers a second device named "Phone" for the account before the panel is opened, so
		// the download panel lists it.
		request("activate?username=demo-phone&password=phone&device=phone-1&name=Phone");
		menu("account");
		TestServer.waitFor(() -> shown(R.id.deviceInfoPanel));
		activity.findViewById(R.id.btnDeviceInfoShowPassword).performClick();
		TestServer.enterCode(activity, "1234");
		TestServer.waitFor(() -> shown(R.id.downloadInfoPanel));
		assertEquals("Secondary device: Phone", text(R.id.txtDownloadInfoSecondaryDevice));
		// While a secondary device exists, the account credentials stay hidden.
		assertFalse(shown(R.id.txtDownloadInfoAccountPanel));
		activity.findViewById(R.id.btnDownloadInfoRemoveDevice).performClick();
		assertEquals("Remove secondary device Phone?", TestServer.message(activity));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		// with no secondary device left, the credentials and the download code show
		TestServer.waitFor(() -> shown(R.id.downloadInfoPanel) && shown(R.id.txtDownloadInfoAccountPanel));
		assertFalse(shown(R.id.txtDownloadInfoSecondaryDevice));
		assertFalse(shown(R.id.btnDownloadInfoRemoveDevice));
		assertEquals("demo", text(R.id.txtDownloadInfoUsername));
		assertEquals("demo", text(R.id.txtDownloadInfoPassword));
		assertTrue(((ImageView) activity.findViewById(R.id.imgDownloadCode)).getDrawable() != null);
		// The server's device query for this device then returns "{}".
		assertEquals("{}", request("device?username=demo&password=demo&device=" + TestServer.DEVICE));
	}

	@Test
	public void logoutSignsOutAndReturnsToTheBoot() throws Exception {
		boot();
		menu("account");
		TestServer.waitFor(() -> shown(R.id.deviceInfoPanel));
		activity.findViewById(R.id.btnDeviceInfoLogout).performClick();
		assertEquals("Log out of this device?", TestServer.message(activity));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.waitFor(() -> text(R.id.txtBootStatus).startsWith("Could not start"));
		assertTrue(shown(R.id.splash));
		assertFalse(shown(R.id.streamListPanel));
		assertTrue(text(R.id.txtBootStatus).contains("Unknown account"));
		// Logging out removes the stored password from the Backend preferences.
		assertNull(activity.getSharedPreferences(Backend.PREFS_NAME, Context.MODE_PRIVATE).getString(Backend.KEY_PASSWORD, null));
		// On the server side the device is no longer activated.
		assertTrue(request("live/categories?username=demo&password=demo&device=" + TestServer.DEVICE).contains("not activated"));
	}

	@Test
	public void startOnBootSettingDecidesWhetherTheDevicesStartStartsTheApp() throws Exception {
		boot();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences settings = app.getSharedPreferences(BootUpReceiver.PREFS_NAME, Context.MODE_PRIVATE);
		menu("boot");
		// The setting is written asynchronously, so the test waits until it reads true.
		TestServer.waitFor(() -> settings.getBoolean(BootUpReceiver.KEY_START_ON_BOOT, false));
		// Idling the looper lets the boot receiver handle the broadcast and start MainActivity.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// the menu is back with the setting on; picked again, it is off
		pick("boot");
		TestServer.waitFor(() -> !settings.getBoolean(BootUpReceiver.KEY_START_ON_BOOT, true));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes each intent, so null means that this second broadcast
		// started nothing new.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
