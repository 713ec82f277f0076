/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the given
 * activity.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audioplayer_1583764785_cf9843d1a3 activity;

	TrackInfoErrorTask(Audioplayer_1583764785_cf9843d1a3 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	
}
