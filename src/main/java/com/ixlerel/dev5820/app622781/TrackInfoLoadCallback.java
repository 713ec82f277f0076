package com.ixlerel.dev5820.app622781;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1583765452_6514429a6f owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1583765452_6514429a6f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields cleared before refilling, so no values from an
        // earlier item remain.
        owner.removeDialog(3);
        Audioplayer_1583765452_6514429a6f.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1583765452_6514429a6f.updateFields(owner);
        // The ready flag is set only after every field is filled.
        owner.trackInfoReady = true;
        Audioplayer_1583765452_6514429a6f.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
