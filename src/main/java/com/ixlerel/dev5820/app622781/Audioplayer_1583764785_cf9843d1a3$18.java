package com.ixlerel.dev5820.app622781;

final class FallbackTrackInfoTask implements Runnable {

	final Audioplayer_1583764785_cf9843d1a3 activity;
	final AudioItem item;
	
	/**
	 * @param activity activity showing the track info
	 * @param item track
	 */
	FallbackTrackInfoTask(Audioplayer_1583764785_cf9843d1a3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoComment = "";
		activity.trackInfoUrl = item.url;
		activity.updateTrackInfoDialog();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

}
