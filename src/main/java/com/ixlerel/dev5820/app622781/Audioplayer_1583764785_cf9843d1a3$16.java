/*
 * Passes one AudioItem's data-source result to the activity. Loaded data goes to showTrackInfo;
 * for error codes -3 and -1 the message is stored in lastBadHtml, and other codes are ignored.
 */
package com.ixlerel.dev5820.app622781;

final class AudioDataObtainer implements DataSource.DataCallback {

	final Audioplayer_1583764044_f4846747d9 activity;
	final AudioItem item;
	
	AudioDataObtainer(Audioplayer_1583764044_f4846747d9 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDataLoaded(final AudioData data) {
		activity.showTrackInfo(item, data);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
