package com.ixlerel.dev5820.app622781;

/**
 * Passes loaded data to the outer activity together with the item it was requested for.
 */
final class Audioplayer_1583758326_71317c6ba5$16
  implements DataSource.DataCallback
{
  final Audioplayer_1583758326_71317c6ba5 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$16(Audioplayer_1583758326_71317c6ba5 paramAudioplayer_1583758326_71317c6ba5, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1583758326_71317c6ba5;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onDataLoaded(AudioData paramAudioData)
  {
    Audioplayer_1583758326_71317c6ba5.access$3300(this.outer,this.audioItem,paramAudioData);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their message as lastErrorMessage. Every other status code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.lastErrorMessage = paramString;
    }
  }
}
