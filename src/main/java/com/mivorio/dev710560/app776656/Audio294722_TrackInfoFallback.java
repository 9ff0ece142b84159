/*
 * Runnable that opens dialog 2 with track info built only from the item itself: it closes dialog
 * 3, clears the pending task and item, and fills the activity's track info fields.
 */
package com.mivorio.dev710560.app776656;

final class Audio294722_TrackInfoFallback
  implements Runnable
{
  final Audio294722 activity;
  final AudioItem item;

  Audio294722_TrackInfoFallback(Audio294722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    // Title and description come from the item, while artist, album, year and shoutcast are
    // blanked, since no lookup result exists here.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Every field is set before showDialog(2) runs.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
