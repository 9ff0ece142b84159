/*
 * Runnable showing track info without tags on Audio295045. It removes dialog 3, clears
 * trackInfoTask and trackInfoItem, copies title and description from the item, blanks the other
 * fields, scrolls to the top and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295045_TrackInfoFallback implements Runnable {
	
	final Audio295045 outer;

	Audio295045_TrackInfoFallback(final Audio295045 audio, final AudioItem audioItem) {
		super();
		this.outer = audio;
		this.item = audioItem;
	}
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;														
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;																	
		outer.showDialog(2);
	}
}
