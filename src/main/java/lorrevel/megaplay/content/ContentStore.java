/*
 * Keeps live channels, their categories, VOD movies and series, watch progress, EPG programmes and
 * config values in a local SQLite database reached through ContentDatabaseHelper, and turns query
 * rows back into channel, movie, episode and category objects. Most replace methods and both EPG
 * imports delete a table's rows and refill it inside one transaction while holding the
 * databaseHelper monitor, so a failure rolls back to the old rows. The methods that only read take
 * the readable database without locking. The static eventCategoryIds set, filled by
 * replaceCategories, decides which rows become ArchiveChannel objects and which streams an update
 * pass of replaceStreams replaces, so categories must be stored before streams. VOD detail JSON
 * from the backend is parsed into movies and series, series JSON is kept in detailCache, and the
 * navigation methods step through channel lists, channel numbers and season episodes.
 */
package lorrevel.megaplay.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import lorrevel.corelib.MiscUtils;
import lorrevel.corelib.JsonCallback;
import lorrevel.corelib.Utils;
import lorrevel.corelib.cache.ObjectCache;
import lorrevel.megaplay.Backend;
import lorrevel.megaplay.NativeInterface;
import lorrevel.megaplay.PlayerUtils;
import lorrevel.megaplay.VideoFormat;
import lorrevel.megaplay.snippets.ParentalControl;
import lorrevel.megatv.R;

/**
 * Writers lock on the databaseHelper object rather than on this instance, so two ContentStore
 * instances built on separate helpers do not exclude each other; only replaceStreams also locks
 * the instance itself.
 */
public class ContentStore {

    private static final String TAG = "ContentStore";
    public static final String CATEGORIES_UPDATE_TIME_KEY = "categoriesUpdateTime";
    public static final String EPG_UPDATE_TIME_KEY = "epgUpdateTime";
    public static final String DATA_VERSION_PREFIX = "dataVersion.";
    public static final String DATA_VERSION_SAVED_PREFIX = "dataVersionSaved.";
    public static final String DATA_VERSION_UPDATE_PREFIX = "dataVersionUpdate.";
    public static final String DATA_VERSION_UPDATE_ALL_KEY = "dataVersionUpdateAll";
    /**
     * Pseudo-category ids that have no row in the category table: loadChannels turns them into
     * queries over every live channel, and filterNonEmptyCategories always keeps them even with no
     * stream rows.
     */
    public static final String FAVORITES_CATEGORY = "xtv.favorites";
    public static final String ALL_CATEGORY = "xtv.all";

    /**
     * Ids of VOD pseudo-categories; only MOVIES_CATEGORY and SERIES_CATEGORY change a query, by
     * narrowing the source list in sourceListFor.
     */
    public static final String RECENTS_CATEGORY = "xtv.vod.recents";
    public static final String RECENTLY_ADDED_CATEGORY = "xtv.vod.recently_added";
    public static final String SERIES_CATEGORY = "xtv.vod.series";
    public static final String MOVIES_CATEGORY = "xtv.vod.movies";
    /**
     * Channels whose category id equals this value are dropped by withoutAdults from the "all" and
     * favorites lists, but still show when their own category is opened by id.
     */
    public static String adultCategoryId = Categories.PARENTAL_ID;
    /**
     * Stays null until assigned elsewhere, in which case adultCategory returns a category whose id
     * is null.
     */
    public static String adultVodCategoryId;
    /**
     * Bound as the limit parameter of newestMovies; RELEASED_MOVIES_LIMIT does the same for
     * releasedThisYear and seriesAiredThisYear.
     */
    private static final int RECENT_MOVIES_LIMIT = 200;
    private static final int RELEASED_MOVIES_LIMIT = 120;

    /**
     * Static, so shared by every instance and every source type; replaceCategories clears and
     * refills it, queryChannels reads it to pick ArchiveChannel, and replaceStreams in update mode
     * deletes only streams in these categories.
     */
    public static Set<String> eventCategoryIds = new HashSet<>();
    /**
     * Set just before each stream insert, so after an insert throws it still names the stream id
     * and category of the row that failed.
     */
    public static String lastInsertInfo = "";
    private final Backend backend;
    private final Context context;
    private final ContentDatabaseHelper databaseHelper;

    public static final String SERIES_TYPE = "series";
    public static final String EPISODE_TYPE = "episode";

    /**
     * Joined by MiscUtils.join with a ", " separator and a single quote into the text of an SQL
     * "in (...)" list, so these values are written into the SQL rather than bound as parameters.
     */
    public static final String MOVIE_SOURCES[] = new String[] { "movies_hd", "movies_uhd"};
    public static final String SERIES_SOURCES[] = new String[] { "series" };
    public static final String ALL_SOURCES[] = new String[] { "movies_hd", "movies_uhd", "series" };
    /**
     * Keyed by series id and holding the raw detail JSON, so fetchSeriesDetails can rebuild
     * seasons and episodes without another backend call; built with a size of 7 and LRU eviction.
     */
    private final ObjectCache<JSONObject> detailCache = new ObjectCache<>(7, ObjectCache.EvictionPolicy.LRU);
    /**
     * Null means nothing is hidden; queryChannels drops channels it hides, and loadChannels drops
     * favorite ids it hides.
     */
    private ParentalControl channelFilter;

    /**
     * key() gives the lower-case enum name, for example LIVE gives "live", which is what
     * category.type and stream.source store.
     */
    public enum SourceType {
        LIVE, SAVED, LOCAL, VOD;

        public String key() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * sortVodItems honours ByDate, ByWatched, ByReleaseLatest and ByReleaseOldest; loadChannels
     * honours ByNum, ByDate and ByWatched; any other value falls through to ordering by name.
     */
    public enum SortOrder { ByNum, ByName, ByDate, ByWatched, ByReleaseLatest, ByReleaseOldest }

    /**
     * key() gives "movies" or "series", stored in vod_movie.type by replaceVodMovies and matched
     * in categoriesByType and updateCategoryIcons.
     */
    public enum VodType {
        Movies, Series;

        public String key() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * channelFilter starts null here, so no channel is hidden until setChannelFilter is called.
     */
    public ContentStore(Context context, Backend backend) {
        this.backend = backend;
        this.context = context;
        this.databaseHelper = new ContentDatabaseHelper(context);
    }

    /**
     * Every query passed in must select id, num, name, icon, locked, archived, category id,
     * watched, added and resource, in that order. Column 6 must be the category id, because it decides which
     * channel class is created.
     */
    private List<LiveChannel> queryChannels(String sql, String[] params) {
        // Column positions are read by index, so changing the select order in any caller breaks
        // the mapping below without an error.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<LiveChannel> channels = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
            // The class is picked from column 6 alone; when eventCategoryIds is empty, as before
            // replaceCategories runs, every row becomes a plain LiveChannel.
            LiveChannel channel = isEventCategory(cursor.getString(6)) ? new ArchiveChannel() : new LiveChannel();
            channel.setId(cursor.getString(0));
            channel.setNumber(cursor.getString(1));
            channel.setName(cursor.getString(2));
            channel.setIconUrl(cursor.getString(3));
            channel.setLocked(cursor.getInt(4) != 0);
            // Column 5 is the stream's archived value, which replaceStreams writes from
            // getArchiveDays.
            channel.setArchiveDays(cursor.getInt(5));
            channel.setCategoryId(cursor.getString(6));
            channel.setWatched(cursor.getLong(7));
            // Column 8 holds the stream's added value; only an ArchiveChannel keeps it, as its
            // start time.
            if (channel instanceof ArchiveChannel) {
                ((ArchiveChannel) channel).setStartTime(cursor.getLong(8));
            }
            channel.setStreamUrl(cursor.getString(9));
            Log.d("ARCHIVE", "channel id " + channel.getId() + " n:" + channel.getNumber() + " " + channel.getName() + " archive:" + channel.getArchiveDays());
            // The filter runs on each built channel, so a hidden channel is absent from every list
            // and every single lookup built on this method.
            if (channelFilter == null || !channelFilter.isChannelHidden(channel)) {
                channels.add(channel);
            }
        }
        cursor.close();
        return channels;
    }

