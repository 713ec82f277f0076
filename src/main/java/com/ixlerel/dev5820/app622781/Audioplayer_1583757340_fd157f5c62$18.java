package com.ixlerel.dev5820.app622781;

/**
 * Matches the callback given null track info: only title and url are filled and the other fields
 * are cleared, but access$5500 runs before they are set.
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

		Audioplayer_1583757340_fd157f5c62.access$5300(outer);

		Audioplayer_1583757340_fd157f5c62.access$5500(outer);

		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audioplayer_1583757340_fd157f5c62.access$5100(outer);
		outer.showingInfo = true;
		outer.showDialog(2);
	}
}
