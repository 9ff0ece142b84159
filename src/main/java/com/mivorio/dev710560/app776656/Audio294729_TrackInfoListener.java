/*
 * Applies a track info task's result for one AudioItem to an Audio294729 activity. Dialog 3 goes
 * and the task is cleared; title and description come from the item, and artist, album and year
 * from the TrackInfo. Then pendingTrack is cleared and dialog 2 opens at scroll 0.
 */
package com.mivorio.dev710560.app776656;

final class Audio294729_TrackInfoListener implements TrackInfoListener {
	
	final Audio294729 audio;
	final AudioItem item;
	
	Audio294729_TrackInfoListener (final Audio294729 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks the three tag fields instead of failing, so the dialog still opens.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, so the state is already marked as shown when the
        // dialog is created.
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrack = null;
        this.audio.showDialog(2);
    }
}
