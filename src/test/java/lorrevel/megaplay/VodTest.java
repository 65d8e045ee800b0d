/*
 * Drives the movie and series screens of MainActivity under Robolectric against a BackendServer
 * loaded with the "demo" catalogue, and checks what the rows, grid, series panel, search and
 * player show. Every test starts with openVod, which starts the server, hooks the
 * ShadowMediaPlayer create listener, builds the activity and waits until the catalogue rows are on
 * screen. The @After method stops the server and puts back the static VodRowAdapter.VISIBLE_ITEMS,
 * which two tests lower before openVod. Playback is checked only through the shadow of the newest
 * MediaPlayer: its source URI and its STARTED state. Keys go through press, which dispatches a
 * down and an up event to the activity.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import lorrevel.corelib.content.KeyValue;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.views.KeysView;
import lorrevel.megatv.R;
import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
	/**
	 * Started by openVod, so every test must call openVod first, because stopServer calls stop on
	 * it.
	 */
	private BackendServer server;
	private MainActivity activity;
	/**
	 * Reassigned by the create listener on every new MediaPlayer, so it always refers to the
	 * newest player; it is null until the first one exists, which waitForPlay checks.
	 */
	private MediaPlayer media;

	@After
	public void stopServer() {
		server.stop();
		// VISIBLE_ITEMS is static and outlives the test, so a 3 set by one test would shape the
		// rows of the next unless it is put back to 5 here.
		VodRowAdapter.VISIBLE_ITEMS = 5;
	}

	/** Boots on the stand-in server and opens movies and series from the menu. */
	private void openVod() throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		// Hooked before the activity is built so that no player the activity creates is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu is opened only after the boot status ends in "series". The helpers that index
		// rows run only after the list has a child view, since slider(0) would otherwise get null
		// from getChildAt.
		TestServer.waitFor(() -> text(activity.findViewById(R.id.txtBootStatus)).endsWith("series"));
		TestServer.menu(activity, "vod");
		TestServer.waitFor(() -> rows().getChildCount() > 0);
	}

	private ListView rows() {
		return activity.findViewById(R.id.vodMainMenuPanel);
	}

	/**
	 * Indexes the row list's child views, which are the rows laid out on screen, not adapter
	 * positions; row 0 is the first row laid out.
	 */
	private ViewGroup slider(int row) {
		return rows().getChildAt(row).findViewById(R.id.vodRowSlider);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Collects the text of view id from each child in child order, so the hidden slots of a
	 * carousel are included when they are children.
	 */
	private static List<String> names(ViewGroup items, int id) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++)
			names.add(text(items.getChildAt(i).findViewById(id)));
		return names;
	}

	private GridView grid() {
		return activity.findViewById(R.id.vodGrid);
	}

	/**
	 * Reads the grid's adapter items rather than its child views, so every movie counts, whether
	 * it is laid out or not.
	 */
	private List<String> gridNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid().getCount(); i++)
			names.add(((Movie) grid().getItemAtPosition(i)).getName());
		return names;
	}

	/**
	 * Holds only when the newest player has the source server.url() + path and is STARTED. For
	 * example, after a completion, a wait for "media/e102.mp4" is not met by a player still
	 * holding e101.
	 */
	private void waitForPlay(String path) throws InterruptedException {
		TestServer.waitFor(() -> media != null && shadowOf(media).getSourceUri() != null
				&& shadowOf(media).getSourceUri().toString().equals(server.url() + path)
				&& shadowOf(media).getState() == ShadowMediaPlayer.State.STARTED);
	}

	/** Back from the player: the first Back hides the controls when they show, the next one stops. */
	private void backFromPlayer() throws Exception {
		View video = activity.findViewById(R.id.videoSurface);
		video.requestFocus();
		press(KeyEvent.KEYCODE_BACK);
		if (video.isFocused())
			press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.findViewById(R.id.vodPanel).isShown());
	}

	/**
	 * Sends both the down and the up event, as a real key press would, so a handler acting on
	 * either one fires.
	 */
	private void press(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void rowsShowTheCatalogueAndARowOpensWhole() throws Exception {
		// Set before openVod so the row adapter is built with three visible items; the four
		// recently added movies then give three cards and "1 more" (4 - 3).
		VodRowAdapter.VISIBLE_ITEMS = 3;
		openVod();
		List<String> titles = new ArrayList<>();
		// Reads the rows' adapter items, so rows not laid out on screen are named as well.
		for (int i = 0; i < rows().getCount(); i++)
			titles.add(((VodRow) rows().getItemAtPosition(i)).getCategory().getName());
		assertEquals("[Recently added, Drama, Action, Documentary, Series]", titles.toString());
		assertEquals("[Star Voyage, Harbour Lights, Ocean Deep]", names(slider(0), R.id.txtVODName).toString());
		// a touch screen shows the first movies of a row and a button for the rest
		TextView more = rows().getChildAt(0).findViewById(R.id.vodRowPosition);
		assertEquals("1 more", text(more));
		assertEquals(View.GONE, rows().getChildAt(1).findViewById(R.id.vodRowPosition).getVisibility());
		// The button opens the whole row in the grid: all four movies in row order, under the
		// row's name.
		more.performClick();
		assertEquals("[Star Voyage, Harbour Lights, Ocean Deep, La Última Cena]", gridNames().toString());
		assertEquals("Recently added", text(activity.findViewById(R.id.vodHeaderText)));
		// Back returns to the rows, then to live TV
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(rows().isShown());
		// A second Back leaves the VOD panel altogether.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, activity.findViewById(R.id.vodPanel).getVisibility());
	}

	@Test
	@Config(qualifiers = "+television-notouch")
	public void carouselWrapsAroundItsMoviesAndTellsThePosition() throws Exception {
		VodRowAdapter.VISIBLE_ITEMS = 3;
		openVod();
		// a hidden slot at each end, the one before the first holding the last movie
		assertEquals("[La Última Cena, Star Voyage, Harbour Lights, Ocean Deep, La Última Cena]", names(slider(0), R.id.txtVODName).toString());
		// One step right moves the carousel by one movie. The test waits for the first slot to
		// change because the shift is not expected to be done when press returns.
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		TestServer.waitFor(() -> names(slider(0), R.id.txtVODName).get(0).equals("Star Voyage"));
		assertEquals("[Star Voyage, Harbour Lights, Ocean Deep, La Última Cena, Star Voyage]", names(slider(0), R.id.txtVODName).toString());
		// After the step the slots hold movies 1, 2, 3, 4, 1, so the first visible slot shows
		// movie 2 of 4, hence "2 / 4".
		assertEquals("2 / 4", text(rows().getChildAt(0).findViewById(R.id.vodRowPosition)));
	}

	@Test
	public void moviePlaysAtTheChosenFormatAndResumesWhereItStopped() throws Exception {
		openVod();
		// With the default of five visible items and a touch screen, child 3 of the first row is
		// the fourth recently added movie, La Última Cena.
		slider(0).getChildAt(3).performClick();
		// The format list's first entry is Full HD. Item 1 is picked, and the expected path
		// media/1-720.mp4 ties that choice to the movie's 720 file.
		ListView formats = TestServer.waitForOptions(activity);
		assertEquals("Full HD (1080p)", ((KeyValue) formats.getItemAtPosition(0)).getValue());
		formats.performItemClick(null, 1, 0);
		waitForPlay("media/1-720.mp4");
		assertEquals("La Última Cena", text(activity.findViewById(R.id.media_title)));
		// ShadowMediaPlayer advances the playing position with the clock, so idling the main
		// looper for 30 seconds plays 30 seconds before Back stops the movie and its progress is
		// kept.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		backFromPlayer();
		// the card and continue watching show how far it was watched
		ProgressBar bar = slider(0).getChildAt(3).findViewById(R.id.barVODProgress);
		// The same card, child 3, must now show its progress bar at 30 or more.
		TestServer.waitFor(() -> bar.isShown() && bar.getProgress() >= 30);
		// Continue watching lists only the movie with saved progress, so the grid holds just La
		// Última Cena.
		activity.findViewById(R.id.btnVodProgress).performClick();
		assertEquals("[La Última Cena]", gridNames().toString());
		grid().performItemClick(null, 0, 0);
		TestServer.waitForOptions(activity).performItemClick(null, 1, 0);
		waitForPlay("media/1-720.mp4");
		// Picking the same format again starts at the saved point: at least 30000 ms, the 30
		// seconds idled before.
		assertTrue(media.getCurrentPosition() >= 30000);
	}

	@Test
	public void seriesOpensToSeasonsAndEpisodesAndTheNextEpisodeFollows() throws Exception {
		openVod();
		// Child 1 of the first row is Harbour Lights, a series, which opens the seasons panel
		// instead of the format list.
		slider(0).getChildAt(1).performClick();
		ViewGroup seasons = activity.findViewById(R.id.vodSeasons);
		ViewGroup episodes = activity.findViewById(R.id.vodEpisodes);
		TestServer.waitFor(() -> seasons.getChildCount() == 2);
		assertEquals("[Temporada 1, The Storm]", names(seasons, R.id.txtVODSeasonName).toString());
		assertEquals("[Episode 1, Episode 2]", names(episodes, R.id.txtVODEpisodeName).toString());
		// a swipe to the left selects the next season
		seasons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
		seasons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("[Episode 1]", names(episodes, R.id.txtVODEpisodeName).toString());
		// Going back to the first season before clicking its first episode makes e101 the episode
		// that plays.
		seasons.getChildAt(0).performClick();
		episodes.getChildAt(0).performClick();
		waitForPlay("media/e101.mp4");
		// For an episode, the stream line shows the series name.
		assertEquals("Harbour Lights", text(activity.findViewById(R.id.media_stream)));
		// the end of an episode plays the next, and the player's buttons go on across seasons and back
		shadowOf(media).invokeCompletionListener();
		waitForPlay("media/e102.mp4");
		// Next from e102, the last episode of season 1, crosses into season 2 with e201; Prev then
		// comes back to e102.
		activity.findViewById(R.id.btnVideoNext).performClick();
		waitForPlay("media/e201.mp4");
		activity.findViewById(R.id.btnVideoPrev).performClick();
		waitForPlay("media/e102.mp4");
		backFromPlayer();
		// each season shows how many of its episodes have been watched
		List<String> watched = new ArrayList<>();
		for (int i = 0; i < seasons.getChildCount(); i++) {
			ProgressBar bar = seasons.getChildAt(i).findViewById(R.id.barVODSeasonProgress);
			watched.add(bar.getProgress() + "/" + bar.getMax());
		}
		// e101 and e102 were played in season 1 and e201 in season 2, so the bars read 2 of 2 and
		// 1 of 1.
		assertEquals("[2/2, 1/1]", watched.toString());
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, activity.findViewById(R.id.vodSeriesPanel).getVisibility());
	}

	@Test
	@Config(qualifiers = "+television-notouch")
	public void searchFindsTitlesWithoutTheirAccentsAndByTheServersTerms() throws Exception {
		openVod();
		activity.findViewById(R.id.btnVodSearch).performClick();
		KeysView keys = activity.findViewById(R.id.vodSearchKeys);
		for (char c : "ultima".toCharArray())
			keys.getChildAt(c - 'a').performClick();
		keys.getChildAt(keys.getChildCount() - 1).performClick();
		TestServer.waitFor(() -> grid().getAdapter() != null);
		// The query "ultima" has no accent, yet it finds La Última Cena.
		assertEquals("[La Última Cena]", gridNames().toString());
		// a term that the server knows for the query lists its movies once it is picked
		keys.getChildAt(keys.getChildCount() - 2).performClick();
		for (char c : "spa".toCharArray())
			keys.getChildAt(c - 'a').performClick();
		keys.getChildAt(keys.getChildCount() - 1).performClick();
		ListView terms = activity.findViewById(R.id.vodSearchTerms);
		TestServer.waitFor(() -> terms.getAdapter() != null);
		// For "spa" no movie is listed at first; the server's term Space travel is offered
		// instead.
		assertEquals(0, grid().getCount());
		assertEquals("Space travel", text(terms.getAdapter().getView(0, null, terms)));
		terms.performItemClick(null, 0, 0);
		TestServer.waitFor(() -> grid().getAdapter() != null);
		assertEquals("[Star Voyage]", gridNames().toString());
		// Picking the term puts it into the search field in capitals.
		assertEquals("SPACE TRAVEL", text(activity.findViewById(R.id.vodSearchText)));
	}

	@Test
	public void searchWithoutMatchesShowsNone() throws Exception {
		openVod();
		activity.findViewById(R.id.btnVodSearch).performClick();
		((EditText) activity.findViewById(R.id.vodSearchText)).setText("zzz");
		// The text is set directly and the mobile search button runs it, without the key view.
		activity.findViewById(R.id.btnVODSearchMobile).performClick();
		// The grid gets an adapter even with no results, so the wait is on the adapter and the
		// count is checked after it.
		TestServer.waitFor(() -> grid().getAdapter() != null);
		assertEquals(0, grid().getCount());
	}
}
