/*
 * Runnable bound to one AudioItem that shows track info from the item alone: after removing dialog
 * 3 it sets the title and description, blanks artist, album, year and the Shoutcast field,
 * refreshes the views and shows dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765662_649a5f8b22$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1583765662_649a5f8b22 outer;

    Audioplayer_1583765662_649a5f8b22$18(Audioplayer_1583765662_649a5f8b22 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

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
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
