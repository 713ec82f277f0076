/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583763654_09a5aa9f11$19 implements Runnable
{

    final Audioplayer_1583764044_f4846747d9 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 matches Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1583763654_09a5aa9f11$19(Audioplayer_1583764044_f4846747d9 audioplayer_1583763654_09a5aa9f11)
    {
        activity = audioplayer_1583763654_09a5aa9f11;
    }
}
