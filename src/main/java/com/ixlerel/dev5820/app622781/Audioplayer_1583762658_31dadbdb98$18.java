/*
 * Shows the track-info dialog for one AudioItem without looking up any details. The title and URI
 * come from the item, and artist, album, year and shoutcast text are set to empty strings before
 * the views are updated and dialog 2 is shown.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762658_31dadbdb98$18 implements Runnable
{


    Audioplayer_1583762658_31dadbdb98$18(Audioplayer_1583764044_f4846747d9 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.uri;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;
}
