/*
 * Receives a track info lookup result for one item and shows it the same way as the fallback path:
 * closes dialog 3, fills the activity's track info fields and opens dialog 2.
 */
package com.mivorio.dev710560.app776656;

final class Audio294722_TrackInfoListener
  implements TrackInfoListener
{
  final Audio294722 activity;
  final AudioItem item;

  Audio294722_TrackInfoListener(Audio294722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    final Audio294722 owner = this.activity;
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = this.item.title;
    // A null result is treated as empty: artist, album and year become empty strings instead of
    // failing on dereference.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Shoutcast text is always blanked here, and the description comes from the item, not from the
    // lookup.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackItem = null;
    owner.showDialog(2);
  }
}
