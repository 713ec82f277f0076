/*
 * Shows the track-info dialog with only the item's title and URI, leaving artist, year, album and
 * shoutcast text blank; dialog 3 is removed first and dialog 2 is shown last.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764626_13f96978bb$18 implements Runnable {
    final Audioplayer_1583764044_f4846747d9 this$0;
    final AudioItem item;
  
    Audioplayer_1583764626_13f96978bb$18(Audioplayer_1583764044_f4846747d9 player, AudioItem item) {
         this.this$0 = player;
         this.item = item;
    }
  
    @Override
    public final void run() {
           this.this$0.removeDialog(3);
           this.this$0.clearTrackInfo();
           // Unlike the found-track path, both clears run before the fields are filled.
           this.this$0.clearTrackInfo();
           // The fields are filled after clearTrackInfo, so these are the values that
           // updateTrackInfoViews puts into the views.
           this.this$0.trackInfoTitle = this.item.title;
           this.this$0.trackInfoArtist = "";
           this.this$0.trackInfoYear = "";
           this.this$0.trackInfoAlbum = "";
           this.this$0.trackInfoShoutcast = "";
           this.this$0.trackInfoDescription = this.item.uri;
           this.this$0.updateTrackInfoViews();
           this.this$0.showingTrackInfo = true;
           this.this$0.showDialog(2);
    }
}
