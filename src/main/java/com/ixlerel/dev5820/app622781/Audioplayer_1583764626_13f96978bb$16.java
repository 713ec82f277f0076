package com.ixlerel.dev5820.app622781;

/**
 * Callback bound to one AudioItem. Data failures are passed on with that item.
 */
final class Audioplayer_1583764626_13f96978bb$16 implements ItemCallbacks.ItemCallback {
    final Audioplayer_1583764626_13f96978bb this$0;
    final AudioItem item;
  
    Audioplayer_1583764626_13f96978bb$16(Audioplayer_1583764626_13f96978bb player, AudioItem item) {
         this.this$0 = player;
         this.item = item;
    }
  
    @Override
    public final void onDataFailure(DataResult result) {
           Audioplayer_1583764626_13f96978bb.access$3300(this.this$0, this.item, result);
    }
  
    @Override
    public final void onDrawableFailure(String url, int code) {
           // Only codes -3 and -1 record the URL. Any other code leaves failedDrawableUrl as it
           // was.
           if ((code == -3) || (code == -1)) {
                 this.this$0.failedDrawableUrl = url;
           }
    }
}
