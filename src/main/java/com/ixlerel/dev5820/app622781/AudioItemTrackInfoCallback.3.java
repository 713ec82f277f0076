/*
 * Fills the player's track-info fields for one item when a track lookup returns, then shows dialog
 * 2 in place of dialog 3. Title and description come from the item; artist, album and year come
 * from the lookup result.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1583764441_2e70004e0c player;
    final AudioItem item;

    AudioItemTrackInfoCallback(final Audioplayer_1583764441_2e70004e0c player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.resetTrackInfo();
        player.infoTitle = item.title;

        // A null lookup result still opens the dialog, with artist, album and year set to empty
        // strings instead of being left unset.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        // The comment field is always cleared, whatever the lookup returned.
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfoData();
        player.showingTrackInfo = true;
        player.initTrackInfoBackgroundImage();
        player.showDialog(2);
    }
}
