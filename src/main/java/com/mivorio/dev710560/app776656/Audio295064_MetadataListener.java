/*
 * Relays one item's metadata-fetch result to the activity it was made with. A loaded status goes
 * to showTrackInfo together with the item. For error ids -3 and -1 the message is stored in
 * lastBadHtml, and every other error is ignored.
 */
package com.mivorio.dev710560.app776656;

final class Audio295064_MetadataListener implements MetadataFetchTask.LoadListener {
   final Audio295064 activity;
   final AudioItem  item;

   Audio295064_MetadataListener(Audio295064 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamStatus trackInfo) {
      this.activity.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String message, int errorId) {
      switch(errorId) {
      case -3:
      case -1:
         activity.lastBadHtml = message;
         break;
      default:
         break;
      }
   }
}
