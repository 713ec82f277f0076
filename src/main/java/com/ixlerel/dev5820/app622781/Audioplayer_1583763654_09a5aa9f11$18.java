package com.ixlerel.dev5820.app622781;

/**
 * Fallback for when no track info is available: only title and location are kept, and all other
 * fields are emptied.
 */
final class Audioplayer_1583763654_09a5aa9f11$18 implements Runnable
{

    final Audioplayer_1583763654_09a5aa9f11 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The dialog is reset before the fields are set, then shown as dialog 2.
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.resetTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        activity.refreshTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    Audioplayer_1583763654_09a5aa9f11$18(Audioplayer_1583763654_09a5aa9f11 audioplayer_1583763654_09a5aa9f11, AudioItem audioitem)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
        item = audioitem;
    }
}
