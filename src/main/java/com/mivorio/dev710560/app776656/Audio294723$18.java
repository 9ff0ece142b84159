package com.mivorio.dev710560.app776656;

/**
 * Fallback that opens dialog 2 with only the item's title and url, leaving the other fields blank.
 */
final class Audio294723$18
    implements Runnable
{
    final Audio294723 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio294723.access$5100(audio);
        Audio294723.access$5300(audio);
        audio.dialogTitle = item.title;
        audio.dialogArtist = "";
        audio.dialogAlbum = "";
        audio.dialogGenre = "";
        audio.dialogComment = "";
        audio.dialogUrl = item.url;
        Audio294723.access$4900(audio);
        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }

    Audio294723$18(Audio294723 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }
}
