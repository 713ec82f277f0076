package com.ixlerel.dev5820.app622781;

/**
 * Matches the callback given null track info: only title and url are filled and the other fields
 * are cleared, but clearTrackInfo runs again before they are set.
 */
final class Audioplayer_1583757340_fd157f5c62$18 implements Runnable {

	final Audioplayer_1583757340_fd157f5c62 outer;
	
	Audioplayer_1583757340_fd157f5c62$18(Audioplayer_1583757340_fd157f5c62 activity, AudioItem audioItem) {
		
		outer = activity;
		item = audioItem;
	}
	
	final AudioItem item;

	@Override
	public final void run() {

		outer.removeDialog(3);

		outer.clearTrackInfo();

		outer.clearTrackInfo();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.uri;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
