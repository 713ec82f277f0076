/*
 * When run, replaces dialog 3 with dialog 2 for one AudioItem: the owner's track-info fields are
 * cleared, given the item's title and description with blanks elsewhere, the views are refreshed,
 * and showingTrackInfo is set before the dialog opens.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemRefreshRunnable implements Runnable {

	final Audioplayer_1583764044_f4846747d9 owner;
	final AudioItem item;

	AudioItemRefreshRunnable(final Audioplayer_1583764044_f4846747d9 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
