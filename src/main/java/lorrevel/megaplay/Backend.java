/*
 * Talks to the app's server over HTTP GET. Every request is built from the stored server address
 * and a path, then the stored credentials with this device's serial and name, then the request's
 * own parameters, and every reply is parsed as JSON. The account getters and both favourite lists
 * mean something only after activate succeeds, because activate is what fills them; logout empties
 * the account again. Catalogue loads turn replies into LiveChannel and Movie objects and hand them
 * to ContentStore, and guide lookups go through EpgRepository. A few server settings live in
 * static fields that every instance shares.
 */
package lorrevel.megaplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.exception.DetailException;
import app.exception.JsonException;
import app.exception.JsonParseException;
import app.exception.ServerException;
import build.BuildConfig;
import lorrevel.corelib.AndroidUtils;
import lorrevel.corelib.HttpUtils;
import lorrevel.corelib.ProgressListener;
import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.Device;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megaplay.content.FavoriteItem;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.content.VodSeries;

/**
 * The app's client of its server: signs this device in, and fetches channels, guide, VOD and
 * account data over HTTP. The server's address and the account's credentials are settings, in
 * the preferences file PREFS_NAME. Every reply is JSON; a refused request carries "error".
 */
public class Backend {
	/**
	 * The name of the preferences file and its keys. url reads all three keys on every request,
	 * but logout removes only the two credential keys, so the server address survives a sign-out.
	 */
	public static final String PREFS_NAME = "backend";
	public static final String KEY_URL = "url";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";

	// server configuration, set from the system info (UpdateInfo)
	public static boolean betaMode = false;
	public static int p2pPeers = 0;
	public static int p2pTimeout = 0;
	public static String contactInfo, downloadUrl, forcedTransport, forcedSocket;
	public static boolean sendTraceEnabled = false;
	/** Shown as a QR code for the companion download; comes with the account. */
	public static String downloadCode;

	private final Context context;
	private final ContentStore contentStore;
	private final EpgRepository epgRepository;
	private final LiveCategories liveCategories;
	/**
	 * Filled only by activate and cleared before each fill. The getters return these lists
	 * themselves, so a caller holding one sees later refills.
	 */
	private final List<FavoriteItem> liveFavorites = new ArrayList<>();
	private final List<FavoriteItem> vodFavorites = new ArrayList<>();
	/**
	 * Holds the last successful activate reply. It is an empty object until then and after logout,
	 * so every account getter falls back to the defaults of optString and optBoolean, which are ""
	 * and false.
	 */
	private JSONObject account = new JSONObject();
	private String seed;
	/**
	 * Set by shutdown and never cleared in this class; others read it through isShuttingDown.
	 */
	private boolean shuttingDown = false;

	public Backend(Context context) {
		this.context = context;
		this.contentStore = new ContentStore(context, this);
		this.epgRepository = new EpgRepository(this);
		this.liveCategories = new LiveCategories(this);
	}

	public Context getContext() {
		return context;
	}

	public ContentStore getContentStore() {
		return contentStore;
	}

