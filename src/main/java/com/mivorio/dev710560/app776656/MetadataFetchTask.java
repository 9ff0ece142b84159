package com.mivorio.dev710560.app776656;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page of a live stream's server, the Shoutcast "7.html" page at the server's root:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 * <p>
 * The listener always gets onLoaded, with the status or, when there is none, StreamStatus.empty().
 * Before that, a failed lookup is reported to onError with the stream URL and one of the codes below.
 */
public final class MetadataFetchTask extends TrackInfoTask<String, StreamStatus> {
	/** The server answered, but not with a status page in the 7.html form. */
	public static final int ERROR_BAD_PAGE = -1;
	/** The server could not be reached or the page not read. */
	public static final int ERROR_NO_CONNECTION = -2;
	/** The server answered the status page's address with an HTTP error. */
	public static final int ERROR_HTTP = -3;

	public interface LoadListener {
		void onLoaded(StreamStatus info);

		/** html: the stream URL whose status page failed (codes -1 and -3 mark it as bad). */
		void onError(String html, int code);
	}

	private final LoadListener listener;
	private String url;
	private int errorCode;

	public MetadataFetchTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... urls) {
		// Kept for onPostExecute, which hands it to onError.
		url = urls[0];
		try {
			URL stream = new URL(url);
			// Same protocol, host and port as the stream. A URL without a port gives -1, which
			// keeps the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			try {
				// getResponseCode connects. Any status other than 200 counts as an HTTP error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP;
					return null;
				}
				StreamStatus info = parse(read(connection.getInputStream()));
				if (info == null) {
					errorCode = ERROR_BAD_PAGE;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Also covers a malformed stream URL, since MalformedURLException is an IOException.
			errorCode = ERROR_NO_CONNECTION;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamStatus info) {
		// A null result means doInBackground set errorCode. onError comes first, then onLoaded
		// with the empty status.
		if (info == null) {
			listener.onError(url, errorCode);
			info = StreamStatus.empty();
		}
		listener.onLoaded(info);
	}

	/** The status in a 7.html page, or null when the page is not in that form. */
	static StreamStatus parse(String html) {
		int start = html.indexOf("<body>");
		int end = html.indexOf("</body>");
		// end < start also rejects a page whose closing tag comes before the opening one.
		if (start < 0 || end < start) {
			return null;
		}
		// The song title comes last and may itself hold commas.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		// e.g. "12,1,40,100,9,128,Artist - Song, Live" gives seven fields, the last being "Artist
		// - Song, Live". Six or fewer is not the 7.html form.
		if (fields.length < 7) {
			return null;
		}
		try {
			// STATUS (fields[1]) is passed first, then CURRENTLISTENERS (fields[0]); the rest keep
			// page order. The title is not trimmed.
			return new StreamStatus(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server names.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
