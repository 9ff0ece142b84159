package com.mivorio.dev710560.app776656;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (given as its open AssetFileDescriptor, which the task closes) and hands
 * them to the listener; a file whose tags can't be read gives null.
 */
public final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Try-with-resources closes the descriptor and the retriever on every path, so the caller
		// must not use the descriptor after execute.
		try (AssetFileDescriptor fd = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			// Any failure, including a RuntimeException from setDataSource on an unreadable file,
			// gives null, which the listener receives as no tags.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
