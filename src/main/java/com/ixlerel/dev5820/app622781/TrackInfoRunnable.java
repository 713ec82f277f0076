/*
 * Shows track info for one AudioItem from its own title and description only, with artist, album,
 * year and shoutcast left empty, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1583764044_f4846747d9 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set after updateTrackInfoViews, just before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
