/*
 * Data callback bound to one audio item. A successful load passes the item and its AudioData to
 * the outer activity's showTrackInfo, and onError may store the debug message in the activity's
 * lastBadHtml.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757340_fd157f5c62$16 implements DataSource.DataCallback {
	
	@Override
	public final void onError(final String debugMessage, final int errno) {

		// Only error codes -3 and -1 record the message. Any other code leaves lastBadHtml
		// unchanged.
		if (errno == -3 || errno == -1) {

			outer.lastBadHtml = debugMessage;
		}
	}

	final Audioplayer_1583757340_fd157f5c62 outer;
	
	Audioplayer_1583757340_fd157f5c62$16(Audioplayer_1583757340_fd157f5c62 activity, AudioItem audioItem) {
		
		outer = activity;
		item = audioItem;
	}

	final AudioItem item;

    @Override
    public final void onDataLoaded(final AudioData data) {

    	outer.showTrackInfo(item, data
    			);
    }
}
