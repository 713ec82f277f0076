/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * setting the artist, album, year and shoutcast fields to empty strings.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764247_83295bd119$18 implements Runnable {

    final Audioplayer_1583764044_f4846747d9 player;

    final AudioItem item;

    Audioplayer_1583764247_83295bd119$18(Audioplayer_1583764044_f4846747d9 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The views are refreshed from the fields before showingTrackInfo is set and the dialog
        // opens.
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
