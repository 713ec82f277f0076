/*
 * A runnable for a failed track-info lookup that removes dialog 3 and shows the
 * unable_to_get_track_info message.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583757647_ee21f8610b$19 implements Runnable {
    final Audioplayer_1583764044_f4846747d9 outer;

    Audioplayer_1583757647_ee21f8610b$19(Audioplayer_1583764044_f4846747d9 audioplayer_1583757647_ee21f8610b) {
        this.outer = audioplayer_1583757647_ee21f8610b;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