    private LiveChannel queryChannel(String sql, String[] params) {
        // Returns null when no row or more than one row matches, for example two live channels
        // sharing the same number, or when the only match is hidden by the filter.
        List<LiveChannel> results = queryChannels(sql, params);
        if (results.size() == 1) {
            LiveChannel channel = results.get(0);
            // A channel the backend lists as favorite is reported under FAVORITES_CATEGORY, the
            // same id loadChannels gives it in the favorites list.
            if (backend.isFavorite(channel)) {
                channel.setCategoryId(ContentStore.FAVORITES_CATEGORY);
            }
            return channel;
        }
        return null;
    }

    /**
     * Every query passed in must select the ten columns in the order readVodItem reads them: id,
     * source, name, icon, added, uhd, released, watched, airedFirst, airedLast.
     */
    private List<Movie> queryVodItems(String sql, String[] params) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<Movie> results = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
            results.add(readVodItem(cursor));
        }
        cursor.close();
        return results;
    }

    private Movie readVodItem(Cursor cursor) {
        // Every caller selects v.source in column 1, so an item is built as a VodSeries when its
        // source is "series", the value of VodType.Series.key() and of SERIES_SOURCES.
        String type = cursor.getString(1);
        boolean isSeries = type.equals(VodType.Series.key());
        Movie media = isSeries ? new VodSeries() : new Movie();
        media.setId(cursor.getString(0)); // id
        media.setSource(type); // type
        media.setName(cursor.getString(2)); // name
        media.setIconUrl(cursor.getString(3)); // icon
        media.setAdded(cursor.getLong(4)); // date added
        // replaceVodMovies stores uhd as "1" or "0", so only 1 marks an item as 4K.
        media.set4K(cursor.getInt(5) == 1); // uhd
        media.setReleaseDate(cursor.getString(6)); // release date
        media.setWatched(cursor.getLong(7));   // watched

        // airedFirst and airedLast are read only for series; for a movie columns 8 and 9 are
        // ignored.
        if (isSeries) {
            VodSeries series = (VodSeries) media;
            series.setAiredFirst(cursor.getInt(8));
            series.setAiredLast(cursor.getInt(9));
        }

        return media;
    }

    public void replaceCategories(SourceType source, List<Category> categories) {
        // The set is cleared for any source type, so storing SAVED categories after LIVE ones
        // leaves only the SAVED event ids; it follows the given list even when the database write
        // below fails.
        eventCategoryIds.clear();
        synchronized (databaseHelper) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            String key = source.key();
            try {
                // Only rows of this source type are deleted, so categories stored for other source
                // types stay.
                db.execSQL("delete from category where type = ?", new Object[]{key});
                int position = 0;
                for (Category category : categories) {
                    // position records the list order from 0 upward, and isEvent is stored as 1 or
                    // 0.
                    db.execSQL("insert into category (id, name, type, icon, isEvent, position) values (?, ?, ?, ?, ?, ?)",
                            new Object[]{category.getId(), category.getName(), key, category.imageUrl(), category.isEvent() ? 1 : 0, position++});
                    if (category.isEvent()) {
                        eventCategoryIds.add(category.getId());
                    }
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the "{sources}" placeholder with the joined, quoted source names, for example
     * turning "v.source in ({sources})" into an in-list built from SERIES_SOURCES.
     */
    private String fillSources(String sql, String[] sources) {
        return sql.replace("{sources}", MiscUtils.join(sources, ", ", "'"));
    }

    /**
     * A null category or any id other than MOVIES_CATEGORY or SERIES_CATEGORY keeps allSources;
     * MOVIES_CATEGORY gives MOVIE_SOURCES and SERIES_CATEGORY gives SERIES_SOURCES.
     */
    private String sourceListFor(VodCategory category, String[] allSources) {
        String[] sources = allSources;
        if (category != null) {
            String categoryId = category.getId();
            if (MOVIES_CATEGORY.equals(categoryId)) {
                sources = MOVIE_SOURCES;
            } else if (SERIES_CATEGORY.equals(categoryId)) {
                sources = SERIES_SOURCES;
            }
        }
        return MiscUtils.join(sources, ", ", "'");
    }

    /**
     * With update false, every stream of this source is replaced; with update true, only streams
     * in event categories are deleted before the given channels are inserted. Exceptions are not
     * caught: the transaction rolls back and the exception reaches the caller. Returns the number
     * of rows inserted.
     */
    public synchronized int replaceStreams(SourceType source, boolean update, List<LiveChannel> channels) throws Exception {
        int count = 0;
        // An update with no known event categories returns 0 before touching the database, which
        // also keeps eventCategoryIdList from being called with a count of 0.
        if (update && eventCategoryIds.size() == 0) {
            return 0;
        }
        synchronized (databaseHelper) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            String key = source.key();
            try {
                if (update) {
                    List<Object> deleteArgs = new ArrayList<>();
                    deleteArgs.add(key);
                    deleteArgs.addAll(eventCategoryIds);
                    // The first argument is the source key, so one placeholder fewer is built; for
                    // example the key plus three event ids gives "categoryId in (?, ?, ?)".
                    db.execSQL("delete from stream where source = ? and categoryId in " + eventCategoryIdList(deleteArgs.size() - 1),
                            deleteArgs.toArray());
                } else {
                    db.execSQL("delete from stream where source = ?", new Object[]{key});
                }

                if (channels.size() != 0) {
                    SQLiteStatement sql = db.compileStatement("insert into stream (id, num, name, icon, resource, locked, categoryId, source, added, archived) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    for (LiveChannel channel : channels) {
                        String icon = channel.getIconUrl();
                        String category = channel.getCategoryId();
                        // A channel without a category id is skipped and not counted.
                        if (category == null) continue;
                        String url = channel.getStreamUrl();
                        // Every value is bound as text: locked becomes "1" or "0", and added and
                        // archive days become decimal strings.
                        sql.bindAllArgsAsStrings(new String[]{
                                channel.getId(), channel.getNumber(), channel.getName(),
                                icon, url, channel.isLocked() ? "1" : "0",
                                category, key, String.valueOf(channel.getAdded()), String.valueOf(channel.getArchiveDays())});
                        lastInsertInfo = "streamId:" + channel.getId() + ", categoryId:" + channel.getCategoryId();
                        sql.executeInsert();
                        count++;
                    }
                    sql.close();
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return count;
    }

    /**
     * Checks the shared static set, so the answer follows the last replaceCategories call; a null
     * id gives false because HashSet accepts a null lookup.
     */
    public static boolean isEventCategory(String id) {
        return eventCategoryIds.contains(id);
    }

    private String eventCategoryIdList() {
        return eventCategoryIdList(eventCategoryIds.size());
    }

    /**
     * Returns null for a count of 0; for 3 the loop builds "?, ?, ?" and the result is "(?, ?,
     * ?)".
     */
    private String eventCategoryIdList(int count) {
        if (count == 0) return null;
        StringBuffer sb = new StringBuffer();
         for (int i = 0; i < count; i++) {
             if (sb.length() != 0) {
                 sb.append(", ");
             }
             sb.append("?");
         }
        return String.format("(%s)", sb.toString());
    }

    /**
     * Keeps the input order and returns a new list holding only categories that have at least one
     * stream of any source, plus the all and favorites pseudo-categories.
     */
    public List<Category> filterNonEmptyCategories(List<Category> list) {
        Set<String> ids = new HashSet<>();
        ids.add(ALL_CATEGORY);
        ids.add(FAVORITES_CATEGORY);

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select distinct s.categoryId from stream s", null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();

        List<Category> results = new ArrayList<>();
        for (Category category : list) {
            if (ids.contains(category.getId())) {
                results.add(category);
            }
        }
        return results;
    }

    /**
     * Category ids are the list positions from 0, so the integers given to replaceVodMovies in mc
     * must be these positions for the joins on vod_category_id to match. On failure the exception
     * is printed and the old rows stay.
     */
    public void replaceVodCategories(List<String> categories) {
        synchronized (databaseHelper) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("delete from vod_category");
                int position = 0;
                for (String category : categories) {
                    db.execSQL("insert into vod_category (id, name) values (?, ?)", new Object[]{position++, category});
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * mc runs parallel to movies: mc.get(i) lists the category ids of movies.get(i), so both lists
     * must have the same length. A movie skipped for a null name or cover also skips its categories.
     * On failure both tables keep their old rows.
     */
    public void replaceVodMovies(List<Movie> movies, List<List<Integer>> mc) {
        synchronized (databaseHelper) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Both tables are emptied in the same transaction that refills them, so a rollback
                // restores movies and their category links together.
                db.execSQL("delete from vod_movie");
                db.execSQL("delete from vod_movie_category");

                if (movies.size() > 0) {
                    SQLiteStatement sql = db.compileStatement("insert into vod_movie (id, name, name_normal, name_original, icon, source, type, uhd, added, released) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    SQLiteStatement sqlc = db.compileStatement("insert into vod_movie_category (vod_movie_id, vod_category_id, vod_movie_source) values (?, ?, ?)");
                    SQLiteStatement updateSeries = db.compileStatement("update vod_movie set airedFirst = ?, airedLast = ? where id = ?");
                    for (int i = 0; i < movies.size(); i++) {
                        Movie movie = movies.get(i);
                        if (movie.getName() == null || movie.getCoverUrl() == null) continue;
                        VodType type = (movie instanceof VodSeries) ? VodType.Series : VodType.Movies;
                        // name_normal and name_original hold accent-stripped copies that
                        // searchVodMovies matches against; released stores Utils.parseInt of the
                        // release date as decimal text.
                        sql.bindAllArgsAsStrings(new String[]{movie.getId(), movie.getName(), PlayerUtils.removeAccents(movie.getName()), PlayerUtils.removeAccents(movie.getOriginalName()),
                                movie.getCoverUrl(), movie.getSource(), type.key(), movie.is4K() ? "1" : "0", String.valueOf(movie.getAdded()), String.valueOf(Utils.parseInt(movie.getReleaseDate()))});
                        sql.executeInsert();

                        // airedFirst and airedLast are not in the insert, so series get them
                        // through a second statement that matches on id alone.
                        if (movie instanceof VodSeries) {
                            VodSeries series = (VodSeries) movie;
                            updateSeries.bindAllArgsAsStrings(new String[]{String.valueOf(series.getAiredFirst()), String.valueOf(series.getAiredLast()), series.getId()});
                            updateSeries.executeUpdateDelete();
                        }

                        for (Integer category : mc.get(i)) {
                            // Each link row also stores the movie's source, because the queries
                            // join vod_movie to vod_movie_category on both id and source.
                            sqlc.bindAllArgsAsStrings(new String[]{movie.getId(), String.valueOf(category), movie.getSource()});
                            sqlc.executeInsert();
                        }
                    }
                    sql.close();
                    sqlc.close();
                    updateSeries.close();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void replaceProgress(List<WatchProgress> progressList) {
        // Runs without a transaction or the databaseHelper lock, so the delete and each insert
        // commit on their own.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from vod_progress");
        for (WatchProgress progress : progressList) {
            insertProgress(db, progress);
        }
    }

    public void saveProgress(WatchProgress progress) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // A duration of 0 removes the progress row for this id and source instead of saving it.
        if (progress.getDuration() == 0) {
            db.execSQL("delete from vod_progress where id = ? and source = ?", new Object[] { progress.getId(), progress.getSource() });
        } else {
            // Update-or-insert keyed by id and source; the update leaves seriesId and seasonId
            // with the values from the first insert.
            Cursor cc = db.rawQuery("select 1 from vod_progress where id = ? and source = ?", new String[]{progress.getId(), progress.getSource()});
            boolean exists = cc.moveToFirst();
            cc.close();
            if (exists) {
                db.execSQL("update vod_progress set progress = ?, duration = ?, watched = ? where id = ? and source = ?"
                        , new Object[]{progress.getProgress(), progress.getDuration(), progress.getWatched(), progress.getId(), progress.getSource()});
            } else {
                insertProgress(db, progress);
            }
        }
    }

    private void insertProgress(SQLiteDatabase db, WatchProgress progress) {
        // seriesId and seasonId are stored so seasonProgress can collect all episode rows of one
        // season.
        db.execSQL("insert into vod_progress (id, source, progress, duration, watched, seriesId, seasonId) values (?, ?, ?, ?, ?, ?, ?)"
                , new Object[] {
                        progress.getId(), progress.getSource()
                        , progress.getProgress(), progress.getDuration(), progress.getWatched()
                        , progress.getSeriesId(), progress.getSeasonId()
                });
    }

    public Movie loadMovie(Movie vod) {
        // Returns a new object read from vod_movie, not the one passed in, or null when no row has
        // this id and source; watched is 0 when there is no progress row.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cc = db.rawQuery("select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) where v.id = ? and v.source = ?", new String[]{vod.getId(), vod.getSource()});

        Movie result = cc.moveToNext() ? readVodItem(cc) : null;
        cc.close();
        return result;
    }

    public WatchProgress findProgress(Movie movie) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cc = db.rawQuery("select progress, duration, watched, seriesId, seasonId from vod_progress where id = ? and source = ?", new String[] { movie.getId(), movie.getSource() });
        WatchProgress progress = null;
        // If several progress rows share the id and source, the last one read is returned; null
        // when there are none.
        while (cc.moveToNext()) {
            progress = new WatchProgress();
            progress.setId(movie.getId());
            progress.setSource(movie.getSource());
            progress.setProgress(cc.getLong(0));
            progress.setDuration(cc.getLong(1));
            progress.setWatched(cc.getLong(2));
            progress.setSeriesId(cc.getString(3));
            progress.setSeasonId(cc.getString(4));
        }
        cc.close();
        return progress;
    }

    private WatchProgress readProgress(Cursor cc) {
        // Column order matches the select in listProgress and seasonProgress: id, source,
        // progress, duration, watched, seriesId, seasonId.
        WatchProgress progress = new WatchProgress();
        progress.setId(cc.getString(0));
        progress.setSource(cc.getString(1));
        progress.setProgress(cc.getLong(2));
        progress.setDuration(cc.getLong(3));
        progress.setWatched(cc.getLong(4));
        progress.setSeriesId(cc.getString(5));
        progress.setSeasonId(cc.getString(6));

        return progress;
    }

    /**
     * Entries not found in vod_movie are dropped. An entry whose name equals that of an item
     * already kept is skipped, so the first occurrence in array order wins. A bad entry is printed
     * and skipped without stopping the rest.
     */
    public List<Movie> parseRecentList(JSONArray array) {
        List<Movie> results = new ArrayList<>();
        for (int i=0; i < array.length(); i++) {
            try {
                JSONObject o = array.getJSONObject(i);
                // optString gives an empty string for a missing key, so the null check passes and
                // the lookup with an empty id or source finds no row, dropping the entry.
                String id = o.optString("id");
                String source = o.optString("source");
                if (id != null && source != null) {
                    Movie m = findVodMovie(id, source);
                    if (m != null) {
                        // findVodMovie selects 0 as watched, so the watched time comes only from
                        // the JSON entry, and is 0 when it has none.
                        m.setWatched(o.optLong("watched"));
                        boolean added = false;
                        for (Movie n : results) {
                            added = n.getName().equals(m.getName());
                            if (added) {
                                break;
                            }
                        }
                        if (!added) {
                            results.add(m);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;

    }
    /**
     * Selects a constant 0 as watched instead of joining vod_progress; returns the first row or
     * null.
     */
    private Movie findVodMovie(String id, String source) {
        List<Movie> list = queryVodItems("select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, 0, v.airedFirst, v.airedLast from vod_movie v " +
                "where v.id = ? and v.source = ?", new String[]{id, source});

        return list.size() == 0 ? null : list.get(0);
    }

    public void markWatched(LiveChannel channel) {
        // The current time in milliseconds goes into the channel object and into every stream row
        // with this id, whatever its source.
        channel.setWatched(System.currentTimeMillis());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("update stream set watched = ? where id = ?", new Object[] { channel.getWatched(), channel.getId() });
    }

    /**
     * Sorts the given list in place and returns that same list. Two series compare by the values
     * replaceVodMovies stores as airedLast (getAiredLast()) for ByReleaseLatest, and as airedFirst (getAiredFirst())
     * otherwise. Any other pair compares Utils.parseInt of getReleaseDate(). Ties fall back to the added values, and
     * finally to the names.
     */
    public List<Movie> sortVodItems(List<Movie> items, final SortOrder sortOrder) {
        // The comparator is rebuilt on each call and captures sortOrder; for two series under
        // ByReleaseLatest with airedLast values 20 and 18, the one with 20 sorts first.
        Collections.sort(items, new Comparator<Movie>() {
            @Override
            public int compare(Movie lm, Movie rm) {
                int lrelease = Utils.parseInt(lm.getReleaseDate());
                int rrelease = Utils.parseInt(rm.getReleaseDate());

                if (lm instanceof VodSeries && rm instanceof VodSeries) {
                    VodSeries ls = (VodSeries) lm;
                    VodSeries rs = (VodSeries) rm;
                    if (sortOrder == SortOrder.ByReleaseLatest) {
                        lrelease = ls.getAiredLast();
                        rrelease = rs.getAiredLast();
                    } else {
                        lrelease = ls.getAiredFirst();
                        rrelease = rs.getAiredFirst();
                    }
                   }

                // Arguments are passed right before left, reversing the order given by
                // Utils.compare, so ByDate puts items with the larger added value first.
                if (sortOrder == SortOrder.ByDate) {
                    int d = Utils.compare(rm.getAdded(), lm.getAdded());
                    if (d != 0) return d;
                }

                // Same reversal, so the item with the larger watched time comes first.
                if (sortOrder == SortOrder.ByWatched) {
                    int d = Utils.compare(rm.getWatched(), lm.getWatched());
                    if (d != 0) return d;
                }

                // Release values compare right before left, then added values compare right before
                // left; for release values 5 and 3, the item with 5 comes first.
                if (sortOrder == SortOrder.ByReleaseLatest) {
                    int lr = Utils.compare(rrelease, lrelease);
                    if (lr != 0) return lr;
                    int ll = Utils.compare(rm.getAdded(), lm.getAdded());
                    if (ll != 0) return ll;
                }

                // Release values compare left before right, reversed from ByReleaseLatest, while
                // the added tie-break keeps the right-before-left order.
                if (sortOrder == SortOrder.ByReleaseOldest) {
                    int lr = Utils.compare(lrelease, rrelease);
                    if (lr != 0) return lr;
                    int ll = Utils.compare(rm.getAdded(), lm.getAdded());
                    if (ll != 0) return ll;
                }

                // The last tie-break for every order, and the whole rule for ByName and for ByNum,
                // which this comparator does not treat specially.
                return lm.getName().compareTo(rm.getName());
            }
        });
        return items;
    }

    /**
     * For each category, picks the icon of the most recently added item of this type, preferring
     * one not yet given to another category; if every icon of a category is already taken, the
     * newest one is used anyway. Runs without a transaction or the databaseHelper lock.
     */
    public void updateCategoryIcons(VodType type) {
        Map<String, String> icons = new HashMap<>();
        Map<String, String> fallbackIcons = new HashMap<>();
        Set<String> usedIcons = new HashSet<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cc = db.rawQuery("select distinct c.id, m.icon from vod_movie m, vod_category c, vod_movie_category mc " +
                "where c.id = mc.vod_category_id and m.id = mc.vod_movie_id and m.source = mc.vod_movie_source and m.type = ? order by m.added desc", new String[] { type.key() });
        while (cc.moveToNext()) {
            String categoryId = cc.getString(0);
            String icon = cc.getString(1);
            // Occurrences of "n/A" are removed first, so an icon that is only "n/A" becomes empty
            // and is skipped.
            if (icon != null) icon = icon.replace("n/A", "");
            if (Utils.isEmpty(icon)) {
                continue;
            }

            // Rows come newest first, so once a category has an icon, later, older icons for it
            // are ignored.
            if (icons.containsKey(categoryId)) {
                continue;
            }

            // The first usable icon of each category, taken or not, is kept as its fallback.
            if (!fallbackIcons.containsKey(categoryId)) {
                fallbackIcons.put(categoryId, icon);
            }

            // Example: categories 1 and 2 both have newest icon X; category 1 is met first and
            // takes X, category 2 then takes its next distinct icon Y, or falls back to X when it
            // has none.
            if (usedIcons.contains(icon)) {
                continue;
            }

            icons.put(categoryId, icon);
            usedIcons.add(icon);
        }
        cc.close();

        for (Map.Entry<String, String> entry : fallbackIcons.entrySet()) {
            String id = entry.getKey();
            if (!icons.containsKey(id)) {
                icons.put(id, entry.getValue());
            }
        }

        // Movie icons go to iconMovie and series icons to iconSerie, the columns categoriesByType
        // reads back for each type.
        String sql = "update vod_category set {field} = ? where id = ?".replace("{field}", type == VodType.Movies ? "iconMovie" : "iconSerie");
        SQLiteStatement statement = db.compileStatement(sql);
        for (Map.Entry<String, String> entry : icons.entrySet()) {
            statement.bindAllArgsAsStrings(new String[] { entry.getValue(), entry.getKey() });
            statement.executeInsert();
        }
        statement.close();
    }

    public List<VodCategory> movieCategories() throws Exception {
        return categoriesByType(VodType.Movies, MOVIE_SOURCES);
    }

    public List<VodCategory> seriesCategories() throws Exception {
        return categoriesByType(VodType.Series, SERIES_SOURCES);
    }

    /**
     * Returns only categories linked to at least one item of this type in the given sources, with
     * the icon of that type; the select has no order by, so the order is whatever SQLite returns.
     */
    private List<VodCategory> categoriesByType(VodType type, String[] allSources) {
        String sources = MiscUtils.join(allSources, ", ", "'");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String sql = "select distinct c.id, c.name, c.iconMovie, c.iconSerie from vod_movie v, vod_category c, vod_movie_category mc " +
                "where c.id = mc.vod_category_id and v.id = mc.vod_movie_id and v.type = ? and v.source in ({sources}) and v.source = mc.vod_movie_source".replace("{sources}", sources);
        List<VodCategory> categories = new ArrayList<>();
        Cursor cc = db.rawQuery(sql, new String[] { type.key() });
        while (cc.moveToNext()) {
            VodCategory category = new VodCategory();
            category.setId(cc.getString(0));
            category.setName(cc.getString(1));
            category.setIconUrl(cc.getString(type == VodType.Movies ? 2 : 3));
            categories.add(category);
        }
        cc.close();
        return categories;
    }

    /**
     * A pseudo-category only narrows the sources through sourceListFor; any other category id does
     * not filter the results. A % or _ in the term acts as an SQL LIKE wildcard.
     */
    public List<Movie> searchVodMovies(String term, VodCategory category, SortOrder order) {
        String sql = "select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where (v.name_normal like ? or v.name_original like ?) and v.source in ({sources})"
                        .replace("{sources}", sourceListFor(category, ALL_SOURCES));
        // The term is normalized with the same PlayerUtils.removeAccents used for name_normal and
        // name_original, then wrapped in % so it matches anywhere in the name.
        String searchTerm = "%"+PlayerUtils.removeAccents(term)+"%";
        List<Movie> movies = queryVodItems(sql, new String[] { searchTerm, searchTerm });
        sortVodItems(movies, order);
        return movies;
    }

    /**
     * Joining vod_movie_category leaves out items with no category link, and distinct merges an
     * item linked to several categories into one row.
     */
    public List<Movie> allMovies(String[] allSources, SortOrder sortOrder) {
        String sources = fillSources("select distinct v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v, vod_movie_category mc " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.id = mc.vod_movie_id and v.source = mc.vod_movie_source and v.source in ({sources})", allSources);
        return sortVodItems(new ArrayList<>(queryVodItems(sources, null)), sortOrder);
    }

    public List<Movie> moviesInCategory(VodCategory category, String[] allSources, SortOrder sortOrder) {
        // Only items linked to the given category id whose source is in allSources are returned,
        // sorted by sortOrder.
        String sources = fillSources("select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v, vod_movie_category mc " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.id = mc.vod_movie_id and v.source = mc.vod_movie_source and mc.vod_category_id = ? and v.source in ({sources})", allSources);
        return sortVodItems(new ArrayList<>(queryVodItems(sources, new String[] { category.getId() })), sortOrder);
    }

    /**
     * Rewrites vod_terms from the id and source pairs under "ids", then adds to results each
     * stored item among them whose itemKey is not already there; results is changed and sorted in
     * place, and the same list is returned. Runs without a transaction.
     */
    public List<Movie> applyVodTerms(JSONObject obj, List<Movie> results, SortOrder order) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL("delete from vod_terms");
        JSONArray list = obj.optJSONArray("ids");
        for (int i=0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            db.execSQL("insert into vod_terms (id, source) values (?, ?)", new Object[] { item.optString("id"), item.optString("source") });
        }

        String sql = "select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v, vod_terms t " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.id = t.id and v.source = t.source";

        List<Movie> termsList = queryVodItems(sql, null);
        for (Movie m : termsList) {
            String key = itemKey(m);
            boolean added = false;
            for (Movie rm : results) {
                added = itemKey(rm).equals(key);
                if (added) break;
            }
            if (!added) {
                results.add(m);
            }
        }
        sortVodItems(results, order);
        return results;
    }

    /**
     * Builds the key from the item kind and id, for example "series.42" or "movies.42", so
     * movies_hd and movies_uhd items sharing an id count as one item in applyVodTerms.
     */
    private String itemKey(Movie m) {
        return (m instanceof VodSeries ? "series" : "movies") + "." + m.getId();
    }

    /**
     * vod_favorite is rebuilt from the backend list on every call. The favorite's added time
     * replaces v.added in column 4, so ByDate orders by that value.
     */
    public List<Movie> favoriteVodMovies(String[] allSources, SortOrder sortOrder) {
        // The favorites list is fetched from the backend before the databaseHelper lock is taken.
        List<FavoriteItem> favorites = backend.getVodFavorites();
        synchronized (databaseHelper) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                db.execSQL("delete from vod_favorite");
                SQLiteStatement sql = db.compileStatement("insert into vod_favorite (id, source, added) values (?, ?, ?)");
                for (FavoriteItem fav : favorites) {
                    sql.bindAllArgsAsStrings(new String[]{fav.getId(), fav.getSource(), String.valueOf(fav.getAdded())});
                    sql.executeInsert();
                }
                sql.close();
                db.setTransactionSuccessful();
            } catch(Exception e) {
                // If rewriting fails the old vod_favorite rows stay, and the query below still
                // runs on them.
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        String sources = fillSources("select v.id, v.source, v.name, v.icon, f.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v, vod_favorite f " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.id = f.id and v.source = f.source and v.source in ({sources})", allSources);
        return sortVodItems(queryVodItems(sources, null), sortOrder);
    }

    /**
     * Returns at most 200 items from the given sources, newest added first, ties by name, without
     * sorting in Java.
     */
    public List<Movie> newestMovies(String[] allSources) {
        String sources = fillSources("select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.source in ({sources}) order by v.added desc, v.name limit ?", allSources);
        return queryVodItems(sources, new String[] { String.valueOf(RECENT_MOVIES_LIMIT) });
    }

    public List<Movie> releasedThisYear(String[] allSources) {
        // The range covers the previous and the current year: in year Y, released values from Y-1
        // to Y inclusive match, newest release first, at most 120 items.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String sources = fillSources("select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.source in ({sources}) and v.released between ? and ? order by v.released desc, v.added desc, v.name limit ?", allSources);
        return queryVodItems(sources, new String[] { String.valueOf(year-1), String.valueOf(year), String.valueOf(RELEASED_MOVIES_LIMIT) });
    }

    public List<Movie> seriesAiredThisYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Only rows whose source equals SERIES_TYPE match. The bounds are strings: in year Y they
        // are Y-1 followed by "0000" and Y followed by "9999", so an eight-digit airedLast
        // starting with Y-1 or Y falls inside.
        String sources = "select v.id, v.source, v.name, v.icon, v.added, v.uhd, v.released, ifnull(p.watched, 0), v.airedFirst, v.airedLast from vod_movie v " +
                "left join vod_progress p on (p.id = v.id and p.source = v.source) " +
                "where v.source = ? and v.airedLast between ? and ? order by v.airedLast desc, v.added desc, v.name limit ?";
        return queryVodItems(sources, new String[] { SERIES_TYPE,
                String.format("%s0000", String.valueOf(year-1)), String.format("%s9999", String.valueOf(year)),
                String.valueOf(RELEASED_MOVIES_LIMIT) });
    }

    public VodCategory moviesCategory() {
        // These category builders set only an id and a localized name; no icon is set.
        return createCategory(MOVIES_CATEGORY, context.getString(R.string.vod_category_movies));
    }

    public VodCategory seriesCategory() {
        return createCategory(SERIES_CATEGORY, context.getString(R.string.vod_category_series));
    }

    public VodCategory recentsCategory() {
        return createCategory(RECENTS_CATEGORY, context.getString(R.string.category_recent));
    }

    public VodCategory recentlyAddedCategory() {
        return createCategory(RECENTLY_ADDED_CATEGORY, context.getString(R.string.category_recently_added));
    }

    public VodCategory adultCategory() {
        return createCategory(adultVodCategoryId, context.getString(R.string.vod_category_adults));
    }

    public List<LiveChannel> searchChannels(String term) {
        // Only streams whose category has the live source type match; the term is used as typed,
        // without the accent stripping used in VOD search.
        return queryChannels(
                "select s.id, s.num, s.name, s.icon, s.locked, s.archived, c.id, s.watched, s.added, s.resource from stream s, category c " +
                        "where s.name like ? and s.categoryId = c.id and c.type = ? order by s.name, s.num", new String[] { "%"+term+"%", SourceType.LIVE.key() });
    }

    public LiveChannel liveChannelById(String channelId) {
        // Goes through queryChannel, so null is returned when no visible live channel has this id
        // or more than one does.
        return queryChannel(
                "select s.id, s.num, s.name, s.icon, s.locked, s.archived, c.id, s.watched, s.added, s.resource from stream s, category c " +
                        "where s.id = ? and s.categoryId = c.id and c.type = ? order by s.name, s.num", new String[] { channelId, SourceType.LIVE.key() });
    }

    public LiveChannel liveChannelByNumber(int num) {
        // The number is bound as text; two live channels with the same number make the lookup
        // return null.
        return queryChannel("select s.id, s.num, s.name, s.icon, s.locked, s.archived, c.id, s.watched, s.added, s.resource from stream s, category c " +
                        "where s.num = ? and s.categoryId = c.id and c.type = ? order by s.name, s.num",
                new String[] { String.valueOf(num), SourceType.LIVE.key() });
    }

    public void importEpg(String url) {
        // Clears all EPG rows and every per-channel EPG update time, then streams the XML from the
        // URL and stores programmes channel by channel, all in one transaction. Any exception is
        // printed and rolls everything back, including the deletes.
        synchronized (databaseHelper) {
            final List<EpgEntry> entries = new ArrayList<>();
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("delete from epg");
                // storeEpgEntries saves its time under EPG_UPDATE_TIME_KEY followed by the channel
                // id, so the "like" prefix match removes every per-channel key.
                db.execSQL("delete from config where code like ?", new String[] { EPG_UPDATE_TIME_KEY + "%" });

                // EpgXmlHandler matches on localName, which only a namespace-aware parser fills.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser sp = factory.newSAXParser();
                XMLReader reader = sp.getXMLReader();
                // With both external-entity features off, the parser does not load external
                // entities referenced by the document.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setContentHandler(new EpgXmlHandler(db, new EpgXmlHandler.ProgrammeListener() {
                    @Override
                    public void onProgramme(String channelId, EpgEntry entry) {
                        // entries arrive grouped by channel; flush the previous channel when it changes
                        if (lastEpgChannelId != null && !lastEpgChannelId.equals(channelId)) {
                            storeEpgEntries(db, lastEpgChannelId, entries);
                            entries.clear();
                        }
                        lastEpgChannelId = channelId;
                        entries.add(entry);
                    }
                }));
                // try-with-resources closes the network stream after parsing, before the last
                // channel is flushed.
                try (InputStream in = new URL(url).openStream()) {
                    reader.parse(new InputSource(in));
                }
                // The last channel never sees a channel change, so its buffered entries are stored
                // here after the parse ends.
                if (entries.size() > 0) {
                    storeEpgEntries(db, lastEpgChannelId, entries);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Holds the channel of the entries buffered during importEpg; it is an instance field, so it
     * keeps its value from one import to the next.
     */
    String lastEpgChannelId = null;

    public void storeEpgEntries(SQLiteDatabase db, String id, List<EpgEntry> entries) {
        // Start times already stored in this call are skipped, so of two entries starting at the
        // same time only the first is kept.
        Set<Long> added = new HashSet<>();
        long epgUpdateTime = System.currentTimeMillis();
        // With a null db the method opens its own transaction and deletes this channel's old rows
        // first; with a given db it runs inside the caller's transaction and deletes nothing,
        // since both imports have already emptied epg.
        boolean internalTransaction = (db == null);
        // Java monitors are reentrant, so calls from the import methods, which already hold this
        // lock, do not block here.
        synchronized (databaseHelper) {
            if (internalTransaction) {
                db = databaseHelper.getWritableDatabase();
                db.beginTransaction();
                db.execSQL("delete from epg where id = ?", new Object[] { id });
            }
            try {
                for (EpgEntry entry : entries) {
                    long start = entry.getStartTime();
                    if (added.contains(start)) continue;
                    added.add(start);
                    db.execSQL("insert into epg (start, stop, title, description, id) values (?, ?, ?, ?, ?)",
                            new Object[] { entry.getStartTime(), entry.getStopTime(), entry.getTitle(), entry.getDescription(), id });
                    // Ends as the stop time of the last inserted entry, or the current time when
                    // the list is empty; for starts 100, 100, 200 with stops 150, 160, 250, rows
                    // 100/150 and 200/250 are stored and the time is 250.
                    epgUpdateTime = entry.getStopTime();
                }
                if (internalTransaction) {
                    db.setTransactionSuccessful();
                }
            } catch(Exception e) {
                e.printStackTrace();
                // the failed channel keeps no update time, so it is not taken as fresh
                return;
            } finally {
                if (internalTransaction) {
                    db.endTransaction();
                }
            }
        }
        // Passing the caller's db keeps the config write inside the caller's transaction; null
        // lets saveConfigValue open the writable database itself.
        saveConfigLong(internalTransaction ? null : db, EPG_UPDATE_TIME_KEY + id, epgUpdateTime);
    }

    /**
     * Same flow as importEpg, but the stream is gunzipped and EpgParser hands over each channel's
     * full list. The update-time config keys are not cleared, and exceptions reach the caller
     * after the rollback.
     */
    public void importGzippedEpg(String url) throws IOException, SAXException, ParserConfigurationException {
        synchronized (databaseHelper) {
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("delete from epg");

                // EpgXmlHandler matches on localName, which only a namespace-aware parser fills.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser sp = factory.newSAXParser();
                XMLReader reader = sp.getXMLReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setContentHandler(new EpgParser(db, new EpgParser.EpgListener() {
                    @Override
                    public void onChannelEntries(String channelId, List<EpgEntry> entries) {
                        storeEpgEntries(db, channelId, entries);
                    }
                }));
                // Resources close in reverse order, the gzip stream first, then the network
                // stream.
                try (InputStream net = new URL(url).openStream(); InputStream in = new GZIPInputStream(net)) {
                    reader.parse(new InputSource(in));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private VodCategory createCategory(String id, String name) {
        VodCategory category = new VodCategory();
        category.setId(id);
        category.setName(name);
        return category;
    }

    public List<EpgEntry> epgEntries(LiveChannel channel) {
        // Entries come back ordered by start time, and each points at the channel object passed
        // in.
        List<EpgEntry> entries = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select start, stop, title, description from epg where id = ? order by start", new String[] { channel.getId() });
        while (c.moveToNext()) {
            EpgEntry entry = new EpgEntry();
            entry.setStartTime(c.getLong(0));
            entry.setStopTime(c.getLong(1));
            entry.setTitle(c.getString(2));
            entry.setDescription(c.getString(3));
            entry.setChannel(channel);
            entries.add(entry);
        }
        c.close();
        return entries;
    }

    public String readConfigValue(String code) {
        // Returns null when no row has this code.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select value from config where code = ?", new String[] { code });
        String value = c.moveToNext() ? c.getString(0) : null;
        c.close();
        return value;
    }

    public long readConfigLong(String code) {
        // Uses 0 as the default for readConfigLongOrDefault.
        return readConfigLongOrDefault(code, 0L);
    }

    public long readConfigLongOrDefault(String code, long defaultValue) {
        return Utils.parseLong(readConfigValue(code), defaultValue);
    }

    public void saveConfigValue(SQLiteDatabase db, String code, String value) {
        // Stores a value with an update and inserts only when no row was changed; changes()
        // reports the latest statement on this connection, so the check must run right after the
        // update while the lock is held.
        synchronized (databaseHelper) {
            boolean internal = (db == null);
            if (internal) db = databaseHelper.getWritableDatabase();
            db.execSQL("update config set value = ? where code = ?", new Object[] { value, code });
            if (changesCount(db) == 0) {
                db.execSQL("insert into config (code, value) values (?, ?)", new Object[] { code, value });
            }
        }
    }

    /**
     * SQLite's changes() counts rows matched by the last statement, so an update that writes the
     * same value still counts 1 and avoids a duplicate insert.
     */
    private long changesCount(SQLiteDatabase db) {
        SQLiteStatement s = db.compileStatement("SELECT changes()");
        long changes = s.simpleQueryForLong();
        s.close();
        return changes;
    }

    /**
     * Passing null turns filtering off.
     */
    public void setChannelFilter(ParentalControl filter) {
        this.channelFilter = filter;
    }

    public List<LiveChannel> loadChannels(String categoryId, SortOrder sortOrder) {
        Set<String> ids = new HashSet<>();
        // The event check uses the id as given, before favorites or all are turned into a query
        // over every live channel.
        boolean isEventCategory = isEventCategory(categoryId);

        if (FAVORITES_CATEGORY.equals(categoryId)) {
            List<LiveChannel> favs = new ArrayList<>();
            // Ids are collected only for the favorites pseudo-category; ids hidden by the filter
            // are left out, so those channels never appear.
            for (FavoriteItem item : backend.getLiveFavorites()) {
                String id = item.getId();
                if (channelFilter == null || !channelFilter.isIdHidden(id)) {
                    ids.add(id);
                }
            }
        }

        // favorites and "all" query every live channel, other categories query by id
        boolean query = categoryId == null || ALL_CATEGORY.equals(categoryId) || FAVORITES_CATEGORY.equals(categoryId);
        // Broad queries take every live, non-event category; any other id takes just that
        // category, whatever its source type.
        String query_cat = query ? " and c.type = ? and c.isEvent = 0" : " and c.id = ?";

        String sql = "select s.id, s.num, s.name, s.icon, s.locked, s.archived, c.id, s.watched, s.added, s.resource from stream s, category c " +
                "where s.categoryId = c.id" + query_cat;
        // Event categories keep the SQL order by added and name and skip the Java sort below.
        if (isEventCategory) {
            sql += " order by s.added, s.name";
        }

        List<LiveChannel> results = queryChannels(sql, query ? new String[] { SourceType.LIVE.key() } : new String[] { categoryId });

        if (query) {
            // Adult channels are removed only from broad queries, so opening the adult category by
            // its id still lists them.
            results = withoutAdults(results);
        }

        if (FAVORITES_CATEGORY.equals(categoryId)) {
            List<LiveChannel> filtered = new ArrayList<>();
            for (LiveChannel result : results) {
                if (ids.contains(result.getId())) {
                    // Favorite channels are reported under FAVORITES_CATEGORY, matching what
                    // queryChannel does for a single favorite.
                    result.setCategoryId(FAVORITES_CATEGORY);
                    filtered.add(result);
                }
            }
            results = filtered;
        } else if (query) {
            // lista "all"
            for (LiveChannel channel : results) {
                channel.setCategoryId(ALL_CATEGORY);
            }
        }

        if (!isEventCategory) {
            Collections.sort(results, new Comparator<LiveChannel>() {
                @Override
                public int compare(LiveChannel a, LiveChannel b) {
                    // ByNum parses each number with Integer.valueOf, so every channel number in
                    // the list must be decimal integer text or the sort throws
                    // NumberFormatException.
                    if (sortOrder == SortOrder.ByNum) {
                        int i = Integer.valueOf(a.getNumber());
                        int j = Integer.valueOf(b.getNumber());
                        return (i == j) ? 0 : ((i < j) ? -1 : 1);
                    } else if (sortOrder == SortOrder.ByDate) {
                        // ByDate puts the smaller added value first.
                        return Long.compare(a.getAdded(), b.getAdded());
                    } else if (sortOrder == SortOrder.ByWatched) {
                        // ByWatched puts the most recently watched first, then the larger added
                        // value, then falls through to the name.
                        if (a.getWatched() > b.getWatched()) {
                            return -1;
                        } else if (a.getWatched() != b.getWatched()) {
                            return (a.getWatched() > b.getWatched()) ? -1 : 1;
                        } else if (a.getAdded() != b.getAdded()) {
                            return (a.getAdded() > b.getAdded()) ? -1 : 1;
                        }
                    }
                    return a.getName().compareTo(b.getName());
                }
            });
        }

        return results;
    }

    /**
     * Returns a new list; the input list is not changed.
     */
    private List<LiveChannel> withoutAdults(List<LiveChannel> list) {
        List<LiveChannel> results = new ArrayList<>();
        for (LiveChannel c : list) {
            if (adultCategoryId.equals(c.getCategoryId())) continue;
            results.add(c);
        }
        return results;
    }

    public LiveChannel previousChannel(LiveChannel channel, String category, SortOrder sortOrder) {
        // Steps backwards through the list loadChannels gives for the same category and sort
        // order.
        return neighborChannel(channel, category, -1, sortOrder);
    }

    public LiveChannel nextChannel(LiveChannel channel, String category, SortOrder sortOrder) {
        return neighborChannel(channel, category, 1, sortOrder);
    }

    private LiveChannel neighborChannel(LiveChannel channel, String category, int step, SortOrder sortOrder) {
        // Loads the whole list on every call so the neighbor follows the same filter and order the
        // user sees.
        List<LiveChannel> channels = loadChannels(category, sortOrder);
        if (channels.size() == 0) {
            // With an empty list, stepping falls back to channel numbers among all live channels.
            return findLiveChannelByStep(channel, step);
        }

        int index = 0;
        // A null channel keeps index 0 and skips the step, so both previous and next return the
        // first channel.
        if (channel != null) {
            index = indexOfChannel(channels, channel);
            if (index < 0) return findLiveChannelByStep(channel, step);
            index += step;
        }

        // The index wraps around: with five channels, stepping forward from index 4 gives 5, which
        // becomes 0, and stepping back from 0 gives -1, which becomes 4.
        if (index < 0) {
            index = channels.size() -1;
        }
        if (index >= channels.size()) {
            index = 0;
        }

        return channels.get(index);
    }

    /**
     * Returns the first channel whose id equals the given one, or -1.
     */
    private int indexOfChannel(List<LiveChannel> channels, Channel channel) {
        // Matches by id, so a channel object loaded by another query is still found.
        String id = channel.getId();
        for (int i=0; i < channels.size(); i++) {
            LiveChannel c = channels.get(i);
            if (c.getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    public LiveChannel nextLiveChannel(LiveChannel channel) {
        // Steps through channel numbers, not through any category list.
        return findLiveChannelByStep(channel, +1);
    }

    private LiveChannel findLiveChannelByStep(LiveChannel channel, int step) {
        // A null channel starts from number 1, so the next live channel is searched from 2 upward.
        int chNum = (channel == null) ? 1 : Utils.parseInt(channel.getNumber());
        int start = chNum;
        // one lap over 1..999 at most: a start number outside it is never met again
        for (int i = 0; i < 999; i++) {
            chNum+= step;
            // Numbers wrap between 1 and 999: stepping forward from 999 gives 1 and stepping back
            // from 1 gives 999.
            if (chNum < 1) chNum = 999;
            if (chNum > 999) chNum = 1;
            if (chNum == start) {
                return null;  // reached start number
            }

            // Each probe is a database query; numbers with no visible channel, or shared by two
            // channels, give null and are skipped.
            LiveChannel ch = liveChannelByNumber(chNum);
            if (ch != null) {
                return ch;
            }
        }
        return null;
    }


    public void saveConfigLong(SQLiteDatabase db, String code, long value) {
        // The value is stored as decimal text, which readConfigLong parses back.
        saveConfigValue(db, code, String.valueOf(value));
    }

    /*
            VOD CODE
     */

    public Movie fetchMovieDetails(final Movie movie) throws Exception {
        // The given movie is filled in place and returned; detail fields come from
        // applyVodDetails, and getString throws JSONException when "height" is missing.
        return new JsonCallback<Movie>() {

            @Override
            public Movie parse(JSONObject obj) throws Exception {
                applyVodDetails(movie, obj);
                // The format matching the reported height becomes the preferred one.
                VideoFormat preferred = VideoFormat.fromHeight(Utils.parseInt(obj.getString("height")));
                movie.setFormat(preferred);

                // Each selectable format gets its own URL from the key "path_" followed by that
                // format's height.
                for (VideoFormat format : preferred.getSelectableFormats()) {
                    movie.setUrl(format, NativeInterface.bb(obj.optString("path_" + format.getHeight())));
                }
                return movie;
            }

        }.process(backend.getVodDetailsJson(movie));
    }

    public VodSeries fetchSeriesDetails(final VodSeries series) throws Exception {
        // A cached JSON object is parsed again instead of fetching; parse puts the object back
        // into the cache on every run.
        final String id = series.getId();
        JsonCallback<VodSeries> callback = new JsonCallback<VodSeries>() {
            @Override
            public VodSeries parse(JSONObject obj) throws Exception {
                detailCache.put(id, obj);

                applyVodDetails(series, obj);

                // Seasons are cleared first, so calling this again on the same series does not
                // duplicate seasons.
                series.getSeasons().clear();
                Map<String, Season> idSeason = new HashMap<>();
                JSONArray seasons = obj.getJSONArray("seasons");
                for (int i=0; seasons != null && i < seasons.length(); i++) {
                    JSONObject item = seasons.getJSONObject(i);
                    int number = item.getInt("number");
                    Season season = new Season();
                    season.setId(item.getString("season_id"));
                    String title = item.getString("title");
                    // An empty title becomes "Temporada " plus the number, for example "Temporada
                    // 2".
                    if (Utils.isEmpty(title)) {
                        title = "Temporada " + number;
                    }
                    season.setName(title);
                    season.setNumber(number);
                    String icon = NativeInterface.bb(item.optString("icon"));
                    String aired = item.optString("air_date");
                    String cast = item.optString("cast");

                    // Empty season icon and cast fall back to the series values; an empty air date
                    // is stored as null.
                    season.setCoverUrl(Utils.isEmpty(icon) ? series.getCoverUrl() : icon);
                    season.setAirDate(Utils.isEmpty(aired) ? null : aired);
                    season.setCast(Utils.isEmpty(cast) ? series.getCast() : cast);

                    series.addSeason(season);
                    season.setSeries(series);

                    // Maps season ids to seasons so each episode can be attached by its season_id.
                    idSeason.put(season.getId(), season);
                }

                JSONArray episodes = obj.getJSONArray("episodes");
                int maxHeight = 0;
                for (int i=0; episodes != null && i < episodes.length(); i++) {
                    JSONObject item = episodes.getJSONObject(i);
                    Season s = idSeason.get(item.getString("season_id"));
                    // An episode whose season_id matches no listed season is dropped.
                    if (s != null) {
                        Episode episode = new Episode();
                        episode.setId(item.getString("ep_id"));
                        episode.setSource(EPISODE_TYPE); // the source that its watch progress is kept under
                        episode.setNumber(item.getInt("number"));
                        episode.setName(item.getString("title"));
                        episode.setIconUrl(NativeInterface.bb(item.optString("icon")));
                        episode.setDirector(item.optString("director"));
                        episode.setDuration(item.optString("duration"));
                        episode.setGenre(item.optString("genre"));
                        episode.setPlot(item.optString("plot"));
                        episode.setCast(item.optString("cast"));
                        episode.setReleaseDate(item.optString("releasedate"));

                        episode.setUrl(NativeInterface.bb(item.getString("path")));
                        episode.setIconUrl(valueOrFallback(episode.getCoverUrl(), series.getCoverUrl()));
                        episode.setPlot(valueOrFallback(episode.getPlot(), series.getPlot()));
                        episode.setCast(valueOrFallback(episode.getCast(), series.getCast()));
                        episode.setDirector(valueOrFallback(episode.getDirector(), series.getDirector()));
                        episode.setReleaseDate(valueOrFallback(episode.getReleaseDate(), series.getReleaseDate()));
                        episode.setGenre(valueOrFallback(episode.getGenre(), series.getGenre()));

                        String rating = item.optString("rating");
                        // An empty rating takes the series rating; otherwise the text is parsed
                        // with Utils.parseFloat.
                        episode.setRating(Utils.isEmpty(rating) ? series.getRating() : Utils.parseFloat(rating));

                        int h = Utils.parseInt(item.getString("height"));
                        VideoFormat format = VideoFormat.fromHeight(h);
                        episode.setFormat(format);
                        // The series gets the format of its tallest episode; with heights 720,
                        // 1080, 1080 the first 1080 episode sets it, since later equal heights do
                        // not pass the strict comparison.
                        if (h > maxHeight) {
                            series.setFormat(format);
                            maxHeight = h;
                        }

                        episode.setSeason(s);
                        s.addEpisode(episode);
                    }
                }

                return series;
            }
        };
        JSONObject obj = detailCache.get(id);
        if (obj != null) {
            return callback.parse(obj);
        }

        return callback.process(backend.getVodDetailsJson(series));
    }

    private String valueOrFallback(String value, String fallback) {
        // An empty value or the literal text "null" counts as missing and yields the fallback.
        return Utils.isEmpty(value) || "null".equals(value) ? fallback : value;
    }

    private void applyVodDetails(Movie movie, JSONObject obj) throws JSONException {
        // getString throws JSONException for any missing key, so every one of these fields must be
        // present in the details JSON.
        movie.setDirector(obj.getString("director"));
        movie.setDuration(obj.getString("duration"));
        movie.setGenre(obj.getString("genre"));
        movie.setPlot(obj.getString("plot"));
        movie.setCast(obj.getString("cast"));
        movie.setReleaseDate(obj.getString("releasedate"));
        movie.setRating(Utils.parseFloat(obj.getString("rating")));
        movie.setTrailer(obj.getString("trailer"));
        movie.setUrl(NativeInterface.bb(obj.getString("path")));
    }

    public Episode nextEpisode(Episode episode) {
        // Episodes are matched by identity, so the episode must be the same object held in its
        // season's list.
        Season season = episode.getSeason();
        boolean match = false;
        for (Episode e : season.getEpisodes()) {
            // Returns the episode after the matching one; after the last one, the first episode of
            // the next season that has episodes, or null at the end of the series.
            if (match) return e;
            match = (e == episode);
        }
        return firstEpisodeOfNextSeason(season);
    }

    public Episode previousEpisode(Episode episode) {
        Season season = episode.getSeason();
        boolean match = false;

        List<Episode> list = season.getEpisodes();
        // Walks the list backwards, so the episode read after the match is the one before it in
        // the season.
        for (int i = list.size() -1; i >= 0; i--) {
            Episode e = list.get(i);
            if (match) {
                return e;
            }
            match = (e == episode);
        }

        return lastEpisodeOfPreviousSeason(season);
    }

    /**
     * Seasons after the current one that have no episodes are skipped; null when no later season
     * has any.
     */
    private Episode firstEpisodeOfNextSeason(Season season) {
        boolean match = false;
        for (Season s : season.getSeries().getSeasons()) {
            if (match) {
                if (!s.getEpisodes().isEmpty()) {
                    return s.getEpisodes().get(0);
                }
            } else {
                match = s == season;
            }
        }
        return null;
    }

    private Episode lastEpisodeOfPreviousSeason(Season season) {
        List<Season> list = season.getSeries().getSeasons();
        boolean match = false;
        // Mirrors firstEpisodeOfNextSeason backwards, returning the last episode of the nearest
        // earlier season that has episodes.
        for (int i=list.size() -1; i >= 0; i--) {
            Season s = list.get(i);
            if (match) {
                if (!s.getEpisodes().isEmpty()) {
                    return s.getEpisodes().get(s.getEpisodes().size()-1);
                }
            } else {
                match = s == season;
            }
        }
        return null;
    }

    public List<WatchProgress> listProgress(String[] allSources) {
        // Returns progress rows of the given sources, most recently watched first.
        String sources = fillSources("select id, source, progress, duration, watched, seriesId, seasonId from vod_progress where source in ({sources}) order by watched desc", allSources);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<WatchProgress> results = new ArrayList<>();
        Cursor cc = db.rawQuery(sources, null);
        while (cc.moveToNext()) {
            results.add(readProgress(cc));
        }
        cc.close();
        return results;
    }

    public List<WatchProgress> seasonProgress(Season season) {
        List<WatchProgress> results = new ArrayList<>();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Only rows stored under EPISODE_TYPE for this season id are returned, most recently
        // watched first.
        Cursor cc = db.rawQuery("select id, source, progress, duration, watched, seriesId, seasonId from vod_progress " +
                "where seasonId = ? and source = ? order by watched desc", new String[]{season.getId(), EPISODE_TYPE});
        while (cc.moveToNext()) {
            results.add(readProgress(cc));
        }
        cc.close();
        return results;
    }
}
