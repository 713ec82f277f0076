package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764626_13f96978bb$17 implements TrackInfoCallback {
    final Audioplayer_1583764044_f4846747d9 this$0;
    final AudioItem item;
  
    Audioplayer_1583764626_13f96978bb$17(Audioplayer_1583764044_f4846747d9 player, AudioItem item) {
         this.this$0 = player;
         this.item = item;
    }
  
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
           // Dialog 3 is removed before dialog 2 is shown. The track fields are filled from
           // trackInfo, and the shoutcast text is always cleared.
           this.this$0.removeDialog(3);
           this.this$0.clearTrackInfo();
           this.this$0.trackInfoTitle = this.item.title;
           // A null trackInfo still shows the dialog, but with blank artist, year and album.
           if (trackInfo != null) {
                 this.this$0.trackInfoArtist = trackInfo.artist;
                 this.this$0.trackInfoYear = trackInfo.year;
                 this.this$0.trackInfoAlbum = trackInfo.album;
           }
           else {
                 this.this$0.trackInfoArtist = "";
                 this.this$0.trackInfoYear = "";
                 this.this$0.trackInfoAlbum = "";
           }
           this.this$0.trackInfoShoutcast = "";
           this.this$0.trackInfoDescription = this.item.uri;
           this.this$0.updateTrackInfoViews();
           // The flag is set before showDialog(2), so code run while the dialog is being created
           // sees it as true.
           this.this$0.showingTrackInfo = true;
           this.this$0.clearTrackInfo();
           this.this$0.showDialog(2);
    }
}
