/*
 * A Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the player as context.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    private final Audioplayer_1583764044_f4846747d9 owner;

    TrackInfoFailureTask(Audioplayer_1583764044_f4846747d9 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
