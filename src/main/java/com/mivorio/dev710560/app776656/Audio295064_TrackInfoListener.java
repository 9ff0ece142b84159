/*
 * Receives one item's track-info lookup result and shows it in the activity's dialog 2. It closes
 * dialog 3 and drops the task reference, then takes title and description from the item and
 * artist, album and year from the result. The stream text is cleared and the scroll reset to the
 * top before the dialog opens.
 */
package com.mivorio.dev710560.app776656;

final class Audio295064_TrackInfoListener implements TrackInfoListener {
   final Audio295064 activity;
   final AudioItem item;

   Audio295064_TrackInfoListener(Audio295064 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with the three tag fields blanked so no values from
      // an earlier track remain.
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      // Set after the scroll position is reset and before the pending item is cleared.
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrackItem = null;
      this.activity.showDialog(2);
   }
}
