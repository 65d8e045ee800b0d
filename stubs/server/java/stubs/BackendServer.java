package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (the real one can't be had): a small HTTP server on this machine
 * that answers the paths that lorrevel.megaplay.Backend asks, computing each reply from the data
 * file stubs/server/data/backend.json. Accounts sign in (and out) with their devices up to a device limit;
 * an expired or unknown account is always refused. Started by the tests and by AppStart on a
 * free port; the data is read once, so changes (devices turned off) last as long as the server.
 */
public class BackendServer {
	public static final Path DATA = Path.of("stubs/server/data");

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, String> watching = new HashMap<>();

	public BackendServer(Path dataFile) throws IOException, JSONException {
		data = new JSONObject(Files.readString(dataFile));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL that Backend's setting takes, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		byte[] body;
		try {
			synchronized (this) {
				body = reply(path, query);
			}
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private byte[] reply(String path, Map<String, String> q) throws Exception {
		switch (path) {
			case "system":
				return bytes(data.getJSONObject("system"));
			case "update.apk":
				return Files.readAllBytes(DATA.resolve("update.apk"));
			case "epg.xml":
				return xmltv().getBytes(StandardCharsets.UTF_8);
			case "epg.xml.gz":
				ByteArrayOutputStream gz = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
					out.write(xmltv().getBytes(StandardCharsets.UTF_8));
				}
				return gz.toByteArray();
		}
		if (path.startsWith("icons/"))
			return Files.readAllBytes(DATA.resolve(path));
		JSONObject account = null;
		boolean secondary = false;
		for (JSONObject item : objects(data.getJSONArray("accounts"))) {
			JSONObject a = item;
			JSONObject second = a.optJSONObject("secondary");
			if (a.getString("username").equals(q.get("username")) && a.getString("password").equals(q.get("password"))) {
				account = a;
			} else if (second != null && second.getString("username").equals(q.get("username"))
					&& second.getString("password").equals(q.get("password"))) {
				account = a;
				secondary = true;
			}
		}
		if (account == null)
			return error("Unknown account");
		if (LocalDate.parse(account.getString("expires")).isBefore(LocalDate.now()))
			return error("Account expired on " + account.getString("expires"));
		String device = q.get("device");
		if (path.equals("activate"))
			return activate(account, secondary, device, q.get("name"));
		if (path.equals("deactivate"))
			return deactivate(account, q.get("id"), q.get("name"));
		if (!isActive(account, secondary, device))
			return error("This device is not activated");
		switch (path) {
			case "device":
				JSONObject second = account.optJSONObject("secondary");
				return bytes(second == null || !second.has("device") ? new JSONObject() : new JSONObject().put("device", second.get("device")));
			case "remove_device":
				second = account.optJSONObject("secondary");
				if (second != null && second.has("device") && second.getJSONObject("device").getString("id").equals(q.get("id")))
					second.remove("device");
				return bytes(new JSONObject());
			case "live/categories":
				return bytes(data.getJSONArray("categories"));
			case "live/streams":
				return bytes(streams());
			case "epg":
				return bytes(new JSONObject().put("epg_listings", listings(q.get("channel"))));
			case "archive":
				return archive(q.get("channel"), Long.parseLong(q.get("start")), Long.parseLong(q.get("stop")));
			case "vod":
				return bytes(catalogue());
			case "vod/details":
				return bytes(details(q.get("id"), q.get("source")));
			case "vod/terms":
				return bytes(terms(q.get("q")));
			case "events":
				JSONArray events = data.getJSONArray("events");
				String hash = Integer.toHexString(events.toString().hashCode());
				return bytes(new JSONObject().put("hash", hash).put("events", hash.equals(q.get("hash")) ? new JSONArray() : events));
			case "update":
				watching.put(device, q.get("channel"));
				return bytes(new JSONObject());
			case "logout":
				if (secondary)
					account.getJSONObject("secondary").remove("device");
				else
					findDevice(account, device).put("active", false);
				return bytes(new JSONObject());
		}
		return null;
	}

	/** The channel that a device last reported watching. */
	public synchronized String watching(String device) {
		return watching.get(device);
	}

	/** Clears what a device reported watching, so that only a later report shows. */
	public synchronized void forgetWatching(String device) {
		watching.remove(device);
	}

	/** The objects of an array; none for null. */
	private static Iterable<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.getJSONObject(i));
		return list;
	}

	private static byte[] bytes(Object json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] error(String message) throws JSONException {
		return bytes(new JSONObject().put("error", message));
	}

	private boolean isActive(JSONObject account, boolean secondary, String device) throws JSONException {
		if (secondary) {
			JSONObject on = account.getJSONObject("secondary").optJSONObject("device");
			return on != null && on.getString("id").equals(device);
		}
		JSONObject known = findDevice(account, device);
		return known != null && known.optBoolean("active");
	}

	private static JSONObject findDevice(JSONObject account, String id) throws JSONException {
		for (JSONObject item : objects(account.getJSONArray("devices")))
			if (item.getString("id").equals(id))
				return item;
		return null;
	}

	/**
	 * A device signs in while the account has fewer active devices than its limit; over the limit
	 * the reply lists the active ones (and, for a device that was turned off, who did it). A
	 * secondary login takes the account's one secondary device.
	 */
	private byte[] activate(JSONObject account, boolean secondary, String device, String name) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		if (secondary) {
			JSONObject second = account.getJSONObject("secondary");
			JSONObject on = second.optJSONObject("device");
			if (on != null && !on.getString("id").equals(device))
				return bytes(new JSONObject().put("error", "A secondary device is on").put("detail", on.getString("name")));
			second.put("device", new JSONObject().put("id", device).put("name", name).put("created", now));
		} else {
			JSONObject known = findDevice(account, device);
			if (known == null || !known.optBoolean("active")) {
				JSONArray active = new JSONArray();
				for (JSONObject item : objects(account.getJSONArray("devices")))
					if (item.optBoolean("active"))
						active.put(item);
				if (active.length() >= account.getInt("device_limit")) {
					JSONObject reply = new JSONObject().put("error", "Device limit reached").put("devices", active);
					if (known != null && known.has("off"))
						reply.put("deviceOffInfo", known.get("off"));
					return bytes(reply);
				}
				if (known == null) {
					known = new JSONObject().put("id", device).put("created", now);
					account.getJSONArray("devices").put(known);
				}
				known.put("name", name).put("active", true);
			}
		}
		JSONObject reply = new JSONObject();
		for (String key : new String[] { "username", "password", "expires", "trial", "guest", "download_code", "favorites" })
			reply.put(key, account.get(key));
		reply.put("secondary", secondary);
		if (account.has("secondary"))
			reply.put("secondary_username", account.getJSONObject("secondary").getString("username"));
		return bytes(reply);
	}

	private byte[] deactivate(JSONObject account, String id, String by) throws JSONException {
		JSONObject device = findDevice(account, id);
		if (device == null || !device.optBoolean("active"))
			return error("No active device " + id);
		device.put("active", false).put("off", new JSONObject().put("name", by).put("created", System.currentTimeMillis() / 1000));
		return bytes(new JSONObject());
	}

	private JSONArray streams() throws JSONException {
		JSONArray streams = new JSONArray();
		for (JSONObject item : objects(data.getJSONArray("streams"))) {
			JSONObject stream = new JSONObject(item.toString());
			stream.put("url", url() + stream.getString("url"));
			if (stream.has("icon"))
				stream.put("icon", url() + stream.getString("icon"));
			stream.remove("programmes");
			streams.put(stream);
		}
		return streams;
	}

	/**
	 * A channel's programmes, laid end to end from each local midnight, from its archive days back
	 * (at least one) to the end of tomorrow: [channel id, start ms, stop ms, title, description].
	 */
	private JSONArray schedule(JSONObject stream) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray programmes = stream.getJSONArray("programmes");
		LocalDate today = LocalDate.now();
		for (int day = -Math.max(1, stream.optInt("archive")); day <= 1; day++) {
			long time = today.plusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			long end = today.plusDays(day + 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			for (int i = 0; time < end; i++) {
				JSONObject programme = programmes.getJSONObject(i % programmes.length());
				long stop = Math.min(end, time + programme.getInt("minutes") * 60000L);
				out.put(new JSONArray().put(stream.getString("id")).put(time).put(stop)
						.put(programme.getString("title")).put(programme.getString("description")));
				time = stop;
			}
		}
		return out;
	}

	private JSONArray listings(String channel) throws JSONException {
		JSONArray listings = new JSONArray();
		for (JSONObject item : objects(data.getJSONArray("streams"))) {
			if (!item.getString("id").equals(channel))
				continue;
			JSONArray schedule = schedule(item);
			for (int i = 0; i < schedule.length(); i++) {
				JSONArray p = schedule.getJSONArray(i);
				listings.put(new JSONObject()
						.put("title", Base64.getEncoder().encodeToString(p.getString(3).getBytes(StandardCharsets.UTF_8)))
						.put("description", Base64.getEncoder().encodeToString(p.getString(4).getBytes(StandardCharsets.UTF_8)))
						.put("start_timestamp", p.getLong(1) / 1000).put("stop_timestamp", p.getLong(2) / 1000));
			}
		}
		return listings;
	}

	/**
	 * The URL of a channel's recording over a range (seconds) that has ended and started within
	 * its archive days.
	 */
	private byte[] archive(String channel, long start, long stop) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		for (JSONObject item : objects(data.getJSONArray("streams")))
			if (item.getString("id").equals(channel) && start >= now - item.optInt("archive") * 86400L && stop < now)
				return bytes(new JSONObject().put("url", url() + "archive/" + channel + ".m3u8?start=" + start + "&stop=" + stop));
		return error("No recording of channel " + channel + " at that time");
	}

	private String xmltv() throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
		for (JSONObject item : objects(data.getJSONArray("streams"))) {
			JSONArray schedule = schedule(item);
			for (int i = 0; i < schedule.length(); i++) {
				JSONArray p = schedule.getJSONArray(i);
				xml.append("<programme start=\"").append(format.format(new Date(p.getLong(1)))).append("\" stop=\"")
						.append(format.format(new Date(p.getLong(2)))).append("\" channel=\"").append(escape(p.getString(0)))
						.append("\"><title>").append(escape(p.getString(3))).append("</title><desc>")
						.append(escape(p.getString(4))).append("</desc></programme>\n");
			}
		}
		return xml.append("</tv>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The catalogue without the details, which are asked one item at a time. */
	private JSONObject catalogue() throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject item : objects(data.getJSONObject("vod").getJSONArray("items"))) {
			JSONObject copy = new JSONObject(item.toString());
			copy.remove("details");
			items.put(copy);
		}
		return new JSONObject().put("categories", data.getJSONObject("vod").getJSONArray("categories")).put("items", items);
	}

	/** The details of one item; every "path" and "path_<height>" becomes a URL on this server. */
	private JSONObject details(String id, String source) throws JSONException {
		for (JSONObject item : objects(data.getJSONObject("vod").getJSONArray("items"))) {
			if (item.getString("id").equals(id) && item.getString("source").equals(source)) {
				JSONObject details = new JSONObject(item.getJSONObject("details").toString());
				details.put("releasedate", item.getString("releasedate"));
				withUrls(details);
				for (JSONObject episode : objects(details.optJSONArray("episodes")))
					withUrls(episode);
				return details;
			}
		}
		return new JSONObject().put("error", "No such item");
	}

	private void withUrls(JSONObject item) throws JSONException {
		Iterator<String> keys = item.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("path") || key.startsWith("path_"))
				item.put(key, url() + item.getString(key));
		}
	}

	/** The search terms that contain the query, ignoring case and accents. */
	private JSONArray terms(String query) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject item : objects(data.getJSONObject("vod").getJSONArray("terms")))
			if (plain(item.getString("term")).contains(plain(query)))
				found.put(item);
		return found;
	}

	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
