package com.ixlerel.dev5820.app622781;

/**
 * Passes loaded data to the outer activity together with the item it was requested for.
 */
final class Audioplayer_1583758326_71317c6ba5$16
  implements DataSource.DataCallback
{
  final Audioplayer_1583764044_f4846747d9 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$16(Audioplayer_1583764044_f4846747d9 paramAudioplayer_1583758326_71317c6ba5, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1583758326_71317c6ba5;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onDataLoaded(AudioData paramAudioData)
  {
    this.outer.showTrackInfo(this.audioItem,paramAudioData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their message as lastBadHtml. Every other status code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lastBadHtml = paramString;
    }
  }
}
