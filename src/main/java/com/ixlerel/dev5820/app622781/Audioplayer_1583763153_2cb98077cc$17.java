package com.ixlerel.dev5820.app622781;

/**
 * Callback that fills the activity's info fields from the track info and the audio item, then
 * shows dialog 2.
 */
final class Audioplayer_1583763153_2cb98077cc$17 implements TrackInfoCallback {
    final Audioplayer_1583764044_f4846747d9 activity;
    final AudioItem audioItem;

    Audioplayer_1583763153_2cb98077cc$17(Audioplayer_1583764044_f4846747d9 audioplayer_1583763153_2cb98077cc, AudioItem audioItem) {
        this.activity = audioplayer_1583763153_2cb98077cc;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // stale values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared; title and description always come from the audio item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfo();
        this.activity.showDialog(2);
    }
}
