/*
 * Metadata load callback for one item that forwards the loaded status to the owner's
 * showTrackInfo; errors store the HTML in lastBadPageHtml only when the code is -3 or -1.
 */
package com.mivorio.dev710560.app776656;

final class Audio295049_MetadataListener implements MetadataFetchTask.LoadListener {

	final Audio295049 owner;
	final AudioItem item;

	Audio295049_MetadataListener(Audio295049 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamStatus info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				this.owner.lastBadPageHtml = html;
				break;
			default:
				break;
		}
	}
}
