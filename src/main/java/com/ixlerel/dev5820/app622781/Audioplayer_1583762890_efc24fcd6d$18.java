package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762890_efc24fcd6d$18
    implements Runnable
{

    /**
     * Fallback that fills only title and location and clears the rest. The request is cleared again
     * before the fields are set, and dialog 2 is shown last.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;

    Audioplayer_1583762890_efc24fcd6d$18(Audioplayer_1583764044_f4846747d9 audioplayer_1583762890_efc24fcd6d, final AudioItem item)
    {
        owner = audioplayer_1583762890_efc24fcd6d;
        this.item = item;
    }
}
