/*
 * Fills the activity's track-info fields from the captured item, using its title and description,
 * and from the returned track info, using its artist, album and year. It then refreshes the views,
 * marks track info as showing, closes dialog 3 and opens dialog 2. A second clearTrackInfo call
 * comes after updateTrackInfoViews and before showDialog.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583755844_480e4d64de$17 implements TrackInfoCallback {
   final Audioplayer_1583755844_480e4d64de this$0;
   final AudioItem val$item;

   Audioplayer_1583755844_480e4d64de$17(Audioplayer_1583755844_480e4d64de activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // With no track info, artist, album and year become empty strings rather than null.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is blank on this path whether or not track info arrived.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      // Set before showDialog(2) so that code run while the dialog opens sees track info as
      // showing.
      this.this$0.showingTrackInfo = true;
      this.this$0.clearTrackInfo();
      this.this$0.showDialog(2);
   }
}
