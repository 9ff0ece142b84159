/*
 * Applies a tag result for one item to the owner and shows dialog 2. The item always supplies the
 * title and description. The result supplies artist, album and year, all emptied when it is null,
 * as AssetInfoTask returns for a file it can't read. The shoutcast text is emptied, the scroll
 * reset, and the task and trackInfoItem cleared.
 */
package com.mivorio.dev710560.app776656;

final class Audio294717_TrackInfoListener implements TrackInfoListener {

    final Audio294717 owner;
    final AudioItem item;

    Audio294717_TrackInfoListener(Audio294717 audio294717, AudioItem audioitem) {
        super();
        owner = audio294717;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
