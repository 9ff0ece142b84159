package com.mivorio.dev710560.app776656;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL and hands them to the listener; a file whose tags
 * can't be read gives null.
 */
public final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Closing the retriever releases it on every path, including failures.
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(urls[0], new HashMap<>());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Runs on the main thread, with null when nothing could be read.
		listener.onTrackInfo(info);
	}
}
