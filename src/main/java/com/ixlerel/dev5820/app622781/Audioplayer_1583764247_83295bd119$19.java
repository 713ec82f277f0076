/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583764247_83295bd119$19 implements Runnable {

    final Audioplayer_1583764044_f4846747d9 player;

    Audioplayer_1583764247_83295bd119$19(Audioplayer_1583764044_f4846747d9 player) {
        super();
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
