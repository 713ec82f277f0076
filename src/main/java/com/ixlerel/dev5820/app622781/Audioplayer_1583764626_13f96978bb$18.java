package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764626_13f96978bb$18 implements Runnable {
    final Audioplayer_1583764626_13f96978bb this$0;
    final AudioItem item;
  
    Audioplayer_1583764626_13f96978bb$18(Audioplayer_1583764626_13f96978bb player, AudioItem item) {
         this.this$0 = player;
         this.item = item;
    }
  
    @Override
    public final void run() {
           // Fallback that shows dialog 2 with only the item's title and path, and with every
           // track field blank.
           this.this$0.removeDialog(3);
           Audioplayer_1583764626_13f96978bb.access$5300(this.this$0);
           // Unlike the found-track path, access$5500 runs here before the fields are filled.
           Audioplayer_1583764626_13f96978bb.access$5500(this.this$0);
           this.this$0.itemTitle = this.item.title;
           this.this$0.trackArtist = "";
           this.this$0.trackTitle = "";
           this.this$0.trackAlbum = "";
           this.this$0.trackComment = "";
           this.this$0.itemPath = this.item.path;
           Audioplayer_1583764626_13f96978bb.access$5100(this.this$0);
           this.this$0.trackInfoDialogShown = true;
           this.this$0.showDialog(2);
    }
}
