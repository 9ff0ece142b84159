package com.mivorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app's network tracks live on, which can't be had here: a web server
 * with audio files and a podcast feed, and a Shoutcast (v1) stream server. It runs on this machine,
 * on 127.0.0.1:8000, the address the playlists' network entries (res/values/arrays.xml) point at:
 *
 *     java stubs/com/mivorio/standin/StandInServer.java [folder] [port]
 *
 * From the folder (default stubs/com/mivorio/standin/media) it serves:
 * <ul>
 * <li>/NAME: the folder's files, e.g. /sunrise.ogg, /podcast/episode1.ogg;</li>
 * <li>/podcast.xml: an RSS 2.0 feed, one &lt;item&gt; per .ogg file in podcast/ (title and description
 * from its TITLE and DESCRIPTION tags), its &lt;enclosure url&gt; the file's address;</li>
 * <li>/live: a live stream, the folder's top-level .ogg files one after another at their own pace,
 * without end; each open connection is a listener;</li>
 * <li>/7.html: the stream's status in the Shoutcast form
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, from the
 * server's own state: listeners connected now (unique by address), the peak since the start, the
 * most it takes, the bitrate of the file now streamed and its "ARTIST - TITLE".</li>
 * </ul>
 */
public final class StandInServer {
	public static final int PORT = 8000;
	public static final int MAX_LISTENERS = 32;
	private static final int CHUNK = 512;

	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** The stream's tracks: the folder's top-level .ogg files, in name order. */
	private final List<Track> station = new ArrayList<>();
	private final long startedAt = System.currentTimeMillis();
	/** Listeners connected now, by address. */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int peakListeners;

	public StandInServer(File folder, int port) throws IOException {
		this.folder = folder.getCanonicalFile();
		File[] files = this.folder.listFiles((dir, name) -> name.endsWith(".ogg"));
		if (files == null) {
			throw new IOException("no folder " + folder);
		}
		Arrays.sort(files);
		for (File file : files) {
			station.add(new Track(file));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::serveFile);
		server.createContext("/podcast.xml", this::serveFeed);
		server.createContext("/live", this::serveStream);
		server.createContext("/7.html", this::serveStatus);
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/com/mivorio/standin/media");
		StandInServer server = new StandInServer(folder, args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		server.start();
		System.out.println("Stand-in server at " + server.url("/") + " serving " + server.folder + "; Ctrl-C stops it.");
	}

	public void start() {
		server.start();
	}

	/** Closes the connections, listeners' too. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The address of a path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, file.getName().endsWith(".ogg") ? "audio/ogg" : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private void serveFeed(HttpExchange exchange) throws IOException {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>Stand-in Podcast</title><link>" + url("/") + "</link><description>Episodes served by the stand-in server.</description>\n");
		File[] files = new File(folder, "podcast").listFiles((dir, name) -> name.endsWith(".ogg"));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				Track track = new Track(file);
				String address = url("/podcast/" + file.getName());
				rss.append("<item><title>").append(xml(track.tag("TITLE", file.getName()))).append("</title><description>")
						.append(xml(track.tag("DESCRIPTION", ""))).append("</description><enclosure url=\"").append(xml(address))
						.append("\" length=\"").append(track.data.length).append("\" type=\"audio/ogg\"/><guid>")
						.append(xml(address)).append("</guid></item>\n");
			}
		}
		rss.append("</channel></rss>\n");
		send(exchange, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveStatus(HttpExchange exchange) throws IOException {
		String status;
		synchronized (this) {
			Track track = nowStreamed();
			int current = listeners.values().stream().mapToInt(Integer::intValue).sum();
			status = current + "," + (track != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size()
					+ "," + (track != null ? track.bitrate / 1000 : 0) + "," + (track != null ? track.songTitle() : "");
		}
		String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + status + "</body></html>";
		send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the station's tracks from the one now streamed on, each at its own pace, until the listener goes. */
	private void serveStream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		int index;
		synchronized (this) {
			int current = listeners.values().stream().mapToInt(Integer::intValue).sum();
			if (station.isEmpty() || current >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "Stream unavailable".getBytes(StandardCharsets.UTF_8));
				return;
			}
			listeners.merge(address, 1, Integer::sum);
			peakListeners = Math.max(peakListeners, current + 1);
			index = station.indexOf(nowStreamed());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			for (; ; index = (index + 1) % station.size()) {
				Track track = station.get(index);
				for (int at = 0; at < track.data.length; at += CHUNK) {
					int n = Math.min(CHUNK, track.data.length - at);
					out.write(track.data, at, n);
					out.flush();
					Thread.sleep((long) track.durationMs * n / track.data.length);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went, or the server stops
		} finally {
			synchronized (this) {
				listeners.merge(address, -1, Integer::sum);
				listeners.remove(address, 0);
			}
			exchange.close();
		}
	}

	/** The track the station's clock is at; null when it has none. */
	private Track nowStreamed() {
		long total = station.stream().mapToLong(track -> track.durationMs).sum();
		if (total == 0) {
			return null;
		}
		long at = (System.currentTimeMillis() - startedAt) % total;
		for (Track track : station) {
			if (at < track.durationMs) {
				return track;
			}
			at -= track.durationMs;
		}
		return station.get(station.size() - 1);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An Ogg Vorbis file with what its headers say: duration, nominal bitrate and comments. */
	private static final class Track {
		final String name;
		final byte[] data;
		final int durationMs;
		/** In bit/s. */
		final int bitrate;
		final Map<String, String> tags = new HashMap<>();

		Track(File file) throws IOException {
			name = file.getName();
			data = Files.readAllBytes(file.toPath());
			ByteBuffer ogg = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int id = find("\u0001vorbis", 0);
			int rate = ogg.getInt(id + 12);
			bitrate = ogg.getInt(id + 20);
			long granule = 0;
			for (int page = find("OggS", 0); page >= 0; page = find("OggS", page + 4)) {
				granule = ogg.getLong(page + 6);
			}
			durationMs = (int) (granule * 1000 / rate);
			int at = find("\u0003vorbis", 0) + 7;
			at += 4 + ogg.getInt(at);
			int count = ogg.getInt(at);
			at += 4;
			for (int i = 0; i < count; i++) {
				int length = ogg.getInt(at);
				String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
				at += 4 + length;
				int eq = comment.indexOf('=');
				tags.put(comment.substring(0, eq).toUpperCase(), comment.substring(eq + 1));
			}
		}

		String tag(String key, String otherwise) {
			return tags.getOrDefault(key, otherwise);
		}

		String songTitle() {
			String title = tag("TITLE", name);
			return tags.containsKey("ARTIST") ? tags.get("ARTIST") + " - " + title : title;
		}

		private int find(String marker, int from) {
			byte[] m = marker.getBytes(StandardCharsets.ISO_8859_1);
			outer:
			for (int i = from; i <= data.length - m.length; i++) {
				for (int j = 0; j < m.length; j++) {
					if (data[i + j] != m[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
