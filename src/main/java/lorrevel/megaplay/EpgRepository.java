/*
 * Serves electronic program guide data per live channel. loadCurrentProgram answers from an
 * EpgCache when it is fresh. Otherwise it fetches listings on a four-thread pool, merges them into
 * the cache and answers every callback that queued for the same channel id in the meantime. The
 * query methods read entries from the ContentStore, locate the program running now, and filter by
 * day and by archive availability. pendingRequests is the shared state that collapses concurrent
 * loads for one channel into one fetch.
 */
package lorrevel.megaplay;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.JsonCallback;
import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.Channel;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megaplay.content.EpgEntry;

public class EpgRepository {

	private final Backend backend;
	public EpgRepository(Backend backend) {
		this.backend = backend;
	}

	public static final long ONE_DAY_MILLIS = 86400000;
	/**
	 * Subtracted from server timestamps in seconds before they are converted to milliseconds; at 0
	 * it leaves them unchanged.
	 */
	private static final long serverOffset = 0;
	/**
	 * Static, so every repository instance shares the same four worker threads.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * Keyed by channel id. A non-empty list means a fetch is in flight and its callbacks are
	 * waiting for onComplete.
	 */
	private final Map<String, List<ResultCallback<EpgCache>>> pendingRequests = new HashMap<String, List<ResultCallback<EpgCache>>>();

