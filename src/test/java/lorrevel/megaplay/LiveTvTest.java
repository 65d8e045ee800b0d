/*
 * Tests the live TV home, the guide, parental locks, the key navigation, the search and the
 * player. Played records every channel and guide entry that reaches the player, so the tests can
 * tell a click that plays from one that is refused or stopped at a code dialog. Each test boots on
 * a BackendServer for "demo" and waits for the home's first row together with its programme. Tests
 * open menu options and list rows by position, so they depend on the server's category order and
 * on the menu's order of options. Each test waits on visible state before acting, because loading
 * and dialogs run asynchronously.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megaplay.views.KeysView;
import lorrevel.megatv.R;
import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
	/** MainActivity with what reaches the player's two entries recorded. */
	public static class Played extends MainActivity {
		/**
		 * Filled in call order, and each entry is added before the player itself is called.
		 */
		final List<Object> played = new ArrayList<>();

		@Override
		public void openChannel(LiveChannel channel) {
			played.add(channel);
			super.openChannel(channel);
		}

		@Override
		public void playArchive(EpgEntry entry) {
			played.add(entry);
			super.playArchive(entry);
		}
	}

	private BackendServer server;
	private Played activity;

	@After
	public void stopServer() {
		server.stop();
	}

	/** Boots on the stand-in server and waits for the home's first row with its programme. */
	private void boot() throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		// Robolectric builds Played by reflection, so it has to be a public static class with a
		// no-argument constructor.
		activity = Robolectric.buildActivity(Played.class).setup().get();
		// Both conditions are needed, because the programme title fills in after the rows appear.
		TestServer.waitFor(() -> list(R.id.streamList).getChildCount() > 0 && text(row(0), R.id.txtStreamTitle).length() > 0);
	}

	private ListView list(int id) {
		return activity.findViewById(id);
	}

	private View row(int position) {
		return list(R.id.streamList).getChildAt(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void pick(int position) throws Exception {
		TestServer.waitForDialog(activity, R.id.modal_dialog_list);
		ListView options = list(R.id.lstDialogList);
		// In these tests menu(1) leads to the search and menu(3) locks or unlocks the channel at
		// hand. menu(2) leads to a list in which option 0 asks for a new code and option 1 hides
		// locked channels.
		options.performItemClick(options.getAdapter().getView(position, null, options), position, 0);
	}

	private void menu(int position) throws Exception {
		activity.findViewById(R.id.btnMenu).performClick();
		pick(position);
	}

	/** Selects a category and waits for its rows, and the first with its programme. */
	private void selectCategory(int position, int channels) throws Exception {
		list(R.id.categoriesList).performItemClick(null, position, 0);
		// With no channels expected there is no row to read, so only the row count is checked.
		TestServer.waitFor(() -> list(R.id.streamList).getChildCount() == channels
				&& (channels == 0 || text(row(0), R.id.txtStreamTitle).length() > 0));
	}

	@Test
	public void homeListsTheCategoriesAndTheFirstOnesChannelsWithTheirProgramme() throws Exception {
		boot();
		assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
		List<String> names = new ArrayList<>();
		ListView categories = list(R.id.categoriesList);
		for (int i = 0; i < categories.getCount(); i++)
			names.add(((Category) categories.getItemAtPosition(i)).getName());
		assertEquals("[Favourites, All channels, News, Sports, Events, Adults]", names.toString());
		LiveChannel channel = (LiveChannel) list(R.id.streamList).getItemAtPosition(0);
		assertEquals("World Report", text(row(0), R.id.txtStreamName));
		// The first row's title shows the Backend's current programme for that channel.
		assertEquals(activity.getBackend().getCurrentProgram(channel).getTitle(), text(row(0), R.id.txtStreamTitle));
		assertEquals(1000, ((ProgressBar) row(0).findViewById(R.id.barStreamProgress)).getMax());
		// The icon is downloaded asynchronously into the activity's cache file for its URL.
		TestServer.waitFor(() -> activity.getCacheFile(channel.getIconUrl()).exists());
	}

	/** Opens the guide of the News category's channel at position, on its first day with entries. */
	private ListView guide(int position) throws Exception {
		// News is at category position 2 and holds 3 channels.
		selectCategory(2, 3);
		// Calls the long-click listener directly with the row's view, which opens that channel's
		// guide.
		list(R.id.streamList).getOnItemLongClickListener().onItemLongClick(list(R.id.streamList), row(position), position, 0);
		TestServer.waitFor(() -> activity.findViewById(R.id.epgPanel).getVisibility() == View.VISIBLE);
		ListView guide = list(R.id.streamEPGList);
		// The first entry is only checked once it has a real start time, which means the guide has
		// loaded.
		TestServer.waitFor(() -> ((EpgEntry) guide.getItemAtPosition(0)).getStartTime() > 0);
		return guide;
	}

	/** News 24's guide of yesterday: its first entry's catch-up mark is clicked. */
	private EpgEntry clickYesterdaysFirstEntry() throws Exception {
		ListView guide = guide(0);
		activity.findViewById(R.id.epgDayButton1).performClick();
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// today is midnight at the start of today in the system zone. An entry that stops at or
		// before it belongs to an earlier day, which shows that the previous day has loaded.
		TestServer.waitFor(() -> ((EpgEntry) guide.getItemAtPosition(0)).getStopTime() <= today);
		EpgEntry first = (EpgEntry) guide.getItemAtPosition(0);
		assertEquals("Morning News", first.getTitle());
		// The click goes to the catch-up icon of a row view built freshly by the adapter, not to
		// the row on screen.
		guide.getAdapter().getView(0, null, guide).findViewById(R.id.epgEntryArchivedIcon).performClick();
		return first;
	}

	@Test
	public void guideOfAPastDayPlaysAnEntryAsCatchUp() throws Exception {
		boot();
		EpgEntry first = clickYesterdaysFirstEntry();
		assertEquals(first, activity.played.get(0));
		assertEquals(View.GONE, activity.findViewById(R.id.streamListPanel).getVisibility());
	}

	@Test
	public void lockedChannelsPastProgrammeAsksTheCode() throws Exception {
		// commit writes synchronously, so News 24 (id "101") is already locked when the boot reads
		// these settings.
		RuntimeEnvironment.getApplication().getSharedPreferences("parental", Context.MODE_PRIVATE).edit()
				.putInt("configVersion", 2).putString("locked", "[\"101\"]").commit();
		boot();
		EpgEntry first = clickYesterdaysFirstEntry();
		// The code dialog is up, and nothing may have reached the player yet.
		TestServer.waitForDialog(activity, R.id.modal_dialog_custom);
		assertTrue(activity.played.isEmpty());
		TestServer.enterCode(activity, "1234");
		TestServer.waitFor(() -> !activity.played.isEmpty());
		assertEquals(first, activity.played.get(0));
	}

	@Test
	@Config(qualifiers = "+television-notouch")
	public void guideEntryOfAChannelWithoutArchiveLeavesTheHomeShowing() throws Exception {
		boot();
		ListView guide = guide(1);
		// The channel at position 1 of News has no catch-up, so clicking its guide entry plays
		// nothing and returns to the home.
		EpgEntry entry = (EpgEntry) guide.getItemAtPosition(0);
		guide.performItemClick(guide.getChildAt(0), 0, 0);
		TestServer.waitFor(() -> activity.findViewById(R.id.streamListPanel).isShown());
		assertTrue(activity.played.isEmpty());
		// the server's refusal, after its message, leaves the home showing too
		activity.playArchive(entry);
		TestServer.message(activity);
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.waitFor(() -> activity.findViewById(R.id.streamListPanel).isShown()
				&& !activity.findViewById(R.id.modal_dialog_actions).isShown());
	}

	@Test
	public void adultCategoryOpensOnlyWithTheRightCode() throws Exception {
		boot();
		// Adults, at position 5, starts without rows and shows an unlock button instead.
		selectCategory(5, 0);
		View unlock = activity.findViewById(R.id.btnUnlockParentalCategory);
		assertTrue(unlock.isShown());
		unlock.performClick();
		TestServer.enterCode(activity, "4321");
		assertEquals("Wrong code", TestServer.message(activity));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		assertTrue(unlock.isShown());
		unlock.performClick();
		TestServer.enterCode(activity, "1234");
		TestServer.waitFor(() -> list(R.id.streamList).getChildCount() == 1);
		assertEquals("Late Night", text(row(0), R.id.txtStreamName));
	}

	@Test
	public void newCodeIsAskedAgainUntilTheRepeatMatches() throws Exception {
		boot();
		menu(2);
		pick(0);
		// The steps are the current code, the new code and a repeat of it; the mismatched repeat
		// has to be confirmed before the next try.
		TestServer.enterCode(activity, "1234");
		TestServer.enterCode(activity, "5678");
		TestServer.enterCode(activity, "5679");
		assertEquals("The codes do not match. Try again?", TestServer.message(activity));
		activity.findViewById(R.id.btnDialogActionPositive).performClick();
		TestServer.enterCode(activity, "5678");
		assertEquals("The code is now 5678", TestServer.message(activity));
		// The new code is stored under "code" in the "parental" preferences.
		assertEquals("5678", activity.getSharedPreferences("parental", Context.MODE_PRIVATE).getString("code", null));
	}

	@Test
	public void lockedChannelIsHiddenWhenHidingIsOnAndBackOnceUnlocked() throws Exception {
		boot();
		list(R.id.streamList).performItemClick(row(0), 0, 0);
		assertEquals("World Report", ((LiveChannel) activity.played.get(0)).getName());
		menu(3);
		// Waits until the first channel reads as locked.
		TestServer.waitFor(() -> row(0) != null && activity.isLocked((LiveChannel) list(R.id.streamList).getItemAtPosition(0)));
		menu(2);
		pick(1);
		// With hiding on, the list is empty and the search does not find the channel either.
		TestServer.waitFor(() -> list(R.id.streamList).getAdapter() != null && list(R.id.streamList).getCount() == 0);
		assertTrue(activity.getBackend().searchChannels("world").isEmpty());
		// the menu unlocks the channel at hand with the code, and the list shows it again
		menu(3);
		TestServer.enterCode(activity, "1234");
		TestServer.waitFor(() -> list(R.id.streamList).getCount() == 1);
	}

	@Test
	public void backFromThePlayerComesBackToTheList() throws Exception {
		boot();
		list(R.id.streamList).performItemClick(row(0), 0, 0);
		View video = activity.findViewById(R.id.videoSurface);
		// A focused video surface that has been laid out means the player is showing.
		TestServer.waitFor(() -> video.isFocused() && video.isLaidOut());
		// the first Back hides the controls when they show, the next one stops
		press(KeyEvent.KEYCODE_BACK);
		if (video.isFocused())
			press(KeyEvent.KEYCODE_BACK);
		TestServer.waitFor(() -> activity.findViewById(R.id.streamListPanel).isShown());
		// Back from the player returns to the list without finishing the activity.
		assertFalse(activity.isFinishing());
	}

	/**
	 * A press is a key down followed by a key up, followed by 100 ms of looper time for the
	 * response.
	 */
	private void press(int keyCode) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private boolean focused(int id) {
		// getCurrentFocus is null when nothing has focus.
		return activity.getCurrentFocus() != null && activity.getCurrentFocus().getId() == id;
	}

	@Test
	@Config(qualifiers = "+television-notouch")
	public void keysMoveBetweenCategoriesChannelsAndGuideAndBackCloses() throws Exception {
		boot();
		assertTrue(focused(R.id.streamList));
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(focused(R.id.categoriesList));
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		// Moving down in the categories selects the next one, whose channel list loads with 4
		// rows.
		TestServer.waitFor(() -> list(R.id.streamList).getChildCount() == 4);
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(focused(R.id.streamList));
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("Sports One", ((LiveChannel) list(R.id.streamList).getSelectedItem()).getName());
		press(KeyEvent.KEYCODE_DPAD_RIGHT);
		TestServer.waitFor(() -> activity.findViewById(R.id.epgPanel).isShown());
		// The first Back closes the guide and leaves the channel list; the second hides the whole
		// stream list.
		press(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.findViewById(R.id.channelListPanel).isShown());
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, activity.findViewById(R.id.streamListPanel).getVisibility());
	}

	@Test
	@Config(qualifiers = "+television-notouch")
	public void tvSearchFindsAChannelAndPlaysIt() throws Exception {
		boot();
		menu(1);
		TestServer.waitFor(() -> activity.findViewById(R.id.searchPanelTV).isShown());
		KeysView keys = activity.findViewById(R.id.keysSearchTV);
		// Letter keys come first in alphabetical order, so 'n' - 'a' = 13 is N. The last child is
		// the search key, which is clicked below.
		keys.getChildAt('n' - 'a').performClick();
		keys.getChildAt('e' - 'a').performClick();
		// Hardware letter keys also type into the field, which shows upper case, while the saved
		// query is lower case.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		assertEquals("NEWS", ((TextView) activity.findViewById(R.id.txtSearchTV)).getText().toString());
		keys.getChildAt(keys.getChildCount() - 1).performClick();
		GridView results = activity.findViewById(R.id.searchResultsTV);
		TestServer.waitFor(() -> results.getCount() == 1);
		results.performItemClick(null, 0, 0);
		assertEquals("News 24", ((LiveChannel) activity.played.get(0)).getName());
		assertEquals(View.GONE, activity.findViewById(R.id.searchPanelTV).getVisibility());
		assertEquals("news", activity.getSharedPreferences("search", Context.MODE_PRIVATE).getString("query", null));
	}

	/** Searches with the touch screen's search; its results come in the grid returned. */
	private GridView search(String query) throws Exception {
		menu(1);
		((EditText) activity.findViewById(R.id.txtSearchMobile)).setText(query);
		activity.findViewById(R.id.btnSearchMobile).performClick();
		return activity.findViewById(R.id.searchResultsMobile);
	}

	@Test
	public void lockedChannelPickedInTheSearchAsksTheCodeThenPlaysWithTheListHidden() throws Exception {
		boot();
		// "late" matches only the locked channel, so picking it asks for the code before playing.
		GridView results = search("late");
		TestServer.waitFor(() -> results.getCount() == 1);
		results.performItemClick(null, 0, 0);
		TestServer.enterCode(activity, "1234");
		View video = activity.findViewById(R.id.videoSurface);
		TestServer.waitFor(() -> video.isFocused());
		assertEquals(View.GONE, activity.findViewById(R.id.streamListPanel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.searchPanelMobile).getVisibility());
	}

	@Test
	public void searchWithoutMatchesShowsNoResults() throws Exception {
		boot();
		GridView results = search("zzz");
		// An adapter is set only once the search has answered, so a count of 0 here means no
		// matches rather than no search.
		TestServer.waitFor(() -> results.getAdapter() != null);
		assertEquals(0, results.getCount());
	}
}
