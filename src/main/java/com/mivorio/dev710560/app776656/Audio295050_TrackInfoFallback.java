/*
 * Runnable that fills the activity's track-info fields from the item alone and shows them. It
 * closes progress dialog 3 and clears the pending fetch. The title and description come from the
 * item, and the other fields are blanked. It then resets the scroll offset to the top and opens
 * dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295050_TrackInfoFallback implements Runnable {
    final Audio295050 audio;
    final AudioItem item;

    Audio295050_TrackInfoFallback(Audio295050 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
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
