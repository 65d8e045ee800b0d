/*
 * open builds a connection with the method and headers. GET calls go through receive, which checks
 * the status and copies the reply body. POST and PUT go through send, which first streams the body
 * out with copy and then reads the reply with receive. copy moves data in BUFFER-sized blocks and
 * is the only place the progress listener is asked. Each call opens and disconnects its own
 * connection, so nothing is shared between calls.
 */
package lorrevel.corelib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP calls behind HttpUtils. A reply outside 2xx throws IOException. Where a
 * ProgressListener is given it is told the bytes done and the total (-1 when unknown) after each
 * block; when it answers true the transfer stops and the call returns null (false for a file,
 * which is then deleted).
 */
final class HttpEngine {
    private static final int BUFFER = 16 * 1024;

    static byte[] get(String url, Map<String, String> headers) throws IOException {
        return download(url, headers, null);
    }

    static byte[] download(String url, Map<String, String> headers, ProgressListener progress) throws IOException {
        HttpURLConnection conn = open(url, "GET", headers);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // receive returns false only when the listener cancelled, and the partly filled buffer
            // is then dropped.
            return receive(conn, out, progress) ? out.toByteArray() : null;
        } finally {
            conn.disconnect();
        }
    }

    static boolean downloadToFile(String url, Map<String, String> headers, File file, ProgressListener progress) throws IOException {
        HttpURLConnection conn = open(url, "GET", headers);
        // done stays false on a cancel and on any exception, a non-2xx status included, so the
        // finally block deletes the file in all those cases; the file already exists before the
        // status is known.
        boolean done = false;
        try (OutputStream out = new FileOutputStream(file)) {
            done = receive(conn, out, progress);
        } finally {
            conn.disconnect();
            if (!done) file.delete();
        }
        return done;
    }

    static byte[] postStream(String url, Map<String, String> headers, InputStream in, long length, ProgressListener progress) throws IOException {
        return send(url, "POST", headers, in, length, progress);
    }

    static byte[] postString(String url, Map<String, String> headers, String data) throws IOException {
        return postBytes(url, headers, data.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] postBytes(String url, Map<String, String> headers, byte[] data) throws IOException {
        return send(url, "POST", headers, new ByteArrayInputStream(data), data.length, null);
    }

    static byte[] putString(String url, Map<String, String> headers, String data) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        return send(url, "PUT", headers, new ByteArrayInputStream(bytes), bytes.length, null);
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet())
            conn.setRequestProperty(header.getKey(), header.getValue());
        return conn;
    }

    private static byte[] send(String url, String method, Map<String, String> headers, InputStream in, long length, ProgressListener progress) throws IOException {
        HttpURLConnection conn = open(url, method, headers);
        try {
            conn.setDoOutput(true);
            // the body streams out as it is read: with its length when known, else in chunks
            if (length >= 0) conn.setFixedLengthStreamingMode(length);
            else conn.setChunkedStreamingMode(BUFFER);
            try (OutputStream out = conn.getOutputStream()) {
                // A cancel during the upload returns null before any reply is read, and the
                // finally block still disconnects.
                if (!copy(in, out, length, progress)) return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // No listener is passed, so receive always copies the whole reply here and its result
            // needs no check.
            receive(conn, reply, null);
            return reply.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    private static boolean receive(HttpURLConnection conn, OutputStream out, ProgressListener progress) throws IOException {
        int status = conn.getResponseCode();
        // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 301 gives 3 and
        // throws.
        if (status / 100 != 2)
            throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + " for " + conn.getURL());
        try (InputStream in = conn.getInputStream()) {
            // getContentLengthLong is -1 when the server sends no length, and that reaches the
            // listener as the unknown total.
            return copy(in, out, conn.getContentLengthLong(), progress);
        }
    }

    private static boolean copy(InputStream in, OutputStream out, long total, ProgressListener progress) throws IOException {
        byte[] buffer = new byte[BUFFER];
        long done = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            // The listener is asked only after the block has been written, so a cancelled transfer
            // has still delivered that block.
            if (progress != null && progress.onProgress((int) done, (int) total)) return false;
        }
        return true;
    }

    private HttpEngine() {
    }
}
