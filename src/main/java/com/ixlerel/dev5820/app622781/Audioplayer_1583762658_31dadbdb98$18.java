package com.ixlerel.dev5820.app622781;

/**
 * Fallback when no track info is available: shows the same dialog with only the item's title and
 * URL, and every other field blanked.
 */
final class Audioplayer_1583762658_31dadbdb98$18 implements Runnable
{


    Audioplayer_1583762658_31dadbdb98$18(Audioplayer_1583762658_31dadbdb98 paramAudioplayer, AudioItem paramAudioItem)
    {
        this.owner = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audioplayer_1583762658_31dadbdb98.access$5300(this.owner);
        Audioplayer_1583762658_31dadbdb98.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackReleaseYear = "";
        this.owner.trackArtUrl = "";
        this.owner.trackUrl = this.item.url;
        Audioplayer_1583762658_31dadbdb98.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }

    final Audioplayer_1583762658_31dadbdb98 owner;
    final AudioItem item;
}
