package com.ixlerel.dev5820.app622781;

/**
 * Callback bound to one AudioItem. Loaded data is passed on with that item.
 */
final class Audioplayer_1583764626_13f96978bb$16 implements DataSource.DataCallback {
    final Audioplayer_1583764044_f4846747d9 this$0;
    final AudioItem item;
  
    Audioplayer_1583764626_13f96978bb$16(Audioplayer_1583764044_f4846747d9 player, AudioItem item) {
         this.this$0 = player;
         this.item = item;
    }
  
    @Override
    public final void onDataLoaded(AudioData result) {
           this.this$0.showTrackInfo(this.item, result);
    }
  
    @Override
    public final void onError(String url, int code) {
           // Only codes -3 and -1 record the URL. Any other code leaves lastBadHtml as it
           // was.
           if ((code == -3) || (code == -1)) {
                 this.this$0.lastBadHtml = url;
           }
    }
}
