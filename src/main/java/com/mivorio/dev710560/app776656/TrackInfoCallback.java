package com.mivorio.dev710560.app776656;

/**
 * Fills the activity's track-info fields for one item and opens dialog 2.
 */
final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio294722 activity;
  final AudioItem item;

  TrackInfoCallback(Audio294722 paramAudio294722, AudioItem paramAudioItem)
  {
    this.activity = paramAudio294722;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    final Audio294722 localMain = this.activity;
    // Dialog 3 is closed before the info dialog opens.
    localMain.removeDialog(3);
    Audio294722.access$5100(localMain);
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
    Audio294722.access$4900(localMain);
    localMain.showingTrackInfo = true;
    Audio294722.access$5300(localMain);
    localMain.showDialog(2);
  }
}
