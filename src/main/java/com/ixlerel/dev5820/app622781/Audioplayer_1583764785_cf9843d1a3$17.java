/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo callback, then shows
 * dialog 2 in place of dialog 3.
 */
package com.ixlerel.dev5820.app622781;

final class TrackInfoReceiver implements TrackInfoCallback {

	final Audioplayer_1583764044_f4846747d9 activity;
	final AudioItem item;
	
	TrackInfoReceiver(Audioplayer_1583764044_f4846747d9 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled. Dialog 2 is shown only after
		// updateTrackInfoViews has the new values.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with an empty artist, album and year. The title
		// and the uri shown as the description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.uri;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.clearTrackInfo();
		activity.showDialog(2);
	}

}
