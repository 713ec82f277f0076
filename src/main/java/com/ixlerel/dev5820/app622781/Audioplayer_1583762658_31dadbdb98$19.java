/*
 * Removes dialog 3 from the owning activity and shows a toast with the unable_to_get_track_info
 * string resource.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583762658_31dadbdb98$19 implements Runnable
{


    Audioplayer_1583762658_31dadbdb98$19(Audioplayer_1583764044_f4846747d9 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();//Toast.LENGTH_LONG
    }

    final Audioplayer_1583764044_f4846747d9 owner;
}
