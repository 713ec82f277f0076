package com.ixlerel.dev5820.app622781;

/**
 * Fills the info fields from the looked-up track and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1583757340_fd157f5c62$17 implements TrackInfoCallback {

	      @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {

                outer.removeDialog(3);
                Audioplayer_1583757340_fd157f5c62.access$5300(outer);
                outer.infoTitle = item.title;

                // A null trackInfo gives empty strings rather than null, so values from an earlier
                // track never remain.
                if (trackInfo != null) {
                    
                	outer.infoArtist = trackInfo.artist;
                	outer.infoAlbum = trackInfo.album;
                	outer.infoGenre = trackInfo.genre;
                } else {
                    
                	outer.infoArtist = "";
                	outer.infoAlbum = "";
                	outer.infoGenre = "";
                }

                outer.infoComment = "";
                outer.infoUrl = item.url;

                Audioplayer_1583757340_fd157f5c62.access$5100(outer);
                outer.showingInfo = true;
                Audioplayer_1583757340_fd157f5c62.access$5500(outer);
                outer.showDialog(2);
            }

	final Audioplayer_1583757340_fd157f5c62 outer;
	
	Audioplayer_1583757340_fd157f5c62$17(Audioplayer_1583757340_fd157f5c62 activity, AudioItem audioItem) {
		
		outer = activity;
		item = audioItem;
	}
	
	final AudioItem item;
}
