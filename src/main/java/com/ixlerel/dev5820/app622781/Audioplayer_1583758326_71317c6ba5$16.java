package com.ixlerel.dev5820.app622781;

/**
 * Passes loaded data to the outer activity together with the item it was requested for.
 */
final class Audioplayer_1583758326_71317c6ba5$16
  implements DataSource.DataCallback
{
  final Audioplayer_1583764044_f4846747d9 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$16(Audioplayer_1583764044_f4846747d9 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onDataLoaded(AudioData data)
  {
    this.outer.showTrackInfo(this.audioItem,data);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message as lastBadHtml. Every other status code is
    // ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastBadHtml = message;
    }
  }
}
