package com.ixlerel.dev5820.app622781;

/**
 * Passes the received data back to the owner together with the item it was requested for.
 */
final class Audioplayer_1583762658_31dadbdb98$16 implements DataSource.DataCallback
{


    Audioplayer_1583762658_31dadbdb98$16(Audioplayer_1583762658_31dadbdb98 paramAudioplayer, AudioItem paramAudioItem)
    {
        this.owner = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDataReceived(AudioData paramAudioData)
    {
        Audioplayer_1583762658_31dadbdb98.access$3300(this.owner, this.item, paramAudioData);
    }

    @Override
    public final void onRequestFailed(String paramString, int paramInt)
    {
        // Only these two codes record the failed request. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.owner.failedTrackRequest = paramString;
    }

    final Audioplayer_1583762658_31dadbdb98 owner;
    final AudioItem item;
}
