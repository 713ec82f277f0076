package com.ixlerel.dev5820.app622781;

final class Audioplayer$18
  implements Runnable
{
  final Audioplayer player;
  final AudioItem item;

  Audioplayer$18(Audioplayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  /**
   * Fallback used when no track info is available: only the title and URL are known, and every
   * other field is blanked.
   */
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer.access$5300(this.player);
    Audioplayer.access$5500(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    Audioplayer.access$5100(this.player);
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
