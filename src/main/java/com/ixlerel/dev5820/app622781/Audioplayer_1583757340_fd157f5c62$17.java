/*
 * Fills the outer activity's track info fields when track info arrives, then shows the info
 * dialog. Title and description always come from the audio item's title and uri. Artist, album and
 * year come from trackInfo, or are set to empty strings when it is null. The Shoutcast field is
 * always emptied. The views are updated before showingTrackInfo is set and the dialog is shown.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757340_fd157f5c62$17 implements TrackInfoCallback {

	      @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {

                outer.removeDialog(3);
                outer.clearTrackInfo();
                outer.trackInfoTitle = item.title;

                if (trackInfo != null) {
                    
                	outer.trackInfoArtist = trackInfo.artist;
                	outer.trackInfoAlbum = trackInfo.album;
                	outer.trackInfoYear = trackInfo.year;
                } else {
                    
                	outer.trackInfoArtist = "";
                	outer.trackInfoAlbum = "";
                	outer.trackInfoYear = "";
                }

                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.uri;

                outer.updateTrackInfoViews();
                outer.showingTrackInfo = true;
                outer.clearTrackInfo();
                outer.showDialog(2);
            }

	final Audioplayer_1583757340_fd157f5c62 outer;
	
	Audioplayer_1583757340_fd157f5c62$17(Audioplayer_1583757340_fd157f5c62 activity, AudioItem audioItem) {
		
		outer = activity;
		item = audioItem;
	}
	
	final AudioItem item;
}
