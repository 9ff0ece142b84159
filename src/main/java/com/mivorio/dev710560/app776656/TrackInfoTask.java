package com.mivorio.dev710560.app776656;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (MetadataFetchTask, AssetInfoTask, RemoteInfoTask), so that a
 * screen can hold and cancel the running one in one field.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The title, artist, album and year tags of the file the retriever has open. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a tag the file lacks.
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
