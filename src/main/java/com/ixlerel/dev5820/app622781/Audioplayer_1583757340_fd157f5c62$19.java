/*
 * Runnable for a failed track info lookup. It removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583757340_fd157f5c62$19 implements Runnable {

	final Audioplayer_1583757340_fd157f5c62 outer;
	
	Audioplayer_1583757340_fd157f5c62$19(Audioplayer_1583757340_fd157f5c62 activity) {
		
		outer = activity;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
