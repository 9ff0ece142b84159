/*
 * Relays a metadata fetch result for one AudioItem to Audio295060: success goes to showTrackInfo,
 * and only error codes -3 and -1 store the first argument in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295060_MetadataListener implements MetadataFetchTask.LoadListener {
	final Audio295060 outer;
	final AudioItem item;

	Audio295060_MetadataListener(Audio295060 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamStatus liveInfo) {
		outer.showTrackInfo(item, liveInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
