// Stand-in for the P2P engine's tracker (an outside server that can't be had here), on a free port of
// this machine. It serves announce (POST /channel), peers (POST /channel/<channel>/node/<id>/peers) and
// stats (POST /channel/<channel>/node/<id>/stats), each answered {"ret": 0, "data": {...}}: an announce
// gets the node an id, the nodes seen on its channel and the checksum v that the client checks; a peers
// request gets those nodes less its exclusions; stats are kept by node, and final ones ("off") take the
// node off its channel. It names no signaling server (the client's SignalConfig does) and checks no token.
package standin.p2p;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class TrackerServer implements Closeable {
    // the client's version, the key of the reply's checksum, and the salt that it adds to the checked text
    private static final String VERSION = "3.6.12";
    private static final String SALT = "j<nb&)#9!*@A+";

    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger ids = new AtomicInteger();
    // node ids by channel, in the order they announced
    private final Map<String, Set<String>> channels = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> stats = new ConcurrentHashMap<>();

    public TrackerServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return reply(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /**
     * The announce URL, under a host name: the client's tracker DNS drops loopback addresses, so its
     * alternativeTrackerIp must name this machine.
     */
    public String announceUrl() {
        return "http://localhost:" + server.getPort();
    }

    /**
     * The stats that the node has reported so far, oldest first.
     */
    public List<JsonObject> stats(String nodeId) {
        return new ArrayList<>(stats.getOrDefault(nodeId, new ArrayList<>()));
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private MockResponse reply(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        List<String> path = request.getRequestUrl().pathSegments();
        JsonObject data = new JsonObject();
        if (path.size() == 1 && path.get(0).equals("channel")) {
            String channel = body.get("channel").getAsString();
            String id = "node" + ids.incrementAndGet();
            Set<String> nodes = channels.computeIfAbsent(channel, key -> new LinkedHashSet<>());
            synchronized (nodes) {
                data.add("peers", others(nodes, id, new HashSet<>()));
                nodes.add(id);
            }
            data.addProperty("id", id);
            data.addProperty("v", checksum(channel + id + body.get("ts").getAsLong() + SALT));
            data.addProperty("report_interval", 20);
        } else if (path.size() == 5 && path.get(0).equals("channel") && path.get(2).equals("node")) {
            Set<String> nodes = channels.get(path.get(1));
            String id = path.get(3);
            if (nodes == null) return new MockResponse().setResponseCode(404);
            synchronized (nodes) {
                if (path.get(4).equals("peers")) {
                    Set<String> exclusions = new HashSet<>();
                    if (body.has("exclusions")) {
                        for (JsonElement excluded : body.getAsJsonArray("exclusions")) exclusions.add(excluded.getAsString());
                    }
                    data.add("peers", others(nodes, id, exclusions));
                } else if (path.get(4).equals("stats")) {
                    stats.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>()).add(body);
                    if (body.has("off")) nodes.remove(id);
                } else {
                    return new MockResponse().setResponseCode(404);
                }
            }
        } else {
            return new MockResponse().setResponseCode(404);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ret", 0);
        reply.add("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(reply.toString());
    }

    private static JsonArray others(Collection<String> nodes, String id, Set<String> exclusions) {
        JsonArray peers = new JsonArray();
        for (String node : nodes) {
            if (node.equals(id) || exclusions.contains(node)) continue;
            JsonObject peer = new JsonObject();
            peer.addProperty("id", node);
            peers.add(peer);
        }
        return peers;
    }

    // the first 8 hex digits of the text's HMAC-MD5 under the version
    private static String checksum(String text) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(VERSION.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.substring(0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
