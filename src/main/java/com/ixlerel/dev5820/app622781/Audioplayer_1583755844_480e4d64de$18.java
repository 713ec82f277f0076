/*
 * Runnable that shows only what the captured item holds, its title and description, with artist,
 * album, year and shoutcast blank. It closes dialog 3, refreshes the track-info views and opens
 * dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583755844_480e4d64de$18 implements Runnable {
   final Audioplayer_1583755844_480e4d64de this$0;
   final AudioItem val$item;

   Audioplayer_1583755844_480e4d64de$18(Audioplayer_1583755844_480e4d64de activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      // Marked as showing before dialog 2 opens, as in the callback that receives track info.
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
