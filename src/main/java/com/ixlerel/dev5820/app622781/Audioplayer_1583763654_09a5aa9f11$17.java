package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763654_09a5aa9f11$17 implements TrackInfoCallback
{

    final Audioplayer_1583763654_09a5aa9f11 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the request cancelled before the fields are filled, so dialog 2
        // is built from this item's values.
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null result clears artist, album and genre, so nothing carries over from an earlier
        // item.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always cleared.
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.refreshTrackInfo();
        activity.trackInfoShown = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1583763654_09a5aa9f11$17(Audioplayer_1583763654_09a5aa9f11 audioplayer_1583763654_09a5aa9f11, AudioItem audioitem)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
        item = audioitem;
    }
}
