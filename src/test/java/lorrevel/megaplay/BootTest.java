/*
 * Boots MainActivity against a BackendServer for a named account and checks what the Backend and
 * its ContentStore hold afterwards. "demo" boots normally, "family" hits a device limit that is
 * settled through dialogs, and "expired" is refused. Each test waits for its own end state,
 * because boot only starts the server and the activity. The later tests use the booted store for
 * guide data and movie details.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.Movie;
import lorrevel.megatv.R;
import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	/**
	 * The final status text of a finished "demo" boot; it counts what the server offers.
	 */
	private static final String DONE = "6 channels, 4 movies and series";
	private BackendServer server;
	private MainActivity activity;

	@After
	public void stopServer() {
		server.stop();
	}

	private void boot(String account) throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), account);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.txtBootStatus)).getText().toString();
	}

	private boolean shown(int id) {
		// This checks only the view's own visibility, not that of its ancestors, unlike isShown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void bootStoresTheServersCategoriesAndChannels() throws Exception {
		boot("demo");
		TestServer.waitFor(() -> status().equals(DONE));
		List<String> names = new ArrayList<>();
		for (Category category : activity.getBackend().getLiveCategories().getItems())
			names.add(category.getName());
		assertEquals("[Favourites, All channels, News, Sports, Events, Adults]", names.toString());
		// Category "10" sorted by number starts with News 24, whose stream URL is the server URL
		// plus live/101.m3u8.
		List<LiveChannel> news = activity.getBackend().getContentStore().loadChannels("10", ContentStore.SortOrder.ByNum);
		assertEquals("News 24", news.get(0).getName());
		assertEquals(server.url() + "live/101.m3u8", news.get(0).getStreamUrl());
	}

	@Test
	public void deviceLimitAsksForADeviceToTurnOffThenBootFinishes() throws Exception {
		boot("family");
		// The device-limit question comes first. Its positive button opens a list of the account's
		// two devices; picking the first and confirming lets the boot finish.
		TestServer.waitFor(() -> shown(R.id.modal_dialog_actions));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.waitFor(() -> shown(R.id.modal_dialog_list));
		ListView devices = activity.findViewById(R.id.lstDialogList);
		assertEquals(2, devices.getAdapter().getCount());
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		TestServer.waitFor(() -> shown(R.id.modal_dialog_actions));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.waitFor(() -> status().equals(DONE));
		assertTrue(activity.getBackend().getUsername().equals("family"));
	}

	@Test
	public void refusedAccountStaysRefused() throws Exception {
		boot("expired");
		TestServer.waitFor(() -> status().startsWith("Could not start"));
		// A refused account keeps the server's error JSON, and channel search returns an empty
		// list.
		assertTrue(status().contains("Account expired"));
		assertTrue(new JSONObject(activity.getBackend().getLiveCategoriesJson()).has("error"));
		assertTrue(activity.getBackend().searchChannels("").isEmpty());
	}

	@Test
	public void epgOfOneChannel() throws Exception {
		boot("demo");
		TestServer.waitFor(() -> status().equals(DONE));
		Backend backend = activity.getBackend();
		LiveChannel channel = backend.getContentStore().liveChannelById("101");
		final List<EpgCache> loaded = new ArrayList<>();
		backend.loadEpg(channel, new ResultCallback<EpgCache>() {
			@Override
			public void onResult(EpgCache result) {
				loaded.add(result);
			}
		});
		// loadEpg answers through its callback, so the test waits until the callback has run
		// before reading the guide.
		TestServer.waitFor(() -> !loaded.isEmpty());
		assertNotNull(backend.getCurrentProgram(channel));
		assertTrue(backend.getEpg(channel, 1).get(0).getTitle().equals("Morning News"));
	}

	@Test
	public void movieDetailsComeThroughTheNativeLibrary() throws Exception {
		boot("demo");
		TestServer.waitFor(() -> status().equals(DONE));
		ContentStore store = activity.getBackend().getContentStore();
		Movie movie = store.searchVodMovies("star", null, ContentStore.SortOrder.ByName).get(0);
		// fetchMovieDetails fills the movie in place before it returns, so the asserts that follow
		// see the director and rating.
		store.fetchMovieDetails(movie);
		assertEquals("Lee Park", movie.getDirector());
		assertEquals(8.1f, movie.getRating(), 0.001f);
	}
}
