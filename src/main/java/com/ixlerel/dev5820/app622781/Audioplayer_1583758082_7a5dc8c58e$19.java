/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583758082_7a5dc8c58e$19
	implements
		Runnable{
	
	final Audioplayer_1583758082_7a5dc8c58e activity;
	
	
	Audioplayer_1583758082_7a5dc8c58e$19(final Audioplayer_1583758082_7a5dc8c58e activity){
		this.activity = activity;
	}
	
	
	@Override
	public final void run(){
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
	
}
