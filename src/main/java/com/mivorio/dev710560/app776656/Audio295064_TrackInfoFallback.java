/*
 * Runnable that opens the activity's dialog 2 using only what the item itself carries. It closes
 * dialog 3 and drops the fetch task and pending item. It then takes the title and description from
 * the item, blanks artist, album, year and stream text, and resets the scroll to the top before
 * setting the showing flag.
 */
package com.mivorio.dev710560.app776656;

final class Audio295064_TrackInfoFallback implements Runnable {
   final Audio295064 activity;
   final AudioItem item;

   Audio295064_TrackInfoFallback(Audio295064 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
