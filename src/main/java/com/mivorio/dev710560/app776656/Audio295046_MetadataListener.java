/*
 * Sends a MetadataFetchTask outcome to an Audio295046 activity: a loaded StreamStatus goes with
 * the bound item to showTrackInfo; error codes -3 and -1 save the string in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295046_MetadataListener implements MetadataFetchTask.LoadListener {
	
	final AudioItem item;
	final Audio295046 audio;
	
	Audio295046_MetadataListener(Audio295046 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStatus info) {
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String error, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;
		}
	}
	
}
