/*
 * Passes a metadata fetch result for one item to the owner: a loaded status goes to showTrackInfo,
 * and only error codes -3 and -1 store the string in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295053_MetadataListener implements MetadataFetchTask.LoadListener {

    final Audio295053 owner;
    final AudioItem item;

    Audio295053_MetadataListener(Audio295053 audio295053, AudioItem audioitem) {
        super();
        owner = audio295053;
        item = audioitem;
    }

	@Override
	public void onLoaded(StreamStatus info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			return;
		}
	}
}
