package com.mivorio.dev710560.app776656;

/**
 * Forwards a loaded track's info to its owner together with the item it was requested for.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {
	final Audio295051 owner;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio295051 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		owner.onRetrievedTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(String inBadHtml, int inErrorCode) {
		// only these error codes keep the offending HTML
		switch (inErrorCode) {
		// Other error codes are ignored and leave the previously kept HTML in place.
		case -3: 
		case -1: 
			owner.lastBadHtml = inBadHtml;
			break;
		}
	}

}
