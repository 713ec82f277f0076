/*
 * Callback bound to one audio item. When data loads, it passes the item and the data to the
 * activity for display; on error it keeps the message in lastBadHtml, but only for codes -3 and
 * -1.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583755844_480e4d64de$16 implements DataSource.DataCallback {
   final Audioplayer_1583755844_480e4d64de this$0;
   final AudioItem val$item;

   Audioplayer_1583755844_480e4d64de$16(Audioplayer_1583755844_480e4d64de activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onDataLoaded(AudioData data) {
      this.this$0.showTrackInfo(this.val$item, data);
   }

   @Override
   public final void onError(String message, int code) {
      // Any other error code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }
   }
}
