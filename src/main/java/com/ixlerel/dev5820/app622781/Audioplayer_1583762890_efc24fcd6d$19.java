/*
 * Removes the owner's dialog 3 and then shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying the track info could not be fetched.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583762890_efc24fcd6d$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1583764044_f4846747d9 owner;

    Audioplayer_1583762890_efc24fcd6d$19(Audioplayer_1583764044_f4846747d9 audioplayer_1583762890_efc24fcd6d)
    {
        owner = audioplayer_1583762890_efc24fcd6d;
    }
}
