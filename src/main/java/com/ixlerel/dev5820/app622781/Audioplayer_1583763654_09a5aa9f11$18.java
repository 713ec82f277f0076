/*
 * Runnable that shows dialog 2 for an item without any fetched track info. It takes the title and
 * uri from the item and sets artist, album, year and shoutcast to empty strings.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763654_09a5aa9f11$18 implements Runnable
{

    final Audioplayer_1583764044_f4846747d9 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The request is cleared again before the fields are set, then shown as dialog 2.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.uri;
        activity.updateTrackInfoViews();
        // The flag is set after updateTrackInfoViews and before showDialog, the same order as the
        // TrackInfoCallback path.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1583763654_09a5aa9f11$18(Audioplayer_1583764044_f4846747d9 audioplayer_1583763654_09a5aa9f11, AudioItem audioitem)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
        item = audioitem;
    }
}
