package com.ixlerel.dev5820.app622781;

final class TrackInfoReceiver implements TrackInfoCallback {

	final Audioplayer_1583764785_cf9843d1a3 activity;
	final AudioItem item;
	
	TrackInfoReceiver(Audioplayer_1583764785_cf9843d1a3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled. Dialog 2 is shown only after
		// updateTrackInfoDialog has the new values.
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are shown empty, leaving only the item's
		// title and url.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoUrl = item.url;
		activity.updateTrackInfoDialog();
		activity.trackInfoReady = true;
		activity.clearTrackInfoRequest();
		activity.showDialog(2);
	}

}
