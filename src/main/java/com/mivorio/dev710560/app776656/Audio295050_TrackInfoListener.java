/*
 * Callback that moves the result of one track-info lookup into the activity's fields and opens
 * dialog 2. It first closes progress dialog 3 and clears the running task, so a later request
 * starts clean. The title and description always come from the item, and artist, album and year
 * come from the result. A null result leaves those three empty, so a failed lookup still opens the
 * dialog.
 */
package com.mivorio.dev710560.app776656;

final class Audio295050_TrackInfoListener implements TrackInfoListener {
    final Audio295050 audio;
    final AudioItem item;

    Audio295050_TrackInfoListener(Audio295050 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}
