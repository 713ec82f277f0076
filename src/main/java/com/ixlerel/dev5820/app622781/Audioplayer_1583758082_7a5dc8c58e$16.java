/*
 * Callback that ties a data request to one item and the activity. Loaded data is shown for that
 * item through showTrackInfo, and errors only ever update the activity's lastBadHtml.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758082_7a5dc8c58e$16
	implements
		DataSource.DataCallback{
	
	final Audioplayer_1583758082_7a5dc8c58e activity;
	private final AudioItem item;
	
	
	Audioplayer_1583758082_7a5dc8c58e$16(final Audioplayer_1583758082_7a5dc8c58e activity,
										 final AudioItem item){
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDataLoaded(final AudioData audioData){
		
		activity.showTrackInfo(item, audioData);
	}
	
	@Override
	public final void onError(final String failureMessage, final int failureType){
		// Only failure types -3 and -1 store the message in lastBadHtml; any other failure is
		// dropped.
		if(failureType == -3 ||
				failureType == -1){
			activity.lastBadHtml = failureMessage;
		}
	}

}
