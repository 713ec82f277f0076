package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1583758524_63c81814ee player;

     TrackInfoErrorRunnable(Audioplayer_1583758524_63c81814ee audioplayerActivity) {
        this.player = audioplayerActivity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
