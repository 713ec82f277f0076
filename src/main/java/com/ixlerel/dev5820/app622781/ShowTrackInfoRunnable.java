package com.ixlerel.dev5820.app622781;

/**
 * Shows dialog 2 with only the item's title and location; the other fields are blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1583758524_63c81814ee player;
    final AudioItem item;

     ShowTrackInfoRunnable(Audioplayer_1583758524_63c81814ee audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.resetTrackInfo();
        // Controls are refreshed here, before trackInfoReady becomes true.
        player.refreshControls();
        player.trackTitle = this.item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackLocation = this.item.location;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
