/*
 * Fills the activity's track-info fields from one audio item alone, refreshes the views, and shows
 * dialog 2 after removing dialog 3.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763153_2cb98077cc$18 implements Runnable {
    final Audioplayer_1583764044_f4846747d9 activity;
    final AudioItem audioItem;

    Audioplayer_1583763153_2cb98077cc$18(Audioplayer_1583764044_f4846747d9 audioplayer_1583763153_2cb98077cc, AudioItem audioItem) {
        this.activity = audioplayer_1583763153_2cb98077cc;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.clearTrackInfo();
        // Title and description come from the item; artist, album, year and shoutcast text are set
        // to empty strings so no earlier values remain.
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
