/*
 * Removes dialog 3 and shows a toast saying track info could not be got; no track-info dialog is
 * shown on this path.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583764626_13f96978bb$19 implements Runnable {
    final Audioplayer_1583764044_f4846747d9 this$0;
  
    Audioplayer_1583764626_13f96978bb$19(Audioplayer_1583764044_f4846747d9 player) {
         this.this$0 = player;
    }
  
    @Override
    public final void run() {
           this.this$0.removeDialog(3);
           Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
