/*
 * A runnable that opens the track-info dialog for one item using only its title and description,
 * leaving artist, album, year and shoutcast text empty. It sets the same fields that the
 * TrackInfoCallback in Audioplayer_1583757647_ee21f8610b$17 sets when trackInfo is null.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757647_ee21f8610b$18 implements Runnable {
    final Audioplayer_1583764044_f4846747d9 outer;
    final AudioItem item;

    Audioplayer_1583757647_ee21f8610b$18(Audioplayer_1583764044_f4846747d9 audioplayer_1583757647_ee21f8610b, AudioItem audioItem) {
        this.outer = audioplayer_1583757647_ee21f8610b;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
