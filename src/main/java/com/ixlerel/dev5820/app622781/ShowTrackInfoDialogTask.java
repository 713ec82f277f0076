package com.ixlerel.dev5820.app622781;

/**
 * Shows track info using only the item's title and location; every other field is blanked.
 */
final class ShowTrackInfoDialogTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1583761031_6b2590ca6a owner;

    ShowTrackInfoDialogTask(Audioplayer_1583761031_6b2590ca6a audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1583761031_6b2590ca6a.access$5300(owner);
        Audioplayer_1583761031_6b2590ca6a.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        Audioplayer_1583761031_6b2590ca6a.access$5100(owner);
        // All fields are set before the shown flag and showDialog(2).
        owner.trackInfoDialogShown = true;
        owner.showDialog(2);
    }
}
