/*
 * Track-info callback that replaces dialog 3 with dialog 2. It fills the activity's track-info
 * fields from the item's title and uri and from the result, refreshes the views, and marks track
 * info as showing.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763654_09a5aa9f11$17 implements TrackInfoCallback
{

    final Audioplayer_1583764044_f4846747d9 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so nothing carries over from an earlier
        // item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is always cleared.
        activity.trackInfoShoutcast = "";
        // The description field holds the item's uri, not any text from the result.
        activity.trackInfoDescription = item.uri;
        activity.updateTrackInfoViews();
        // Set only after the views are updated, just before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.clearTrackInfo();
        activity.showDialog(2);
    }

    Audioplayer_1583763654_09a5aa9f11$17(Audioplayer_1583764044_f4846747d9 audioplayer_1583763654_09a5aa9f11, AudioItem audioitem)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
        item = audioitem;
    }
}
