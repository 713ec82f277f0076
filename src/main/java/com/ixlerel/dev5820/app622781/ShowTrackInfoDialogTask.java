/*
 * A Runnable that shows dialog 2 for one audio item without any lookup result: it removes dialog 3
 * and fills only the title and the description, which is the item's URI.
 */
package com.ixlerel.dev5820.app622781;

final class ShowTrackInfoDialogTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1583764044_f4846747d9 owner;

    ShowTrackInfoDialogTask(Audioplayer_1583764044_f4846747d9 audioPlayer, AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        // The views are refreshed after all fields are set, and showingTrackInfo is raised before
        // the dialog is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
