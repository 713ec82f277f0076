package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764990_5848cfe13e$17 implements TrackInfoCallback
{
    final Audioplayer_1583764990_5848cfe13e this$0;

    final AudioItem val$item;

    Audioplayer_1583764990_5848cfe13e$17(Audioplayer_1583764990_5848cfe13e this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // DIALOG 3 IS REMOVED BEFORE DIALOG 2 IS SHOWN.
        this.this$0.removeDialog(3);
        Audioplayer_1583764990_5848cfe13e.access$5300(this.this$0);
        // ALL INFO FIELDS ARE SET BEFORE showDialog(2), WHICH SHOWS THEM.
        this.this$0.infoTitle = this.val$item.title;

        if (info != null)
        {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        }
        else
        {
            // WITH NO TRACK INFO, ARTIST, ALBUM AND YEAR ARE BLANK RATHER THAN LEFT FROM AN
            // EARLIER TRACK.
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }

        // THE COMMENT IS ALWAYS CLEARED. TRACK INFO DOES NOT SET IT.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1583764990_5848cfe13e.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1583764990_5848cfe13e.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
