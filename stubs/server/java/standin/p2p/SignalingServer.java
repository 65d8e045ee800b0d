// Stand-in for the P2P engine's signaling server (an outside server that can't be had here), on a free
// port of this machine. Nodes connect over WebSocket as <url>?id=<node id>; it relays their "signal" and
// "reject" messages to the node named by to_peer_id, marked with the sender's from_peer_id. A signal for
// a node that is not connected goes back to its sender without data, which tells the client that the
// node was not found. The HTTP long-poll fallback is not served: the WebSocket does not fail here.
package standin.p2p;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SignalingServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, WebSocket> nodes = new ConcurrentHashMap<>();

    public SignalingServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String id = request.getRequestUrl().queryParameter("id");
                if (id == null) return new MockResponse().setResponseCode(400);
                return new MockResponse().withWebSocketUpgrade(new Node(id));
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url() {
        return "ws://localhost:" + server.getPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private void relay(String from, WebSocket socket, JsonObject msg) {
        String action = msg.get("action").getAsString();
        String to = msg.get("to_peer_id").getAsString();
        WebSocket target = nodes.get(to);
        JsonObject out = new JsonObject();
        out.addProperty("action", action);
        if (action.equals("signal")) {
            if (target == null) {
                out.addProperty("from_peer_id", to);
                socket.send(out.toString());
                return;
            }
            out.addProperty("from_peer_id", from);
            out.add("data", msg.get("data"));
        } else if (action.equals("reject") && target != null) {
            out.addProperty("from_peer_id", from);
            if (msg.has("reason")) out.add("reason", msg.get("reason"));
            if (msg.has("fatal")) out.add("fatal", msg.get("fatal"));
        } else {
            return;
        }
        target.send(out.toString());
    }

    private final class Node extends WebSocketListener {
        private final String id;

        Node(String id) {
            this.id = id;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            nodes.put(id, webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            relay(id, webSocket, JsonParser.parseString(text).getAsJsonObject());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            nodes.remove(id, webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            nodes.remove(id, webSocket);
        }
    }
}
