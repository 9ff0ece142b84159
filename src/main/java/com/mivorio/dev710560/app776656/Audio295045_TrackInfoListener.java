/*
 * Applies a track info task's result for one AudioItem to an Audio295045 activity. Dialog 3 is
 * removed and the task and trackInfoItem are cleared. Title and description come from the item,
 * and tags come from the TrackInfo, or are blank when it is null. Dialog 2 then opens scrolled to
 * the top.
 */
package com.mivorio.dev710560.app776656;

final class Audio295045_TrackInfoListener implements TrackInfoListener {
	
	final Audio295045 outer;

	Audio295045_TrackInfoListener(final Audio295045 audio, final AudioItem audioItem) {
		super();
		this.outer = audio;
		this.item = audioItem;
	}
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;														
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;																	
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
