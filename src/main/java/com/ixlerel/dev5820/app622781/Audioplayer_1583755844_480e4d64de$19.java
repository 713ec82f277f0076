/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583755844_480e4d64de$19 implements Runnable {
   final Audioplayer_1583755844_480e4d64de this$0;

   Audioplayer_1583755844_480e4d64de$19(Audioplayer_1583755844_480e4d64de activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
