package com.mivorio.dev710560.app776656;

/**
 * Download callback for one item; it passes completed track info on to the activity.
 */
final class Audio295057$16 implements AudioDownloader.TrackListener {
	final Audio295057 activity;
	final AudioItem item;

	Audio295057$16(Audio295057 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onComplete(TrackInfo2 trackInfo) {
		Audio295057.access$3100(activity, item, trackInfo);
	}

	@Override
	public final void onStatus(String message, int code) {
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
