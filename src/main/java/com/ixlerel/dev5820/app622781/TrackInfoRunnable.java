package com.ixlerel.dev5820.app622781;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1583765452_6514429a6f owner;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1583765452_6514429a6f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the track info from the item alone; the tag fields are left as empty strings.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1583765452_6514429a6f.clearTrackInfo(owner);
        Audioplayer_1583765452_6514429a6f.refreshDisplay(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1583765452_6514429a6f.updateFields(owner);
        // Set after updateFields, just before dialog 2 is shown.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
