package com.mivorio.dev710560.app776656;

/**
 * Passes fetched metadata on to the activity and keeps the HTML of certain failed parses.
 */
final class Audio295047_MetadataListener implements com.mivorio.dev710560.app776656.MetadataFetchTask.LoadListener {

	Audio295047_MetadataListener(Audio295047 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * Hands the result to the activity together with the item this listener was created for, so
	 * each result stays tied to its item.
	 */
	@Override
	public final void onLoaded(final StreamStatus info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int parseStatus) {
		switch ( parseStatus ) {
			// Only these two parse statuses keep the HTML. Any other failure leaves lastBadPageHtml
			// unchanged.
			case -3:
			case -1:
				outer.lastBadPageHtml = html;
				break;
			default:
				break;
		}
	}

	final Audio295047 outer;
	final AudioItem item;
}
