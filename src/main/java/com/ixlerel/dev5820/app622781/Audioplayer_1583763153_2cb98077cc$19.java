/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583763153_2cb98077cc$19 implements Runnable {
    final Audioplayer_1583764044_f4846747d9 activity;

    Audioplayer_1583763153_2cb98077cc$19(Audioplayer_1583764044_f4846747d9 audioplayer_1583763153_2cb98077cc) {
        this.activity = audioplayer_1583763153_2cb98077cc;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
