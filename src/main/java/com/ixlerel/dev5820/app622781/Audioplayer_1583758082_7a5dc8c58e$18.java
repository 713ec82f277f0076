/*
 * Runnable that shows track info built from the item alone: its title and uri fill the title and
 * description, every other field is blank, and dialog 2 replaces dialog 3.
 */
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
	
	
	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.uri;
		
		// Views are refreshed before showingTrackInfo is set and the dialog opens.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
