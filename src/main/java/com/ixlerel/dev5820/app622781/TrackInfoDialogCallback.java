/*
 * Receives fetched track info for one item and shows it in the player's track info dialog. A null
 * result still opens the dialog, with the title and URI and empty artist, album and year.
 */
package com.ixlerel.dev5820.app622781;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1583764044_f4846747d9 player;
    final AudioItem item;

     TrackInfoDialogCallback(Audioplayer_1583764044_f4846747d9 audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.trackInfoTitle = this.item.title;
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = this.item.uri;
        // Views are refreshed only after every field is set, so they show this item's values.
        player.updateTrackInfoViews();
        // The shown flag is set before clearTrackInfo runs again.
        player.showingTrackInfo = true;
        player.clearTrackInfo();
        player.showDialog(2);
    }
}
