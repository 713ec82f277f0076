/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583764044_f4846747d9 player;

     TrackInfoErrorRunnable(Audioplayer_1583764044_f4846747d9 audioplayerActivity) {
        this.player = audioplayerActivity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
