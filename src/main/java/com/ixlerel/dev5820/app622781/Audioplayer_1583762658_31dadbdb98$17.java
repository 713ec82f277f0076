package com.ixlerel.dev5820.app622781;

/**
 * Fills the owner's track fields and then shows dialog 2. Without info, artist, album and year are
 * blanked so values from a previous track never show.
 */
final class Audioplayer_1583762658_31dadbdb98$17 implements TrackInfoCallback
{


    Audioplayer_1583762658_31dadbdb98$17(Audioplayer_1583762658_31dadbdb98 paramAudioplayer, AudioItem paramAudioItem)
    {
        this.owner = paramAudioplayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.owner.removeDialog(3);
        Audioplayer_1583762658_31dadbdb98.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        if (paramTrackInfo != null)
        {
            this.owner.trackArtist = paramTrackInfo.artist;
            this.owner.trackAlbum = paramTrackInfo.album;
            this.owner.trackReleaseYear = paramTrackInfo.releaseYear;
        }
        else
        {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackReleaseYear = "";
        }
        // The art URL is always cleared.
        this.owner.trackArtUrl = "";
        this.owner.trackUrl = this.item.url;
        Audioplayer_1583762658_31dadbdb98.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1583762658_31dadbdb98.access$5500(this.owner);
        this.owner.showDialog(2);
    }

    final Audioplayer_1583762658_31dadbdb98 owner;
    final AudioItem item;
}
