package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757647_ee21f8610b$17 implements TrackInfoCallback {
    final Audioplayer_1583757647_ee21f8610b outer;
    final AudioItem item;

    Audioplayer_1583757647_ee21f8610b$17(Audioplayer_1583757647_ee21f8610b audioplayer_1583757647_ee21f8610b, AudioItem audioItem) {
        this.outer = audioplayer_1583757647_ee21f8610b;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.outer.removeDialog(3);
        Audioplayer_1583757647_ee21f8610b.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown track
        // do not linger.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The comment is always cleared. The description comes from the item, never from
        // trackInfo.
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        Audioplayer_1583757647_ee21f8610b.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        Audioplayer_1583757647_ee21f8610b.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
