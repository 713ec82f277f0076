package com.ixlerel.dev5820.app622781;

/**
 * Passes the received data back to the owner together with the item it was requested for.
 */
final class Audioplayer_1583762658_31dadbdb98$16 implements DataSource.DataCallback
{


    Audioplayer_1583762658_31dadbdb98$16(Audioplayer_1583764044_f4846747d9 paramAudioplayer, AudioItem paramAudioItem)
    {
        this.owner = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDataLoaded(AudioData paramAudioData)
    {
        this.owner.showTrackInfo(this.item, paramAudioData);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only these two codes record the failed request. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.owner.lastBadHtml = paramString;
    }

    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;
}
