/*
 * CALLBACK THAT FILLS THE HOLDER'S TRACK-INFO FIELDS FOR ONE AUDIO ITEM AND OPENS DIALOG 2. IT
 * REMOVES DIALOG 3, CLEARS OLD VALUES, TAKES THE TITLE AND URI FROM THE ITEM AND THE ARTIST, ALBUM
 * AND YEAR FROM THE INFO, THEN REFRESHES THE VIEWS.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764990_5848cfe13e$17 implements TrackInfoCallback
{
    final Audioplayer_1583764044_f4846747d9 this$0;

    final AudioItem val$item;

    Audioplayer_1583764990_5848cfe13e$17(Audioplayer_1583764044_f4846747d9 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;

        // A NULL INFO STILL OPENS THE DIALOG, WITH AN EMPTY ARTIST, ALBUM AND YEAR.
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // THE SHOUTCAST TEXT IS ALWAYS CLEARED. TRACK INFO DOES NOT SET IT.
        this.this$0.trackInfoShoutcast = "";
        // THE ITEM'S URI IS SHOWN AS THE DESCRIPTION.
        this.this$0.trackInfoDescription = this.val$item.uri;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfo();
        this.this$0.showDialog(2);
    }
}
