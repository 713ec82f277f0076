package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763864_c30d51aeae$18 implements Runnable {
	final Audioplayer_1583763864_c30d51aeae this$0;
	
	Audioplayer_1583763864_c30d51aeae$18(Audioplayer_1583763864_c30d51aeae this$0, AudioItem aai) {
		this.this$0 = this$0;
		this.item = aai;
	}

	final AudioItem item;

	/**
	 * Shows only title and source. The widget is updated before these fields change.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.handleSplitTracks();
		this$0.sendRequestToWidget();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackDetails = "";
		this$0.trackSource = item.source;
		this$0.configureTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
