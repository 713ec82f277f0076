/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, then replaces
 * dialog 3 with dialog 2 to show them.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758082_7a5dc8c58e$17
	implements
		TrackInfoCallback{
	
	final Audioplayer_1583758082_7a5dc8c58e activity;
	private final AudioItem item;
	
	
	Audioplayer_1583758082_7a5dc8c58e$17(final Audioplayer_1583758082_7a5dc8c58e activity,
										 final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo){
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// Without a TrackInfo, artist, album and year are left blank. Title and description come
		// from the item in both cases, and the description is its uri.
		if(trackInfo != null){
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.uri;
		
		// The fields are filled and showingTrackInfo is set before clearTrackInfo runs again.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.clearTrackInfo();
		activity.showDialog(2);
	}

}
