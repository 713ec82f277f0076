/*
 * CALLBACK FOR ONE AUDIO ITEM. IT HANDS LOADED DATA TO THE HOLDER'S SHOWTRACKINFO, AND ON SOME
 * ERRORS IT KEEPS THE ERROR COOKIE IN THE HOLDER'S LASTBADHTML FIELD.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764990_5848cfe13e$16 implements DataSource.DataCallback
{
    final Audioplayer_1583764044_f4846747d9 this$0;

    final AudioItem val$item;

    Audioplayer_1583764990_5848cfe13e$16(Audioplayer_1583764044_f4846747d9 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onDataLoaded(AudioData data)
    {
        this.this$0.showTrackInfo(this.val$item, data);
    }

    @Override
    public final void onError(String cookie, int errorType)
    {
        // ONLY ERROR TYPES -3 AND -1 STORE THE COOKIE. ANY OTHER TYPE IS IGNORED.
        if (errorType == -3 || errorType == -1)
        {
            this.this$0.lastBadHtml = cookie;
        }
    }
}
