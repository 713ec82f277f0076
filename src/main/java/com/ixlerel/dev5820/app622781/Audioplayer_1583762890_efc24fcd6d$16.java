/*
 * Passes data loaded for the captured item to the owner's showTrackInfo. On an error it stores the
 * message in the owner's lastBadHtml only for codes -3 and -1, and ignores every other code.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583762890_efc24fcd6d$16
    implements DataSource.DataCallback
{

    @Override
    public final void onDataLoaded(AudioData audioData)
    {
        owner.showTrackInfo(item, audioData);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
            owner.lastBadHtml = message;
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;

    Audioplayer_1583762890_efc24fcd6d$16(Audioplayer_1583764044_f4846747d9 audioplayer_1583762890_efc24fcd6d, final AudioItem item)
    {
        owner = audioplayer_1583762890_efc24fcd6d;
        this.item = item;
    }
}
