/*
 * Runs HttpUtils against a JDK HttpServer bound to a free loopback port before each test and
 * stopped after it. "/echo" reflects the request back as text, "/file" serves a fixed block of
 * bytes, and every other path has no context. Because HttpUtils.setHeader is a static setting, the
 * X-Token header is added in start and removed in stop, so it cannot leak into other tests. The
 * tests cover header and form encoding, progress reporting, cancellation that deletes the partial
 * file, and an error status that surfaces as an IOException.
 */
package lorrevel.corelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpUtils and its HttpEngine against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	/**
	 * The block is 100000 zero bytes. A download must return it byte for byte and report 100000 of
	 * 100000 as its last progress.
	 */
	private static final byte[] FILE = new byte[100000];
	private HttpServer server;
	private String url;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// "/echo" answers with the method, the X-Token header, the content type and the body
		server.createContext("/echo", exchange -> {
			// A GET has an empty body, so its echo ends in a space after the content type.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + body;
			send(exchange, reply.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/file", exchange -> send(exchange, FILE));
		server.start();
		// The real port is read back after binding, because port 0 was requested.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		HttpUtils.setHeader("X-Token", "t1");
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] reply) throws IOException {
		// A fixed length sends a Content-Length header, and closing the body stream ends the
		// exchange.
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	@After
	public void stop() {
		HttpUtils.removeHeader("X-Token");
		server.stop(0);
	}

	@Test
	public void getAndPostCarryTheGlobalHeaders() throws IOException {
		// A GET sends no Content-Type header, so getFirst returns null and the echo reads "GET t1
		// null ".
		assertEquals("GET t1 null ", new String(HttpUtils.get(url + "/echo"), StandardCharsets.UTF_8));
		byte[] reply = HttpUtils.postForm(url + "/echo", new HashMap<String, String>(), Collections.singletonMap("q", "a b"));
		// Form encoding turns the space into "+", so the value "a b" is sent as q=a+b.
		assertEquals("POST t1 application/x-www-form-urlencoded q=a+b", new String(reply, StandardCharsets.UTF_8));
	}

	@Test
	public void downloadReportsProgressToTheEnd() throws IOException {
		final int[] last = new int[2];
		byte[] data = HttpUtils.download(url + "/file", new ProgressListener() {
			@Override
			public boolean onProgress(int done, int total) {
				last[0] = done;
				last[1] = total;
				// Returning false lets the download go on; the next test returns true to cancel
				// it.
				return false;
			}
		});
		assertArrayEquals(FILE, data);
		assertArrayEquals(new int[]{FILE.length, FILE.length}, last);
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws IOException {
		// createTempFile creates the file on disk, so the later assertFalse proves that
		// downloadToFile deleted it after the cancel.
		File file = File.createTempFile("download", ".apk");
		assertFalse(HttpUtils.downloadToFile(url + "/file", file, new ProgressListener() {
			@Override
			public boolean onProgress(int done, int total) {
				return true;
			}
		}));
		assertFalse(file.exists());
	}

	@Test(expected = IOException.class)
	public void errorStatusThrows() throws IOException {
		// No context matches "/missing", so the JDK server answers 404, which HttpUtils.get must
		// turn into an IOException.
		HttpUtils.get(url + "/missing");
	}
}
