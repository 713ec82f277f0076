/*
 * Fills the outer player's track info fields for one item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765239_a4853a9207$17 implements TrackInfoCallback {

    final Audioplayer_1583765239_a4853a9207 outer;

    final AudioItem item;

    Audioplayer_1583765239_a4853a9207$17(Audioplayer_1583765239_a4853a9207 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank and only the
        // item's title and uri filled in.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.clearTrackInfo();
        outer.showDialog(2);
    }
}
