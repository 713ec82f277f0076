package com.ixlerel.dev5820.app622781;

/**
 * FALLBACK WITH NO TRACK INFO: ONLY TITLE AND LOCATION COME FROM THE ITEM.
 */
final class Audioplayer_1583764990_5848cfe13e$18 implements Runnable
{
    final Audioplayer_1583764990_5848cfe13e this$0;

    final AudioItem val$item;

    Audioplayer_1583764990_5848cfe13e$18(Audioplayer_1583764990_5848cfe13e this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audioplayer_1583764990_5848cfe13e.access$5300(this.this$0);
        Audioplayer_1583764990_5848cfe13e.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // CLEARED SO VALUES FROM AN EARLIER TRACK ARE NOT SHOWN.
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Audioplayer_1583764990_5848cfe13e.access$5100(this.this$0);
        // SET BEFORE showDialog(2), AS IN THE TRACK INFO CALLBACK.
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
