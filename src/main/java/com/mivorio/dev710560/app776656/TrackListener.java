package com.mivorio.dev710560.app776656;

/**
 * Forwards download callbacks for one item to the owning Audio294720.
 */
final class TrackListener implements AudioDownloader.TrackListener {
	final Audio294720 outer;
	final AudioItem item;

	TrackListener(Audio294720 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo) {
		this.outer.onTrackInfoLoaded(this.item, trackInfo);
	}

	@Override
	public final void onTrackError(String message, int errorStatus) {
		// Only statuses -3 and -1 record the message as lastBadHtml; all other errors are ignored.
		switch (errorStatus) {
			case -3:
			case -1:
				this.outer.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
