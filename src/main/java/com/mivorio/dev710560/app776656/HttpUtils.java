package com.mivorio.dev710560.app776656;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader.
 */
public final class HttpUtils {
	private HttpUtils() {
	}

	public interface ProgressListener {
		/** Called with the bytes read so far; returning true cancels the transfer. */
		boolean onProgress(long bytesRead);

		/** Called with the size of each block read. */
		void onBytesRead(long bytes);
	}

	/**
	 * A GET connection to url, not yet connected, with an Accept header (when not null), the extra
	 * request headers (when not null) and the two timeouts in milliseconds.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectMs, int readMs) throws IOException {
		// Not connected yet. The request goes out with the first call that needs the answer.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectMs);
		conn.setReadTimeout(readMs);
		if (accept != null) {
			conn.setRequestProperty("Accept", accept);
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return conn;
	}

	/**
	 * True when the answer's media type (without parameters such as charset) is one of types.
	 * Connects if need be.
	 */
	public static boolean hasContentTypeIn(HttpURLConnection conn, Collection<String> types) {
		String contentType = conn.getContentType();
		if (contentType == null) {
			return false;
		}
		// e.g. "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg", ignoring case.
		String mediaType = contentType.split(";")[0].trim();
		for (String type : types) {
			if (type.equalsIgnoreCase(mediaType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the answer's body into file, reporting each block to listener. A transfer that fails
	 * or is cancelled leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
		try {
			InputStream in = conn.getInputStream();
			boolean complete = false;
			// The streams are closed before the inner finally runs, so a partial file is deleted
			// only after it is released.
			try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long total = 0;
				int count;
				boolean cancelled = false;
				while (!cancelled && (count = input.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					listener.onBytesRead(count);
					// total is cumulative: three full blocks report 8192, 16384, then 24576.
					cancelled = listener.onProgress(total);
				}
				// Only a read that reaches end of stream uncancelled keeps the file. An exception
				// leaves complete false.
				complete = !cancelled;
			} finally {
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			// Disconnects even when the body could not be opened or written.
			conn.disconnect();
		}
	}
}
