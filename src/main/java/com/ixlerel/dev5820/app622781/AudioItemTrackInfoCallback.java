/*
 * Fills the player's track-info fields from a lookup result for one audio item, then removes
 * dialog 3 and opens dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1583764044_f4846747d9 owner;

    AudioItemTrackInfoCallback(Audioplayer_1583764044_f4846747d9 audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked; the title and
        // description always come from the item, the description being its URI.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        // The views are refreshed only after every field is set, and showingTrackInfo is raised
        // before dialog 2 is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.clearTrackInfo();
        owner.showDialog(2);
    }
}
