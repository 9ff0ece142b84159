package com.mivorio.dev710560.app776656;

final class Audio295060_TrackInfoFallback implements Runnable {
	final Audio295060 outer;
	final AudioItem item;

	Audio295060_TrackInfoFallback(Audio295060 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Task and gettingTrackItem are cleared, so no lookup stays recorded on the owner.
		outer.trackInfoTask = null;
		// Here the dialog is prepared before the fields are set, while
		// Audio295060_TrackInfoListener prepares it after refreshing them.
		outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// Only title and description come from the item; all other fields are left empty.
		outer.trackInfoArtist =
		outer.trackInfoAlbum =
		outer.trackInfoYear =
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll and flag are set before showDialog(2) builds the dialog.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
