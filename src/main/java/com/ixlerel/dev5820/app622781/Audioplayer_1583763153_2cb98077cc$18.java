package com.ixlerel.dev5820.app622781;

/**
 * Shows the info dialog with no track metadata: only title and description from the audio item,
 * the rest emptied.
 */
final class Audioplayer_1583763153_2cb98077cc$18 implements Runnable {
    final Audioplayer_1583763153_2cb98077cc activity;
    final AudioItem audioItem;

    Audioplayer_1583763153_2cb98077cc$18(Audioplayer_1583763153_2cb98077cc audioplayer_1583763153_2cb98077cc, AudioItem audioItem) {
        this.activity = audioplayer_1583763153_2cb98077cc;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1583763153_2cb98077cc.access$5300(this.activity);
        Audioplayer_1583763153_2cb98077cc.access$5500(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        Audioplayer_1583763153_2cb98077cc.access$5100(this.activity);
        this.activity.trackInfoDialogShown = true;
        // Fields and the shown flag are set first so the dialog reads current values.
        this.activity.showDialog(2);
    }
}
