package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765239_a4853a9207$18 implements Runnable {

    final Audioplayer_1583765239_a4853a9207 outer;

    final AudioItem item;

    Audioplayer_1583765239_a4853a9207$18(Audioplayer_1583765239_a4853a9207 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1583765239_a4853a9207.access$5300(outer);
        Audioplayer_1583765239_a4853a9207.access$5500(outer);
        outer.detailTitle = item.title;
        outer.detailArtist = "";
        outer.detailAlbum = "";
        outer.detailGenre = "";
        outer.detailComment = "";
        outer.detailUrl = item.url;
        Audioplayer_1583765239_a4853a9207.access$5100(outer);
        outer.showTrackDetails = true;
        outer.showDialog(2);
    }
}
