/*
 * A track-info callback for one item that removes dialog 3, fills the outer player's track-info
 * fields from the item and the result, refreshes the views, marks track info as shown and opens
 * dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757647_ee21f8610b$17 implements TrackInfoCallback {
    final Audioplayer_1583764044_f4846747d9 outer;
    final AudioItem item;

    Audioplayer_1583757647_ee21f8610b$17(Audioplayer_1583764044_f4846747d9 audioplayer_1583757647_ee21f8610b, AudioItem audioItem) {
        this.outer = audioplayer_1583757647_ee21f8610b;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast text is always cleared. The description comes from the item, never from
        // trackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfo();
        this.outer.showDialog(2);
    }
}
