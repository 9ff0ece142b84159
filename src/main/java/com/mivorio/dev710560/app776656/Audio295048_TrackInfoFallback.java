/*
 * Runnable that shows dialog 2 without fetched details: it closes dialog 3, clears the task and
 * gettingTrackInfoItem, and fills the trackInfo fields from the item alone.
 */
package com.mivorio.dev710560.app776656;

final class Audio295048_TrackInfoFallback implements Runnable {
   final Audio295048 owner;
   final AudioItem item;

   Audio295048_TrackInfoFallback(final Audio295048 audio, final AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.gettingTrackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // Blanked so a previously shown item's values do not remain in dialog 2.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
