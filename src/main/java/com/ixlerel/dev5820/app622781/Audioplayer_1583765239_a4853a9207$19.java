/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with the outer
 * player as the Context.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583765239_a4853a9207$19 implements Runnable {

    final Audioplayer_1583765239_a4853a9207 outer;

    Audioplayer_1583765239_a4853a9207$19(Audioplayer_1583765239_a4853a9207 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
