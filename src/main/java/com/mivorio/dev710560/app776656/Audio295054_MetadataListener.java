package com.mivorio.dev710560.app776656;

/**
 * Metadata callback tied to one item, so a loaded result is shown against the item that was
 * requested.
 */
final class Audio295054_MetadataListener implements MetadataFetchTask.LoadListener {
	final Audio295054 owner;
	final AudioItem item;

	Audio295054_MetadataListener(final Audio295054 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamStatus result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int reason) {
		// Only reasons -3 and -1 record the stream URL; every other error code is ignored.
		switch (reason) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