	private Date endOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	private Date startOfDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 00);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * title and description arrive Base64-encoded and are decoded with the platform default
	 * charset. Timestamps are in seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms. A missing
	 * key throws, and fetchPrograms turns that into an empty list.
	 */
	private List<EpgEntry> parseListings(JSONObject json) throws JSONException {
		long now = System.currentTimeMillis();
		List<EpgEntry> result = new ArrayList<EpgEntry>();
		JSONArray array = json.getJSONArray("epg_listings");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			String title = new String(Base64.decode(item.getString("title"), Base64.DEFAULT));
			String desc = new String(Base64.decode(item.getString("description"), Base64.DEFAULT));
			long start = (item.getLong("start_timestamp") - serverOffset) * 1000;
			long stop = (item.getLong("stop_timestamp") - serverOffset) * 1000;
			
			EpgEntry epg = new EpgEntry();
			epg.setTitle(title);
			epg.setDescription(desc);
			epg.setStartTime(start);
			epg.setStopTime(stop);
			result.add(epg);
      }
      return result;
   }

	// returns true if a request for this key is already in progress
	private boolean addPendingCallback(String key, final ResultCallback<EpgCache> callback) {
		List<ResultCallback<EpgCache>> list = pendingRequests.get(key);
		if (list == null)
			list = new ArrayList<ResultCallback<EpgCache>>();
		list.add(callback);
		pendingRequests.put(key, list);
		// A size of 1 means this callback started the list, so the caller must fetch. After
		// onComplete clears the list, the next caller again gets false.
		return list.size() > 1;
	}

	/**
	 * day counts back from today. A value of 0 keeps entries starting from midnight today with no
	 * upper bound, and 2 keeps only those starting within the calendar day two days ago.
	 */
	private List<EpgEntry> filterByDay(List<EpgEntry> programs, int day) {
		Calendar now = Calendar.getInstance();
		if (day > 0) now.add(Calendar.DAY_OF_YEAR, -day);
		long start = startOfDay(new Date(now.getTime().getTime())).getTime();
		long stop = endOfDay(new Date(now.getTime().getTime())).getTime();

		if (day == 0)
			stop = Long.MAX_VALUE;

		List<EpgEntry> filtered = new ArrayList<EpgEntry>();
		for (EpgEntry program : programs) {
			if (program.getStartTime() >= start && program.getStartTime() <= stop)
				filtered.add(program);
		}

		return filtered;
	}

	/**
	 * Returns the first entry whose start and stop bracket the current time, and stamps that time
	 * into it; returns -1 for a null list or when nothing matches.
	 */
	private int findCurrentIndex(List<EpgEntry> programs) {
		if (programs == null)
			return -1;
		long now = System.currentTimeMillis();
		for (int i = 0; i < programs.size(); i++) {
			EpgEntry program = programs.get(i);
			if (program.getStartTime() <= now && now <= program.getStopTime()) {
				program.setCurrentTime(now);
				return i;
			}
		}
		return -1;
	}

	public EpgEntry getCurrentProgram(final LiveChannel channel) {
		List<EpgEntry> programs = getDatabase().epgEntries(channel);
		int currentIndex = findCurrentIndex(programs);
		// A null list yields -1, so the size check is only reached for a non-null list.
		if (currentIndex < 0 || currentIndex >= programs.size())
			return null;
		return programs.get(currentIndex);
	}

	public List<EpgEntry> getProgramsForDay(final LiveChannel channel, int day) {
		List<EpgEntry> programs = getDatabase().epgEntries(channel);
		programs = filterByDay(programs, day);
		int currentIndex = findCurrentIndex(programs);
		List<EpgEntry> filtered = new ArrayList<EpgEntry>();

		for (int i = 0; i < programs.size(); i++) {
			EpgEntry program = programs.get(i);
			// Without archive, entries before the current one are dropped. When there is no
			// current entry, currentIndex is -1 and every entry passes.
			if (channel.hasArchive() || i >= currentIndex) {
				program.setChannel(channel);
				program.setCurrent(i == currentIndex);
				filtered.add(program);
			}
		}

		return filtered;
	}

	public EpgEntry getNextProgram(final LiveChannel stream) {
		List<EpgEntry> programs = getProgramsForDay(stream, 0);
		// The entry after the current one; today's list also holds the earlier ones when the
		// channel has archive.
		int next = findCurrentIndex(programs) + 1;
		if (next > 0 && next < programs.size()) return programs.get(next);
		return null;
	}
	
	/**
	 * A null channel id answers null at once. The cache load and freshness check run under the
	 * pendingRequests lock, so only the first of several concurrent callers goes on to the
	 * background fetch.
	 */
	public synchronized void loadCurrentProgram(final LiveChannel channel, final ResultCallback<EpgCache> callback) {
		final String key = channel.getId();

		if (key == null) {
			callback.onResult(null);
			return;
		}

		final EpgCache cache = new EpgCache(backend, channel);

		synchronized (pendingRequests) {
			try {
				cache.loadFromCache();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (cache.isFresh()) {
				callback.onResult(cache);
				return;
			}

			if (addPendingCallback(key, callback))
				return;
		}

		new BackgroundTask() {
			@Override
			public void runInBackground() throws Exception {
				if (backend.isShuttingDown())
					return;
				// Fetch errors are swallowed, so onComplete still answers every waiting callback with
				// whatever the cache holds.
				try {
					List<EpgEntry> result = fetchPrograms(channel);
					cache.addEntries(result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onComplete() {
				// During shutdown the waiting callbacks are not called and stay in
				// pendingRequests.
				if (backend.isShuttingDown())
					return;
				synchronized (pendingRequests) {
					List<ResultCallback<EpgCache>> callbacks = pendingRequests.get(key);
					for (ResultCallback<EpgCache> c : callbacks)
						c.onResult(cache);
					// Clearing the list instead of removing it keeps the key, and the next
					// addPendingCallback then sees a size of 1 and starts a new fetch.
					callbacks.clear();
				}
			}

		}.executeOnExecutor(executor);
	}

	/**
	 * Runs on the calling thread; loadCurrentProgram calls it from its background task. A JSON
	 * parse error yields an empty list rather than an exception.
	 */
	public List<EpgEntry> fetchPrograms(final Channel stream) throws Exception {
		return new JsonCallback<List<EpgEntry>>() {

			@Override
			public List<EpgEntry> parse(JSONObject json) throws Exception {
				try {
					return parseListings(json);	
				} catch (Exception e) {
					e.printStackTrace();
					return new ArrayList<EpgEntry>();
				}
				
			}
			
		}.process(backend.fetchEpg(stream.getId()));
	}

	private ContentStore getDatabase() {
		return backend.getContentStore();
	}

}
