package com.mivorio.dev710560.app776656;

/**
 * Fills the track info fields from the item and the lookup result, then shows dialog 2.
 */
final class Audio295049_TrackInfoListener implements TrackInfoListener {

	final Audio295049 owner;
	final AudioItem item;

	Audio295049_TrackInfoListener(Audio295049 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 and clears the task before showing the track info dialog (2), so both
		// are never shown at once.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		// All trackInfo fields are set before dialog 2 is shown, so it shows the values from
		// this load.
		this.owner.showDialog(2);
	}
}
