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

	/**
	 * Removes dialog 3, then shows dialog 2. Title and location always come from the item; the
	 * comment is always cleared.
	 */
	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo){
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.audioInfoTitle = item.title;
		
		// A null result gives empty strings, not nulls, for artist, album and genre.
		if(trackInfo != null){
			activity.audioInfoArtist = trackInfo.artist;
			activity.audioInfoAlbum = trackInfo.album;
			activity.audioInfoGenre = trackInfo.genre;
		}
		else{
			activity.audioInfoArtist = "";
			activity.audioInfoAlbum = "";
			activity.audioInfoGenre = "";
		}
		
		activity.audioInfoComment = "";
		activity.audioInfoLocation = item.location;
		
		// The fields are filled and audioInfoAvailable is set before prepareAudioInfoDialog runs.
		activity.updateAudioInfo();
		activity.audioInfoAvailable = true;
		activity.prepareAudioInfoDialog();
		activity.showDialog(2);
	}

}
