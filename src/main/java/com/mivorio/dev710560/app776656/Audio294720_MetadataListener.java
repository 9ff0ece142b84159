/*
 * Metadata callback for one item. A loaded status is forwarded with the item to the outer screen's
 * showTrackInfo. Error codes -3 and -1 store the message as the outer screen's lastBadHtml, and
 * any other code is ignored.
 */
package com.mivorio.dev710560.app776656;

final class Audio294720_MetadataListener implements MetadataFetchTask.LoadListener {
	final Audio294720 outer;
	final AudioItem item;

	Audio294720_MetadataListener(Audio294720 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus trackInfo) {
		this.outer.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String message, int errorStatus) {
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
