/*
 * Callback for a finished track info lookup: it closes dialog 3, clears trackInfoTask and
 * gettingTrackInfoItem, stores the item's title and description plus the result's artist, album
 * and year, resets the scroll to 0, and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio295048_TrackInfoListener implements TrackInfoListener {
   final Audio295048 owner;
   final AudioItem item;

   Audio295048_TrackInfoListener(final Audio295048 audio, final AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year empty instead of stale.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.gettingTrackInfoItem = null;
      this.owner.showDialog(2);
   }
}
