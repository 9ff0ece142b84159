package com.mivorio.dev710560.app776656;

/**
 * Receives metadata fetch results for one item and passes them to the activity.
 */
final class AudioItemCallback
  implements MetadataFetchTask.LoadListener
{
  final Audio294722 activity;
  final AudioItem item;

  AudioItemCallback(Audio294722 paramAudio294722, AudioItem paramAudioItem)
  {
    this.activity = paramAudio294722;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo2 paramTrackInfo2)
  {
    Audio294722.access$3100(this.activity, this.item, paramTrackInfo2);
  }

  @Override
  public final void onLoadFailed(String paramString, int paramInt)
  {
    // Keep the response text for these error codes
    switch (paramInt)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
