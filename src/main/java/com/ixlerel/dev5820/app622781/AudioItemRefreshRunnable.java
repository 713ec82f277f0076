package com.ixlerel.dev5820.app622781;

final class AudioItemRefreshRunnable implements Runnable {

	final Audioplayer_1583763381_cc0cba1e93 owner;
	final AudioItem item;

	AudioItemRefreshRunnable(final Audioplayer_1583763381_cc0cba1e93 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1583763381_cc0cba1e93.access$5300(this.owner);
		Audioplayer_1583763381_cc0cba1e93.access$5500(this.owner);
		// Same result as a track-info callback with null info: only title and description come
		// from the item, and the other fields are cleared.
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		Audioplayer_1583763381_cc0cba1e93.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
