package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758326_71317c6ba5$18
  implements Runnable
{
  final Audioplayer_1583758326_71317c6ba5 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$18(Audioplayer_1583758326_71317c6ba5 paramAudioplayer_1583758326_71317c6ba5, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1583758326_71317c6ba5;
    this.audioItem = paramAudioItem;
  }
  
  /**
   * Used when no track info is available. Only the item's title and description are shown, and
   * every tag field is set to an empty string.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1583758326_71317c6ba5.access$5300(this.outer);
    Audioplayer_1583758326_71317c6ba5.access$5500(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoGenre = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1583758326_71317c6ba5.access$5100(this.outer);
    // As in the TrackInfo callback, the flag is set before the dialog is shown.
    this.outer.infoDialogShown = true;
    this.outer.showDialog(2);
  }
}
