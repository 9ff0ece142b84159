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
	public void onLoaded(StreamStatus trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public void onError(String s, int i) {
		// Only codes -3 and -1 store the message. Every other code is ignored.
		switch (i) {
		case -3:
		case -1:
			// The most recent message for -3 or -1 overwrites any earlier one.
			owner.lastBadHtml = s;
			return;
		}
	}
}
