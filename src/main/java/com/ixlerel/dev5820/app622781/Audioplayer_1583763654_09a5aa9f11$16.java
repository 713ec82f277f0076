/*
 * Data callback for one audio item. It holds the activity and the item, passes loaded AudioData to
 * showTrackInfo, and handles errors as noted below.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763654_09a5aa9f11$16 implements DataSource.DataCallback
{

    /**
     * Set once in the constructor, and all later calls target this activity.
     */
    final Audioplayer_1583764044_f4846747d9 activity;
    final AudioItem item;

    @Override
    public final void onDataLoaded(AudioData audiodata)
    {
        // Called with the item captured at construction and the newly loaded data.
        activity.showTrackInfo(item, audiodata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message in lastBadHtml. Every other code is
        // ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    Audioplayer_1583763654_09a5aa9f11$16(Audioplayer_1583764044_f4846747d9 audioplayer_1583763654_09a5aa9f11, AudioItem audioitem)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
        item = audioitem;
    }
}
