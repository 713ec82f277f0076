package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758082_7a5dc8c58e$18
	implements
		Runnable{
	
	final Audioplayer_1583758082_7a5dc8c58e activity;
	private final AudioItem item;
	
	
	Audioplayer_1583758082_7a5dc8c58e$18(final Audioplayer_1583758082_7a5dc8c58e activity,
										 final AudioItem item){
		this.activity = activity;
		this.item = item;
	}
	
	
	/**
	 * Shows dialog 2 with only the item's title and location; the other fields are blank.
	 */
	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		// Called here before the fields are filled, unlike the track-info callback.
		activity.prepareAudioInfoDialog();
		
		activity.audioInfoTitle = item.title;
		activity.audioInfoArtist = "";
		activity.audioInfoAlbum = "";
		activity.audioInfoGenre = "";
		activity.audioInfoComment = "";
		activity.audioInfoLocation = item.location;
		
		activity.updateAudioInfo();
		activity.audioInfoAvailable = true;
		activity.showDialog(2);
	}
	
}
