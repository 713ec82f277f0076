/*
 * Track-info callback bound to one AudioItem: it removes dialog 3, sets the outer activity's
 * track-info fields from the item's title and description and from the artist, album and year of a
 * non-null info, with empty strings when info is null, then refreshes the views and shows dialog
 * 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765662_649a5f8b22$17 implements TrackInfoCallback {

    final AudioItem item;
    final Audioplayer_1583765662_649a5f8b22 outer;

    Audioplayer_1583765662_649a5f8b22$17(Audioplayer_1583765662_649a5f8b22 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (null != info) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.clearTrackInfo();
        outer.showDialog(2);
    }
}
