package com.mivorio.dev710560.app776656;

/**
 * Fallback that shows dialog 2 with only the item title and description when no track info is
 * available.
 */
final class Audio295057_TrackInfoFallback implements Runnable {
	final Audio295057 activity;
	final AudioItem item;

	Audio295057_TrackInfoFallback(Audio295057 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// The spinner is removed rather than dismissed, so the next showDialog(3) goes through
		// onCreateDialog again.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// This clears the pending track before setting the fields, where the listener in
		// Audio295057_TrackInfoListener clears it after them.
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Dialog 2 opens at the top, not at a scroll offset left by an earlier track.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
