package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763864_c30d51aeae$17 implements TrackInfoCallback {
	final Audioplayer_1583763864_c30d51aeae this$0;
	
	Audioplayer_1583763864_c30d51aeae$17(Audioplayer_1583763864_c30d51aeae this$0, AudioItem aai) {
		this.this$0 = this$0;
		this.item = aai;
	}
	
	final AudioItem item;

	/**
	 * Closes dialog 3, fills the track fields, pushes them to the widget, then opens dialog 2.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.handleSplitTracks();
		this$0.trackTitle = item.title;
		// Null info clears artist, album and genre, so no earlier track's values remain.
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackDetails = "";
		this$0.trackSource = item.source;
		this$0.configureTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.sendRequestToWidget();
		this$0.showDialog(2);
	}

}