	public LiveCategories getLiveCategories() {
		return liveCategories;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public void shutdown() {
		shuttingDown = true;
	}

	private SharedPreferences getSettings() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * path under the server's address, with the sign-in of this device and then the given
	 * name/value pairs as query parameters.
	 */
	private String url(String path, String... params) throws Exception {
		SharedPreferences settings = getSettings();
		StringBuilder sb = new StringBuilder(settings.getString(KEY_URL, "")).append(path);
		String[] signIn = { "username", settings.getString(KEY_USERNAME, ""), "password", settings.getString(KEY_PASSWORD, ""),
				"device", String.valueOf(AndroidUtils.getSerial(context)), "name", getDeviceName() };
		String separator = "?";
		for (String[] list : new String[][] { signIn, params }) {
			for (int i = 0; i < list.length; i += 2) {
				sb.append(separator).append(list[i]).append('=').append(URLEncoder.encode(list[i + 1], "UTF-8"));
				separator = "&";
			}
		}
		return sb.toString();
	}

	private String get(String path, String... params) throws Exception {
		// The reply bytes are decoded as UTF-8, whatever charset the server declares.
		return new String(HttpUtils.get(url(path, params)), StandardCharsets.UTF_8);
	}

	/** A reply object; one that carries "error" is thrown as ServerException. */
	private JSONObject call(String path, String... params) throws Exception {
		JSONObject reply = new JSONObject(get(path, params));
		// Only the key's presence counts: an "error" of any value turns the whole reply into a
		// ServerException.
		if (reply.has("error"))
			throw new ServerException(reply.getString("error"));
		return reply;
	}

	/**
	 * Signs this device in. Over the account's device limit the server lists the devices: the
	 * reply becomes JsonParseException when it also names this device as turned off, JsonException
	 * otherwise; "detail" names the secondary device that is already on (DetailException). Any
	 * other refusal, such as an expired or unknown account, is a ServerException.
	 */
	public void activate() throws Exception {
		// Parsed here rather than through call, because the device-limit replies need their own
		// exception types and must be caught before the generic "error". deviceOffInfo is checked
		// first, since such a reply also lists the devices and would otherwise become a plain
		// JsonException.
		JSONObject reply = new JSONObject(get("activate"));
		if (reply.has("deviceOffInfo"))
			throw new JsonParseException(reply);
		if (reply.has("devices"))
			throw new JsonException(reply);
		if (reply.has("detail"))
			throw new DetailException(reply.getString("detail"));
		if (reply.has("error"))
			throw new ServerException(reply.getString("error"));
		// The account is stored before the favourites are read. A reply without "favorites"
		// therefore throws JSONException with the new account already in place and both lists
		// unchanged.
		account = reply;
		downloadCode = reply.optString("download_code");
		JSONObject favorites = reply.getJSONObject("favorites");
		// The lists are cleared rather than appended to, so activating twice does not duplicate
		// entries.
		liveFavorites.clear();
		vodFavorites.clear();
		JSONArray live = favorites.getJSONArray("live");
		for (int i = 0; i < live.length(); i++)
			liveFavorites.add(new FavoriteItem(live.getJSONObject(i).getString("id"), ContentStore.SourceType.LIVE.key(), live.getJSONObject(i).getLong("added")));
		JSONArray vod = favorites.getJSONArray("vod");
		for (int i = 0; i < vod.length(); i++) {
			JSONObject item = vod.getJSONObject(i);
			vodFavorites.add(new FavoriteItem(item.getString("id"), item.getString("source"), item.getLong("added")));
		}
	}

	/** Signs this device out: the server turns it off, and the account and its stored sign-in are forgotten. */
	public void logout() throws Exception {
		// The server is told first. If that call throws, the local account and the stored
		// credentials are kept.
		call("logout");
		account = new JSONObject();
		downloadCode = null;
		getSettings().edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).apply();
	}

	/** Turns off one of the account's devices, by its id. */
	public void deactivate(String code) throws Exception {
		call("deactivate", "id", code);
	}

	/** The account's secondary device, or null when it has none. */
	public Device getDevice() throws Exception {
		// optJSONObject gives null when "device" is missing, and that becomes a null result
		// instead of an exception.
		JSONObject device = call("device").optJSONObject("device");
		return device == null ? null : new Device(device.getString("id"), device.getString("name"));
	}

	public void removeDevice(String id) throws Exception {
		call("remove_device", "id", id);
	}

	/**
	 * The server's system info; its "events_delay" and "update_delay" ([base, range] in ms) time
	 * the events polling and the now-watching report.
	 */
	public JSONObject getSystemInfo(Context context, String packageName) throws Exception {
		// This reply is read with get, not call, so an "error" key here is returned inside the
		// info instead of being thrown.
		JSONObject info = new JSONObject(get("system", "package", packageName, "version", String.valueOf(BuildConfig.VERSION_CODE)));
		JSONArray events = info.optJSONArray("events_delay");
		// Each delay array is applied only when present and must hold at least two numbers, base
		// then range; a shorter array throws JSONException.
		if (events != null)
			EventsUpdater.initialize(events.getLong(0), events.getLong(1));
		JSONArray update = info.optJSONArray("update_delay");
		if (update != null)
			PostUpdateScheduler.initDelays(update.getLong(0), update.getLong(1));
		return info;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}

