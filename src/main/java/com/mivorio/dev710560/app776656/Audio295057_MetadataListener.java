package com.mivorio.dev710560.app776656;

/**
 * Stream-status callback for one item; it passes the track info on to the activity.
 */
final class Audio295057_MetadataListener implements MetadataFetchTask.LoadListener {
	final Audio295057 activity;
	final AudioItem item;

	Audio295057_MetadataListener(Audio295057 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamStatus trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// The default case comes first but only matches codes other than -3 and -1, so the case
		// order changes nothing.
		switch (code) {
			default:
				break;
			// Codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
			case -3:
			case -1:
				activity.lastBadHtml = message;
				break;
		}
	}
}
