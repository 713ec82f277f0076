package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764247_83295bd119$17 implements TrackInfoCallback {

    final Audioplayer_1583764247_83295bd119 player;

    final AudioItem item;

    Audioplayer_1583764247_83295bd119$17(Audioplayer_1583764247_83295bd119 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    /**
     * Closes dialog 3 and shows dialog 2, filled from the item and the fetched info.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audioplayer_1583764247_83295bd119.access$5300(player);
        player.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1583764247_83295bd119.access$5100(player);
        player.showingTrackInfo = true;
        Audioplayer_1583764247_83295bd119.access$5500(player);
        player.showDialog(2);
    }
}
