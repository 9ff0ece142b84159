/*
 * Relays one item's metadata fetch to Audio295051: a loaded StreamStatus is handed with the item
 * to showTrackInfo, while an error can only record the page HTML in lastBadPageHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295051_MetadataListener implements MetadataFetchTask.LoadListener {
	final Audio295051 owner;
	final AudioItem item;
	
	Audio295051_MetadataListener(Audio295051 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String inBadHtml, int inErrorCode) {
		// only these error codes keep the offending HTML
		switch (inErrorCode) {
		case -3: 
		case -1: 
			owner.lastBadPageHtml = inBadHtml;
			break;
		}
	}

}
