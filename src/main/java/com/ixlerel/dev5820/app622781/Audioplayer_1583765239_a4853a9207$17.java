package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765239_a4853a9207$17 implements TrackInfoCallback {

    final Audioplayer_1583765239_a4853a9207 outer;

    final AudioItem item;

    Audioplayer_1583765239_a4853a9207$17(Audioplayer_1583765239_a4853a9207 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with the details dialog. All detail fields are set first so dialog 2 shows
     * them.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1583765239_a4853a9207.access$5300(outer);
        outer.detailTitle = item.title;
        if (info != null) {
            outer.detailArtist = info.artist;
            outer.detailAlbum = info.album;
            outer.detailGenre = info.genre;
        } else {
            outer.detailArtist = "";
            outer.detailAlbum = "";
            outer.detailGenre = "";
        }
        outer.detailComment = "";
        outer.detailUrl = item.url;
        Audioplayer_1583765239_a4853a9207.access$5100(outer);
        outer.showTrackDetails = true;
        Audioplayer_1583765239_a4853a9207.access$5500(outer);
        outer.showDialog(2);
    }
}
