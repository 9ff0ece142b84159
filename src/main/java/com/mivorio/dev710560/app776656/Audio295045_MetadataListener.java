/*
 * Passes a MetadataFetchTask outcome to an Audio295045 activity: a loaded StreamStatus goes with
 * the bound item to showTrackInfo, and error codes -3 and -1 store the string in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295045_MetadataListener implements MetadataFetchTask.LoadListener {
	
	final Audio295045 outer;

	Audio295045_MetadataListener(final Audio295045 audio, final AudioItem audioItem) {
		super();
		this.outer = audio;
		this.item = audioItem;
	}
	final AudioItem item;

	@Override
	public final void onLoaded(final StreamStatus streamStatus) {
		outer.showTrackInfo(item, streamStatus);
	}

	@Override
	public final void onError(final String strHtml, final int status) {
        switch (status) {
	        case -3:
			case -1:
		        outer.lastBadHtml = strHtml;
				break;
			default:
				break;
        }
	}
}
