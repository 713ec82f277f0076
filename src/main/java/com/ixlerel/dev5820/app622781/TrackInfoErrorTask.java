/*
 * Closes the player's dialog 3 and shows a long toast saying track info could not be fetched,
 * using the player as the toast's Context.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1583764044_f4846747d9 player;

    TrackInfoErrorTask(final Audioplayer_1583764044_f4846747d9 player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
