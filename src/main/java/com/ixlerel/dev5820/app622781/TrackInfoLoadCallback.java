/*
 * Handles track info for one AudioItem: it fills the owner's track info fields from the result and
 * the item, refreshes the views, then replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1583764044_f4846747d9 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty; title and description always come
        // from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The shown flag is set only after every field is filled.
        owner.showingTrackInfo = true;
        owner.clearTrackInfo();
        owner.showDialog(2);
    }
}
