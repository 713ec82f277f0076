/*
 * Fills the owning activity's track-info fields for one AudioItem when track details arrive, then
 * updates the views and shows dialog 2. The title and description come from the item itself.
 * Artist, album and year come from info, and a null info sets all three to empty strings.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762658_31dadbdb98$17 implements TrackInfoCallback
{


    Audioplayer_1583762658_31dadbdb98$17(Audioplayer_1583764044_f4846747d9 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast text is always cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.uri;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfo();
        this.owner.showDialog(2);
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;
}
