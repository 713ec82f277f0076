package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757340_fd157f5c62$16 implements DataFetcher.ItemCallback {
	
	@Override
	public final void onError(final String debugMessage, final int errno) {

		// Only error codes -3 and -1 record the message. Any other code leaves errorMessage
		// unchanged.
		if (errno == -3 || errno == -1) {

			outer.errorMessage = debugMessage;
		}
	}

	final Audioplayer_1583757340_fd157f5c62 outer;
	
	Audioplayer_1583757340_fd157f5c62$16(Audioplayer_1583757340_fd157f5c62 activity, AudioItem audioItem) {
		
		outer = activity;
		item = audioItem;
	}

	final AudioItem item;

    @Override
    public final void onResult(final DataResult data) {

    	Audioplayer_1583757340_fd157f5c62.access$3300(outer, item, data
    			);
    }
}
