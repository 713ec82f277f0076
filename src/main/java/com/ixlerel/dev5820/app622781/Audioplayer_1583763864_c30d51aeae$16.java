package com.ixlerel.dev5820.app622781;

/**
 * Resolver callback bound to one item; success passes that item and its data to showTrackInfo.
 */
final class Audioplayer_1583763864_c30d51aeae$16 implements DataSource.DataCallback {
	final Audioplayer_1583764044_f4846747d9 this$0;
	
	Audioplayer_1583763864_c30d51aeae$16(Audioplayer_1583764044_f4846747d9 this$0, AudioItem aai) {
		this.this$0 = this$0;
		this.item = aai;
	}

	final AudioItem item;

	@Override
	public final void onDataLoaded(AudioData audioData) {
		this$0.showTrackInfo(item, audioData);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep the message; other errors are dropped.
		if (errorCode == -3 || errorCode == -1)
		{
			this$0.lastBadHtml = message;
		}
	}

}
