/*
 * Receives DataSource results for one AudioItem: loaded data goes to the owning activity's
 * showTrackInfo, and an error with code -3 or -1 stores its message in the activity's lastBadHtml,
 * while other codes are ignored.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762658_31dadbdb98$16 implements DataSource.DataCallback
{


    Audioplayer_1583762658_31dadbdb98$16(Audioplayer_1583764044_f4846747d9 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(AudioData data)
    {
        this.owner.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String message, int code)
    {
        if ((code == -3) || (code == -1))
            this.owner.lastBadHtml = message;
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;
}
