package com.ixlerel.dev5820.app622781;

/**
 * Shows the item's own title and description with artist, album, year and comment blank, without
 * waiting for any track lookup.
 */
final class AudioItemRefreshTask implements Runnable {

    final Audioplayer_1583764441_2e70004e0c player;
    final AudioItem item;

    AudioItemRefreshTask(final Audioplayer_1583764441_2e70004e0c player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.initTrackInfoBackgroundImage();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfoData();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
