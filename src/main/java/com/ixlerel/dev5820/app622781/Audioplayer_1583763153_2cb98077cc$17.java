package com.ixlerel.dev5820.app622781;

/**
 * Callback that fills the activity's info fields from the track info and the audio item, then
 * shows dialog 2.
 */
final class Audioplayer_1583763153_2cb98077cc$17 implements TrackInfoCallback {
    final Audioplayer_1583763153_2cb98077cc activity;
    final AudioItem audioItem;

    Audioplayer_1583763153_2cb98077cc$17(Audioplayer_1583763153_2cb98077cc audioplayer_1583763153_2cb98077cc, AudioItem audioItem) {
        this.activity = audioplayer_1583763153_2cb98077cc;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1583763153_2cb98077cc.access$5300(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        // A null result still shows the dialog, with empty artist, album and genre instead of
        // stale values.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // Comment is always cleared; title and description always come from the audio item.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        Audioplayer_1583763153_2cb98077cc.access$5100(this.activity);
        this.activity.trackInfoDialogShown = true;
        Audioplayer_1583763153_2cb98077cc.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
