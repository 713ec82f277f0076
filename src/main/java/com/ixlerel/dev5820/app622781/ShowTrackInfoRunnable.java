/*
 * Shows the track info dialog for one item using only its title and URI, with artist, album, year
 * and shoutcast left empty.
 */
package com.ixlerel.dev5820.app622781;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1583764044_f4846747d9 player;
    final AudioItem item;

     ShowTrackInfoRunnable(Audioplayer_1583764044_f4846747d9 audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        // The request is cleared again here, before showingTrackInfo becomes true.
        player.clearTrackInfo();
        player.trackInfoTitle = this.item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = this.item.uri;
        // Views are refreshed from the fields assigned just above, so every assignment must come
        // before this call.
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
