/*
 * Runnable that closes dialog 3 and tells the user in a toast that track info could not be
 * fetched.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer$19
  implements Runnable
{
  final Audioplayer_1583764044_f4846747d9 player;

  Audioplayer$19(Audioplayer_1583764044_f4846747d9 player)
  {
    this.player = player;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
