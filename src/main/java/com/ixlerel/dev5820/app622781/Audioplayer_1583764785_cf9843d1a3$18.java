/*
 * Shows dialog 2 for an AudioItem when no track info is available. Only the item's title and uri
 * are filled in; the artist, album, year and shoutcast fields are set empty, after dialog 3 is
 * removed.
 */
package com.ixlerel.dev5820.app622781;

final class FallbackTrackInfoTask implements Runnable {

	final Audioplayer_1583764044_f4846747d9 activity;
	final AudioItem item;
	
	/**
	 * @param activity activity showing the track info
	 * @param item track
	 */
	FallbackTrackInfoTask(Audioplayer_1583764044_f4846747d9 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.uri;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
