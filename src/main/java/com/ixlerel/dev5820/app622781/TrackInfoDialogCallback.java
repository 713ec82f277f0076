package com.ixlerel.dev5820.app622781;

/**
 * Fills the player's track fields from fetched info, then closes dialog 3 and shows dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_1583758524_63c81814ee player;
    final AudioItem item;

     TrackInfoDialogCallback(Audioplayer_1583758524_63c81814ee audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.trackTitle = this.item.title;
        // Null info blanks artist, album and year. Title and location always come from the item.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackYear = info.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackLocation = this.item.location;
        player.updateTrackInfo();
        // The ready flag is set before refreshControls, so the controls see it.
        player.trackInfoReady = true;
        player.refreshControls();
        player.showDialog(2);
    }
}
