package com.mivorio.dev710560.app776656;

/**
 * Shows dialog 2 with only the item's own title and description, other fields emptied.
 */
final class ResetTrackInfoRunnable
  implements Runnable
{
  final Audio294722 activity;
  final AudioItem item;

  ResetTrackInfoRunnable(Audio294722 paramAudio294722, AudioItem paramAudioItem)
  {
    this.activity = paramAudio294722;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio294722.access$5100(this.activity);
    Audio294722.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio294722.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
