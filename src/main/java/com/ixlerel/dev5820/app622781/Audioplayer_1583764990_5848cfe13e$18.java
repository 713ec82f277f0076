/*
 * RUNNABLE THAT REMOVES DIALOG 3 AND SHOWS DIALOG 2 WITH ONLY THE ITEM'S TITLE AND URI. IT BLANKS
 * THE ARTIST, ALBUM, YEAR AND SHOUTCAST TEXT FIRST, AND SETS ALL FIELDS BEFORE
 * UPDATETRACKINFOVIEWS SO THE VIEWS SHOW THE NEW VALUES.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764990_5848cfe13e$18 implements Runnable
{
    final Audioplayer_1583764044_f4846747d9 this$0;

    final AudioItem val$item;

    Audioplayer_1583764990_5848cfe13e$18(Audioplayer_1583764044_f4846747d9 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.uri;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
