/*
 * Feeds MetadataFetchTask pages from a local HTTP server and checks what its listener receives. A
 * status line gives a parsed StreamStatus. A page not in that form, an HTTP error or no server
 * gives an error code with the stream address, plus the shared empty status. Tests set status and
 * page before fetch(), and the handler reads them on each request.
 */
package com.mivorio.dev710560.app776656;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How MetadataFetchTask reads a stream server's 7.html status page, served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
	private HttpServer server;
	private int status = 200;
	private String page;
	private String streamUrl;
	private final List<String> errors = new ArrayList<>();
	private final List<StreamStatus> loaded = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; streamUrl is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * get() blocks until the background work finishes; idling the main looper then runs what the
	 * task posted there, so loaded and errors are filled before the asserts.
	 */
	private void fetch() throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
			@Override
			public void onLoaded(StreamStatus info) {
				loaded.add(info);
			}

			@Override
			public void onError(String html, int code) {
				errors.add(code + " " + html);
			}
		});
		task.execute(streamUrl);
		task.get();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesEveryField() throws Exception {
		// The fields go in this order: 12 current listeners, 1 status, 40 peak, 100 max, 9 unique
		// and 128 bitrate. Everything after the sixth comma, commas included, is the song title.
		page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>";
		fetch();

		assertEquals(0, errors.size());
		StreamStatus info = loaded.get(0);
		assertEquals(1, info.status);
		assertEquals(12, info.currentListeners);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, live", info.getSongTitle());
	}

	@Test
	public void pageNotInStatusFormIsBad() throws Exception {
		page = "<html><body>It works!</body></html>";
		fetch();

		assertEquals(List.of("-1 " + streamUrl), errors);
		assertSame(StreamStatus.empty(), loaded.get(0));
	}

	@Test
	public void httpErrorIsBad() throws Exception {
		status = 404;
		page = "<html><body>Not found</body></html>";
		fetch();

		assertEquals(List.of("-3 " + streamUrl), errors);
		assertSame(StreamStatus.empty(), loaded.get(0));
	}

	@Test
	public void noServerIsNotMarkedBad() throws Exception {
		// Stopping first makes the connection fail, which gives -2, unlike the -1 and -3 of the
		// other two failures.
		server.stop(0);
		fetch();

		assertEquals(List.of("-2 " + streamUrl), errors);
		assertSame(StreamStatus.empty(), loaded.get(0));
	}
}
