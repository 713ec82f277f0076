/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583764044_f4846747d9$19 implements Runnable {

    Audioplayer_1583764044_f4846747d9$19(Audioplayer_1583764044_f4846747d9 self) {
        this$0 = self;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The activity serves as the Context for the toast and the string resource.
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1583764044_f4846747d9 this$0;
}
