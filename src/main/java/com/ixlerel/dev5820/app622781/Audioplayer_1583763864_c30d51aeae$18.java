/*
 * Closes the track-info progress dialog and opens the info dialog for one item, filling only its
 * title and uri and blanking artist, album, year and shoutcast.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763864_c30d51aeae$18 implements Runnable {
	final Audioplayer_1583764044_f4846747d9 this$0;
	
	Audioplayer_1583763864_c30d51aeae$18(Audioplayer_1583764044_f4846747d9 this$0, AudioItem aai) {
		this.this$0 = this$0;
		this.item = aai;
	}

	final AudioItem item;

	/**
	 * Shows only title and source. The pending request is cleared before these fields change.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		// The item's uri fills the description slot.
		this$0.trackInfoDescription = item.uri;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
