// Stand-in for a media origin (a CDN that can't be had here), on a free port of this machine: it serves
// the files of one folder (stubs/server/data/media holds an HLS playlist, a DASH manifest and their
// segments) by GET, whole, or for a Range header the bytes asked for.
package standin.p2p;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class MediaOrigin implements Closeable {
    private static final Map<String, String> TYPES = Map.of(
            "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "mpd", "application/dash+xml", "m4s", "video/mp4");

    private final MockWebServer server = new MockWebServer();

    public MediaOrigin(File folder) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                File file = new File(folder, request.getRequestUrl().encodedPath().substring(1));
                if (!file.isFile()) return new MockResponse().setResponseCode(404);
                try {
                    return serve(Files.readAllBytes(file.toPath()), file.getName(), request.getHeader("Range"));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public String url(String name) {
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    // a range is "bytes=first-last" or "bytes=first-"
    private static MockResponse serve(byte[] data, String name, String range) {
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        MockResponse response = new MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) return response.setBody(new Buffer().write(data));
        String[] ends = range.substring(6).split("-", 2);
        int first = Integer.parseInt(ends[0]);
        int last = ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
        if (first > last) return response.setResponseCode(416).setHeader("Content-Range", "bytes */" + data.length);
        return response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + first + "-" + last + "/" + data.length)
                .setBody(new Buffer().write(data, first, last - first + 1));
    }
}
