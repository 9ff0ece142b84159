/*
 * Runnable showing track info without tags on Audio294729. It removes dialog 3, clears the task
 * and pendingTrack, and takes title and description from the item. It blanks artist, album, year
 * and stream status, scrolls to the top and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294729_TrackInfoFallback implements Runnable {
	
	final Audio294729 audio;
	final AudioItem item;
	
	Audio294729_TrackInfoFallback (final Audio294729 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
