package com.mivorio.dev710560.app776656;

final class Audio294729$17 implements TrackInfoListener {
	
	final Audio294729 audio;
	final AudioItem item;
	
	Audio294729$17 (final Audio294729 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before the fields are filled. Dialog 2 then shows them.
        this.audio.removeDialog(3);
        Audio294729.access$5100(this.audio);
        this.audio.detailTitle = this.item.title;
        // With a null result the dialog still opens, showing only the item title and description
        // with the other fields blank.
        if (result != null) {
            this.audio.detailArtist = result.artist;
            this.audio.detailAlbum = result.album;
            this.audio.detailGenre = result.genre;
        } else {
            this.audio.detailArtist = "";
            this.audio.detailAlbum = "";
            this.audio.detailGenre = "";
        }
        this.audio.detailComment = "";
        this.audio.detailDescription = this.item.description;
        Audio294729.access$4900(this.audio);
        // detailsShown is set before showDialog, so the state is already marked as shown when the
        // dialog is created.
        this.audio.detailsShown = true;
        Audio294729.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
