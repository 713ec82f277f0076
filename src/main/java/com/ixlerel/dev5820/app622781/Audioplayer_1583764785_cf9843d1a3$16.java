package com.ixlerel.dev5820.app622781;

final class AudioDataObtainer implements AudioResolver.DataCallback {

	final Audioplayer_1583764785_cf9843d1a3 activity;
	final AudioItem item;
	
	AudioDataObtainer(Audioplayer_1583764785_cf9843d1a3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onSuccess(final AudioData data) {
		activity.onAudioDataObtained(item, data);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Only error codes -3 and -1 keep their message on the activity. All other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			activity.audioErrorMessage = message;
			break;
		default:
			break;
		}
	}

}
