package com.mivorio.dev710560.app776656;

/**
 * Fills the activity's track-info fields for one item and opens dialog 2.
 */
final class Audio294722_TrackInfoListener
  implements TrackInfoListener
{
  final Audio294722 activity;
  final AudioItem item;

  Audio294722_TrackInfoListener(Audio294722 paramAudio294722, AudioItem paramAudioItem)
  {
    this.activity = paramAudio294722;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    final Audio294722 localMain = this.activity;
    // Dialog 3 is closed before the info dialog opens.
    localMain.removeDialog(3);
    localMain.trackInfoTask = null;
    localMain.trackInfoTitle = this.item.title;
    // With no result, artist, album and year are emptied rather than left from the previous track.
    if (paramTrackInfo != null)
    {
      localMain.trackInfoArtist = paramTrackInfo.artist;
      localMain.trackInfoAlbum = paramTrackInfo.album;
      localMain.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      localMain.trackInfoArtist = "";
      localMain.trackInfoAlbum = "";
      localMain.trackInfoYear = "";
    }
    // Always cleared here; only title and description come from the item itself.
    localMain.trackInfoShoutcast = "";
    localMain.trackInfoDescription = this.item.description;
    localMain.trackInfoScrollY = 0;
    localMain.showingTrackInfo = true;
    localMain.pendingTrackItem = null;
    localMain.showDialog(2);
  }
}
