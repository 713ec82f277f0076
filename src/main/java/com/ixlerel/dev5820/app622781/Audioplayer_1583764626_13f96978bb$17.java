package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764626_13f96978bb$17 implements SearchTrackForAudioItemCallback {
    final Audioplayer_1583764626_13f96978bb this$0;
    final AudioItem item;
  
    Audioplayer_1583764626_13f96978bb$17(Audioplayer_1583764626_13f96978bb player, AudioItem item) {
         this.this$0 = player;
         this.item = item;
    }
  
    @Override
    public final void onTrackFound(TrackInfo trackInfo) {
           // Dialog 3 is removed before dialog 2 is shown. The track fields are filled from
           // trackInfo, and the comment is always cleared.
           this.this$0.removeDialog(3);
           Audioplayer_1583764626_13f96978bb.access$5300(this.this$0);
           this.this$0.itemTitle = this.item.title;
           // A null trackInfo still shows the dialog, but with blank artist, title and album.
           if (trackInfo != null) {
                 this.this$0.trackArtist = trackInfo.artist;
                 this.this$0.trackTitle = trackInfo.title;
                 this.this$0.trackAlbum = trackInfo.album;
           }
           else {
                 this.this$0.trackArtist = "";
                 this.this$0.trackTitle = "";
                 this.this$0.trackAlbum = "";
           }
           this.this$0.trackComment = "";
           this.this$0.itemPath = this.item.path;
           Audioplayer_1583764626_13f96978bb.access$5100(this.this$0);
           // The flag is set before showDialog(2), so code run while the dialog is being created
           // sees it as true.
           this.this$0.trackInfoDialogShown = true;
           Audioplayer_1583764626_13f96978bb.access$5500(this.this$0);
           this.this$0.showDialog(2);
    }
}
