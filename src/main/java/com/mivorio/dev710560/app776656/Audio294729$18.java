package com.mivorio.dev710560.app776656;

final class Audio294729$18 implements Runnable {
	
	final Audio294729 audio;
	final AudioItem item;
	
	Audio294729$18 (final Audio294729 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This path uses no track info. It clears every detail field except title and description,
     * then opens dialog 2.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio294729.access$5100(this.audio);
        Audio294729.access$5300(this.audio);
        this.audio.detailTitle = this.item.title;
        this.audio.detailArtist = "";
        this.audio.detailAlbum = "";
        this.audio.detailGenre = "";
        this.audio.detailComment = "";
        this.audio.detailDescription = this.item.description;
        Audio294729.access$4900(this.audio);
        this.audio.detailsShown = true;
        this.audio.showDialog(2);
    }
}
