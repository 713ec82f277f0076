/*
 * Shows the track info dialog for one item with only its title and uri, leaving artist, album,
 * year and shoutcast blank, without requesting any track info.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765239_a4853a9207$18 implements Runnable {

    final Audioplayer_1583765239_a4853a9207 outer;

    final AudioItem item;

    Audioplayer_1583765239_a4853a9207$18(Audioplayer_1583765239_a4853a9207 outer, AudioItem item) {
        this.outer = outer;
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
        outer.trackInfoDescription = item.uri;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Dialog 3 is removed first, then dialog 2 is shown, the same order the TrackInfo callback
        // uses.
        outer.showDialog(2);
    }
}
