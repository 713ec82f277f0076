/*
 * Runnable that fills the track-info fields from the audio item alone: title and description come
 * from the item, and artist, album, year and shoutcast are left empty. It then swaps dialog 3 for
 * dialog 2, giving the same result as the TrackInfo callback when it receives a null info.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764044_f4846747d9$18 implements Runnable {

    Audioplayer_1583764044_f4846747d9$18(Audioplayer_1583764044_f4846747d9 self, AudioItem audioItem) {
        this.this$0 = self;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Unlike the callback path, clearTrackInfo runs here again before the fields are set.
        this.this$0.clearTrackInfo();
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The views are updated before showingTrackInfo is set and dialog 2 opens, so the dialog
        // shows the values just assigned.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    final Audioplayer_1583764044_f4846747d9 this$0;
    final AudioItem item;
}
