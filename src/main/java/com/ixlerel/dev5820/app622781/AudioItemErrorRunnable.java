/*
 * When run, closes dialog 3 on the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class AudioItemErrorRunnable implements Runnable {

	final Audioplayer_1583764044_f4846747d9 owner;

	AudioItemErrorRunnable(final Audioplayer_1583764044_f4846747d9 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
