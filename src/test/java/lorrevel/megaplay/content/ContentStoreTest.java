/*
 * Tests ContentStore on Robolectric's real SQLite after a Backend has loaded the "demo" catalogue
 * from a BackendServer. Before each test, the server is started, the backend is activated, the
 * live categories are parsed from the server's JSON and stored, and then streams and VOD are
 * loaded. Every test therefore sees the same channels 101 to 103, 201 and 901 and the same movies
 * and series. The tests cover channel order, the favourite, all and parental categories, search,
 * next and previous channel, EPG storage and XMLTV import, VOD search, progress and episode order.
 * The XMLTV files written by xmltvFile live in a TemporaryFolder.
 */
package lorrevel.megaplay.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lorrevel.megaplay.Backend;
import lorrevel.megaplay.CategoryRepository;
import lorrevel.megaplay.EpgRepository;
import lorrevel.megaplay.TestServer;
import lorrevel.megaplay.content.ContentStore.SortOrder;
import stubs.BackendServer;

/**
 * The content store on the real SQLite, filled as the boot fills it from the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentStoreTest {
    /**
     * A long, so products such as i * HOUR and 24 * HOUR are computed in long.
     */
    private static final long HOUR = 3600 * 1000L;
    private BackendServer server;
    private Backend backend;
    private ContentStore store;
    /**
     * Holds the XMLTV files of a test; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void fill() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context, "demo");
        backend = new Backend(context);
        backend.activate();
        CategoryRepository live = new CategoryRepository(backend, ContentStore.SourceType.LIVE);
        live.setCategories(live.parseCategories(new JSONArray(backend.getLiveCategoriesJson())), true);
        backend.loadStreams();
        backend.loadVod();
        store = backend.getContentStore();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Takes any list of Channel subtypes; vodSearchNewestAndFavourites passes Movie items to it
     * too.
     */
    private static List<String> ids(List<? extends Channel> items) {
        List<String> ids = new ArrayList<>();
        for (Channel item : items)
            ids.add(item.getId());
        return ids;
    }

    @Test
    public void channelsOfACategoryInEachOrder() {
        assertEquals(Arrays.asList("101", "102", "103"), ids(store.loadChannels("10", SortOrder.ByNum)));
        // By name, 103 comes first, so its name sorts before those of 101 and 102.
        assertEquals(Arrays.asList("103", "101", "102"), ids(store.loadChannels("10", SortOrder.ByName)));
        // Marking 102 as watched moves it to the head of the ByWatched order.
        store.markWatched(store.liveChannelById("102"));
        assertEquals("102", store.loadChannels("10", SortOrder.ByWatched).get(0).getId());
        List<LiveChannel> events = store.loadChannels("30", SortOrder.ByNum);
        // The items of category 30 come back as ArchiveChannel, a subtype of LiveChannel.
        assertTrue(events.get(0) instanceof ArchiveChannel);
    }

    @Test
    public void favouritesAndAllLeaveTheAdultCategoryOut() {
        List<LiveChannel> favorites = store.loadChannels(ContentStore.FAVORITES_CATEGORY, SortOrder.ByNum);
        assertEquals(Arrays.asList("102"), ids(favorites));
        // An item loaded through favourites carries FAVORITES_CATEGORY as its category id, not its
        // own category.
        assertEquals(ContentStore.FAVORITES_CATEGORY, favorites.get(0).getCategoryId());
        // All leaves out 901, which is reached only through the parental category.
        assertEquals(Arrays.asList("101", "102", "103", "201"), ids(store.loadChannels(ContentStore.ALL_CATEGORY, SortOrder.ByNum)));
        assertEquals(Arrays.asList("901"), ids(store.loadChannels(Categories.PARENTAL_ID, SortOrder.ByNum)));
    }

    @Test
    public void channelSearch() {
        assertEquals(Arrays.asList("101"), ids(store.searchChannels("news")));
        // No match gives an empty list, not null.
        assertTrue(store.searchChannels("opera").isEmpty());
    }

    @Test
    public void nextAndPreviousChannelWrapAndGoByNumber() {
        LiveChannel last = store.liveChannelById("103");
        // Within category 10 by number, next after the last channel, 103, wraps to 101, and
        // previous before the first wraps to 103.
        assertEquals("101", store.nextChannel(last, "10", SortOrder.ByNum).getId());
        assertEquals("103", store.previousChannel(store.liveChannelById("101"), "10", SortOrder.ByNum).getId());
        // nextLiveChannel goes by number over all channels: 103 is followed by 201, and 901, the
        // highest, wraps to 101.
        assertEquals("201", store.nextLiveChannel(last).getId());
        assertEquals("101", store.nextLiveChannel(store.liveChannelById("901")).getId());
    }

    @Test
    public void epgStoredReadAndListedPerDay() {
        long now = System.currentTimeMillis();
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.add(java.util.Calendar.DAY_OF_YEAR, -1);
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        List<EpgEntry> entries = new ArrayList<>();
        // Three one-hour programmes are stored out of order: one starting 59 minutes from now, one
        // at noon yesterday and one that began a minute ago.
        for (long start : new long[] { now + HOUR - 60000, noon.getTimeInMillis(), now - 60000 }) {
            EpgEntry entry = new EpgEntry();
            entry.setStartTime(start);
            entry.setStopTime(start + HOUR);
            entry.setTitle("at " + start);
            entries.add(entry);
        }
        store.storeEpgEntries(null, "101", entries);
        LiveChannel channel = store.liveChannelById("101");
        // Entries come back by start time: yesterday's noon programme, then the current one at
        // index 1, then the next one.
        assertEquals(now - 60000, store.epgEntries(channel).get(1).getStartTime());
        EpgRepository epg = new EpgRepository(backend);
        // Day 1 is taken as yesterday, whose first programme is the noon one.
        assertEquals("at " + noon.getTimeInMillis(), epg.getProgramsForDay(channel, 1).get(0).getTitle());
        // The first programme of day 0 is the one that began a minute ago and runs for another 59
        // minutes, so it is current.
        assertTrue(epg.getProgramsForDay(channel, 0).get(0).isCurrent());
    }

    @Test
    public void xmltvImportKeepsTheNext24Hours() throws Exception {
        long now = System.currentTimeMillis();
        LiveChannel channel = store.liveChannelById("101");
        store.importEpg(server.url() + "epg.xml");
        List<EpgEntry> plain = store.epgEntries(channel);
        assertFalse(plain.isEmpty());
        for (EpgEntry entry : plain)
            assertTrue(entry.getStopTime() >= now - 60000 && entry.getStartTime() <= now + 24 * HOUR);
        store.importGzippedEpg(server.url() + "epg.xml.gz");
        // Importing the gzipped copy of the same guide leaves the count as it was, so a new import
        // replaces the channel's entries rather than adding to them.
        assertEquals(plain.size(), store.epgEntries(channel).size());
    }

    /** An XMLTV file of our own, with programmes of channel 101 from now on, as a file URL. */
    private String xmltvFile(String... titles) throws Exception {
        // XMLTV timestamps: date and time digits followed by the zone offset; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        long now = System.currentTimeMillis();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        // Programme i runs on channel 101 from now + i hours to now + (i + 1) hours. Titles go in
        // as given, so callers escape the XML themselves.
        for (int i = 0; i < titles.length; i++)
            xml.append("<programme start=\"").append(format.format(new Date(now + i * HOUR))).append("\" stop=\"")
                    .append(format.format(new Date(now + (i + 1) * HOUR))).append("\" channel=\"101\"><title>")
                    .append(titles[i]).append("</title><desc>Cat and mouse.</desc></programme>\n");
        File file = folder.newFile();
        Files.write(file.toPath(), xml.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
        // Returned as a file: URI, which importEpg takes the same way as the server URL.
        return file.toURI().toString();
    }

    private List<String> titles(LiveChannel channel) {
        List<String> titles = new ArrayList<>();
        for (EpgEntry entry : store.epgEntries(channel))
            titles.add(entry.getTitle());
        return titles;
    }

    @Test
    public void xmltvTitleWithAnEntityComesBackWhole() throws Exception {
        store.importEpg(xmltvFile("Tom &amp; Jerry", "News"));
        // The &amp; entity is decoded once, giving Tom & Jerry.
        assertEquals(Arrays.asList("Tom & Jerry", "News"), titles(store.liveChannelById("101")));
    }

    @Test
    public void xmltvProgrammeWithoutItsStopIsLeftOut() throws Exception {
        File file = new File(URI.create(xmltvFile("Cartoons", "News")));
        // Removes the stop attribute of the first programme only, so Cartoons is dropped and News
        // is kept.
        Files.write(file.toPath(), Files.readString(file.toPath()).replaceFirst(" stop=\"[^\"]*\"", "").getBytes(StandardCharsets.UTF_8));
        store.importEpg(file.toURI().toString());
        assertEquals(Arrays.asList("News"), titles(store.liveChannelById("101")));
    }

    @Test
    public void failedXmltvImportLeavesTheEarlierGuide() throws Exception {
        LiveChannel channel = store.liveChannelById("101");
        String good = xmltvFile("Cartoons", "News");
        store.importEpg(good);
        // This title closes the tv element early and leaves the file malformed. The import must
        // return without throwing and keep the guide of the good file.
        store.importEpg(xmltvFile("Cartoons</tv>"));
        assertEquals(Arrays.asList("Cartoons", "News"), titles(channel));
        try {
            // Plain XML read as gzip must throw IOException and still leave the earlier guide in
            // place.
            store.importGzippedEpg(good);
            fail();
        } catch (IOException e) {
            assertEquals(Arrays.asList("Cartoons", "News"), titles(channel));
        }
    }

    @Test
    public void vodSearchNewestAndFavourites() {
        // The accentless query "ultima" finds La Última Cena.
        assertEquals("La Última Cena", store.searchVodMovies("ultima", null, SortOrder.ByName).get(0).getName());
        // Star Voyage is expected first among the newest movies over all sources.
        assertEquals("Star Voyage", store.newestMovies(ContentStore.ALL_SOURCES).get(0).getName());
        List<Movie> favorites = store.favoriteVodMovies(ContentStore.ALL_SOURCES, SortOrder.ByName);
        // Only the movie with id 1 is a favourite in the demo data.
        assertEquals(Arrays.asList("1"), ids(favorites));
    }

    @Test
    public void progressSavedAndRead() {
        Movie movie = store.searchVodMovies("ocean", null, SortOrder.ByName).get(0);
        WatchProgress progress = new WatchProgress();
        progress.setId(movie.getId());
        progress.setSource(movie.getSource());
        progress.setProgress(60000);
        progress.setDuration(5400000);
        progress.setWatched(System.currentTimeMillis());
        // This is 60 seconds into a 90-minute (5400000 ms) movie; reading it back must give the
        // same 60000.
        store.saveProgress(progress);
        assertEquals(60000, store.findProgress(movie).getProgress());
        progress.setDuration(0);
        // Saving the same record with a duration of 0 makes findProgress return null.
        store.saveProgress(progress);
        assertNull(store.findProgress(movie));
    }

    @Test
    public void nextAndPreviousEpisodeAcrossSeasons() throws Exception {
        VodSeries series = (VodSeries) store.searchVodMovies("harbour", null, SortOrder.ByName).get(0);
        // fetchSeriesDetails fills in the series' seasons and episodes before they are read.
        store.fetchSeriesDetails(series);
        Season first = series.getSeasons().get(0);
        Season second = series.getSeasons().get(1);
        assertEquals("Temporada 1", first.getName());
        Episode lowTide = first.getEpisodes().get(1);
        // Episode 1 is the last of season 1, so its next is the first episode of season 2, and
        // that episode's previous leads back.
        assertEquals(second.getEpisodes().get(0), store.nextEpisode(lowTide));
        assertEquals(lowTide, store.previousEpisode(second.getEpisodes().get(0)));
        // Past the last episode of the last season there is no next episode, so the result is
        // null.
        assertNull(store.nextEpisode(second.getEpisodes().get(0)));
    }
}
