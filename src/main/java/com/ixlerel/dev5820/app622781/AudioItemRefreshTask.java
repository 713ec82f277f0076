package com.ixlerel.dev5820.app622781;

/**
 * Shows the item's own title and description with artist, album, year and shoutcast blank, without
 * waiting for any track lookup.
 */
final class AudioItemRefreshTask implements Runnable {

    final Audioplayer_1583764044_f4846747d9 player;
    final AudioItem item;

    AudioItemRefreshTask(final Audioplayer_1583764044_f4846747d9 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
