/*
 * RUNNABLE THAT REMOVES DIALOG 3 AND SHOWS THE UNABLE_TO_GET_TRACK_INFO STRING AS A TOAST. A
 * DURATION OF 1 IS TOAST.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583764990_5848cfe13e$19 implements Runnable
{
    final Audioplayer_1583764044_f4846747d9 this$0;

    Audioplayer_1583764990_5848cfe13e$19(Audioplayer_1583764044_f4846747d9 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
