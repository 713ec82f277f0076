package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762890_efc24fcd6d$17
    implements TrackInfoCallback
{

    /**
     * Removes dialog 3 and clears the request before filling the fields. A null trackinfo gives
     * empty artist, album and year. Shoutcast is always cleared. Dialog 2 is shown last, after
     * the text is updated.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.clearTrackInfo();
        owner.showDialog(2);
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;

    Audioplayer_1583762890_efc24fcd6d$17(Audioplayer_1583764044_f4846747d9 audioplayer_1583762890_efc24fcd6d, final AudioItem item)
    {
        owner = audioplayer_1583762890_efc24fcd6d;
        this.item = item;
    }
}
