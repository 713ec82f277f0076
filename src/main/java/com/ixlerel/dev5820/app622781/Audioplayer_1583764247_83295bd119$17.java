/*
 * Callback for one audio item that fills the player's track info fields and swaps dialog 3 for
 * dialog 2. Artist, album and year come from the lookup, or are empty strings when it returns
 * null.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764247_83295bd119$17 implements TrackInfoCallback {

    final Audioplayer_1583764044_f4846747d9 player;

    final AudioItem item;

    Audioplayer_1583764247_83295bd119$17(Audioplayer_1583764044_f4846747d9 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        player.clearTrackInfo();
        // Title and description always come from the item, not the lookup, and the shoutcast field
        // is always cleared.
        player.trackInfoTitle = item.title;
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
        // The views are updated from these fields before showingTrackInfo is set and dialog 2
        // opens.
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.clearTrackInfo();
        player.showDialog(2);
    }
}
