/*
 * Receives the outcome of a metadata fetch for one audio item: success passes the stream status to
 * the activity's showTrackInfo, and failure can only record response text.
 */
package com.mivorio.dev710560.app776656;

final class Audio294722_MetadataListener
  implements MetadataFetchTask.LoadListener
{
  final Audio294722 activity;
  final AudioItem item;

  Audio294722_MetadataListener(Audio294722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamStatus streamStatus)
  {
    this.activity.showTrackInfo(this.item, streamStatus);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Keep the response text for these error codes
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = html;
      break;
    // Any other code leaves lastBadHtml unchanged.
    default:
      break;
    }
  }
}
