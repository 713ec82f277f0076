package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762890_efc24fcd6d$17
    implements TrackInfoCallback
{

    /**
     * Removes dialog 3 and cancels the task before filling the fields. A null trackinfo gives
     * empty artist, album and year. The comment is always cleared. Dialog 2 is shown last, after
     * the text is updated.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoTask();
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audioplayer_1583762890_efc24fcd6d owner;
    final AudioItem item;

    Audioplayer_1583762890_efc24fcd6d$17(Audioplayer_1583762890_efc24fcd6d audioplayer_1583762890_efc24fcd6d, final AudioItem item)
    {
        owner = audioplayer_1583762890_efc24fcd6d;
        this.item = item;
    }
}
