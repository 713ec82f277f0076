/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched; it keeps no item.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583763864_c30d51aeae$19 implements Runnable {
	final Audioplayer_1583764044_f4846747d9 this$0;
	
	Audioplayer_1583763864_c30d51aeae$19(Audioplayer_1583764044_f4846747d9 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
