package com.ixlerel.dev5820.app622781;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1583761031_6b2590ca6a owner;

    AudioItemTrackInfoCallback(Audioplayer_1583761031_6b2590ca6a audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1583761031_6b2590ca6a.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // On null, artist, album and year are blanked so values left from an earlier item are not
        // shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        Audioplayer_1583761031_6b2590ca6a.access$5100(owner);
        owner.trackInfoDialogShown = true;
        Audioplayer_1583761031_6b2590ca6a.access$5500(owner);
        // Called only after every track-info field has been assigned.
        owner.showDialog(2);
    }
}
