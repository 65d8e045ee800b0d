/*
 * Drives MainActivity's playback against a BackendServer set up by TestServer. Each test boots the
 * app, waits until the boot status reports series, opens a channel by its number and waits for the
 * Robolectric MediaPlayer to reach STARTED. The create listener always keeps the newest player in
 * media, so after the app replaces a player the field points at the replacement. The tests then
 * check the source URL, the on-screen texts, Back handling, recovery after an error, archive
 * playback with a seek, video scaling and track selection. The server is stopped after each test.
 */
package lorrevel.megaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megaplay.content.Language;
import lorrevel.megaplay.videoplayer.MediaTrack;
import lorrevel.megaplay.videoplayer.ScaleMode;
import lorrevel.megatv.R;
import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Set in play(), which every test calls, and stopped after each test.
	 */
	private BackendServer server;
	private MainActivity activity;
	/**
	 * The MediaPlayer the app created most recently, kept up to date by the create listener.
	 */
	private MediaPlayer media;

	@After
	public void stopServer() {
		server.stop();
	}

	/** Boots on the stand-in server and plays the channel of that number. */
	private LiveChannel play(int number) throws Exception {
		server = TestServer.start(RuntimeEnvironment.getApplication(), "demo");
		// Registered before the activity is built, so the very first player the app creates is
		// already captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The status ends with "series" once content loading is through, so the content store can
		// be queried for the channel.
		TestServer.waitFor(() -> text(R.id.txtBootStatus).endsWith("series"));
		LiveChannel channel = activity.getBackend().getContentStore().liveChannelByNumber(number);
		activity.openChannel(channel);
		// Returns only once the player created for the channel has started.
		waitForPlay();
		return channel;
	}

	private void waitForPlay() throws InterruptedException {
		// Through TestServer.waitFor's final assertion, the test fails if playback never starts.
		TestServer.waitFor(() -> shadowOf(media).getState() == ShadowMediaPlayer.State.STARTED);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		View view = activity.findViewById(id);
		// A view that is not in the layout counts as not shown instead of throwing.
		return view != null && view.isShown();
	}

	@Test
	public void channelPlaysWithNameNumberClockAndNextProgramme() throws Exception {
		LiveChannel channel = play(5);
		// The player's source is the server's URL with the live path appended; in the server's
		// data, channel number 5 maps to stream 201.
		assertEquals(server.url() + "live/201.m3u8", shadowOf(media).getSourceUri().toString());
		// media_next is filled in asynchronously, so the test waits for it before reading the
		// other texts.
		TestServer.waitFor(() -> text(R.id.media_next).length() > 0);
		assertEquals("Sports One", text(R.id.media_stream));
		assertEquals("5", text(R.id.channel_number));
		// Only the HH:MM pattern is checked, because the value follows the wall clock.
		assertTrue(text(R.id.time_clock).matches("\\d\\d:\\d\\d"));
		// the next programme is the one after the current one, also on a channel with archive
		List<EpgEntry> today = activity.getBackend().getEpg(channel, 0);
		long now = System.currentTimeMillis();
		// Scans today's entries for the one airing now. If no entry matches, the title checks are
		// skipped.
		for (int i = 0; i < today.size(); i++)
			if (today.get(i).getStartTime() <= now && now < today.get(i).getStopTime()) {
				assertEquals(today.get(i).getTitle(), text(R.id.media_title));
				assertEquals(today.get(i + 1).getTitle(), text(R.id.media_next));
			}
		// Back with the controls hidden stops
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Five seconds of looper time let the controls hide themselves. Back then reaches the
		// focused surface, and the player must end up in END with the stopped splash shown.
		assertTrue(!shown(R.id.video_controller));
		SurfaceView surface = activity.findViewById(R.id.videoSurface);
		surface.requestFocus();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
		assertTrue(shown(R.id.video_stopped_splash));
	}

	@Test
	public void errorRestartsTheChannel() throws Exception {
		play(1);
		SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.videoSurface)).getHolder();
		// surfaceCreated is delivered by hand to every callback registered on the fake holder, so
		// the app has a holder to attach the next player to.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) activity.findViewById(R.id.videoSurface)).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		// the controls have hidden themselves when the stream fails
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Kept so the test can show that a different player, not the failed one, is playing
		// afterwards.
		MediaPlayer failed = media;
		// The server-died error on the old player must lead the app to create and start a new
		// MediaPlayer for the same channel.
		shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		waitForPlay();
		assertNotSame(failed, media);
		// Afterwards, a reflective read of mSurfaceHolder checks that the new player was given the
		// same holder the callbacks received.
		assertEquals(server.url() + "live/101.m3u8", shadowOf(media).getSourceUri().toString());
		// the new player shows on the surface
		assertSame(holder, ReflectionHelpers.getField(media, "mSurfaceHolder"));
	}

	@Test
	public void catchUpEntryPlaysItsRange() throws Exception {
		LiveChannel channel = play(1);
		List<EpgEntry> yesterday = new ArrayList<>();
		// loadEpg is asynchronous. The callback copies the entries for day offset 1 once the cache
		// is filled, and waitFor below polls until they arrive.
		activity.getBackend().loadEpg(channel, new ResultCallback<EpgCache>() {
			@Override
			public void onResult(EpgCache cache) {
				yesterday.addAll(activity.getBackend().getEpg(channel, 1));
			}
		});
		TestServer.waitFor(() -> !yesterday.isEmpty());
		// The second entry of that day is played, so the server data must hold at least two.
		EpgEntry entry = yesterday.get(1);
		activity.playArchive(entry);
		// First waits for the source to switch to an archive URL, then for that new player to
		// start.
		TestServer.waitFor(() -> shadowOf(media).getSourceUri().toString().contains("archive"));
		waitForPlay();
		// Start and stop go into the query in whole seconds. For example, a startTime of 3600000
		// ms becomes start=3600.
		assertEquals(server.url() + "archive/101.m3u8?start=" + entry.getStartTime() / 1000 + "&stop=" + entry.getStopTime() / 1000,
				shadowOf(media).getSourceUri().toString());
		assertEquals(entry.getTitle(), text(R.id.media_title));
		assertEquals("News 24", text(R.id.media_stream));
		assertTrue(shown(R.id.barMediaSeek));
		// a drag on the bar while paused seeks to where it is
		activity.findViewById(R.id.btnVideoPlayPause).performClick();
		SeekBar bar = activity.findViewById(R.id.barMediaSeek);
		// fromUser true marks a user drag. Half the bar's max must map to half the duration, which
		// is 1800000 ms with the hour of media TestServer provides.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() / 2, true);
		// Runs the seek the listener posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(media.getDuration() / 2, media.getCurrentPosition());
	}

	@Test
	public void scaleModeChangesTheVideoLayout() throws Exception {
		play(1);
		SurfaceView surface = activity.findViewById(R.id.videoSurface);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// The app's size listener is read from the player by reflection and called directly with a
		// 1280x544 frame.
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(media, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(media, 1280, 544);
		// The LayoutParams are read once, so the later checks rely on setScaleMode changing this
		// same object.
		ViewGroup.LayoutParams layout = surface.getLayoutParams();
		// The default mode fits the width. A 1920-wide display gives 1920 x 1920*544/1280 = 816,
		// using integer division.
		assertEquals(width + "x" + width * 544 / 1280, layout.width + "x" + layout.height);
		activity.player.setScaleMode(ScaleMode.Expand);
		// Expand fills the height and lets the width overflow. A 1080-high display gives
		// 1080*1280/544 = 2541 (integer division) x 1080.
		assertEquals(height * 1280 / 544 + "x" + height, layout.width + "x" + layout.height);
		activity.player.setScaleMode(ScaleMode.Fullscreen);
		// Fullscreen takes the display's size and drops the aspect ratio.
		assertEquals(width + "x" + height, layout.width + "x" + layout.height);
	}

	/**
	 * The Config below puts ShadowTrackMediaPlayer on MediaPlayer for this test only, so players
	 * report five tracks and record selections.
	 */
	@Test
	@Config(shadows = ShadowTrackMediaPlayer.class)
	public void tracksAreListedAndOneIsSelected() throws Exception {
		play(1);
		// In the shadow's track list, indexes 1 and 4 are the first English audio track and the
		// English subtitles.
		ShadowTrackMediaPlayer tracks = Shadow.extract(media);
		// the preferred languages (English) are selected as the stream starts
		assertEquals("[1, 4]", tracks.selected.toString());
		List<String> audio = new ArrayList<>();
		for (MediaTrack track : activity.player.getAudioOptions())
			audio.add(track.getLanguage() + " " + track.getLabel());
		// the second English audio is the same as the first, and left out
		assertEquals("[ENG audio/mp4a-latm, SPA audio/mp4a-latm]", audio.toString());
		assertEquals(Language.NONE, activity.player.getTextOptions().get(1).getLanguage());
		// The controls are shown first so the audio button is on screen to be clicked.
		activity.player.showControls();
		activity.findViewById(R.id.btnAudioTrack).performClick();
		TestServer.waitFor(() -> shown(R.id.lstDialogList));
		ListView list = activity.findViewById(R.id.lstDialogList);
		// Two rows, matching the audio options after the duplicate English track is left out.
		assertEquals(2, list.getAdapter().getCount());
		// Picking row 1 (Spanish) must call selectTrack with index 2, the Spanish track, as the
		// third recorded selection.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		TestServer.waitFor(() -> tracks.selected.size() == 3);
		assertEquals(2, (int) tracks.selected.get(2));
	}
}