	public File downloadUpdateApk(Context context, ProgressListener progress) throws Exception {
		// The same cache file is used every time, so a new download overwrites the previous one. A
		// false result from downloadToFile becomes a ServerException, so a caller gets either a
		// finished file or an exception.
		File apk = new File(context.getCacheDir(), "update.apk");
		if (!HttpUtils.downloadToFile(url("update.apk"), apk, progress))
			throw new ServerException("download cancelled");
		return apk;
	}

	public String getLiveCategoriesJson() throws Exception {
		return get("live/categories");
	}

	/**
	 * Replaces the stored live streams with the server's. Fields as the stream table keeps them;
	 * "added" is in seconds.
	 */
	public int loadStreams() throws Exception {
		// The reply is a bare JSON array with one object per channel. Optional fields fall back to
		// "", 0 or false, and "added" is turned from seconds into milliseconds: 1500 becomes
		// 1500000.
		JSONArray array = new JSONArray(get("live/streams"));
		List<LiveChannel> channels = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			LiveChannel channel = new LiveChannel();
			channel.setId(item.getString("id"));
			channel.setNumber(item.getString("num"));
			channel.setName(item.getString("name"));
			channel.setIconUrl(item.optString("icon"));
			channel.setStreamUrl(item.getString("url"));
			channel.setCategoryId(item.getString("category_id"));
			channel.setAdded(item.optLong("added") * 1000);
			channel.setLocked(item.optBoolean("locked"));
			channel.setArchiveDays(item.optInt("archive"));
			channels.add(channel);
		}
		return contentStore.replaceStreams(ContentStore.SourceType.LIVE, false, channels);
	}

	/**
	 * Replaces the stored VOD catalogue: category names, then the items with the indexes of
	 * their categories in that list. "added" is in seconds.
	 */
	public int loadVod() throws Exception {
		JSONObject vod = new JSONObject(get("vod"));
		JSONArray names = vod.getJSONArray("categories");
		List<String> categories = new ArrayList<>();
		for (int i = 0; i < names.length(); i++)
			categories.add(names.getString(i));
		JSONArray items = vod.getJSONArray("items");
		List<Movie> movies = new ArrayList<>();
		List<List<Integer>> movieCategories = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String source = item.getString("source");
			// The "source" picks the class. SERIES_TYPE makes a VodSeries, so the aired range
			// below can be set; any other source makes a plain Movie.
			Movie movie = ContentStore.SERIES_TYPE.equals(source) ? new VodSeries() : new Movie();
			movie.setId(item.getString("id"));
			movie.setSource(source);
			movie.setName(item.getString("name"));
			movie.setOriginalName(item.optString("name_original"));
			movie.setIconUrl(item.getString("icon"));
			movie.setAdded(item.optLong("added") * 1000);
			movie.set4K(item.optBoolean("uhd"));
			movie.setReleaseDate(item.optString("releasedate"));
			if (movie instanceof VodSeries) {
				((VodSeries) movie).setAiredFirst(item.optInt("aired_first")); // yyyyMMdd
				((VodSeries) movie).setAiredLast(item.optInt("aired_last"));
			}
			// These are positions in the categories list read above: [0, 2] files the item under
			// the first and third names. movieCategories stays parallel to movies, so entry i
			// belongs to movie i.
			List<Integer> indexes = new ArrayList<>();
			JSONArray list = item.getJSONArray("categories");
			for (int j = 0; j < list.length(); j++)
				indexes.add(list.getInt(j));
			movies.add(movie);
			movieCategories.add(indexes);
		}
		// Categories are replaced before the movies that point at them by index. Icons are
		// refreshed for both kinds only after both lists are in.
		contentStore.replaceVodCategories(categories);
		contentStore.replaceVodMovies(movies, movieCategories);
		contentStore.updateCategoryIcons(ContentStore.VodType.Movies);
		contentStore.updateCategoryIcons(ContentStore.VodType.Series);
		return movies.size();
	}

	/** The details of a movie or series as JSON text; paths and icons still go through NativeInterface.bb. */
	public String getVodDetailsJson(Movie movie) throws Exception {
		return get("vod/details", "id", movie.getId(), "source", movie.getSource());
	}

	public JSONArray searchTerms(String query) throws Exception {
		return new JSONArray(get("vod/terms", "q", query));
	}

	public String fetchEpg(String channelId) throws Exception {
		return get("epg", "channel", channelId);
	}

	public void loadEpg(LiveChannel channel, ResultCallback<EpgCache> callback) {
		epgRepository.loadCurrentProgram(channel, callback);
	}

	public EpgEntry getCurrentProgram(LiveChannel channel) {
		return epgRepository.getCurrentProgram(channel);
	}

	public EpgEntry getNextProgram(LiveChannel channel) {
		return epgRepository.getNextProgram(channel);
	}

	/** The URL of a channel's recording from start to stop (ms), as the server gives it (catch-up). */
	public String getArchiveUrl(LiveChannel channel, long start, long stop) throws Exception {
		// Start and stop are sent in whole seconds, and the division truncates, so 90500 ms is
		// sent as 90. A reply without "url" throws JSONException.
		return call("archive", "channel", channel.getId(), "start", String.valueOf(start / 1000), "stop", String.valueOf(stop / 1000))
				.getString("url");
	}

	public List<EpgEntry> getEpg(LiveChannel channel, int day) {
		return epgRepository.getProgramsForDay(channel, day);
	}

	public List<LiveChannel> getStreams(Category category, ContentStore.SortOrder sortOrder) {
		return contentStore.loadChannels(category.getId(), sortOrder);
	}

	public List<LiveChannel> searchChannels(String term) {
		return contentStore.searchChannels(term);
	}

	/** Live favourites. */
	public List<FavoriteItem> getLiveFavorites() {
		return liveFavorites;
	}

	/** VOD favourites. */
	public List<FavoriteItem> getVodFavorites() {
		return vodFavorites;
	}

	public boolean isFavorite(LiveChannel channel) {
		// Searches only the live list, one entry at a time, matching on id. Before activate the
		// list is empty and the result is false.
		for (FavoriteItem item : liveFavorites)
			if (item.getId().equals(channel.getId()))
				return true;
		return false;
	}

	/**
	 * Sends the hash of the events seen so far; the reply's hash is sent next time. The events
	 * that came since are shown: an operator's "message", with its "qr" code if it has one.
	 */
	public String updateEvents(String hash) throws Exception {
		// A null hash, as on the first poll, is sent as an empty string.
		JSONObject reply = call("events", "hash", hash == null ? "" : hash);
		JSONArray events = reply.getJSONArray("events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			// Events without "message" are skipped here. optString gives "" when there is no "qr".
			if (event.has("message"))
				MainActivity.showInstantMessage(event.getString("message"), event.optString("qr"));
		}
		// The caller keeps this value and passes it in on the next poll.
		return reply.getString("hash");
	}

	/** Tells the server which channel this device is watching. */
	public void sendUpdate(LiveChannel channel) throws Exception {
		call("update", "channel", channel.getId());
	}

	public String getUsername() {
		return account.optString("username");
	}

	public String getPassword() {
		return account.optString("password");
	}

	public String getSecondaryUsername() {
		return account.optString("secondary_username");
	}

	public boolean isTrialAccount() {
		return account.optBoolean("trial");
	}

	public boolean isSecondaryAccount() {
		return account.optBoolean("secondary");
	}

	public boolean isGuestAccount() {
		return account.optBoolean("guest");
	}

	public boolean hasExpiration() {
		return getExpirationDate() != null;
	}

	/** The account's end, from "expires" (yyyy-MM-dd); null when it has none. */
	public Date getExpirationDate() {
		try {
			// A missing "expires" is parsed as "", which fails with ParseException and gives null.
			// parse also accepts text that only begins with a date in this form.
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(account.optString("expires"));
		} catch (ParseException e) {
			return null;
		}
	}

	public boolean isExpired(Date date) {
		// A null date counts as not expired. A date from getExpirationDate is midnight at the
		// start of that day, so the account counts as expired from the start of its end day.
		return date != null && date.before(new Date());
	}

	public String getExpirationText() {
		return account.optString("expires");
	}

	public static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	/** This device's name as the server lists it, with underscores for spaces. */
	public static String getDeviceName() {
		// For example, manufacturer "Maker" and model "Box 2" give "Maker_Box_2". url sends this
		// value as the "name" parameter on every request.
		return (Build.MANUFACTURER + " " + Build.MODEL).replace(' ', '_');
	}

	public static String getScreen() {
		// The pixel size of the system display, width first, for example "1920x1080".
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}
}
