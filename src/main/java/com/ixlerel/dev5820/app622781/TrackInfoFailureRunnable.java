package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1583764044_f4846747d9 owner;

    TrackInfoFailureRunnable(Audioplayer_1583764044_f4846747d9 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast; it does not touch the track info fields or
     * showingTrackInfo.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
