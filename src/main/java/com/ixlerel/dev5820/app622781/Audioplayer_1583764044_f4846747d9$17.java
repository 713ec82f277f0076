/*
 * Receives a TrackInfo result, closes dialog 3, and fills the activity's track-info fields before
 * opening dialog 2. The title and description always come from the audio item, while artist, album
 * and year come from the TrackInfo. When the info is null, those three fields are set to empty
 * strings rather than null, so the views always get strings.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764044_f4846747d9$17 implements TrackInfoCallback {

    Audioplayer_1583764044_f4846747d9$17(Audioplayer_1583764044_f4846747d9 self, AudioItem audioItem) {
        this$0 = self;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed first, so the two dialogs are not shown together.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        String s = item.title;
        this$0.trackInfoTitle = s;
        if (info != null) {
            s = info.artist;
            this$0.trackInfoArtist = s;
            s = info.album;
            this$0.trackInfoAlbum = s;
            s = info.year;
            this$0.trackInfoYear = s;
        } else {
            s = "";
            this$0.trackInfoArtist = s;
            s = "";
            this$0.trackInfoAlbum = s;
            s = "";
            this$0.trackInfoYear = s;
        }
        // The shoutcast field is always blanked, whether or not info was received.
        s = "";
        this$0.trackInfoShoutcast = s;
        s = item.description;
        this$0.trackInfoDescription = s;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfo();
        this$0.showDialog(2);
    }

    final Audioplayer_1583764044_f4846747d9 this$0;
    final AudioItem item;
}
