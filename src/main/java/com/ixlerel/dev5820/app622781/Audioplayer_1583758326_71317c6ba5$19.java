/*
 * Removes dialog 3 on the outer activity and shows the unable_to_get_track_info message as a
 * toast, where duration 1 is Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app622781;

import android.widget.Toast;

final class Audioplayer_1583758326_71317c6ba5$19
  implements Runnable
{
  final Audioplayer_1583764044_f4846747d9 outer;
  
  Audioplayer_1583758326_71317c6ba5$19(Audioplayer_1583764044_f4846747d9 paramAudioplayer_1583758326_71317c6ba5)
  {
    this.outer = paramAudioplayer_1583758326_71317c6ba5;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer,R.string.unable_to_get_track_info,1).show();
  }
}
