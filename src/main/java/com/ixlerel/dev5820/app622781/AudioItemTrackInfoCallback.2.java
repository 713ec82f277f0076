/*
 * Handles a track-info result for one AudioItem by closing dialog 3, filling the owner's track
 * fields and opening dialog 2. Title and description always come from the item; artist, album and
 * genre come from trackInfo, or are blank when it is null. trackInfoReady is set only after every
 * field is filled and access$5100 has run, and before access$5500 and the dialog.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

	final Audioplayer_1583763381_cc0cba1e93 owner;
	final AudioItem item;

	AudioItemTrackInfoCallback(final Audioplayer_1583763381_cc0cba1e93 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audioplayer_1583763381_cc0cba1e93.access$5300(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackDescription = this.item.description;
		Audioplayer_1583763381_cc0cba1e93.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		Audioplayer_1583763381_cc0cba1e93.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
