/*
 * Data callback tied to one player and one audio item: loaded data goes to the player's
 * showTrackInfo for that item, error codes -1 and -3 store the message in lastBadHtml, and other
 * errors are ignored.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer$16
  implements DataSource.DataCallback
{
  final Audioplayer_1583764044_f4846747d9 player;
  final AudioItem item;

  Audioplayer$16(Audioplayer_1583764044_f4846747d9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onDataLoaded(AudioData rawData)
  {
    this.player.showTrackInfo(this.item, rawData);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.player.lastBadHtml = message;
    }
  }
}
