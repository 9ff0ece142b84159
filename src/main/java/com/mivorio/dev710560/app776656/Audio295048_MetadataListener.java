/*
 * Metadata load callback for one item: success hands the item and status to the owner's
 * showTrackInfo; on error, only codes -3 and -1 store the HTML in lastBadHtml.
 */
package com.mivorio.dev710560.app776656;

final class Audio295048_MetadataListener implements MetadataFetchTask.LoadListener {
   final Audio295048 owner;
   final AudioItem item;

   Audio295048_MetadataListener(final Audio295048 audio, final AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamStatus trackInfo) {
      this.owner.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
         break;
      default:
         break;
      }
   }
}
