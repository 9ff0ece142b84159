package com.mivorio.dev710560.app776656;

final class Audio294723$17
    implements TrackInfoListener
{
    final Audio294723 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed and dialog 2 opened with the fields filled in; a null trackinfo
        // still shows the dialog, with blank artist, album and genre.
        audio.removeDialog(3);
        Audio294723.access$5100(audio);
        audio.dialogTitle = item.title;
        if(trackinfo != null)
        {
            audio.dialogArtist = trackinfo.artist;
            audio.dialogAlbum = trackinfo.album;
            audio.dialogGenre = trackinfo.genre;
        } else
        {
            audio.dialogArtist = "";
            audio.dialogAlbum = "";
            audio.dialogGenre = "";
        }
        audio.dialogComment = "";
        audio.dialogUrl = item.url;
        Audio294723.access$4900(audio);
        // Flag set before showDialog so the dialog's own setup sees it as shown.
        audio.trackInfoDialogShown = true;
        Audio294723.access$5300(audio);
        audio.showDialog(2);
    }

    Audio294723$17(Audio294723 audio2, AudioItem audioitem)
    {
        audio = audio2;
        item = audioitem;
    }
}
