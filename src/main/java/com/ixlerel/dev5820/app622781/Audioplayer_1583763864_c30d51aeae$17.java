package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763864_c30d51aeae$17 implements TrackInfoCallback {
	final Audioplayer_1583764044_f4846747d9 this$0;
	
	Audioplayer_1583763864_c30d51aeae$17(Audioplayer_1583764044_f4846747d9 this$0, AudioItem aai) {
		this.this$0 = this$0;
		this.item = aai;
	}
	
	final AudioItem item;

	/**
	 * Closes dialog 3, fills the track fields, clears the pending request, then opens dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		// Null info clears artist, album and year, so no earlier track's values remain.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.uri;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfo();
		this$0.showDialog(2);
	}

}
