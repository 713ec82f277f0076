package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762890_efc24fcd6d$18
    implements Runnable
{

    /**
     * Fallback that fills only title and location and clears the rest. The dialog is prepared
     * before the fields are set, and dialog 2 is shown last.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoTask();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audioplayer_1583762890_efc24fcd6d owner;
    final AudioItem item;

    Audioplayer_1583762890_efc24fcd6d$18(Audioplayer_1583762890_efc24fcd6d audioplayer_1583762890_efc24fcd6d, final AudioItem item)
    {
        owner = audioplayer_1583762890_efc24fcd6d;
        this.item = item;
    }
}
